package com.e3.pubsub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.LazyDynaClass;

/**
 * The properties (in order) of the beans an action builds for a page. Each getBean gives a new
 * Bean holding them; JsonUtil writes a bean's properties in this order. A property holds whatever
 * value the action sets (JsonUtil writes a value by its own type), so the kinds of property only
 * name what the action means to put there.
 */
public class BeanWrapper {

	private final List<String> propertyNames = new ArrayList<String>();

	public void addStringProperty(String name) {
		addProperty(name);
	}

	public void addIntegerProperty(String name) {
		addProperty(name);
	}

	public void addDateProperty(String name) {
		addProperty(name);
	}

	public void addBooleanProperty(String name) {
		addProperty(name);
	}

	public void addProperty(String name) {
		if (!propertyNames.contains(name)) {
			propertyNames.add(name);
		}
	}

	public List<String> getPropertyNames() {
		return Collections.unmodifiableList(propertyNames);
	}

	/**
	 * A new bean of the class named name with these properties, all unset (null).
	 */
	public Bean getBean(String name) {
		LazyDynaClass dynaClass = new LazyDynaClass(name);
		for (String propertyName : propertyNames) {
			dynaClass.add(propertyName, Object.class);
		}
		return new Bean(new LazyDynaBean(dynaClass));
	}
}
