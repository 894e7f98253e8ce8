/*
 * Evaluates a branch condition by recursive descent. The levels run or, and, compare, unary and
 * primary, with each level calling the next for its operands. All levels share script and the read
 * position pos, so one instance must not evaluate two conditions at once. Values are only Boolean,
 * Double or String. number and truth convert between them, and take advances pos past each matched
 * token.
 */
package com.e3.workflow.node.sub;

import com.e3.workflow.WorkflowException;

import org.apache.commons.lang.StringUtils;

/**
 * 执行分支条件：字段值已替换后的表达式，如 1500>=1000&&"财务".equals("财务")。
 * 支持数字、字符串、true/false、括号、! - 、比较（== != === !== > < >= <=）、&& ||、字符串的.equals(...)，
 * 数字与字符串比较时按数字比较。
 */
public class ScriptExecutor {
	private String script;
	private int pos;

	public boolean execScript(String script) throws WorkflowException {
		// A null or blank condition counts as false and is not parsed.
		if (StringUtils.isBlank(script)) {
			return false;
		}
		this.script = script;
		this.pos = 0;
		try {
			Object value = or();
			skipBlank();
			// Any text left after a complete expression is an error; for example "1 2" stops after
			// 1 and fails here.
			if (pos < script.length()) {
				throw new IllegalArgumentException("多余的内容");
			}
			return truth(value);
		} catch (RuntimeException e) {
			throw new WorkflowException("条件无法执行：" + script, e);
		}
	}

	private Object or() {
		Object left = and();
		while (take("||")) {
			// The right side is always parsed, even when the left already decides the result,
			// because pos must move past it.
			boolean right = truth(and());
			left = truth(left) || right;
		}
		return left;
	}

	private Object and() {
		Object left = compare();
		while (take("&&")) {
			boolean right = truth(compare());
			left = truth(left) && right;
		}
		return left;
	}

	private Object compare() {
		Object left = unary();
		// Longer operators come first, so "===" is not read as "==" and ">=" is not read as ">".
		String[] ops = { "===", "!==", "==", "!=", ">=", "<=", ">", "<" };
		for (String op : ops) {
			if (take(op)) {
				Object right = unary();
				// "==" and "===" give the same result here, as do "!=" and "!==": all go through
				// same, with no strict variant.
				if (op.startsWith("=")) {
					return same(left, right);
				} else if (op.startsWith("!")) {
					return !same(left, right);
				}
				double l, r;
				// Two strings are ordered lexicographically: l becomes compareTo's result and r is
				// 0. For example "b">"a" gives 1>0, which is true.
				if (left instanceof String && right instanceof String) {
					l = ((String) left).compareTo((String) right);
					r = 0;
				} else {
					l = number(left);
					r = number(right);
				}
				if (op.equals(">=")) {
					return l >= r;
				} else if (op.equals("<=")) {
					return l <= r;
				}
				return op.equals(">") ? l > r : l < r;
			}
		}
		return left;
	}

	private Object unary() {
		if (take("!")) {
			// Negation binds tighter than comparison: !1==0 is read as (!1)==0, so false==0
			// becomes 0==0, which is true.
			return !truth(unary());
		}
		if (take("-")) {
			return -number(unary());
		}
		// A leading plus sign is skipped and has no effect.
		take("+");
		Object value = primary();
		while (take(".")) {
			if (!take("equals") || !take("(")) {
				throw new IllegalArgumentException("只支持.equals");
			}
			Object arg = or();
			expect(")");
			// Both sides are compared as text, and numbers are Doubles. For example
			// "1500".equals(1500) compares "1500" with "1500.0" and gives false.
			value = String.valueOf(value).equals(String.valueOf(arg));
		}
		return value;
	}

	private Object primary() {
		skipBlank();
		if (pos >= script.length()) {
			throw new IllegalArgumentException("条件不完整");
		}
		char ch = script.charAt(pos);
		if (take("(")) {
			Object value = or();
			expect(")");
			return value;
		}
		if (ch == '"' || ch == '\'') {
			// A string runs to the next quote of the same kind, and there are no escapes.
			int end = script.indexOf(ch, pos + 1);
			if (end < 0) {
				throw new IllegalArgumentException("字符串未结束");
			}
			String value = script.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}
		int start = pos;
		while (pos < script.length() && (Character.isLetterOrDigit(script.charAt(pos)) || script.charAt(pos) == '.')) {
			// A dot belongs to the word only when the word starts with a digit, so 3.5 is read
			// whole.
			if (script.charAt(pos) == '.' && !Character.isDigit(script.charAt(start))) {
				break;
			}
			pos++;
		}
		String word = script.substring(start, pos);
		if (word.equals("true") || word.equals("false")) {
			return Boolean.valueOf(word);
		}
		try {
			// An empty word, for example where an operand was expected but ")" came, fails here as
			// unrecognized.
			return Double.valueOf(word);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("无法识别：" + word);
		}
	}

	private boolean same(Object left, Object right) {
		if (left instanceof String && right instanceof String) {
			return left.equals(right);
		}
		// Mixed types are compared as numbers. A non-numeric string becomes NaN, which equals
		// nothing, so "abc"==1 is false.
		return number(left) == number(right);
	}

	private double number(Object value) {
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		// Any value that is not Double or Boolean is a String here, since primary produces only
		// those three types.
		String s = ((String) value).trim();
		if (s.length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private boolean truth(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Double) {
			double d = (Double) value;
			// d == d is false only for NaN, so both zero and NaN count as false.
			return d != 0 && d == d;
		}
		// Any non-empty string is true, including the quoted text "false".
		return ((String) value).length() > 0;
	}

	private boolean take(String token) {
		skipBlank();
		if (script.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!take(token)) {
			throw new IllegalArgumentException("缺少" + token);
		}
	}

	private void skipBlank() {
		while (pos < script.length() && Character.isWhitespace(script.charAt(pos))) {
			pos++;
		}
	}
}
