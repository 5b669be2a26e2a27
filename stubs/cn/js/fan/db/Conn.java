// Stand-in for the OA framework's cn.js.fan.db.Conn (not served by any
// registry): one JDBC connection to the database named by its URL.
package cn.js.fan.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class Conn {
	private Connection con = null;
	private SQLException error = null;
	Logger logger = Logger.getLogger(Conn.class.getName());

	public Conn(String db) {
		try {
			con = DriverManager.getConnection(db);
		} catch (SQLException e) {
			error = e;
			logger.error("Conn:" + e.getMessage());
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		if (con == null)
			throw error;
		return con.createStatement().executeQuery(sql);
	}

	public void close() {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
			logger.error("close:" + e.getMessage());
		}
		con = null;
	}
}
