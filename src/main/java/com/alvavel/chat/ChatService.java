/*
 * Runs a chat server as a servlet that keeps an in-memory table of rooms keyed by name, filled
 * from the sq_chatroom table when the servlet starts. Each request names a mode. A few modes act
 * on the room table. The rest look up one room and act on its users and their message queues,
 * which clients drain by polling. Most replies are plain-text lines framed as "+OK", an optional
 * body and a closing "." line, or a single line starting with "-". A daemon reaper thread shares
 * the same room table and periodically drops users who have gone quiet, posting a notice to their
 * room.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.ParamUtil;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import com.alvavel.oa.person.UserDb;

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

public class ChatService extends HttpServlet implements Runnable {
  private static final String CONTENT_TYPE = "text/html; charset=utf-8";
  /**
   * infg separates the fields inside one bulletin body or one room entry, for example "login" +
   * infg + user. outfg separates whole room entries in the roomlist reply.
   */
  public static final String infg = "#$#";
  public static final String outfg = "#*#";
  // Hashtable to store rooms
  private Hashtable rooms = new Hashtable();


  // Reaper vars
  private static final String defaultStartpage = "index.jsp";
  /**
   * Started in init and stopped in destroy. It runs this object's run method as the inactivity
   * sweep.
   */
  private Thread reaper;
  /**
   * In milliseconds. It serves as both the idle limit passed to inactive and the sleep between
   * sweeps, so an idle user is noticed at the first sweep after the limit passes.
   */
  protected final static int TIMEOUT = 30000;
  /**
   * Answers the admin checks for adding and deleting rooms and the per-room manager checks for
   * announcements and kicks.
   */
  private Privilege privilege = new Privilege(); 
  Logger logger = Logger.getLogger(ChatService.class.getName());  
  
/**
 * Creates an empty ChatRoom for each name in sq_chatroom. A repeated name simply replaces the
 * earlier entry. On SQLException it logs and keeps any rooms already added, and the finally block
 * closes both the result set and the connection.
 */
public void initroom(){
	ResultSet rs = null;	
	
	String sql = "select name from sq_chatroom";
    Conn conn = new Conn(Global.defaultDB);
	
    try {
        rs = conn.executeQuery(sql);		   
		if (rs!=null){
		while (rs.next()){
	  	 	String newroom = rs.getString(1);
			rooms.put(newroom,new ChatRoom());
		}
	  }	
	  
    }catch(SQLException e) {
      logger.error("initroom:" + e.getMessage());
	}
	finally{
       try{
           if (rs != null)
              rs.close();
           rs = null;
		}
		catch (SQLException e) {;}	
        if (conn!=null) {
	      conn.close();
	      conn = null;
       }
	}
}

  
  /**
   * Hashtable.put replaces any room of the same name with a fresh empty one, so its users and
   * queues are lost. The change is made only in memory, and initroom rebuilds the table from the
   * database on the next start. The reply is an HTML page listing every room with its user count.
   */
  public void addroom(HttpServletResponse response,String newroom) throws ServletException,IOException{
    rooms.put(newroom,new ChatRoom());
	
	response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("<B>添加成功!</B>");
	
	out.println("房间列表<br>");
	Enumeration allrooms = rooms.keys();
	while (allrooms.hasMoreElements()){
		String thisroom = (String)allrooms.nextElement();
		out.println(thisroom);
		out.println("&nbsp;(");
		out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
		out.println(")<br>");
	}
    out.println("");
  }
  
  /**
   * Removing a name that is not present is a no-op, but the same success page and room list are
   * still written.
   */
  public void delroom(HttpServletResponse response,String room) throws ServletException,IOException{
    rooms.remove(room);
	
	response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("<B>删除成功!</B>");
	
	out.println("房间列表<br>");
	Enumeration allrooms = rooms.keys();
	while (allrooms.hasMoreElements()){
		String thisroom = (String)allrooms.nextElement();
		out.println(thisroom);
		out.println("&nbsp;(");
		out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
		out.println(")<br>");
	}
    out.println("");
  }

  /**
   * Rooms are loaded before the reaper starts, so its first sweep already sees them. The reaper
   * runs one priority step below the current thread, unless that thread is already at the minimum,
   * so that sweeps yield to request threads. It is a daemon so that it does not keep the JVM
   * alive.
   */
  public void init() throws ServletException {
   
	super.init();
    initroom();

   int currPriority = Thread.currentThread().getPriority();
   int newPriority = (currPriority == Thread.MIN_PRIORITY) ?
     Thread.MIN_PRIORITY :
     currPriority - 1;

   reaper = new Thread(this, "ChatReaper");
   reaper.setDaemon(true);
   reaper.setPriority(newPriority);
   reaper.start();
  }

  //Process the HTTP Get request
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=utf-8");
    PrintWriter out = response.getWriter();
    out.println("");
    out.println("<head><title>chatservlet</title></head>");
    out.println("");
    out.println("<p>收到一个GET信息.The servlet has received a GET. This is the reply.</p>");
    out.println("");
  }
  
  /** Clean up resources */
  public void destroy() {
    super.destroy();
   
    if (reaper != null && reaper.isAlive()) {
      reaper.stop();
    }
  }

  /**
   * Overrides service itself, so every HTTP method ends up here and dispatch depends only on the
   * mode parameter.
   */
  public void service(HttpServletRequest req, HttpServletResponse res)
     throws IOException, ServletException {
    // 如果直接运行，而没有传递参数，则进入初始页面
	if (req.getQueryString() == null) {
	  // A request with no query string at all is redirected to the startpage init parameter, or to
	  // index.jsp when that parameter is not set.
	  if (getInitParameter("startpage") == null)
		  res.sendRedirect(this.defaultStartpage);
	  else
		  res.sendRedirect(getInitParameter("startpage"));
	  return;
	}
	
	// 从请求中获取发送模式
    String mode = req.getParameter("mode");
	if (mode == null) {
		this.sendError(res, "未设发送模式");
		return;		
	}
	// Room-level modes are handled first because they need neither a user nor an existing room.
	if ( mode.equals("roomlist") ){
		this.roomlist(res);
		return;
	}	
	if ( mode.equals("roomlist1") ){
		this.roomlist1(res);
		return;
	}	
	if ( mode.equals("addroom") ){
		String newroom = ParamUtil.get(req, "newroom", false);
		if (newroom==null) {
			this.sendError(res, "消息为空");
			return;
		}		
		// The room name is checked before the admin privilege, so a missing name gets the
		// empty-message error whoever sends it.
		if (privilege.isUserPrivValid(req, "admin"))
		  this.addroom(res, newroom);
		else
		  this.sendError(res, "您不是管理员,无权添加茶室");
		return;
	}	

    // 从请求中取得用户名
    String user = ParamUtil.get(req, "user");
	
    String room = ParamUtil.get(req, "room");
	// delroom is handled before the room lookup so that it does not fail with the room-deleted
	// error.
	if ( mode.equals("delroom") ){
		if (privilege.isUserPrivValid(req, "admin"))
		  this.delroom(res, room);
		else
		  this.sendError(res, "您不是管理员,无权删除茶室");
		return;
	}	
	
    ChatRoom myroom = (ChatRoom)rooms.get(room);
	if (myroom==null) {
      this.sendError(res, "茶室" + room + "已被删除!");
      return;
    }
    UserList users = myroom.getUsers();
    // Every mode except list needs a user name, so an anonymous client can only read the member
    // list.
    if (user == null && !mode.equals("list")) {
      this.sendError(res, "用户尚未设置");
      return;
    }
    if (mode.equals("login")) {
      if (users.exist(user)) {
        this.sendError(res, "用户已存在,请使用其他呢称登录!");
        return;
      }
      if (users.add(user)) {
		// Bulletins use the sender yxbulletin and a body made of an event keyword and fields
		// joined by infg. Clients see the event when they next poll.
		users.addMessage(new Message("yxbulletin","login" + this.infg + user));		
		log("The user " + user + "logged in.");
        this.sendResp(res, "User logged in.");
      }
      else {
        this.sendError(res, "未能加入用户");
      }
    }
    else if (mode.equals("logout")) {
      if (!users.exist(user)) {
        this.sendError(res, "用户不存在");
        return;
      }
      if (users.drop(user)) {
		users.addMessage(new Message("yxbulletin","logout" + this.infg + user));
        log("用户 " + user + " 退出.");
        this.sendResp(res, "用户退出");
      }
      else {
        this.sendError(res, "删除用户时出错");
      }
    }
    else if (mode.equals("poll")) {
      if (!users.exist(user)) {
        this.sendError(res, "用户" + user + "不存在，请尝试重新登录！");
        return;
      }
      // Messages are written out before resetUser clears the user's state. Reversing the order
      // would return an empty batch and lose the pending messages.
      this.returnMessages(res, users.getMessage(user));
      users.resetUser(user);
    }
    else if (mode.equals("send")) {
      String usermsg = ParamUtil.get(req, "message");
      if (usermsg==null) {
		this.sendError(res, "消息为空");
		return;
	  }  
      // The message is handed to the room's user list, not to a single queue, with the request's
      // user as sender.
      users.addMessage(new Message(user, usermsg));
      this.sendResp(res, "消息已加入.");
    }
    else if (mode.equals("list")) {
      this.returnUserList(res,room);
    }
	else if (mode.equals("rename")) {
      String newusername = ParamUtil.get(req, "newusername");
      // The new name is checked first so that a clash leaves the old name untouched.
      if (users.exist(newusername)) {
        this.sendError(res, "用户已存在,请使用其他呢称在线改名!");
        return;
      }
      MessageQueue mq = (MessageQueue)users.list.get(user);
      // The notice goes into the old name's own queue before the drop, and the same notice is
      // broadcast again after the new name is added. If the add fails after a successful drop,
      // neither name remains in the room.
      mq.add(new Message("yxbulletin","rename" + this.infg + user + this.infg + newusername));
      if (users.drop(user)) {
      }
      else {
        this.sendError(res, "更名时删除用户" + user + "出错");
		return;
      }
      if (users.add(newusername)) {
		users.addMessage(new Message("yxbulletin","rename" + this.infg + user + this.infg + newusername));
		log("The user " + user + "is renamed as" + newusername +".");
        this.sendResp(res, "User is renamed.");
      }
      else {
        this.sendError(res, "更名时未能加入用户" + newusername);
		return;
      }
    }	
	else if (mode.equals("jumptoroom")){
		String newroom = ParamUtil.get(req,"newroom");
		if (!rooms.containsKey(newroom)) {
		  this.sendError(res, newroom + "不存在!");
		  return;
		}
		UserList newroomusers = ((ChatRoom)rooms.get(newroom)).getUsers();
		// The user is added to the target room before being dropped from the current one. If the
		// drop fails, the user stays listed in both rooms, an error is returned, and a failure
		// notice is posted to the current room.
		if (newroomusers.add(user)) {
		  newroomusers.addMessage(new Message("yxbulletin","info" + this.infg + user + "跳转至" + newroom));
		  users.addMessage(new Message("yxbulletin","info" + this.infg + "用户" + user + "跳转至" + newroom));		
		  if (users.drop(user)) {
		  }
		  else {
			this.sendError(res, "跳转更名时删除用户" + user + "出错");
			users.addMessage(new Message("yxbulletin","info" + this.infg + user + "跳转至" + newroom + "未能成功!"));
			return;  
		  }
		  log("The user " + user + " has jumped to " + newroom +".");
		  this.sendResp(res, "User jump succeed.");
		}
		else {
		  this.sendError(res, "已有同名用户跳转时未能加入用户" + newroom);
		  return;
		}			
	}
	else if (mode.equals("roominfo")){
		// Looks up this room's row and sends its topic only to the requester's own queue, so the
		// text arrives on the next poll while this reply just acknowledges it. When an
		// SQLException is caught, it is only logged and no reply body is written.
		String sql = "select * from sq_chatroom where name=" + StrUtil.sqlstr(room);
		
		
		Conn con =null;
		ResultSet rs = null;
		try{
		  con=new Conn(Global.defaultDB);
		  rs=con.executeQuery(sql);
		  if (rs!=null && rs.next()){
			 MessageQueue mq = (MessageQueue)users.list.get(user);
			mq.add(new Message("yxbulletin","info" + this.infg +  "本室主题为:" + rs.getString("topic")));
			this.sendResp(res, "Get room info succeed.");
		  }	
		  else {
		      logger.error("service rooinfo 未取得信息:" + sql);
		      this.sendError(res, "未取得茶室信息");
		  }
		}
		catch(SQLException e){
		  logger.error("Service error:" + e.getMessage());
		}
		finally{
		  try{
			 if (rs != null)
				rs.close();
			 rs = null;
			 con.close();
		  }
		  catch (SQLException e) {;}	  
		}
		return;
	}
	
	else if (mode.equals("getuserinfo")){
		String nick = ParamUtil.get(req,"nick", false);
		if (nick==null) {
	      this.sendError(res, "未输入用户名");
		  return;
		}

    	// An unknown nick is also reported through the requester's queue, with an +OK reply, so
    	// the client shows the failure on its next poll.
    	UserDb ud = new UserDb();
    	ud = ud.getUserDb(nick);
    	if (ud==null || !ud.isLoaded()) {
			MessageQueue mq = (MessageQueue)users.list.get(user);
			mq.add(new Message("yxbulletin","info" + this.infg +  "用户" + nick +"不存在"));
		    logger.error("service getuserinfo 未取得信息:" + nick);
			this.sendResp(res, "Get user info failed.");		    
			return;
		}
		
		MessageQueue mq = (MessageQueue)users.list.get(user);
		// The email goes through StrUtil.getNullString, while the QQ value is appended as
		// returned.
		mq.add(new Message("yxbulletin","info" + this.infg +  "用户" + nick +"信息:信箱" + StrUtil.getNullString(ud.getEmail()) + " OICQ " + ud.getQQ()));
		this.sendResp(res, "Get room info succeed.");
		return;
	}
	else if (mode.equals("sendAnnounce")){
		String announce = ParamUtil.get(req,"announce", false);
		if (announce==null){
	      this.sendError(res, "消息为空");	    	
		}
		else{
			// Only a manager of this room, as judged by privilege.isManager, may broadcast an
			// announcement.
			if (privilege.isManager(req, user,room)) {
			  users.addMessage(new Message("yxbulletin","info" + this.infg +  "茶室公告:" + announce));
			  this.sendResp(res, "发送茶室公告成功.");
		    }
			else
			  this.sendError(res, "您不是茶室主持,无权发布茶室公告");				
		}	
		return;
	}	
	else if (mode.equals("kicksb")){
		String sb = ParamUtil.get(req,"sb", false);
		if (sb==null){
	      this.sendError(res, "消息为空");	    	
		}
		else{
			// A kick only broadcasts a kicksb event naming the target. This code does not drop
			// that user from the list.
			if (this.privilege.isManager(req, user, room)) {
		      if (users.exist(sb)) {
				users.addMessage(new Message("yxbulletin","kicksb" + this.infg + sb));		
		        this.sendResp(res, "踢人成功.");
			  }
			  else {
				// If the target is absent, the requester is told twice: once through their queue
				// and once in the +OK reply text.
				MessageQueue mq = (MessageQueue)users.list.get(user);
				mq.add(new Message("yxbulletin","info" + this.infg +  "用户" + sb +"不在茶室中"));
				this.sendResp(res, "用户" + sb + "不在茶室中.");
			  }
		    }
			else
			  this.sendError(res, "您不是茶室主持,无权踢人");				
		}	
		return;
	}	
    else {
      this.sendError(res, "非法的问询模式.");
    }
  }
  
 
  /**
   * Builds an HTML room list for a framed page. Each name is a link that calls jumptoroom in the
   * parent's chatappletarea frame, and window_onload calls talkarea.setinterfaceclr, each only
   * when that function exists.
   */
  public void roomlist1(HttpServletResponse response) throws ServletException,IOException{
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
	out.println("    //myroom.innerText = room");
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
	while (allrooms.hasMoreElements()){
		String thisroom = (String)allrooms.nextElement();
		out.println( "<A href=javascript:jumptoroom('" + thisroom + "')>" + thisroom + "</A>");
		out.println("&nbsp;(");
		out.println(((ChatRoom)rooms.get(thisroom)).getUsers().userNum());
		out.println(")<br>");
	}
    out.println("");
  }  
  
  /**
   * Builds one body line in which each entry is the room name, infg and the user count, with
   * entries joined by outfg. For example, rooms A with 2 users and B with 0 give A, infg, 2,
   * outfg, B, infg, 0, in Hashtable enumeration order, which is unspecified. With no rooms the
   * body line is empty.
   */
  public void roomlist(HttpServletResponse res)
      throws ServletException, IOException {
    String allrooms = "";
	try{
	// Setting Expires to the current time asks clients and proxies not to reuse a cached reply to
	// these polling requests.
	res.setDateHeader("Expires", System.currentTimeMillis());
    PrintStream pout = new PrintStream(res.getOutputStream());
    pout.print("+OK\r\n");
	
	Enumeration eallrooms = rooms.keys();
	while (eallrooms.hasMoreElements()){
		String thisroom = (String)eallrooms.nextElement();
		if (allrooms.equals(""))
		  allrooms = thisroom;
		else
		  allrooms += outfg + thisroom ;
	    allrooms +=  this.infg + ((ChatRoom)rooms.get(thisroom)).getUsers().userNum();
	}
    pout.print(allrooms + "\r\n");
	
    pout.print(".\r\n");
    pout.flush();
    pout.close();
	}
	catch(IOException e){;}	
  }
  
  
  /**
   * Writes a single line starting with "-" and no closing "." line. Unlike the success replies, it
   * sets no Expires header.
   */
  protected void sendError(HttpServletResponse res, String error) {
    try {
      PrintStream pout = new PrintStream(res.getOutputStream());
      pout.print("-出错:" + error + "\r\n");
      pout.flush();
      pout.close();
    }
    catch (IOException e) {
      // Should log this
    }
  }

  // The Reaper method
  public void run() {
    while (!(Thread.interrupted())) {
	 Enumeration allrooms = rooms.keys();
	 while (allrooms.hasMoreElements()){
	     UserList users = ((ChatRoom)rooms.get(allrooms.nextElement())).getUsers();
		 // Users that inactive reports for TIMEOUT are dropped one by one, and each drop is
		 // announced to the rest of the room with a Dropping bulletin.
		 Enumeration inactive = users.inactive(this.TIMEOUT);
		 while (inactive.hasMoreElements()) {
			String user = (String)inactive.nextElement();
			users.drop(user);
			users.addMessage(new Message("yxbulletin","Dropping" + this.infg + user));			
			log("User " + user + " timed out. Dropped from chat.");
		 }
	 }
      try {
	// Sleeping one TIMEOUT between sweeps bounds how long a quiet user can stay listed to about
	// twice the limit.
	Thread.sleep(this.TIMEOUT);
      }
      catch (InterruptedException ignored) {
	// Ignore
      }
    }
  }

  /**
   * One line, "+OK" followed by a space and the given text, with no closing "." line.
   */
  protected void sendResp(HttpServletResponse res, String resp) {
    try {
	 res.setDateHeader("Expires", System.currentTimeMillis());
      PrintStream pout = new PrintStream(res.getOutputStream());
      pout.print("+OK " + resp + "\r\n");
      pout.flush();
      pout.close();
    }
    catch (IOException e) {
      // Should log this
    }
  }

  /**
   * Each message is printed through its toString on its own line, between "+OK" and ".", the same
   * framing that roomlist and the user list use.
   */
  protected void returnMessages(HttpServletResponse res, Enumeration messagelist) {
	try {
	  res.setDateHeader("Expires", System.currentTimeMillis());
      PrintStream pout = new PrintStream(res.getOutputStream());
      pout.print("+OK\r\n");
      while (messagelist.hasMoreElements()) {
		Message message = (Message)messagelist.nextElement();
	  	pout.print(message + "\r\n");
      }
      pout.print(".\r\n");
      pout.flush();
      pout.close();
    }
    catch (IOException e) {
      // Should log this
    }
  }

  protected void returnUserList(HttpServletResponse res, String room) {
	// service has already checked that this room exists before calling here, so the lookup returns
	// a room.
	UserList users = ((ChatRoom)rooms.get(room)).getUsers();
    try {
	  res.setDateHeader("Expires", System.currentTimeMillis());
      PrintStream pout = new PrintStream(res.getOutputStream());
      pout.print("+OK\r\n");
      Enumeration userlist = users.list();
      while (userlist.hasMoreElements()) {
		  pout.print(userlist.nextElement());
	  	  pout.print("\r\n");
      }
      pout.print(".\r\n");
      pout.flush();
      pout.close();
    }
    catch (IOException e) {
      // Should log this
    }
  }
}
