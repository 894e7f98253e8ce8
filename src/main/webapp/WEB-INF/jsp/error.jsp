<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<h1>操作失败</h1>
<p><%= h(String.valueOf(request.getAttribute("error") == null ? "" : request.getAttribute("error"))) %></p>
<p><a href="/logon.do?op=index">返回首页</a></p>
</body>
</html>
