/*
 * Outputs an inline script, a link and an empty div that together show and edit the list of chosen
 * files tied to the element whose id is target. The link calls SelectBox.show with that element,
 * the alone flag and the type 'file', and passes selectfile_function as the callback. That
 * function redraws the div from the ids and names arrays held in the element's jQuery data, one
 * row per file with a delete link. It also runs once when the page is ready.
 */
package com.e3.taglibs;

import org.apache.commons.lang.StringUtils;

public class SelectFileTag extends HtmlTag{
    private String target;
    
    private boolean alone = false;

    
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }


    public boolean getAlone() {
        return alone;
    }

    public void setAlone(boolean alone) {
        this.alone = alone;
    }


    @Override
    protected String getHtml() throws Exception {
        StringBuffer sb = new StringBuffer();
        // target is required: a blank value throws, and HtmlTag.doEndTag turns that into a
        // JspException.
        if(StringUtils.isBlank(target)){
            throw new Exception("缺少target参数");
        }
        
        sb.append("<script type='text/javascript'>");
        sb.append("function selectfile_function(){");
        sb.append("$(\"#selectfile_div_private\").html(\"\");");
        // An empty field value means nothing is selected, so the div stays cleared.
        sb.append("if($(\"#").append(target).append("\").val()===\"\"){");
        sb.append("return;");
        sb.append("}");
        sb.append("var ids=$(\"#").append(target).append("\").data(\"ids\");");
        sb.append("var names=$(\"#").append(target).append("\").data(\"names\");");
        sb.append("for(var i=0;i<names.length;i++){");
        sb.append("var html = \"<div>\"+names[i]+"+
                        "\"&nbsp;&nbsp;&nbsp;&nbsp;<a href='#' onclick=\\\"deleteSelectFile_function($(this),'\"+ids[i]+\"')\\\">删除</a></div>\";");
        sb.append("$(\"#selectfile_div_private\").append(html);");
        sb.append("}");
        sb.append("}");
        // Deleting removes the clicked row and rebuilds both arrays without the given id. It
        // stores the arrays back in the field's data and sets the field's value to the remaining
        // names joined by a full-width semicolon.
        sb.append("function deleteSelectFile_function(obj,id){");
        sb.append("obj.parent().remove();");
        sb.append("var ids=$(\"#").append(target).append("\").data(\"ids\");");
        sb.append("var names=$(\"#").append(target).append("\").data(\"names\");");
        sb.append("var idArray=new Array();var nameArray=new Array();");
        sb.append("for(var i=0;i<ids.length;i++){");
        sb.append("\tif(ids[i] !== id){");
        sb.append("idArray.push(ids[i]);");
        sb.append("nameArray.push(names[i]);");
        sb.append("}");
        sb.append("}");
        sb.append("$(\"#").append(target).append("\").data(\"ids\",idArray);");
        sb.append("$(\"#").append(target).append("\").data(\"names\",nameArray);");
        sb.append("$(\"#").append(target).append("\").val(nameArray.join(\"；\"));");
        sb.append("}");
        sb.append("$(function(){selectfile_function();})");
        sb.append("</script>");
        
        // alone is written as a bare true or false literal into the call's second argument.
        sb.append("<a href='#' onclick=\"SelectBox.show").append("($('#");
        sb.append(target).append("'),")
            .append(alone).append(",'file'")
            .append(",selectfile_function)\">");
        sb.append("<img src='../images/columns/flow/yyzl.jpg'")
         .append(" width='85' height='22' /></a>");
        
        sb.append("<div id='selectfile_div_private'></div>");
     
        return sb.toString();
    }

}
