<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.*,com.e3.E3Server,com.e3.pubsub.Menu,com.e3.pubsub.UserSession"%>
<%-- Home page after logon: the user's menu and the portal layout he saved. --%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<% UserSession userSession = E3Server.getInstance().getSessionManager().getSession(session);
   Menu root = userSession == null || userSession.getUserConfig() == null ? null : userSession.getUserConfig().getMenu(); %>
<p><%= userSession == null ? "" : h(userSession.getAccount()) %> | <a href="/logon.do?op=logout">退出</a></p>
<% if ("1".equals(request.getAttribute("hasSelfIndex"))) { %><div id="portal"><%= request.getAttribute("userLastSavedIndexHtml") %></div><% } %>
<ul id="menu">
<% if (root != null) for (Menu menu : root.getChildrenMenu()) { %>
  <li><a href="<%= menu.getUrl() == null ? "/menu.do?op=showUserChildMenu&fid=" + menu.getFid() : h(menu.getUrl()) %>"><%= h(menu.getTitle()) %></a>
  <ul><% for (Menu child : menu.getChildrenMenu()) { %>
    <li><a href="<%= h(String.valueOf(child.getUrl())) %>"><%= h(child.getTitle()) %></a></li>
  <% } %></ul></li>
<% } %>
</ul>
</body>
</html>
