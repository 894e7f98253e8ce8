package com.e3.utils;

import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.TreeNode;

import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes beans and lists as the pages' JavaScript object literals: unquoted keys, every value in
 * double quotes as it is (callers escape text that needs it), a null value as "". The ...ToJson
 * methods give the inside of a literal (the caller adds the braces or brackets), the ...2Json
 * methods a whole array.
 * <p>
 * A format (JsonResult.addFormatValue) names, for a key, a date pattern, or "username" for a user
 * id written as the user's name. Dates without a format are written as yyyy-MM-dd HH:mm:ss.
 * Plain objects are written with their simple properties (text, numbers, booleans, dates) only.
 */
public class JsonUtil {

	private static final Log log = LogFactory.getLog(JsonUtil.class);

	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final String FORMAT_USERNAME = "username";

	/**
	 * The items, comma separated: {...} for beans, "..." for simple values.
	 */
	public static String listToJson(Collection<?> values, Map<String, String> formats) {
		return listToJson(values, formats, null);
	}

	/**
	 * As listToJson(values, formats); DynaBeans are written with the properties of wrapper.
	 */
	public static String listToJson(Collection<?> values, Map<String, String> formats, BeanWrapper wrapper) {
		StringBuilder sb = new StringBuilder();
		if (values == null) {
			return "";
		}
		for (Iterator<?> it = values.iterator(); it.hasNext();) {
			sb.append(valueToJson(null, it.next(), formats, wrapper));
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * The simple properties of a plain object: key:"value",...
	 */
	public static String commonBeanToJson(Object bean, Map<String, String> formats) {
		StringBuilder sb = new StringBuilder();
		if (bean == null) {
			return "";
		}
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(bean.getClass())) {
			if (pd.getReadMethod() == null || !isSimpleType(pd.getPropertyType())) {
				continue;
			}
			Object value;
			try {
				value = PropertyUtils.getSimpleProperty(bean, pd.getName());
			} catch (Exception e) {
				log.debug("属性不可读：" + pd.getName(), e);
				continue;
			}
			appendPair(sb, pd.getName(), value, formats, null);
		}
		return sb.toString();
	}

	public static String dynaBeanToJson(Bean bean) {
		return dynaBeanToJson(bean.getEntity(), null, null);
	}

	/**
	 * The properties of a DynaBean, those of wrapper when it is given: key:"value",...
	 */
	public static String dynaBeanToJson(DynaBean bean, BeanWrapper wrapper) {
		return dynaBeanToJson(bean, null, wrapper);
	}

	/**
	 * The whole array of DynaBeans (or Beans, plain objects), written with wrapper's properties.
	 */
	public static String dynaBean2Json(Collection<?> beans, BeanWrapper wrapper) {
		return "[" + listToJson(beans, null, wrapper) + "]";
	}

	/**
	 * The whole array of plain objects (or beans).
	 */
	public static String commonBean2Json(Collection<?> beans) {
		return "[" + listToJson(beans, null, null) + "]";
	}

	/**
	 * The whole array of a tree's nodes, each with its simple properties, its text as name and its
	 * children as nodes; open marks nodes with children as expanded.
	 */
	public static String CommonBean2JsonTree(Collection<? extends TreeNode> nodes, boolean open) {
		StringBuilder sb = new StringBuilder("[");
		if (nodes != null) {
			for (Iterator<? extends TreeNode> it = nodes.iterator(); it.hasNext();) {
				TreeNode node = it.next();
				StringBuilder item = new StringBuilder(commonBeanToJson(node, null));
				appendPair(item, "name", node.getFname(), null, null);
				Collection<? extends TreeNode> children = node.getChildren();
				if (children != null && !children.isEmpty()) {
					if (open) {
						item.append(",open:true");
					}
					item.append(",nodes:").append(CommonBean2JsonTree(children, open));
				}
				sb.append("{").append(item).append("}");
				if (it.hasNext()) {
					sb.append(",");
				}
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * key:"value" with value formatted by pattern (a date pattern, or "username").
	 */
	public static String replaceFormatValue(String key, Object value, String pattern) {
		String text;
		if (value == null) {
			text = "";
		} else if (FORMAT_USERNAME.equals(pattern)) {
			text = SysUtil.getCurrentUserName(value.toString());
		} else if (value instanceof Date) {
			text = CommonUtils.format((Date) value, pattern);
		} else {
			text = value.toString();
		}
		return key + ":\"" + text + "\"";
	}

	private static String dynaBeanToJson(DynaBean bean, Map<String, String> formats, BeanWrapper wrapper) {
		StringBuilder sb = new StringBuilder();
		if (wrapper != null) {
			for (String name : wrapper.getPropertyNames()) {
				Object value = bean.getDynaClass().getDynaProperty(name) == null ? null : bean.get(name);
				appendPair(sb, name, value, formats, wrapper);
			}
		} else {
			for (DynaProperty property : bean.getDynaClass().getDynaProperties()) {
				appendPair(sb, property.getName(), bean.get(property.getName()), formats, null);
			}
		}
		return sb.toString();
	}

	private static void appendPair(StringBuilder sb, String key, Object value, Map<String, String> formats,
			BeanWrapper wrapper) {
		if (sb.length() > 0) {
			sb.append(",");
		}
		String pattern = formats == null ? null : formats.get(key);
		if (pattern != null) {
			sb.append(replaceFormatValue(key, value, pattern));
		} else {
			sb.append(key).append(":").append(valueToJson(key, value, formats, wrapper));
		}
	}

	private static String valueToJson(String key, Object value, Map<String, String> formats, BeanWrapper wrapper) {
		if (value == null) {
			return "\"\"";
		}
		if (value instanceof Bean) {
			value = ((Bean) value).getEntity();
		}
		if (value instanceof DynaBean) {
			return "{" + dynaBeanToJson((DynaBean) value, formats, wrapper) + "}";
		}
		if (value instanceof Collection<?>) {
			return "[" + listToJson((Collection<?>) value, formats, wrapper) + "]";
		}
		if (value instanceof Object[]) {
			return "[" + listToJson(java.util.Arrays.asList((Object[]) value), formats, wrapper) + "]";
		}
		if (value instanceof Date) {
			return "\"" + CommonUtils.format((Date) value, DATE_PATTERN) + "\"";
		}
		if (isSimpleType(value.getClass())) {
			return "\"" + value + "\"";
		}
		return "{" + commonBeanToJson(value, formats) + "}";
	}

	private static boolean isSimpleType(Class<?> type) {
		return type != null
				&& (type.isPrimitive() || CharSequence.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type)
						|| Boolean.class == type || Character.class == type || Date.class.isAssignableFrom(type) || type
						.isEnum());
	}
}
