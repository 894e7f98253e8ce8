/*
 * Reads an HTML form into name-to-value pairs keyed by each element's fieldname attribute. It
 * takes the checked radio, the checked checkboxes and the selected option, then counts the
 * distinct fields.
 */
package com.e3.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class WorkflowUtilsTest {

	/**
	 * Only elements with a fieldname attribute count; the last input has just a name and is left
	 * out.
	 */
	private static final String FORM = "<form>"
			+ "<input type='text' fieldname='amount' value='120'/>"
			+ "<textarea fieldname='reason'>trip</textarea>"
			+ "<input type='radio' fieldname='level' value='low'/>"
			+ "<input type='radio' fieldname='level' value='high' checked='checked'/>"
			+ "<input type='checkbox' fieldname='tags' value='a' checked='checked'/>"
			+ "<input type='checkbox' fieldname='tags' value='b' checked='checked'/>"
			+ "<input type='checkbox' fieldname='none' value='x'/>"
			+ "<select fieldname='city'><option value='1'>A</option><option value='2' selected>B</option></select>"
			+ "<input type='text' name='ignored' value='z'/>" + "</form>";

	@Test
	public void readsTheValuesOfAFormsFields() throws Exception {
		Map<String, String> values = WorkflowUtils.parseFormContent(FORM);
		assertEquals("120", values.get("amount"));
		assertEquals("trip", values.get("reason"));
		assertEquals("high", values.get("level"));
		// Both checked boxes are joined with a comma, in the order b then a.
		assertEquals("b,a", values.get("tags"));
		assertEquals("2", values.get("city"));
		assertFalse(values.containsKey("none"));
		// Six distinct fieldnames: amount, reason, level, tags, none and city; the unchecked none
		// still counts as a field although it yields no value.
		assertEquals(6, WorkflowUtils.parseFormToField(FORM).size());
	}
}
