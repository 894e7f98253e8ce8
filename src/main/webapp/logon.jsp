<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%! private static String h(Object value) { return value == null ? "" : org.apache.commons.lang.StringUtils.replaceEach(String.valueOf(value), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" }); } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>E3</title></head>
<body>
<h1>E3</h1>
<p class="error" id="error"><%= h(request.getAttribute("error")) %></p>
<form method="post" action="/logon.do?op=e3logonAjax" onsubmit="return logon(this)">
  <label>账号 <input type="text" name="account"></label>
  <label>密码 <input type="password" name="password"></label>
  <input type="submit" value="登录">
</form>
<script>
function logon(form) {
  var xhr = new XMLHttpRequest();
  xhr.open("POST", form.action);
  xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
  xhr.onload = function () {
    var answer = xhr.responseText.replace(/^\s+|\s+$/g, "");
    if (answer == "logonSuccess" || answer == "firstlogon") location.href = "/logon.do?op=index";
    else document.getElementById("error").textContent = answer;
  };
  xhr.send("account=" + encodeURIComponent(form.account.value) + "&password=" + encodeURIComponent(form.password.value));
  return false;
}
</script>
</body>
</html>
