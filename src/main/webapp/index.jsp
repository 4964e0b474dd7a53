<%@ page contentType="text/html" %>
<% boolean bLoggedOn = session.getAttribute("logon_verified") != null; %>
<html><head><title>Statements</title></head>
<body>
<h1>Statements</h1>
<% if (!bLoggedOn) { %>
<form method="post" action="SM">
<input type="hidden" name="command" value="Logon">
User <input type="text" name="username"> Password <input type="password" name="password">
<input type="submit" value="Log on">
</form>
<h2>Forgot your password?</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="ForgotPassword">
User <input type="text" name="username"> <input type="submit" value="Continue">
</form>
<h2>Enroll</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="Enroll">
Enrollment code <input type="text" name="verify0"><br>
<input type="hidden" name="name0" value="username">User <input type="text" name="value0"><br>
<input type="hidden" name="name1" value="password">Password <input type="password" name="value1"><br>
<input type="hidden" name="name2" value="email">Email <input type="text" name="value2"><br>
<input type="hidden" name="name3" value="firstname">First name <input type="text" name="value3"><br>
<input type="hidden" name="name4" value="lastname">Last name <input type="text" name="value4"><br>
<input type="checkbox" name="directlogon" value="Y"> Log on now
<input type="submit" value="Enroll">
</form>
<% } else { %>
<p>Logged on as <%= session.getAttribute("UserName") %>.
<a href="SM?command=FileBrowser">Drawers</a> | <a href="SM?command=MainMenu">Main menu</a> |
<a href="SM?command=Logoff">Log off</a></p>
<% if (session.getAttribute("password_expired") != null) { %><p id="expired">Your password has expired: please change it.</p><% } %>
<h2>Change password</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="ChangePW">
Old <input type="password" name="oldpw"> New <input type="password" name="newpw">
Confirm <input type="password" name="confirm"> <input type="submit" value="Change">
</form>
<h2>Password question</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="ChangeEmailQA">
Question <input type="text" name="question"> Answer <input type="text" name="answer">
<input type="submit" value="Save">
</form>
<h2>Your details</h2>
<form method="post" action="SM">
<input type="hidden" name="command" value="SelfEdit">
<input type="hidden" name="name0" value="email">Email <input type="text" name="value0" value="<%= session.getAttribute("email") == null ? "" : session.getAttribute("email") %>">
<input type="hidden" name="name1" value="firstname">First name <input type="text" name="value1" value="<%= session.getAttribute("firstname") == null ? "" : session.getAttribute("firstname") %>">
<input type="hidden" name="name2" value="lastname">Last name <input type="text" name="value2" value="<%= session.getAttribute("lastname") == null ? "" : session.getAttribute("lastname") %>">
<input type="submit" value="Save">
</form>
<% } %>
</body></html>
