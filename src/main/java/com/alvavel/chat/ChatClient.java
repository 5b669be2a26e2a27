/*
 * Acts as a client of a chat service reached over plain HTTP GET: each request method builds a
 * query string, resolves it against the chatURL base made in the constructor, reads the reply, and
 * treats a first line starting with '+' as success. Replies are turned into snippets of JavaScript
 * calls (showtalk, showmsg, window.status, addnicks) for a browser page to run. Each snippet
 * starts with CRLF, so several can be concatenated. Reply text is passed through UnicodeToGB, and
 * text bound for the page through escapeJs. Most request methods store their connection in the
 * shared connect field.
 */
package com.alvavel.chat;

import cn.js.fan.util.ErrMsgException;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ChatClient {
	boolean isStandalone = false;
	/**
	 * Base URL that the relative chatservice query strings resolve against; it stays null if
	 * building it fails in the constructor.
	 */
	URL chatURL;
	/**
	 * Overwritten by each request method that opens a URLConnection, so it only ever holds the
	 * latest connection.
	 */
	URLConnection connect;
    Logger logger = Logger.getLogger(ChatClient.class.getName());
	Privilege privilege = new Privilege();

	public ChatClient() {
		try {
			String url = "";
			if (!Global.virtualPath.equals("")) {
				url = "http://" + Global.server + ":" + Global.port + "/" +
						Global.virtualPath + "/chat/";
			}
			else
				url = "http://" + Global.server + ":" + Global.port + "/chat/";
			chatURL =
					new URL(url);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	// 更名
	public String ReName(String username, String room, String newusername) {
		String ret = "";
		if (newusername == null)
			return "";
		String queryString = "chatservice?mode=rename&user=" + StrUtil.UrlEncode(username) + "&room=" +
				StrUtil.UrlEncode(room) + "&newusername=" + StrUtil.UrlEncode(newusername);
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());
			String response = in.readLine();
			in.close();
			if (response.startsWith("+")) {
				ret = newusername;
			} else {
				ret += ("\r\nshowmsg('错误换名" + escapeJs(UnicodeToGB(response)) + "')");
			}
		} catch (java.net.MalformedURLException e2) {
			logger.info("MalformedURLException rename!" + e2.getMessage());
		} catch (java.io.IOException e1) {
			logger.info("IOException logging in!" + e1.getMessage());
		}
		return ret;
	}

	// 跳转至其它聊天室
	public String jumptoroom(String username, String room, String newroom) {
		String ret = "";
		// Jumping to the current room sends no request and yields an empty script; room must be
		// non-null.
		if (room.equals(newroom))
			return "";
		String queryString = "chatservice?mode=jumptoroom&room=" + StrUtil.UrlEncode(room) +
				"&user=" + StrUtil.UrlEncode(username) + "&newroom=" + StrUtil.UrlEncode(newroom);
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);

			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());

			String response = in.readLine();
			in.close();
			if (response.startsWith("+")) { // 成功跳转
				ret += "\r\n" + ShowStatus("成功跳转");
			}
			else {
				logger.info("错误跳转:" + UnicodeToGB(response));
				ret += ShowMsg("错误跳转:" + UnicodeToGB(response));
			}
		} catch (java.net.MalformedURLException e2) {
			logger.error("MalformedURLException jump to room!");
			e2.printStackTrace(System.err);
		} catch (java.io.IOException e1) {
			logger.info("IOException logging in!" + e1.getMessage());
		}
		return ret;
	}

	// 取聊天室的信息
	public String getRoomInfo(String username, String room) {
		String ret = "";
		String queryString = "";
		try {
			queryString = "chatservice?mode=roominfo&room=" + StrUtil.UrlEncode(room) +
					"&user=" + StrUtil.UrlEncode(username);
		} catch (Exception e) {}
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());

			String response = in.readLine();
			in.close();
			if (response.startsWith("+")) { // 成功取信息
				ret += ShowStatus("取茶室" + room + "信息成功！");
				logger.info(ret);
			} else {
				ret +=  ShowMsg("取茶室信息错误:" + UnicodeToGB(response) + "')");
				logger.info(ret);
			}
		} catch (java.net.MalformedURLException e2) {
			logger.info(e2.getMessage());
			e2.printStackTrace(System.err);
		} catch (java.io.IOException e1) {
			logger.info(e1.getMessage());
		}
		return ret;
	}

	// 取用户的信息
	public String getUserInfo(String username, String room, String nick) {
		String ret = "";
		String queryString = "";
		try {
			queryString = "chatservice?mode=getuserinfo&user=" + StrUtil.UrlEncode(username) + "&room=" +
					StrUtil.UrlEncode(room) + "&nick=" + StrUtil.UrlEncode(nick);
		} catch (Exception e) {}
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());

			String response = StrUtil.getNullStr(in.readLine());
			in.close();
			// Only a refusal yields script; an accepted request returns an empty string.
			if (!response.startsWith("+")) {
				ret += ShowMsg("取用户信息错误" + UnicodeToGB(response));
			}
		} catch (java.net.MalformedURLException e2) {
			logger.info(e2.getMessage());
		} catch (java.io.IOException e1) {
			logger.info(e1.getMessage());
		}
		return ret;
	}

	// 发送公告
	public String sendAnnounce(String username, String room, String announce) {
		String ret = "";
		String queryString = "";
		try {
			queryString = "chatservice?mode=sendAnnounce&user=" + StrUtil.UrlEncode(username) + "&room=" +
					StrUtil.UrlEncode(room) + "&announce=" + StrUtil.UrlEncode(
					announce);
		} catch (Exception e) {}
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
													 getInputStream());
			String response = in.readLine();
			in.close();
			if (!response.startsWith("+")) {
				ret += ShowMsg(UnicodeToGB(response));
			}
		} catch (java.net.MalformedURLException e2) {
			e2.printStackTrace(System.err);
		} catch (java.io.IOException e1) {
			e1.printStackTrace(System.err);
		}
		return ret;
	}

	// 踢人
	public String kicksb(String username, String room, String sb) {
		String ret = "";
		String queryString = "";
		try {
			queryString = "chatservice?mode=kicksb&user=" + StrUtil.UrlEncode(username) + "&room=" +
					StrUtil.UrlEncode(room) + "&sb=" + StrUtil.UrlEncode(sb);
		} catch (Exception e) {}
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
													 getInputStream());
			String response = in.readLine();
			in.close();
			if (!response.startsWith("+")) {
				ret += ShowMsg(UnicodeToGB(response));
			}
		} catch (java.net.MalformedURLException e2) {
			e2.printStackTrace(System.err);
		} catch (java.io.IOException e1) {
			e1.printStackTrace(System.err);
		}
		return ret;
	}

	/**
	 * Requires a logged-in session per Privilege, and otherwise throws. It returns false for a
	 * null user or room. A server refusal or an I/O failure is rethrown as ErrMsgException with
	 * the reply text or exception message, so a normal return means success.
	 */
	public boolean login(HttpServletRequest req, String user, String myroom) throws
			ErrMsgException {
		if (!privilege.isUserLogin(req))
			throw new ErrMsgException("您尚未登录，请从正确的入口进入!");

		if (user == null || myroom == null)
			return false;

		boolean isvalid = true;
		String url = "http://" + Global.server + ":" + Global.port + "/" +
						Global.virtualPath + "/chat/";
		// This spec is an absolute URL, so new URL(chatURL, spec) takes it as is and ignores
		// chatURL. Unlike the constructor, it always inserts virtualPath.
		String queryString = url + "chatservice?mode=login&room=" + StrUtil.UrlEncode(myroom) + "&user=" +
				StrUtil.UrlEncode(user); 
		
		try {
			connect = new URL(chatURL, queryString).openConnection();
			connect.setDefaultUseCaches(false);
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
													 getInputStream());
			String response = in.readLine();
			in.close();

			if (!response.startsWith("+")) {
				isvalid = false;
				throw new ErrMsgException(UnicodeToGB(response));
			} else {
				isvalid = true;
			}
			// Kept so the caller can read the success text back through getReturnMsg.
			setReturnMsg("登录成功-" + user);
			logger.info(getReturnMsg());
		}
		catch (java.net.MalformedURLException e2) {
			logger.info("MalformedURLException logging in!" + e2.getMessage());
			isvalid = false;
			throw new ErrMsgException(e2.getMessage());
		}
		catch (java.io.IOException e1) {
			logger.info("IOException logging in!" + e1.getMessage());
			isvalid = false;
			throw new ErrMsgException(e1.getMessage());
		}
		return isvalid;
	}

	public String logout(String username, String room) {
		String ret = "";
		String queryString = "chatservice?mode=logout&room=" + StrUtil.UrlEncode(room) + "&user=" +
				StrUtil.UrlEncode(username);
		try {
			connect = new URL(chatURL,queryString).openConnection();
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());
			String response = in.readLine();
			in.close();
			if (response.startsWith("+")) {
				ret += ShowStatus("user"+username + "Logged out of Chat");
			}
			else {
				ret += ShowStatus("error logging out" + response);
			}
		} catch (java.net.MalformedURLException e2) {
			logger.info("MalformedURLException logging in!" + e2.getMessage());
		} catch (java.io.IOException e1) {
			logger.info("IOException logging in!" + e1.getMessage());
		}
		return ret;
	}

	public String send(String username, String room, String message) {
		String ret = "";
		// An empty message sends nothing; message must be non-null.
		if (message.equals("")) // 如果信息为空则不用发送了
			return "";
		String queryString = "chatservice?mode=send&room=" + StrUtil.UrlEncode(room) + "&user=" +
				StrUtil.UrlEncode(username);

		queryString += "&message=" +
				StrUtil.UrlEncode(message);

		try {
			connect = new URL(chatURL, queryString).
					openConnection();
			connect.setUseCaches(false);
			connect.setDoInput(true);
			connect.setDoOutput(false);
			connect.connect();

			DataInputStream in = new DataInputStream(connect.
												  getInputStream());
			String response = in.readLine();
			in.close();
			if (response.startsWith("+")) {
				ret += ShowStatus("信息送出");
			}
			else {
				ret += ShowStatus("发送错误：" + UnicodeToGB(response));
			}
		} catch (java.net.MalformedURLException e2) {
			logger.error("MalformedURLException:" + e2.getMessage());
		} catch (java.io.IOException e1) {
			logger.error("IOException:" + e1.getMessage());
		}
		return ret;
	}

	/**
	 * Reads a status line, then message lines until a "." line or end of stream, and turns each
	 * into a showtalk call. E.g. the reply "+", "hi", "yo", "." yields two showtalk calls.
	 */
	public String poll(String username, String room) {
		String ret = "";
		String queryString = "chatservice?mode=poll&room=" +
							  StrUtil.UrlEncode(room) + "&user=" +
							 StrUtil.UrlEncode(username);

		try {
			DataInputStream in = new DataInputStream(new URL(chatURL,
					   queryString).openStream());
			String nextLine = in.readLine();
			// A refusal is shown both in the status bar and as a message, and no message lines are
			// read.
			if (!nextLine.startsWith("+")) { // 处理错误
				ret += ShowStatus(UnicodeToGB(nextLine));
				ret += ShowMsg(UnicodeToGB(nextLine));
				in.close();
				return ret;
			}

			for (nextLine = in.readLine();
									nextLine != null && !nextLine.equals(".");
									nextLine = in.readLine()) {
				nextLine = UnicodeToGB(nextLine);
				ret += ShowTalk(nextLine);
			}
			in.close();
		} catch (java.io.IOException e) {
			logger.info(
					"poll: chatURL=" + chatURL + " " + e.getMessage());
			e.printStackTrace(System.err);
		}
		return ret;
	}

	public String ShowTalk(String str) {
		return "\r\nshowtalk('" + escapeJs(str) + "')";
	}

	public String ShowStatus(String str) {
		return "\r\nwindow.status='" + escapeJs(str) + "'";
	}

	public String ShowMsg(String str) {
		return "\r\nshowmsg('" + escapeJs(str) + "')";
	}

	/**
	 * Escapes text for a single-quoted JavaScript string literal. < and > become hex escapes so
	 * text such as "</script>" cannot end an enclosing script block, and U+2028/U+2029 are escaped
	 * because they end a line in older JavaScript. A null input returns null.
	 */
	private static String escapeJs(String str) {
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			case '<': sb.append("\\x3C"); break;
			case '>': sb.append("\\x3E"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Joins all room lines with no separator and returns the literal "error" on a refusal or an
	 * I/O failure.
	 */
	public String roomlist(String username, String room) {
		String queryString = ("chatservice?mode=roomlist&room=" + StrUtil.UrlEncode(room)) +
							 "&user=" + StrUtil.UrlEncode(username);
		String rooms = "";
		try {
			DataInputStream in = new DataInputStream(new URL(chatURL,
					queryString).openStream());
			String nextLine = in.readLine();
			if (!nextLine.startsWith("+")) {
				logger.info("Error getting roomlist from server");
				in.close();
				return "error";
			}

			for (nextLine = in.readLine();
									nextLine != null && !nextLine.equals(".");
									nextLine = in.readLine()) {
				nextLine = UnicodeToGB(nextLine);
				rooms += nextLine;
			}
			in.close();
			in = null;

		} catch (java.io.IOException e) {
			logger.info("IOException poll");
			e.printStackTrace(System.err);
			return "error";
		}
		return rooms;
	}

	/**
	 * Collects the user lines from the list reply and emits one addnicks call with the caller's
	 * nick first. Every line equal to nick is dropped, e.g. nick "bob" and lines "amy", "bob",
	 * "cy" give "bob,amy,cy". Nothing is added when the list is empty.
	 */
	public String pollList(String nick, String room) {
		String ret = "";
		String queryString = "chatservice?mode=list&user=" +
						StrUtil.UrlEncode(nick) + "&room=" +
						StrUtil.UrlEncode(room);
		Vector users = new Vector();
		try {
			URL listURL = new URL(chatURL, queryString);
			URLConnection listConn = listURL.openConnection();
			listConn.setDefaultUseCaches(false);
			listConn.setUseCaches(false);
			listConn.connect();
			DataInputStream in = new DataInputStream(
					listConn.getInputStream());

			String nextLine = in.readLine();
			// On a refusal it still reads any following lines. Unlike ShowStatus, which sets
			// window.status, this calls a page function showStatus with the error text after an
			// 'E'.
			if (!nextLine.startsWith("+")) {
				ret += ("\r\nshowStatus('E" + escapeJs(UnicodeToGB(nextLine)) +
								   "')");
			}

			for (nextLine = in.readLine();
									nextLine != null && !nextLine.equals(".");
									nextLine = in.readLine()) {
				nextLine = UnicodeToGB(nextLine);
				users.addElement(nextLine);
			}
			in.close();
			in = null;

			// users holds Strings only, so the cast below holds.
			if (!users.isEmpty()) {
				int size = users.size();
				String roomusers = nick;
				String s = "";
				for (int i = 0; i < size; i++) {
					s = (String) users.elementAt(i);
					if (!s.equals(nick))
						roomusers += ("," + s);
				}
				ret += ("\r\naddnicks('" + escapeJs(roomusers) + "')");
			}

		} catch (java.io.IOException e) {
			logger.info("IOException poll " + e.getMessage());
		}
		return ret;
	}

	// 登录成功时的返回信息
	private String returnMsg;
	public String getReturnMsg() {
		return this.returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}

	// 将按ISO8859_1读入的字符串转换为GBK
	public static String UnicodeToGB(String strIn) {
		String strOut = null;

		if (strIn == null || (strIn.trim()).equals("")) {
			return strIn;
		}

		try {
			byte[] b = strIn.getBytes("ISO8859_1");
			strOut = new String(b, "GBK");
		} catch (Exception e) {}

		return strOut;
	}

	/**
	 * Reverse of UnicodeToGB: encodes the text as GBK and wraps each byte as one char, giving the
	 * one-char-per-byte form a Latin-1 channel expects.
	 */
	public static String GBToUnicode(String strIn) {
		String strOut = null;

		if (strIn == null || (strIn.trim()).equals("")) {
			return strIn;
		}

		try {
			byte[] b = strIn.getBytes("GBK");
			strOut = new String(b, "ISO8859_1");
		} catch (java.io.UnsupportedEncodingException e) {}

		return strOut;
	}

}
