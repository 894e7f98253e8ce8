/*
 * Holds one column definition of a detail table: a display label, an ordering value, the key used
 * to look up a cell in a DetailRow, and a type code that getHtml checks to pick formatting.
 */
package com.e3.orm.t6;

public class DetailItem {
	 /** 字段名称*/
	   private  String fname;
	    /** 字段顺序*/
	  private  Integer findex;
	    /** HTML字段ID*/
	    private  String fieldName;
	    /**字段类型*/
	    private Integer fieldType;
	    
		public Integer getFieldType() {
			return fieldType;
		}
		public void setFieldType(Integer fieldType) {
			this.fieldType = fieldType;
		}
		public String getFname() {
			return fname;
		}
		public void setFname(String fname) {
			this.fname = fname;
		}
		public Integer getFindex() {
			return findex;
		}
		public void setFindex(Integer findex) {
			this.findex = findex;
		}
		public String getFieldName() {
			return fieldName;
		}
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}  
	    
	    
}
