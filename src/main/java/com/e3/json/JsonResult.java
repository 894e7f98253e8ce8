package com.e3.json;

import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.pubsub.BeanWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of a list or form request: one object literal holding the form's values
 * (FormValue) and each table by its dataset name (TableValue), e.g.
 * {page:"1",sortName:"fname",users:{currentPage:1,...,datas:[{fid:"1",...}]}}.
 * Formats (field to date pattern, or "username") apply to the form and to the rows.
 */
public class JsonResult {

	private FormValue formValue;

	private final List<TableValue> tableValues = new ArrayList<TableValue>();

	private final Map<String, String> formatValues = new HashMap<String, String>();

	public void setFormValue(FormValue formValue) {
		this.formValue = formValue;
	}

	public void addTableValue(TableValue tableValue) {
		tableValues.add(tableValue);
	}

	public void addFormatValue(String field, String pattern) {
		formatValues.put(field, pattern);
	}

	public String toJsonString() throws Exception {
		return toJsonString(null);
	}

	/**
	 * As toJsonString(); the rows are written with the wrapper's properties.
	 */
	public String toJsonString(BeanWrapper wrapper) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (formValue != null) {
			formValue.setFormatValues(formatValues);
			sb.append(formValue.toJsonString());
		}
		for (TableValue tableValue : tableValues) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(tableValue.toJsonString(formatValues, wrapper));
		}
		return "{" + sb + "}";
	}
}
