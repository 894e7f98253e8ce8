<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<h1>E3</h1>
<% Object error = request.getAttribute("error"); if (error != null) { %>
<p class="error"><%= h(String.valueOf(error)) %></p>
<% } %>
<form method="post" action="/logon.do?op=e3logon">
  <label>账号 <input type="text" name="account"></label>
  <label>密码 <input type="password" name="password"></label>
  <input type="submit" value="登录">
</form>
</body>
</html>
