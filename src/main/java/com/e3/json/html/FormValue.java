/*
 * Builds the body of a JavaScript-style object literal from form data collected through the add
 * methods. Keys are unquoted and there are no outer braces. The data comes in four kinds: plain
 * values, beans, lists and nested maps. toJsonString renders each kind with its own parse method
 * in the order plain, bean, list, assemble, and joins the non-blank sections with commas.
 * formatValues is looked up by key for plain values and is handed to JsonUtil for beans and lists.
 * Entries within a section come out in HashMap iteration order, not insertion order.
 */
package com.e3.json.html;

import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.utils.JsonUtil;
import com.e3.utils.SysUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;

/**
 * 自定义的表单值的对象的通用类
 * 
 * 
 */
public class FormValue implements HtmlValue {
	// 孤点数据
	private Map<String, Serializable> aloneValues;
	// JavaBean对象
	private Map<String, Object> beanValues;
	// List数据
	private Map<String, Collection<Object>> listValues;
	// 组合数据
	private Map<String, Map<String, Object>> assembleValues;
	// 格式化的数据,key值是aloneValue中对应属性值的key值
	private Map<String, String> formatValues;

	public FormValue() {
		aloneValues = new HashMap<String, Serializable>();
		beanValues = new HashMap<String, Object>();
		listValues = new HashMap<String, Collection<Object>>();
		assembleValues = new HashMap<String, Map<String, Object>>();
		formatValues = new HashMap<String, String>();
	}

	/**
	 * Replaces the whole format map, so it must be set before toJsonString to take effect.
	 */
	public void setFormatValues(Map<String, String> formatValues) {
		this.formatValues = formatValues;
	}

	/**
	 * 增加孤点属性数据值 对应到表单的属性就是id=""的非数组类型
	 * 
	 * @param key
	 *            表单的id值
	 * @param value
	 *            表单所在div节点的value属性的值
	 */
	public void addValue(String key, Serializable value) {
		// Adding the same key again overwrites the earlier value. The key is written out as the
		// property name exactly as given, without quotes.
		this.aloneValues.put(key, value);
	}

	/**
	 * 增加JavaBean类型的对象值 该数据类型是对应表单的id = [] 例如：
	 * 
	 * <pre>
	 * 	 var aa = new Employee();
	 * aa.empCode = 001;
	 * FormValue formValue = new FormValue();
	 * formValue.addBeanValues(&quot;users&quot;, aa);
	 * String str = formValue.toJsonString();
	 * 结果:
	 * 		users:&quot;empCode&quot;=&quot;001&quot;
	 * </pre>
	 * 
	 * @param key
	 *            表单id
	 * @param value
	 *            javabean的值
	 */
	public void addBeanValues(String key, Object value) {
		this.beanValues.put(key, value);
	}

	/**
	 * 增加List类型的对象值 存放String或者JavaBean对象 对应表单id = [...]的元素 注意不需要在[]中添加值
	 * 
	 * @param key
	 *            表单id
	 * @param value
	 *            list对象值
	 */
	public void addListValues(String key, Collection<Object> value) {
		this.listValues.put(key, value);
	}

	/**
	 * 增加值组合数据类型 组合数据即属性的数据类型可能是孤点，可能是JavaBean，可能是List 对应表单的子元素
	 * 
	 * @param key
	 *            表单id
	 * @param value
	 *            组合数据
	 */
	public void addAssembleValue(String key, Map<String, Object> value) {
		this.assembleValues.put(key, value);
	}

	@Override
	public String toJsonString() throws Exception {
		// Example: a plain value code=abc plus an empty list under ids gives code:"abc",ids:[]. A
		// section that renders blank adds neither text nor a comma.
		StringBuffer sb = new StringBuffer();
		String aloneValueJson = this.parseAloneValues();
		if (StringUtils.isNotBlank(aloneValueJson)) {
			sb.append(aloneValueJson);
		}
		String beanValueJson = this.parseBeanValues();
		if (StringUtils.isNotBlank(beanValueJson)) {
			if (StringUtils.isNotBlank(sb.toString())) {
				sb.append(",");
			}
			sb.append(beanValueJson);
		}
		String listValueJson = this.parseListValues();
		if (StringUtils.isNotBlank(listValueJson)) {
			if (StringUtils.isNotBlank(sb.toString())) {
				sb.append(",");
			}
			sb.append(listValueJson);
		}
		String assembleValueJson = this.parseAssembleValues();
		if (StringUtils.isNotBlank(assembleValueJson)) {
			if (StringUtils.isNotBlank(sb.toString())) {
				sb.append(",");
			}
			sb.append(assembleValueJson);
		}

		return sb.toString();
	}

	/**
	 * 解析孤点属性，并按Json格式返回结果 将普通变量包装成Json字符串，即code:"abc"
	 * 
	 * @return 返回普通变量的Json
	 */
	private String parseAloneValues() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.aloneValues.keySet()) {
			Object value = this.aloneValues.get(key);
			// With a format for this key, JsonUtil.replaceFormatValue produces the whole pair.
			// Otherwise the value goes through String.valueOf, so null becomes "null", then
			// through SysUtil.formatString, and is put inside double quotes.
			String format = this.formatValues.get(key);
			if (format != null) {
				sb.append(JsonUtil.replaceFormatValue(key, value, format));
			} else {
				sb.append(key).append(":").append("\"");
				sb.append(SysUtil.formatString(String.valueOf(value))).append("\"");
			}

			// i counts from 0 up to size-1, so with 3 entries a comma follows only the first two.
			if (i < this.aloneValues.size() - 1) {
				sb.append(",");
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * 解析JavaBean类型数据 将javabean包装成Json字符串，即key:{"code":"abc"}
	 * 
	 * @return 返回javabean的Json
	 * @throws Exception
	 */
	private String parseBeanValues() throws Exception {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.beanValues.keySet()) {
			sb.append(key).append(":").append("{");
			Object bean = this.beanValues.get(key);
			// A value that is a Bean is written as an empty key:{}. Any other value is converted
			// by JsonUtil.commonBeanToJson with the shared formats.
			if (!(bean instanceof Bean)) {
				sb.append(JsonUtil.commonBeanToJson(bean, this.formatValues));
			}
			sb.append("}");
			// i advances only when a comma is written. With 3 entries it is 0 and then 1 at the
			// first two entries and 2 at the last, so exactly two commas appear.
			if (i < this.beanValues.size() - 1) {
				sb.append(",");
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as the bean parser above, but DynaBean values are rendered by
	 * JsonUtil.dynaBeanToJson with the given wrapper instead of being skipped.
	 */
	private String parseBeanValues(BeanWrapper wrapper) throws Exception {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.beanValues.keySet()) {
			sb.append(key).append(":").append("{");
			Object bean = this.beanValues.get(key);
			if (bean instanceof DynaBean) {
				DynaBean dyna = (DynaBean) bean;
				sb.append(JsonUtil.dynaBeanToJson(dyna, wrapper));
			} else {
				sb.append(JsonUtil.commonBeanToJson(bean, this.formatValues));
			}
			sb.append("}");
			if (i < this.beanValues.size() - 1) {
				sb.append(",");
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * 解析List类型数据 将List包装成Json字符串，即[1,2,3,4,5,6]
	 * 
	 * @return 返回LIst类型的Json
	 * @throws Exception
	 */
	private String parseListValues() throws Exception {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.listValues.keySet()) {
			sb.append(key).append(":").append("[");
			Collection<Object> values = this.listValues.get(key);
			// An empty collection gives key:[] without calling JsonUtil.
			if (values.size() != 0) {
				sb.append(JsonUtil.listToJson(values, this.formatValues));
			}
			sb.append("]");
			if (i < this.listValues.size() - 1) {
				sb.append(",");
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * 解析组合类型数据 返回{"code":"abc","name":[{id:1},{id:2}],"request":{"empCode":1}}
	 * 
	 * @return 组合类型数据的Json
	 * @throws Exception
	 */
	private String parseAssembleValues() throws Exception {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.assembleValues.keySet()) {
			sb.append(key).append(":").append("{");
			int j = 0;
			Map<String, Object> value = this.assembleValues.get(key);
			for (String innerKey : value.keySet()) {
				sb.append(innerKey).append(":");
				Object innerValue = value.get(innerKey);
				// Example: key req holding {code=abc, ids=[...]} renders as
				// req:{code:"abc",ids:[...]}. Collections become brackets around listToJson
				// output.
				if (innerValue instanceof Collection<?>) {
					sb.append("[")
							.append(JsonUtil.listToJson((Collection<Object>) innerValue, this.formatValues))
							.append("]");
				} else {
					// DynaBean类型的值不输出内容
					if (!(innerValue instanceof DynaBean)) {
						// Serializable values such as strings and numbers are written as their
						// toString inside double quotes. Other objects are rendered by
						// commonBeanToJson inside braces.
						if (innerValue instanceof Serializable) {
							sb.append("\"").append(innerValue).append("\"");
						} else {
							sb.append("{");
							sb.append(JsonUtil.commonBeanToJson(innerValue, this.formatValues));
							sb.append("}");
						}
					}
				}
				// Same comma counting as the outer loop. A DynaBean entry still gets its innerKey:
				// and comma, but no value.
				if (j < value.size() - 1) {
					sb.append(",");
					j++;
				}
			}
			sb.append("}");
			if (i < this.assembleValues.size() - 1) {
				sb.append(",");
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Identical to parseAssembleValues except that DynaBean inner values are rendered in braces
	 * through dynaBeanToJson with the given wrapper.
	 */
	private String parseAssembleValues(BeanWrapper wrapper) throws Exception {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (String key : this.assembleValues.keySet()) {
			sb.append(key).append(":").append("{");
			int j = 0;
			Map<String, Object> value = this.assembleValues.get(key);
			for (String innerKey : value.keySet()) {
				sb.append(innerKey).append(":");
				Object innerValue = value.get(innerKey);
				if (innerValue instanceof Collection<?>) {
					sb.append("[")
							.append(JsonUtil.listToJson((Collection<Object>) innerValue, this.formatValues))
							.append("]");
				} else {
					if (innerValue instanceof DynaBean) {
						sb.append("{");
						sb.append(JsonUtil.dynaBeanToJson((DynaBean) innerValue, wrapper));
						sb.append("}");
					} else {
						if (innerValue instanceof Serializable) {
							sb.append("\"").append(innerValue).append("\"");
						} else {
							sb.append("{");
							sb.append(JsonUtil.commonBeanToJson(innerValue, this.formatValues));
							sb.append("}");
						}
					}
				}
				if (j < value.size() - 1) {
					sb.append(",");
					j++;
				}
			}
			sb.append("}");
			if (i < this.assembleValues.size() - 1) {
				sb.append(",");
				i++;
			}
		}
		return sb.toString();
	}
}
