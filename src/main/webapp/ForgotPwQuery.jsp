<%@ page contentType="text/html" import="COM.sylelio.stmtservlets.GenericBean" %>
<% GenericBean bean = (GenericBean) session.getAttribute("GenericBean"); %>
<html><head><title>Forgot password</title></head>
<body>
<h1>Forgot password</h1>
<form method="post" action="SM">
<input type="hidden" name="command" value="ForgotPwAnswer">
<p><%= bean.getString(0) %></p>
Answer <input type="text" name="answer"> <input type="submit" value="Send">
</form>
</body></html>
