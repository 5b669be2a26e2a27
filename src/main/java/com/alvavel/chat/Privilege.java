/*
 * Answers sign-in, role and room-manager checks for a request. Sign-in and roles come from the
 * container's remote user and role checks; a user manages a room when its sq_chatroom row names
 * them, and the admin role manages every room without a query.
 */
package com.alvavel.chat;

import cn.js.fan.db.Conn;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

// the container signs users in; a room's manager is named in sq_chatroom
public class Privilege {
  Logger logger = Logger.getLogger(Privilege.class.getName());

  public boolean isUserLogin(HttpServletRequest req) {
    return req.getRemoteUser() != null;
  }

  public boolean isUserPrivValid(HttpServletRequest req, String priv) {
    return req.isUserInRole(priv);
  }

  public boolean isManager(HttpServletRequest req, String user, String room) {
    if (isUserPrivValid(req, "admin"))
      return true;
    String sql = "select manager from sq_chatroom where name=" + StrUtil.sqlstr(room);
    Conn conn = new Conn(Global.defaultDB);
    try {
      ResultSet rs = conn.executeQuery(sql);
      // No row for the room, or a query error below, means not manager.
      return rs.next() && user.equals(rs.getString(1));
    } catch (SQLException e) {
      logger.error("isManager:" + e.getMessage());
      return false;
    } finally {
      conn.close();
    }
  }
}
