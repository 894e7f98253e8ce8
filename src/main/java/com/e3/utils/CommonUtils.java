package com.e3.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;

/**
 * Dates, text and XML helpers shared by the actions and proxies.
 */
public class CommonUtils {

	private static final Log log = LogFactory.getLog(CommonUtils.class);

	private static final String DAY_PATTERN = "yyyy-MM-dd";

	/**
	 * Characters kept out of stored user text (they would end a quoted value of the pages' object
	 * literals or open markup), and the entities that stand for them. '&' comes first, so that
	 * reverseOperationChar gives back exactly the text operationChar got.
	 */
	private static final String[] CHARS = { "&", "\"", "'", "<", ">", "\\", "\r", "\n" };

	private static final String[] ENTITIES = { "&amp;", "&quot;", "&#039;", "&lt;", "&gt;", "&#092;", "&#013;", "&#010;" };

	/**
	 * A null date gives null.
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A blank or unreadable text gives null.
	 */
	public static Date string2Date(String text, String pattern) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			log.warn("日期格式错误：" + text + " (" + pattern + ")");
			return null;
		}
	}

	/**
	 * The text of an html fragment: no tags, scripts or styles, entities decoded. Null gives "".
	 */
	public static String getHtmlToText(String html) {
		if (html == null) {
			return "";
		}
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
		text = text.replaceAll("(?s)<[^>]*>", "");
		text = StringEscapeUtils.unescapeHtml(text.replace("&nbsp;", " "));
		return text;
	}

	/**
	 * Monday of this week, yyyy-MM-dd.
	 */
	public static String getFirstDayOfWeek() {
		return format(getFirstDayOfWeek(new Date()), DAY_PATTERN);
	}

	/**
	 * Sunday of this week, yyyy-MM-dd.
	 */
	public static String getLastDayOfWeek() {
		return format(getLastDayOfWeek(new Date()), DAY_PATTERN);
	}

	/**
	 * Monday (00:00) of the week holding date.
	 */
	public static Date getFirstDayOfWeek(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtils.truncate(date, Calendar.DATE));
		int fromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DATE, -fromMonday);
		return cal.getTime();
	}

	/**
	 * Sunday (00:00) of the week holding date.
	 */
	public static Date getLastDayOfWeek(Date date) {
		return DateUtils.addDays(getFirstDayOfWeek(date), 6);
	}

	/**
	 * The 1st (00:00) of the month holding date.
	 */
	public static Date getFirstDayOfMonth(Date date) {
		return DateUtils.truncate(date, Calendar.MONTH);
	}

	/**
	 * The last day (00:00) of the month holding date.
	 */
	public static Date getLastDayOfMonth(Date date) {
		return DateUtils.addDays(DateUtils.addMonths(getFirstDayOfMonth(date), 1), -1);
	}

	/**
	 * Calendar days from the day of start to the day of end (negative when end is earlier).
	 */
	public static int getDaysDiffTwoDate(Date end, Date start) {
		long diff = DateUtils.truncate(end, Calendar.DATE).getTime() - DateUtils.truncate(start, Calendar.DATE).getTime();
		// a summer-time change makes a day 23 or 25 hours long
		return (int) Math.round(diff / (double) DateUtils.MILLIS_PER_DAY);
	}

	/**
	 * Escapes user text before it is stored (see CHARS).
	 */
	public static String operationChar(String text) {
		return StringUtils.replaceEach(text, CHARS, ENTITIES);
	}

	/**
	 * Gives back the text operationChar escaped.
	 */
	public static String reverseOperationChar(String text) {
		if (text == null) {
			return null;
		}
		for (int i = CHARS.length - 1; i >= 0; i--) {
			text = StringUtils.replace(text, ENTITIES[i], CHARS[i]);
		}
		return text;
	}

	/**
	 * The value of the first form element &lt;tag fieldname="fieldName"&gt; in html (a textarea's
	 * text, else its value attribute), or null when there is none.
	 */
	public static String parseHtml(String html, String tag, String fieldName) {
		if (StringUtils.isBlank(html)) {
			return null;
		}
		try {
			Parser parser = Parser.createParser(html, "UTF-8");
			NodeList nodes = parser.parse(new AndFilter(new TagNameFilter(tag), new HasAttributeFilter("fieldname",
					fieldName)));
			if (nodes.size() == 0) {
				return null;
			}
			Node node = nodes.elementAt(0);
			if (node instanceof TextareaTag) {
				return ((TextareaTag) node).getValue();
			}
			return ((Tag) node).getAttribute("value");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
	}

	public static void writeXmlFile(File file, Document doc, String encoding) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(encoding);
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), encoding), format);
		try {
			writer.write(doc);
		} finally {
			writer.close();
		}
	}

	/**
	 * 一个CSV字段：含逗号、引号或换行时加引号，引号写两次
	 */
	public static String csvField(String value) {
		if (StringUtils.containsNone(value, ",\"\r\n")) {
			return value;
		}
		return "\"" + StringUtils.replace(value, "\"", "\"\"") + "\"";
	}

	/**
	 * vCard文本值：转义反斜杠、逗号、分号和换行，null为""
	 */
	public static String vcardText(String value) {
		return StringUtils.defaultString(value).replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
				.replace("\r\n", "\\n").replace("\n", "\\n");
	}

	/**
	 * CDATA段内的文本：把"]]>"拆到两个CDATA段中，null仍为null
	 */
	public static String cdataText(String value) {
		return StringUtils.replace(value, "]]>", "]]]]><![CDATA[>");
	}
}
