<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.*"%>
<%-- The one view of every page forward: it shows what the action put in the request. --%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<p><a href="/logon.do?op=index">首页</a> | <%= request.getAttribute("javax.servlet.forward.request_uri") %>?op=<%= h(request.getParameter("op")) %></p>
<dl>
<% for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
     String name = names.nextElement();
     if (name.startsWith("javax.") || name.startsWith("org.apache.")) continue;
     Object value = request.getAttribute(name); %>
  <dt><%= h(name) %></dt>
  <dd id="<%= h(name) %>"><%= h(value instanceof Object[] ? Arrays.asList((Object[]) value).toString() : String.valueOf(value)) %></dd>
<% } %>
</dl>
</body>
</html>
