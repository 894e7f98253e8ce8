/*
 * Static JDBC helpers over the config_param table (fid, ftype, fvalue) in the Firebird file
 * db/E3.FDB under CONSOLE_HOME. Each call opens a new connection and closes it in finally.
 * isSmsInfoIsExist reports whether a row needs an insert, an update or nothing, which matches
 * saveSmsConfig and updateSmsConfig. getConfigParams reads every row. SQLExceptions and
 * driver-loading failures reach the caller.
 */
package com.e3.console.pubsub;

import com.e3.orm.e3.ConfigParam;
import com.e3.utils.LogUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigParamDao {

	private static final long serialVersionUID = 7630149687409548411L;
	private static Log log = LogFactory.getLog(ConfigParamDao.class);
	
	private static Connection getFbConn() throws SQLException, ClassNotFoundException{
		String base = ServerConstants.CONSOLE_HOME ;
	    Connection conn = null;
        Class.forName("org.firebirdsql.jdbc.FBDriver");
        String dbPath = new StringBuffer(base).append(File.separator).append("db")
        .append(File.separator).append("E3.FDB").toString();
		String url = new StringBuilder("jdbc:firebirdsql:127.0.0.1:").append(dbPath).toString();
	    String user = "SYSDBA";
	    String pwd ="masterkey";
        conn = DriverManager.getConnection(url, user, pwd);
        return conn;
	}
	
	/**
	 * 配置信息是否已经存在。
	 * @return 1：更新数据，-1：数据未初始化，完成插入数据；2：重复数据，不需要操作
	 */
	public static int isSmsInfoIsExist(String fType , String fValue) throws SQLException, 
	ClassNotFoundException{
		Connection conn = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		// sql1 looks for the exact type/value pair, and sql2 looks for the type alone.
		String sql1 = "select * from config_param where ftype=? and fvalue=?";
		String sql2 = "select * from config_param where ftype=?";
		try {
			conn = getFbConn();
			PreparedStatement ps = conn.prepareStatement(sql1);
			ps.setString(1, fType);
			ps.setString(2, fValue);
			rs = ps.executeQuery();
			// An exact match returns 2 before the second query runs; finally still closes the
			// connection.
			if(rs.next())
		        return 2;
			ps = conn.prepareStatement(sql2);
			ps.setString(1, fType);
			rs = ps.executeQuery();
			// With an existing row (sms, a): (sms, a) gives 2, (sms, b) falls through to 1, and
			// (mail, x) gives -1.
			if(!rs.next())
		        return -1;
		} catch (SQLException e) {
			throw e;
		}finally {
			try {
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				// A close failure is only logged here, so the result code still reaches the
				// caller.
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return 1;
	}
	
	/**
	 * 取得三方配置信息。
	 */
	public static List<ConfigParam> getConfigParams() throws SQLException, ClassNotFoundException{
		Connection conn = null;
		List<ConfigParam> listConfig = new ArrayList<ConfigParam>();
		ResultSet rs = null;
		String sql = "select * from config_param";
		try {
			conn = getFbConn();
			PreparedStatement ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			ConfigParam config =null;
			
			// Columns are read by name; an empty table yields an empty list, never null.
			while(rs.next()) {
				config = new ConfigParam();
				config.setFid(rs.getString("fid"));
				config.setfType(rs.getString("ftype"));
				config.setfValue(rs.getString("fvalue"));				
				listConfig.add(config);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw e;
		}finally {
			try {
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				// Unlike isSmsInfoIsExist, a close failure here is rethrown.
				throw e;
			}
		}
		return listConfig;
	}
	
	/**
	 * 保存短信配置信息。
	 */
	public static boolean saveSmsConfig(ConfigParam config) throws ClassNotFoundException, SQLException{
		Connection conn = null;
		try {
			conn = getFbConn();
			// The positional insert depends on the table's column order being fid, ftype, fvalue.
			PreparedStatement stm = conn.prepareStatement("insert into config_param values(?,?,?)");
			stm.setString(1, config.getFid());
			stm.setString(2, config.getfType());
			stm.setString(3, config.getfValue());
		    stm.execute();
		} catch (SQLException e) {
			throw e;
		}finally {
			try {
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		// true is returned whenever no exception was thrown.
		return true;
	}
	
	/**
	 * 更新短信配置信息。
	 */
	public static boolean updateSmsConfig(ConfigParam config) throws ClassNotFoundException, SQLException{
		Connection conn = null;
		try {
			conn = getFbConn();
			// Every row of that ftype gets the new value and fid is left unchanged; if no row
			// matches, the call still returns true.
			PreparedStatement stm = conn.prepareStatement("update config_param set fvalue=? where ftype=?");
			stm.setString(1, config.getfValue());
			stm.setString(2, config.getfType());
		    stm.execute();
		} catch (SQLException e) {
			throw e;
		}finally {
			try {
				if(conn!=null) conn.close();
			} catch (SQLException e) {
				throw e;
			}
		}
		return true;
	}
}
