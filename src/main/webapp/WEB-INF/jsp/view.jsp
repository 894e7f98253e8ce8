<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.*,java.beans.PropertyDescriptor,org.apache.commons.beanutils.*,com.e3.navigation.Navigate"%>
<%-- The one view of every page forward: it shows what the action put in the request. --%>
<%! private static boolean simple(Class<?> type) { return type.isPrimitive() || CharSequence.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type) || Boolean.class == type || Date.class.isAssignableFrom(type); }
    /** Text as it is; lists, arrays and maps by their elements; a bean (a DynaBean too) by its simple readable properties as name=value, the id first. */
    private static String text(Object value) throws Exception {
      if (value == null || simple(value.getClass())) return String.valueOf(value);
      if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
      if (value instanceof Collection) { List<String> items = new ArrayList<String>(); for (Object item : (Collection<?>) value) items.add(text(item)); return items.toString(); }
      if (value instanceof Map) { Map<Object, String> items = new LinkedHashMap<Object, String>(); for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) items.put(e.getKey(), text(e.getValue())); return items.toString(); }
      List<String> names = new ArrayList<String>();
      if (value instanceof DynaBean) for (DynaProperty p : ((DynaBean) value).getDynaClass().getDynaProperties()) names.add(p.getName());
      else for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(value)) if (p.getReadMethod() != null && simple(p.getPropertyType())) names.add(p.getName());
      if (names.isEmpty()) return String.valueOf(value);
      if (names.remove("fid")) names.add(0, "fid");
      StringBuilder sb = new StringBuilder();
      for (String name : names) { Object v = PropertyUtils.getProperty(value, name); if (v == null || simple(v.getClass())) sb.append(sb.length() == 0 ? "" : ", ").append(name).append('=').append(v == null ? "" : v); }
      return "{" + sb + "}";
    } %>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<% Navigate navigate = (Navigate) session.getAttribute("navigate"); if (navigate != null) { %><p id="navigate"><%= navigate.getHtml() %></p><% } %>
<p><a href="/logon.do?op=index">首页</a> | <%= request.getAttribute("javax.servlet.forward.request_uri") %>?op=<%= h(request.getParameter("op")) %></p>
<dl>
<% for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
     String name = names.nextElement();
     if (name.startsWith("javax.") || name.startsWith("org.apache.")) continue;
     Object value = request.getAttribute(name); %>
  <dt><%= h(name) %></dt>
  <dd id="<%= h(name) %>"><%= h(text(value)) %></dd>
<% } %>
</dl>
</body>
</html>
