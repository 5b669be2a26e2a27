/*
 * Looks up a member's e-mail and OICQ number by RegName in table Member. getUserDb returns a new
 * object on each call; isLoaded tells whether a row was found, and when no row matches or the
 * query fails the object stays unloaded with null fields.
 */
package com.alvavel.oa.person;

import cn.js.fan.db.Conn;
import cn.js.fan.util.StrUtil;
import cn.js.fan.web.Global;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

// a member of the OA, read from table Member
public class UserDb {
  private boolean loaded = false;
  private String email;
  private String qq;
  Logger logger = Logger.getLogger(UserDb.class.getName());

  public UserDb getUserDb(String name) {
    UserDb ud = new UserDb();
    String sql = "select Email, OICQ from Member where RegName=" + StrUtil.sqlstr(name);
    Conn conn = new Conn(Global.defaultDB);
    try {
      ResultSet rs = conn.executeQuery(sql);
      if (rs.next()) {
        ud.email = rs.getString(1);
        ud.qq = rs.getString(2);
        ud.loaded = true;
      }
    } catch (SQLException e) {
      logger.error("getUserDb:" + e.getMessage());
    } finally {
      conn.close();
    }
    // Returned even on failure, so callers check isLoaded rather than null.
    return ud;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public String getEmail() {
    return email;
  }

  public String getQQ() {
    return qq;
  }
}
