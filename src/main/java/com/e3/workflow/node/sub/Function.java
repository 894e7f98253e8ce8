/*
 * Holds a target node id and a condition script read from an XML element, and evaluates the script
 * against a map of values. exec first substitutes each #name# placeholder with its value from the
 * map, then hands the resulting text to ScriptExecutor and returns its boolean.
 */
package com.e3.workflow.node.sub;

import com.e3.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class Function {
	private String script;
	private String nodeId; 
	private final static Log log = LogFactory.getLog(Function.class);
	public Function(Element functionE){
		nodeId = functionE.attributeValue("toNodeId");
		script = functionE.getText();
		log.debug( " after script ="+script);
	}
	public String getNodeId() {
		return nodeId;
	}
	
	public boolean exec(Map<String,String> keyValues) throws WorkflowException{	
		boolean result = false;
		log.debug("exec before  script ="+script);
		String replacedScript = replaceScript(script,keyValues);
		log.debug("exec after  script ="+replacedScript);
		ScriptExecutor executor = new ScriptExecutor();
		result = executor.execScript(replacedScript);
		log.debug( " result ="+result);
		return result;
	}

	/**
	 * Each placeholder gets its map value, or "0" when the value is missing or empty. If any
	 * occurrence of that placeholder in the script is followed by ".equals", every occurrence is
	 * wrapped in double quotes. For example, "#age#>18" with age=20 becomes "20>18", and
	 * "#n#.equals(\"x\")" with n absent becomes "\"0\".equals(\"x\")".
	 */
	private String replaceScript(String script,Map<String,String> keyValues) throws WorkflowException{
		String[] fields = StringUtils.substringsBetween(script, "#", "#");
		// no #field# placeholders in the script
		if(fields == null){
			return script;
		}
		for(String field:fields){
			String fieldValue = keyValues.get(field);
			fieldValue = (StringUtils.isEmpty(fieldValue))?"0":fieldValue;
			
			if(script.indexOf("#" + field + "#.equals") >= 0){
				script = StringUtils.replace(script, "#" + field + "#", "\"" + fieldValue + "\"");
			}
			else{
				// StringUtils.replace swaps every occurrence at once, so a name listed twice by
				// substringsBetween finds nothing left to replace on its second pass.
				script = StringUtils.replace(script, "#" + field + "#", fieldValue);
			}
		}
		return script;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
}
