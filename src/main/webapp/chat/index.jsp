<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="com.alvavel.chat.ChatClient,cn.js.fan.util.ErrMsgException" %><%
request.setCharacterEncoding("UTF-8");
String nick = request.getParameter("nick");
String room = request.getParameter("room");
String text = request.getParameter("text");
String act = request.getParameter("act");
boolean in = "1".equals(request.getParameter("in"));
ChatClient client = new ChatClient();
String js = "";
if ("poll".equals(act)) { // called by the page itself while in a room
	out.print(client.poll(nick, room) + client.pollList(nick, room));
	return;
}
if ("login".equals(act)) {
	try {
		in = client.login(request, nick, room);
	} catch (ErrMsgException e) {
		js = client.ShowMsg(e.getMessage());
	}
} else if ("logout".equals(act)) {
	js = client.logout(nick, room);
	in = false;
} else if ("send".equals(act)) {
	js = client.send(nick, room, text);
} else if ("rename".equals(act)) {
	String ret = client.ReName(nick, room, text);
	if (ret.equals(text))
		nick = text;
	else
		js = ret;
} else if ("jumptoroom".equals(act)) {
	js = client.jumptoroom(nick, room, text);
	if (js.indexOf(client.ShowStatus("成功跳转")) >= 0)
		room = text;
} else if ("roominfo".equals(act)) {
	js = client.getRoomInfo(nick, room);
} else if ("userinfo".equals(act)) {
	js = client.getUserInfo(nick, room, text);
} else if ("announce".equals(act)) {
	js = client.sendAnnounce(nick, room, text);
} else if ("kicksb".equals(act)) {
	js = client.kicksb(nick, room, text);
} else if ("roomlist".equals(act)) {
	js = client.ShowTalk("茶室列表: " + client.roomlist(nick, room));
}
if (in && act != null)
	js += client.poll(nick, room) + client.pollList(nick, room);
%><html>
<head><title>聊天室</title></head>
<body>
<form name="f" method="post" action="index.jsp">
<input type="hidden" name="in" value="<%= in ? "1" : "" %>">
昵称 <input name="nick" value="<%= nick == null ? request.getRemoteUser() : nick.replaceAll("\"", "&quot;") %>">
茶室 <input name="room" value="<%= room == null ? "lobby" : room.replaceAll("\"", "&quot;") %>">
<span id="status"></span><br>
<textarea name="log" rows="20" cols="80" readonly><%= request.getParameter("log") == null ? "" : request.getParameter("log").replaceAll("&", "&amp;").replaceAll("<", "&lt;") %></textarea>
<div>在线: <span id="nicks"></span></div>
<div id="msg" style="color:red"></div>
<input name="text" size="60">
<button name="act" value="login">登录</button>
<button name="act" value="send">发送</button>
<button name="act" value="rename">改名</button>
<button name="act" value="jumptoroom">跳转</button>
<button name="act" value="roominfo">茶室主题</button>
<button name="act" value="userinfo">用户信息</button>
<button name="act" value="announce">公告</button>
<button name="act" value="kicksb">踢人</button>
<button name="act" value="roomlist">茶室列表</button>
<button name="act" value="logout">退出</button>
</form>
<script>
function showtalk(s) {
	var log = document.f.log;
	log.value += s + "\n";
	log.scrollTop = log.scrollHeight;
	if (s == "yxbulletin#$#kicksb#$#" + document.f.nick.value)
		document.querySelector("button[value=logout]").click();
}
function showmsg(s) { document.getElementById("msg").textContent = s; }
function showStatus(s) { window.status = s; }
function addnicks(s) { document.getElementById("nicks").textContent = s; }
<%= js %>
document.getElementById("status").textContent = window.status;
if (document.f.in.value == "1")
	setInterval(function () {
		fetch("index.jsp?act=poll&nick=" + encodeURIComponent(document.f.nick.value) +
			"&room=" + encodeURIComponent(document.f.room.value))
			.then(function (r) { return r.text(); })
			.then(function (js) { eval(js); document.getElementById("status").textContent = window.status; });
	}, 3000);
</script>
</body>
</html>
