/*
 * Renders a tree from a Tree object that must be stored in the request attribute "#tree". It
 * writes an empty ul with a time-based id, then a script that builds the settings object from the
 * tag's flags and callback names. The script embeds the nodes as JSON from JsonUtil and defines
 * and calls reloadTree, which draws the tree into that ul through the jQuery zTree plugin.
 * Callback attributes are inserted as raw JavaScript, so they must be valid expressions such as
 * function names.
 */
package com.e3.taglibs;

import com.e3.pubsub.Tree;
import com.e3.pubsub.TreeNode;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;

import java.util.Date;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreeTag extends HtmlTag {

	private static final Log log = LogFactory.getLog(TreeTag.class);

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 6213990922509362915L;

	/**
	 * nodeClick
	 */
	private String nodeClick;

	/**
	 * 节点是否可拖
	 */
	private boolean isDrag = false;
	/**
	 * 拖动对象之前 JS 方法
	 */
	private String nodeBeforeDrop;
	/**
	 * 拖动对象之后 JS 方法
	 */
	private String nodeAfterDrop;
	/**
	 * 是否显示checkbox
	 */
	private boolean showCheckbox = false;
	/**
	 * 是否显示Radio:只有showCheckbox==false时才生效
	 */
	private boolean showRadio = false;
	/**
	 * 选中节点是否影层相关联节点
	 */
	private boolean selectRelatNode = false;

	/**
	 * 用来控制树节点选择时，应用js Change:treeCheckboxChange
	 */
	private String treeCheckboxChange;

	public boolean isShowRadio() {
		return showRadio;
	}

	public void setShowRadio(boolean showRadio) {
		this.showRadio = showRadio;
	}

	public String getTreeCheckboxChange() {
		return treeCheckboxChange;
	}

	public void setTreeCheckboxChange(String treeCheckboxChange) {
		this.treeCheckboxChange = treeCheckboxChange;
	}

	public boolean getSelectRelatNode() {
		return selectRelatNode;
	}

	public void setSelectRelatNode(boolean selectRelatNode) {
		this.selectRelatNode = selectRelatNode;
	}

	public boolean getShowCheckbox() {
		return showCheckbox;
	}

	public void setShowCheckbox(boolean showCheckbox) {
		this.showCheckbox = showCheckbox;
	}

	public boolean getIsDrag() {
		return isDrag;
	}

	public void setIsDrag(boolean isDrag) {
		this.isDrag = isDrag;
	}

	public String getNodeBeforeDrop() {
		return nodeBeforeDrop;
	}

	public void setNodeBeforeDrop(String nodeBeforeDrop) {
		this.nodeBeforeDrop = nodeBeforeDrop;
	}

	public String getNodeAfterDrop() {
		return nodeAfterDrop;
	}

	public void setNodeAfterDrop(String nodeAfterDrop) {
		this.nodeAfterDrop = nodeAfterDrop;
	}

	/**
	 * 获取 nodeClick
	 * 
	 * @return nodeClick
	 */
	public String getNodeClick() {
		return nodeClick;
	}

	/**
	 * 设置 nodeClick
	 * 
	 * @param nodeClick
	 */
	public void setNodeClick(String nodeClick) {
		this.nodeClick = nodeClick;
	}

	@Override
	protected String getHtml() throws Exception {
		// When the attribute is missing, the error is logged to the error stream and rethrown, so
		// doEndTag reports a JspException and writes no tree markup.
		Object o = pageContext.getRequest().getAttribute("#tree");
		if (o == null) {
			try{
				throw new NullPointerException("TreeView未能找到合适对象");
			}catch(Exception e){
				//记录错误
				e.printStackTrace(LogUtil.getErrorStream(log));
				throw e;
			}
		}
		Tree tree = (Tree) o;
		// The millisecond timestamp varies the ul id between renders made at different times.
		String treeId = "treeView_zTree_ul_" + new Date().getTime();
		StringBuffer sb = new StringBuffer("<ul id=\"")
				.append(treeId)
				.append("\" class=\"tree\"></ul>");

		sb.append("<script type=\"text/javascript\">")
				.append("var zTree;var _treeSetting_private={showLine: true,");
		// Drag mode enables moving but not copying, and turns on edit mode with its remove and
		// rename buttons hidden.
		if (isDrag) {
			sb.append("dragCopy: false,dragMove: true,editable: ").append("true,edit_removeBtn : false,edit_renameBtn : false,");
		}
		if (showCheckbox) {
			sb.append("checkable:true,");
			// With selectRelatNode, "s" is set for both the checked and unchecked states;
			// otherwise both are empty strings.
			if (selectRelatNode) {
				sb.append("checkType:{\"Y\":\"s\", \"N\":\"s\"},");
			} else {
				sb.append("checkType:{\"Y\":\"\", \"N\":\"\"},");
			}
		}
		// Radio style is used only when showCheckbox is false, so checkbox settings take
		// precedence when both flags are set.
		if(!showCheckbox && showRadio) {
			sb.append("checkable:true,");
			sb.append("checkStyle:\"radio\",checkRadioType:\"all\",");
		}

		// The callback object is written only when at least one handler is set. Each entry ends
		// with a comma and the last comma is trimmed before the closing brace, e.g. click:f,
		// becomes callback:{click:f}.
		if (StringUtils.isNotEmpty(nodeClick) || StringUtils.isNotEmpty(nodeBeforeDrop) || StringUtils.isNotEmpty(nodeAfterDrop)
				|| StringUtils.isNotEmpty(treeCheckboxChange)) {
			sb.append("callback:{");
			if (StringUtils.isNotEmpty(nodeClick))
				sb.append("click:")
						.append(nodeClick)
						.append(",");
			if (StringUtils.isNotEmpty(nodeBeforeDrop))
				sb.append("beforeDrop:")
						.append(nodeBeforeDrop)
						.append(",");
			if (StringUtils.isNotEmpty(nodeAfterDrop))
				sb.append("drop:")
						.append(nodeAfterDrop)
						.append(",");
			if (StringUtils.isNotEmpty(treeCheckboxChange))
				sb.append("change:")
						.append(treeCheckboxChange)
						.append(",");

			// 去掉最后一个“,”号
			sb.setLength(sb.length() - 1);
			sb.append("}");
		}

		sb.append("};");

		// The nodes are serialized once per render and embedded as a literal, so reloadTree
		// redraws from this same data.
		String treeData = JsonUtil.CommonBean2JsonTree(tree.getNodes(), true);
		sb.append("var treeData = ").append(treeData).append(";");
		// zTree is a page-global variable reassigned on each call, so page scripts can call
		// reloadTree again to rebuild the tree with the same settings.
		sb.append("function reloadTree(){")
				.append("zTree=$(\"#")
				.append(treeId)
				.append("\").zTree(_treeSetting_private, treeData);")
				.append("}");

		sb.append("reloadTree()").append(";");

		sb.append("</script>");

		return sb.toString();
	}

	/**
	 * Fills each [treeNode:prop] placeholder from the node's bean property through BeanUtils, then
	 * passes the text to HtmlTag.parseValue for any remaining placeholders. Text without a colon
	 * goes straight to the inherited version. Example: for a node whose name property is Root,
	 * "[treeNode:name]" becomes "Root".
	 */
	private String parseValue(TreeNode node, String value) throws Exception {
		if (StringUtils.contains(value, "[") && StringUtils.contains(value, "]")) {
			if (!StringUtils.contains(value, ":")) {
				return super.parseValue(value);
			} else {
				String[] nodeExprs = StringUtils.substringsBetween(value, "[treeNode:", "]");
				for (String nodeExpr : nodeExprs) {
					String _value = BeanUtils.getProperty(node, nodeExpr);
					value = StringUtils.replace(value,
							new StringBuilder("[treeNode:").append(nodeExpr)
									.append("]")
									.toString(),
							_value);
				}
				return super.parseValue(value);
			}
		}
		return value;
	}
}
