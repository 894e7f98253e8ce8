<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<%-- Logon page of a WAP browser (E3Author forwards / and logon.jsp here). --%>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<p><%= h(request.getAttribute("error")) %></p>
<form method="post" action="/logon.do?op=e3logon">
  <input type="hidden" name="isWap" value="true">
  账号 <input type="text" name="account"><br>
  密码 <input type="password" name="password"><br>
  <input type="submit" value="登录">
</form>
</body>
</html>
