/*
 * Creates workflow nodes from XML elements: it instantiates the class named in the element's class
 * attribute, then has that node parse the element.
 */
package com.e3.workflow.base;

import org.dom4j.Element;

/**
 * 按节点元素的class属性生成节点，并按模板或实例格式解析
 */
public class WorkflowNodeFactory {
	/**
	 * A single instance, created when the class loads and returned by every call to getInstance.
	 */
	private static WorkflowNodeFactory factory = new WorkflowNodeFactory();

	public static WorkflowNodeFactory getInstance() {
		return factory;
	}

	public WorkflowNode generateNode(Element nodeElement, boolean isModule) throws Exception {
		// The class attribute must name a WorkflowNode type with a public no-argument constructor;
		// otherwise loading, instantiation or the cast throws.
		WorkflowNode node = (WorkflowNode) Class.forName(nodeElement.attributeValue("class")).newInstance();
		if (isModule) {
			node.parseModuleNode(nodeElement);
		} else {
			node.parseInstanceNode(nodeElement);
		}
		return node;
	}
}
