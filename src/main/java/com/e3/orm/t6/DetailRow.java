/*
 * Holds one detail-table row as field-key to text-value pairs, read per column during rendering.
 */
package com.e3.orm.t6;

import java.util.HashMap;
import java.util.Map;

public class DetailRow {

	private Map<String, String> fieldValues = new HashMap<String, String>();

    /**
     * A repeated key overwrites the earlier value.
     */
    public void addDetailColumn(String fieldName, String fieldValue) {
        fieldValues.put(fieldName, fieldValue);
    }
    
    /**
     * An absent key and a null stored value both yield an empty string, never null.
     */
    public String getFieldValue(String fieldName) {
		return fieldValues.get(fieldName)==null?"":fieldValues.get(fieldName);
	}
	public Map<String, String> getRow(){
    	return fieldValues;
    	
    }
}
