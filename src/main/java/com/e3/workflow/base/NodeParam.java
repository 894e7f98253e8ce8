/*
 * Holds node parameters in a string-keyed map. A second setValue with the same key replaces the
 * first, and getString gives the value's toString, or null when the key is absent.
 */
package com.e3.workflow.base;

import java.util.HashMap;
import java.util.Map;

/**
 * 节点执行参数，如createrId、createrUnitId、content
 */
public class NodeParam<T> {
	private Map<String, Object> values = new HashMap<String, Object>();

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
}
