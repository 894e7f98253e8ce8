package com.e3.utils;

import com.e3.pubsub.BeanWrapper;

import java.util.Collection;

/**
 * Builds BeanWrappers from property lists and writes their beans as a JSON array.
 */
public class BeanWrapperUtil {

	public static BeanWrapper buildBeanWrapper(String[] propertyNames) {
		BeanWrapper wrapper = new BeanWrapper();
		for (String name : propertyNames) {
			wrapper.addProperty(name);
		}
		return wrapper;
	}

	/**
	 * types follow Constants.SYNBEAN_* (String, Integer, Float, Date, Boolean, Long, List, Set);
	 * a bean's property takes any value (see BeanWrapper), so they do not change the wrapper.
	 */
	public static BeanWrapper buildBeanWrapper(String[] propertyNames, int[] types) {
		return buildBeanWrapper(propertyNames);
	}

	/**
	 * The whole array: [{key:"value",...},...] with the wrapper's properties.
	 */
	public static String bean2Json(Collection<?> beans, BeanWrapper wrapper) {
		return JsonUtil.dynaBean2Json(beans, wrapper);
	}
}
