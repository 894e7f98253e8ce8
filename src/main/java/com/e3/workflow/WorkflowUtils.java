/*
 * Reads HTML form markup with the htmlparser library and finds every tag that carries a fieldname
 * attribute. It can collect just those names, or map each name to its current value. For the value
 * map, parseFormContent asks the private getFormValue for each tag's value, read according to the
 * tag kind, and then merges names that repeat. getWorkDay is a separate helper that shifts a date
 * by a number of days.
 */
package com.e3.workflow;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class WorkflowUtils {
	private static final Log log = LogFactory.getLog(WorkflowUtils.class);

	/**
	 * 获取表单需控制的字段
	 * 
	 * @param formContent
	 *            : 表单字段内容
	 * 
	 * @return
	 * @throws ParserException
	 */
	public static Set<String> parseFormToField(String formContent)
			throws ParserException {

		// A set, so a name shared by several tags (a radio group or a checkbox list) is kept only
		// once.
		Set<String> fieldList = new HashSet<String>();

		Parser htmlParser = Parser.createParser(formContent, "UTF-8"); // 创建解析类
																		// 解析
		NodeFilter nodeFilter = new HasAttributeFilter("fieldname"); // 设置属性类型

		// HasAttributeFilter accepts only Tag nodes that carry a fieldname attribute, and the cast
		// to Tag in the loop relies on that.
		NodeList nodeList = htmlParser.parse(nodeFilter);

		Node[] nodes = nodeList.toNodeArray();

		for (Node node : nodes) {
			Tag tag = (Tag) node;
			String fieldName = tag.getAttribute("fieldname");// 字段名称
			fieldList.add(fieldName);
		}

		return fieldList;
	}
	

	public static Map<String, String> parseFormContent(String formContent)
			throws ParserException {

		log.debug("表单内容formcontent : " + formContent);

		Map<String, String> fields = new HashMap<String, String>();

		Parser htmlParser = Parser.createParser(formContent, "UTF-8"); // 创建解析类
																		// 解析
		NodeFilter nodeFilter = new HasAttributeFilter("fieldname"); // 设置属性类型

		NodeList nodeList = htmlParser.parse(nodeFilter);

		Node[] nodes = nodeList.toNodeArray();

		for (Node node : nodes) {
			Tag tag = (Tag) node;
			String fieldName = tag.getAttribute("fieldname");// 字段名称
			String fieldValue = getFormValue(tag);// 字段值

			log.debug("nodeName : " + fieldName);
			log.debug("fieldValue : " + fieldValue);

			// A repeated name with a null value (an unchecked radio or checkbox) leaves the stored
			// value as it is.
			if (fields.containsKey(fieldName)) {
				if (fieldValue != null) {
					String oldValue = fields.get(fieldName);
					// check 多选将数值变为字符串形式
					if (StringUtils.equalsIgnoreCase(
							tag.getAttribute("type"), "checkbox")) {
						// Values are joined newest first: checked boxes "a" then "b" under one
						// name give "a" and then "b,a".
						fieldValue = fieldValue + "," + oldValue;
						log.debug("添加一个checkbox："
										+ fieldName + "--" + fieldValue);
					} else {
						// For any repeated name that is not a checkbox, the first stored value
						// wins and later values are dropped.
						fieldValue = oldValue;
					}

					fields.put(fieldName, fieldValue);
				}
			} else {
				// Non-radio, non-checkbox tags are always stored, with a null or blank value
				// stored as "". Radio and checkbox tags are stored only when checked, so a group
				// with nothing checked leaves its name out of the map.
				if (!(StringUtils.equalsIgnoreCase(
						tag.getAttribute("type"), "radio") || StringUtils
						.equalsIgnoreCase(tag.getAttribute("type"), "checkbox"))) {
					fields.put(fieldName, StringUtils.isBlank(fieldValue) ? ""
							: fieldValue);
				} else if (fieldValue != null) {
					fields.put(fieldName, StringUtils.isBlank(fieldValue) ? ""
							: fieldValue);
				}
			}

		}

		return fields;
	}
	
	/**
	 * Adds interval days to the start date through DAY_OF_YEAR. A lenient Calendar rolls past
	 * the year end: Dec 30 plus 5 gives Jan 4.
	 */
	public static Date getWorkDay(Date start,int interval){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		int day = calendar.get(Calendar.DAY_OF_YEAR)+interval;
		// The hour, minute and second of start are kept. A negative interval moves back through
		// the same lenient roll-over.
		calendar.set(Calendar.DAY_OF_YEAR, day);
		return calendar.getTime();
	}

	/**
	 * 获取表单输入元素的输入值
	 * 
	 * @param tag
	 * @return
	 */
	private static String getFormValue(Tag tag) {
		// Tag names are matched without regard to case.
		String tagName = tag.getTagName();
		if (StringUtils.equalsIgnoreCase(tagName, "textarea")) {
			TextareaTag textarea = (TextareaTag) tag;
			return textarea.getValue();
		} else if (StringUtils.equalsIgnoreCase(tagName, "input")) {
			String inputType = tag.getAttribute("type");
			String inputValue = tag.getAttribute("value");
			if (StringUtils.equalsIgnoreCase(inputType, "radio")
					|| StringUtils.equalsIgnoreCase(inputType, "checkbox")) {
				// getAttributeEx finds the attribute even when it has no value, so a bare checked
				// attribute counts as checked.
				if (tag.getAttributeEx("checked") != null) {
					return inputValue;
				} else {
					// Null marks an unchecked box, and parseFormContent uses it to skip the tag.
					return null;
				}
			}
			return inputValue;
		} else if (StringUtils.equalsIgnoreCase(tagName, "select")) {
			SelectTag selTag = (SelectTag) tag;
			OptionTag[] optionTags = selTag.getOptionTags();
			// When no option is marked selected, the result is "", not the first option.
			String value = "";
			for (OptionTag optionTag : optionTags) {
				if (optionTag.getAttributeEx("selected") != null) {
					value = optionTag.getAttribute("value");
					// Only the first selected option is read, so a multi-select gives a single
					// value.
					break;
				}
			}
			return value;
		} else {
			// Any other tag falls back to its value attribute, which may be null. parseFormContent
			// then stores that null as "".
			return tag.getAttribute("value");
		}
	}
}
