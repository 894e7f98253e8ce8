/*
 * Builds a Function from a function element whose CDATA body is a condition script, fills its
 * #name# placeholders from a value map and checks the boolean it returns. Also checks operator
 * precedence, reuse with a changed map and the WorkflowException raised for scripts it cannot
 * evaluate.
 */
package com.e3.workflow.node.sub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class FunctionTest {

	/**
	 * CDATA lets operators such as && and > appear unescaped; keyValues must come in key/value
	 * pairs, since an odd count reads keyValues[i + 1] past the array end.
	 */
	private boolean exec(String script, String... keyValues) throws Exception {
		Function function = new Function(DocumentHelper.parseText(
				"<function toNodeId=\"n2\"><![CDATA[" + script + "]]></function>").getRootElement());
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put(keyValues[i], keyValues[i + 1]);
		}
		return function.exec(values);
	}

	@Test
	public void evaluatesBranchConditionsOnFormValues() throws Exception {
		String script = "#金额#>=1000 && #部门#.equals(\"财务\")";
		assertTrue(exec(script, "金额", "1500", "部门", "财务"));
		// 999.5 is below 1000, so the first clause is false.
		assertFalse(exec(script, "金额", "999.5", "部门", "财务"));
		assertFalse(exec(script, "金额", "1500", "部门", "销售"));
		// empty fields become 0
		assertTrue(exec("#金额#>5000 || !(#类型#.equals('差旅'))"));
		// "10.0" compares equal to 10, so the substituted text is compared as a number here.
		assertTrue(exec("#a# == 10 && #b# != '4'", "a", "10.0", "b", "5"));
		// && binds tighter than ||
		assertTrue(exec("2>1 || 1>2 && 1>2"));
		// Unary minus applies to the substituted value: -3 > 0 is false.
		assertFalse(exec("-#a# > 0", "a", "3"));
	}

	@Test
	public void evaluatesEachCallOnItsOwnValues() throws Exception {
		// One Function is reused with a changed map, so no result is kept between calls.
		Function function = new Function(DocumentHelper.parseText(
				"<function toNodeId=\"n2\"><![CDATA[#金额#>=1000]]></function>").getRootElement());
		Map<String, String> values = new HashMap<String, String>();
		values.put("金额", "1500");
		assertTrue(function.exec(values));
		values.put("金额", "200");
		assertFalse(function.exec(values));
	}

	@Test
	public void rejectsWhatItCannotEvaluate() throws Exception {
		String[] scripts = { "#部门#==\"财务\"", "#a#>", "(#a#>1" };
		for (String script : scripts) {
			try {
				exec(script, "部门", "销售", "a", "2");
				// fail throws an AssertionError, which the catch below does not take, so a script
				// that evaluates is named in the failure.
				fail(script);
			} catch (WorkflowException expected) {
			}
		}
	}
}
