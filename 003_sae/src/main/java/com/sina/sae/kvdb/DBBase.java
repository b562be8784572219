package com.sina.sae.kvdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JavaDB(Apache Derby)嵌入式数据库的连接: the database saekvdb, in the folder that Derby's
 * derby.system.home setting names (the working folder without it).
 */
public class DBBase {

	private static Logger logger = Logger.getLogger(DBBase.class.getName());

	private static final String DB_URL = "jdbc:derby:saekvdb";

	/**
	 * 打开数据库, creating it when it is missing.
	 */
	protected void initDB() throws SQLException {
		// create=true makes the database if it is missing. The connection is closed at once
		// because only the creation matters here.
		DriverManager.getConnection(DB_URL + ";create=true").close();
	}

	protected Connection getConnection() throws SQLException {
		// Without create=true this fails if the database does not exist yet, so initDB must run
		// first.
		return DriverManager.getConnection(DB_URL);
	}

	protected void executeUpdate(Connection conn, String sql) throws SQLException {
		Statement st = conn.createStatement();
		try {
			st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * 检查表是否存在, by the name as the catalog holds it.
	 */
	protected boolean checkTableExist(String name) throws SQLException {
		Connection conn = getConnection();
		try {
			// Derby stores unquoted names in upper case, so the name must be given as the catalog
			// holds it, for example KV rather than kv.
			ResultSet rs = conn.getMetaData().getTables(null, null, name, new String[] { "TABLE" });
			return rs.next();
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Null is accepted, so this can run in a finally block before any connection was made.
	 */
	protected void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// Close errors are logged and swallowed so they do not replace the caller's own
			// exception.
			logger.error("关闭数据库连接出错!#" + e.getMessage());
		}
	}
}
