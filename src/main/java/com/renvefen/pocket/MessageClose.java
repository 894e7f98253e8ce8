/*
 * A close message whose getResult ignores any element and builds the XML text by hand from xmln
 * and the reason.
 */
package com.renvefen.pocket;

/**
 * 关闭信息
 */
public class MessageClose extends Message {
    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public MessageClose() {
        xmln = "spark:close";
    }


    public String getResult() {
        StringBuffer sb = new StringBuffer();
        sb.append("<message xmln=\"").append(xmln).append("\">");
        sb.append("<type>set</type>");
        // A null reason is written as the text null.
        sb.append("<reason>").append(reason).append("</reason>");
        sb.append("</message>");

        return sb.toString();
    }
}
