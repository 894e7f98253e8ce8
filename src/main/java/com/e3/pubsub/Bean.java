package com.e3.pubsub;

import java.util.Date;

import org.apache.commons.beanutils.DynaBean;

/**
 * A bean an action fills for a page (see BeanWrapper). Its values live in the DynaBean
 * getEntity() gives, which is what goes into lists, request attributes and JSON.
 */
public class Bean {

	private final DynaBean entity;

	public Bean(DynaBean entity) {
		this.entity = entity;
	}

	public DynaBean getEntity() {
		return entity;
	}

	public Object get(String name) {
		return entity.get(name);
	}

	public void setString(String name, String value) {
		entity.set(name, value);
	}

	public void setInteger(String name, Integer value) {
		entity.set(name, value);
	}

	public void setFloat(String name, Float value) {
		entity.set(name, value);
	}

	public void setBoolean(String name, Boolean value) {
		entity.set(name, value);
	}

	public void setDate(String name, Date value) {
		entity.set(name, value);
	}

	public void setObject(String name, Object value) {
		entity.set(name, value);
	}
}
