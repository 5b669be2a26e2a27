/*
 * Runs a text-line chat protocol over HTTP. Every request that has a query string is sent by
 * service, according to its "mode" parameter, to one of these actions: room administration, login
 * and logout, polling, sending, renaming, moving between rooms, database lookups, or moderation.
 * Rooms live in an in-memory table that maps a room name to a ChatRoom; init fills it from the
 * sq_chatroom table. Each ChatRoom's UserList holds the members and their message queues. A daemon
 * reaper thread started in init keeps dropping idle users, while replies go out as "+OK" or "-"
 * lines, with multi-line bodies ended by a lone ".".
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves as both the servlet and the reaper's Runnable, so the request threads and the reaper
 * thread share the rooms table.
 */
public class chatservlet extends HttpServlet implements Runnable {
    private static final String CONTENT_TYPE = "text/html; charset=utf-8";
    /**
     * Separator between the fields of a message body, and between room and nickname in owners
     * keys; for example, room "A" and user "bob" give the key "A#$#bob".
     */
    public static final String infg = "#$#";
    /**
     * Separator between room entries in the roomlist reply.
     */
    public static final String outfg = "#*#";

    /**
     * Maps a room name to its ChatRoom. addroom and delroom change it; service, both room lists
     * and the reaper read it.
     */
    private Hashtable rooms = new Hashtable();
    // 茶室+呢称 -> 以该呢称进入茶室的登录用户
    private Hashtable owners = new Hashtable();

    /**
     * Redirect target used when no "startpage" init parameter is configured.
     */
    private static final String defaultStartpage = "index.jsp";

    /**
     * Daemon thread running run(); init creates it and destroy stops it.
     */
    private Thread reaper;
    /**
     * 30 seconds
     */
    protected static final int TIMEOUT = 30000;

    /**
     * Answers the admin, login and room-manager checks that gate the modes in service.
     */
    private Privilege privilege = new Privilege();

    Logger logger = Logger.getLogger(chatservlet.class.getName());

    /**
     * Adds one empty ChatRoom for each row of sq_chatroom, keyed by the name column. Duplicate
     * names collapse into one entry, and a name already present is replaced by a fresh room. On
     * SQLException the rooms loaded before the failure stay, and the error is logged.
     */
    public void initroom() {
        ResultSet rs = null;
        String sql = "select name from sq_chatroom";
        Conn con = new Conn(Global.defaultDB);
        try {
            rs = con.executeQuery(sql);
            if (rs != null) {
                while (rs.next())
                    rooms.put(rs.getString(1), new ChatRoom());
            }
        } catch (SQLException e) {
            logger.error("initroom:" + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Synchronized on the servlet, like delroom. Hashtable.put replaces any room of the same name,
     * so re-adding an existing room throws away its users and queues. The reply lists every room
     * with its user count, such as "lobby (3)".
     */
    public synchronized void addroom(HttpServletResponse response,
                                     String newroom) throws ServletException,
            IOException {
        rooms.put(newroom, new ChatRoom());
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<B>添加成功!</B>");
        out.println("房间列表<br>");
        // Key order follows Hashtable enumeration, so the order of the list is not fixed.
        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            out.println(thisroom);
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
        out.println("");
    }

    /**
     * Once a room is removed, later requests naming it fail in service at the room lookup. The
     * reply then lists the remaining rooms in the same format as addroom.
     */
    public synchronized void delroom(HttpServletResponse response, String room) throws
            ServletException, IOException {
        rooms.remove(room);
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<B>删除成功!</B>");
        out.println("房间列表<br>");
        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            out.println(thisroom);
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
        out.println("");
    }

    public chatservlet() {
    }

    /**
     * Loads the rooms before the reaper starts, so its first sweep sees the database rooms.
     */
    public void init() throws ServletException {
        super.init();
        initroom();
        // Create the reaper thread...
        int currPriority = Thread.currentThread().getPriority();
        // Runs the reaper one priority step below the starting thread, but never below
        // MIN_PRIORITY; for example, 5 becomes 4, while 1 stays 1.
        int newPriority = (currPriority == Thread.MIN_PRIORITY) ?
                          Thread.MIN_PRIORITY : currPriority - 1;
        reaper = new Thread(this, "ChatReaper");
        // As a daemon, the reaper does not keep the JVM alive by itself.
        reaper.setDaemon(true);
        reaper.setPriority(newPriority);
        reaper.start();
    }

    /**
     * Writes a fixed HTML page acknowledging a GET.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
            IOException {
        // Set response content type

        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("");
        out.println(
                "<p>收到一个GET信息.The servlet has received a GET. This is the reply.</p>");
        out.println("");
    }

    public void destroy() {
        super.destroy();
        // Stops the reaper only if it was created and is still running.
        if (reaper != null && reaper.isAlive()) {
            reaper.stop();
        }
    }

    /**
     * Checks run in a fixed order, and each failure replies and returns. First come the redirect
     * without a query string and the required mode. Next come the room-independent modes:
     * roomlist, roomlist1 and addroom. Then delroom, the room lookup, the nickname requirement and
     * the ownership check, and finally the per-user modes.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws
            IOException, ServletException {
        // With no query string at all, the request is treated as a page visit and redirected to
        // the "startpage" init parameter if set, otherwise to index.jsp.
        if (req.getQueryString() == null) {
            // 无查询参数时重定向至起始页
            if (getInitParameter("startpage") == null)
                res.sendRedirect(defaultStartpage);
            else
                res.sendRedirect(getInitParameter("startpage"));
            return;
        }

        String mode = req.getParameter("mode");

        if (mode == null) {
            sendError(res, "未设发送模式");
            return;
        }
        if (mode.equals("roomlist")) {
            roomlist(res);
            return;
        }

        if (mode.equals("roomlist1")) {
            roomlist1(res);
            return;
        }

        // Only an admin, according to privilege, may create a room. A missing name is rejected
        // before the privilege check.
        if (mode.equals("addroom")) {
            String newroom = ParamUtil.get(req, "newroom", false);
            if (newroom == null) {
                sendError(res, "消息为空");
                return;
            }
            if (privilege.isUserPrivValid(req, "admin"))
                addroom(res, newroom);
            else
                sendError(res, "您不是管理员,无权添加茶室");
            return;
        }

        // user and room are read only after the room-independent modes return, because those modes
        // do not need them.
        String user = ParamUtil.get(req, "user");
        String room = ParamUtil.get(req, "room");

        // delroom is handled before the room lookup, so it is not blocked by the "room deleted"
        // check below.
        if (mode.equals("delroom")) {
            if (privilege.isUserPrivValid(req, "admin"))
                delroom(res, room);
            else
                sendError(res, "您不是管理员,无权删除茶室");
            return;
        }

        // An unknown or removed room is reported before any user check, so a client left in a
        // deleted room is told so on its next request.
        ChatRoom myroom = (ChatRoom) rooms.get(room);
        if (myroom == null) {
            sendError(res, "茶室" + room + "已被删除!");
            return;
        }
        UserList users = myroom.getUsers();

        // Only "list" may omit the nickname.
        if (user == null && !mode.equals("list")) {
            sendError(res, "用户尚未设置");
            return;
        }
        // For every mode except login and list, the caller must be logged in, and its remote user
        // must equal the owner recorded under room + infg + user. For example, if login "u1"
        // claimed "bob" in room "A", a request from "u2" with user=bob is refused here.
        if (!mode.equals("login") && !mode.equals("list") && (!privilege.isUserLogin(req)
                || !req.getRemoteUser().equals(owners.get(room + infg + user)))) {
            sendError(res, "您不是用户" + user);
            return;
        }

        // Claims a nickname in this room for the caller's login. The nickname must not already be
        // present, and users.add must succeed.
        if (mode.equals("login")) {
            // 登录用户，如果尚未登录，则添加该用户
            if (!privilege.isUserLogin(req)) {
                sendError(res, "您尚未登录，请从正确的入口进入!");
                return;
            }
            if (users.exist(user)) {
                sendError(res, "用户已存在,请使用其他呢称登录!");
                return;
            } else if (!users.add(user)) {
                sendError(res, "未能加入用户");
                return;
            }
            // This binding is what the ownership check above compares against on the caller's
            // later requests.
            owners.put(room + infg + user, req.getRemoteUser());
            // The "yxbulletin" sender carries notices; the body is the notice type, then infg,
            // then the nickname.
            users.addMessage(new Message("yxbulletin", "login" + infg + user));
            log("The user " + user + "logged in.");
            this.sendResp(res, "User logged in.");
        } else if (mode.equals("logout")) {
            // 用户退出.
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            } else if (!users.drop(user)) {
                sendError(res, "删除用户时出错");
                return;
            } else {
                users.addMessage(new Message("yxbulletin",
                                             "logout" + infg + user));
                log("用户 " + user + " 退出.");
                sendResp(res, "用户退出");
            }
        } else if (mode.equals("poll")) {
            // Writes the caller's pending messages from getMessage, then calls resetUser for the
            // caller. The reply is produced before the reset runs.
            if (!users.exist(user)) {
                sendError(res, "用户不存在");
                return;
            }
            returnMessages(res, users.getMessage(user));
            users.resetUser(user);
        } else if (mode.equals("send")) {
            // The message text is queued with the nickname as sender; it reaches other users when
            // they poll.
            String usermsg = ParamUtil.get(req, "message");
            if (usermsg == null) {
                sendError(res, "消息为空");
                return;
            }
            users.addMessage(new Message(user, usermsg));
            sendResp(res, "消息已加入.");
        } else if (mode.equals("list")) {
            returnUserList(res, room);
        } else if (mode.equals("rename")) {
            String newusername = ParamUtil.get(req, "newusername");
            if (users.exist(newusername)) {
                sendError(res, "用户已存在,请使用其他呢称在线改名!");
                return;
            }
            // 通知该用户作rename处理
            ((MessageQueue) users.list.get(user)).add(new Message("yxbulletin",
                    "rename" + infg + user + infg + newusername));
            if (!users.drop(user)) {
                sendError(res, "更名时删除用户" + user + "出错");
                return;
            }
            if (!users.add(newusername)) {
                sendError(res, "更名时未能加入用户" + newusername);
                return;
            }
            // Binds the new nickname to the same login, so the caller's next requests with
            // user=rob pass the ownership check.
            owners.put(room + infg + newusername, req.getRemoteUser());
            users.addMessage(new Message("yxbulletin",
                                         "rename" + infg + user + infg +
                                         newusername));
            log("The user " + user + "is renamed as" + newusername + ".");
            sendResp(res, "User is renamed.");
        } else if (mode.equals("jumptoroom")) {
            // Moves a nickname to another room. It joins the target room first, then notices go to
            // both rooms, and only after that is it dropped from the current room.
            String newroom = ParamUtil.get(req, "newroom");
            if (!rooms.containsKey(newroom)) {
                sendError(res, newroom + "不存在!");
                return;
            }
            UserList newroomusers = ((ChatRoom) rooms.get(newroom)).getUsers();
            // Fails when the target room already has that nickname, because add refuses it; the
            // user then stays only in the current room.
            if (!newroomusers.add(user)) {
                sendError(res, "已有同名用户跳转时未能加入用户" + newroom);
                return;
            }
            // Binds the nickname in the target room to the same login, so requests for the new
            // room pass the ownership check.
            owners.put(newroom + infg + user, req.getRemoteUser());
            newroomusers.addMessage(new Message("yxbulletin",
                    "info" + infg + user + "跳转至" + newroom));
            users.addMessage(new Message("yxbulletin",
                                         "info" + infg + "用户" + user +
                                         "跳转至" + newroom));
            // If this drop fails, the nickname is already in the target room and remains in this
            // one too; an extra notice reports the failure here.
            if (!users.drop(user)) {
                sendError(res, "跳转更名时删除用户" + user + "出错");
                users.addMessage(new Message("yxbulletin",
                        "info" + infg + user + "跳转至" + newroom + "未能成功!"));
                return;
            }
            log("The user " + user + " has jumped to " + newroom + ".");
            sendResp(res, "User jump succeed.");
        } else if (mode.equals("roominfo")) { // 获取某茶室的信息
            // Reads the room's row by name. The topic goes only into the caller's own queue, so it
            // arrives with the caller's next poll.
            String sql =
                    "select * from sq_chatroom where name=" +
                    StrUtil.sqlstr(room);

            Conn con = null;
            ResultSet rs = null;
            try {
                con = new Conn(Global.defaultDB);
                rs = con.executeQuery(sql);
                if (rs != null && rs.next()) {
                    MessageQueue mq = (MessageQueue) users.list.get(user);
                    mq.add(new Message("yxbulletin",
                                       "info" + chatservlet.infg + "本室主题为:" +
                                       rs.getString("topic")));
                    sendResp(res, "Get room info succeed.");
                } else {
                    logger.error("service rooinfo 未取得信息:" + sql);
                    sendError(res, "未取得茶室信息");
                }
            } catch (SQLException e) {
                logger.error("Service error:" + e.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    con.close();
                } catch (SQLException e) {
                }
            }
        } else if (mode.equals("getuserinfo")) { // 获取某用户的信息
            // Looks up the named member's Email and OICQ fields. The result, or a "does not exist"
            // notice, goes only into the caller's queue.
            String nick = ParamUtil.get(req, "nick", false);
            if (nick == null) {
                sendError(res, "未输入用户名");
                return;
            }
            String sql =
                    "select * from Member where RegName=" +
                    StrUtil.sqlstr(nick);
            Conn con = null;
            ResultSet rs = null;
            try {
                con = new Conn(Global.defaultDB);
                rs = con.executeQuery(sql);
                if (rs != null && rs.next()) {
                    MessageQueue mq = (MessageQueue) users.list.get(user);
                    mq.add(new Message("yxbulletin",
                                       "info" + chatservlet.infg + "用户" + nick +
                                       "信息:信箱" +
                                       StrUtil.getNullString(rs.getString(
                            "Email")) +
                                       " OICQ " +
                                       StrUtil.getNullString(rs.getString(
                            "OICQ"))));
                    sendResp(res, "Get room info succeed.");
                } else {
                    MessageQueue mq = (MessageQueue) users.list.get(user);
                    mq.add(new Message("yxbulletin",
                                       "info" + chatservlet.infg + "用户" + nick +
                                       "不存在"));
                    logger.error("service getuserinfo 未取得信息:" + sql);
                    sendResp(res, "Get user info failed.");
                }
            } catch (SQLException e) {
                logger.error("Service error:" + e.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    con.close();
                } catch (SQLException e) {
                }
            }
        } else if (mode.equals("sendAnnounce")) { // 发布公告
            // Only a room manager, according to privilege.isManager for this user and room, may
            // broadcast an announcement to every queue in the room.
            String announce = ParamUtil.get(req, "announce", false);
            if (announce == null) {
                sendError(res, "消息为空");
                return;
            }
            if (privilege.isManager(req, user, room)) {
                users.addMessage(new Message("yxbulletin",
                                             "info" + chatservlet.infg +
                                             "茶室公告:" + announce));
                sendResp(res, "发送茶室公告成功.");
            } else
                sendError(res, "您不是茶室主持,无权发布茶室公告");
        } else if (mode.equals("kicksb")) { // 踢人
            // A manager's kick broadcasts a kicksb notice naming sb; this method does not call
            // drop for sb. If sb is absent, only the caller is told.
            String sb = ParamUtil.get(req, "sb", false);
            if (sb == null) {
                sendError(res, "消息为空");
                return;
            }
            if (privilege.isManager(req, user, room)) {
                if (users.exist(sb)) {
                    users.addMessage(new Message("yxbulletin",
                                                 "kicksb" + chatservlet.infg +
                                                 sb));
                    sendResp(res, "踢人成功.");
                } else {
                    MessageQueue mq = (MessageQueue) users.list.get(user);
                    mq.add(new Message("yxbulletin",
                                       "info" + chatservlet.infg + "用户" + sb +
                                       "不在茶室中"));
                    sendResp(res, "用户" + sb + "不在茶室中.");
                }
            } else
                sendError(res, "您不是茶室主持,无权踢人");
        } else
            sendError(res, "非法的问询模式.");
    }

    /**
     * Writes an HTML room list whose links call jumptoroom in the parent frame's chatappletarea,
     * if that function exists. On load, the page also calls the talkarea frame's setinterfaceclr,
     * if defined.
     */
    public void roomlist1(HttpServletResponse response) throws ServletException,
            IOException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();

        out.println("");
        out.println("<head><title>chatservlet</title></head>");
        out.println("<SCRIPT LANGUAGE=javascript>");
        out.println("<!--");
        out.println("function jumptoroom(room)");
        out.println("{");
        out.println("   if (typeof(window.parent.chatappletarea.jumptoroom)=='function')");
        out.println("        window.parent.chatappletarea.jumptoroom(room)");
        out.println("}");
        out.println("function setroom(room)");
        out.println("{");
        out.println("    myroom.innerText = room");
        out.println("}");
        out.println("//-->");
        out.println("</SCRIPT>");
        out.println("<SCRIPT ID=clientEventHandlersJS LANGUAGE=javascript>");
        out.println("<!--");
        out.println("function window_onload() {");
        out.println("if (typeof(window.parent.talkarea.setinterfaceclr)=='function')");
        out.println("    window.parent.talkarea.setinterfaceclr()");
        out.println("}");
        out.println("//-->");
        out.println("</SCRIPT>");
        out.println("");
        out.println("房间列表<br>");
        Enumeration allrooms = rooms.keys();
        while (allrooms.hasMoreElements()) {
            String thisroom = (String) allrooms.nextElement();
            // The room name is placed inside a JavaScript string in the link, so the link passes
            // the room name to jumptoroom as given.
            out.println("<A href=javascript:jumptoroom('" + thisroom + "')>" +
                        thisroom + "</A>");
            out.println("&nbsp;(");
            out.println(((ChatRoom) rooms.get(thisroom)).getUsers().userNum());
            out.println(")<br>");
        }
        out.println("");
    }

    /**
     * Reply format: "+OK", then one line holding name + infg + user count for each room, joined by
     * outfg, then ".". For example, rooms A with 2 users and B with 0 give "A#$#2#*#B#$#0".
     */
    public void roomlist(HttpServletResponse res) throws ServletException,
            IOException {
        String allrooms = "";
        try {
            // Expires is set to the current time, so the reply is already stale and clients and
            // proxies refetch it.
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");
            Enumeration eallrooms = rooms.keys();
            while (eallrooms.hasMoreElements()) {
                String thisroom = (String) eallrooms.nextElement();
                // An empty accumulator means this is the first room, which takes no leading outfg.
                if (allrooms.equals(""))
                    allrooms += thisroom;
                else
                    allrooms += chatservlet.outfg + thisroom;
                allrooms += chatservlet.infg +
                        ((ChatRoom) rooms.get(thisroom)).getUsers().userNum();
            }
            pout.print(allrooms + "\r\n");
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    // Send an error message to the client
    protected void sendError(HttpServletResponse res, String error) {
        // Error replies are one line starting with "-", followed by the reason. Unlike sendResp,
        // no Expires header is set.
        try {
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("-出错:" + error + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sweeps every room, then sleeps TIMEOUT (30 s), and repeats until the thread's interrupted
     * flag is seen. Sweeps therefore start about every 30 seconds plus the time each sweep takes.
     */
    public void run() {
        while (!Thread.interrupted()) {
            Enumeration allrooms = rooms.keys();
            while (allrooms.hasMoreElements()) {
                String thisroom = (String) allrooms.nextElement();

                UserList users = ((ChatRoom) rooms.get(thisroom)).getUsers();
                // Uses UserList.inactive with TIMEOUT to get the nicknames to drop from this room.
                Enumeration inactive = users.inactive(TIMEOUT);
                while (inactive.hasMoreElements()) {
                    String user = (String) inactive.nextElement();
                    // Each dropped nickname gets a "Dropping" notice broadcast to the room's
                    // remaining queues.
                    users.drop(
                            user);
                    // Send a message to all
                    users.addMessage(new Message("yxbulletin",
                            "Dropping" + chatservlet.infg + user));
                    log("User " + user + " timed out. Dropped from chat.");
                }
            }
            // Sleep a bit
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException ignored) {
            }
        }
    }

    // Send a success response to the client
    protected void sendResp(HttpServletResponse res, String resp) {
        // A success reply is a single "+OK " line with a status text; it is marked already expired
        // like the other replies.
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK " + resp + "\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    // Returns the passed messages to the client
    protected void returnMessages(HttpServletResponse res,
                                  Enumeration messagelist) {
        // Writes each Message's string form on its own line between "+OK" and the terminating ".".
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");

            while (messagelist.hasMoreElements()) {
                Message message = (Message) messagelist.nextElement();
                pout.print(message + "\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }

    // Returns the user list to the client
    protected void returnUserList(HttpServletResponse res, String room) {
        // Looks the room up again by name; service has already confirmed the room exists before
        // dispatching "list".
        UserList users = ((ChatRoom) rooms.get(room)).getUsers();
        try {
            res.setDateHeader("Expires", System.currentTimeMillis());
            PrintStream pout = new PrintStream(res.getOutputStream());
            pout.print("+OK\r\n");

            // Prints one entry from users.list() per line, in the order that enumeration yields
            // them.
            Enumeration userlist = users.list();
            while (userlist.hasMoreElements()) {
                pout.print(userlist.nextElement());
                pout.print("\r\n");
            }
            pout.print(".\r\n");
            pout.flush();
            pout.close();
        } catch (IOException e) {
        }
    }
}
