/*
 * Reads unread messages for one receiver from the UA_Message table of the "t6" database and maps
 * each row into a UAMessage holding only a source label, a title and a send date. It runs a plain
 * JDBC query on the connection taken from a Hibernate session. The query joins six branches with
 * UNION ALL, and each branch filters by message type codes and tags its rows with a fixed source
 * label. The combined rows come back newest first.
 */
package com.e3.model.t;

import com.e3.db.DbHibernateUtils;
import com.e3.orm.t6.UAMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * T6消息
 *
 */

public class T6MessageDao {
	//获取t6消息
	public List<UAMessage> getMessages(String cReceiver) throws SQLException{
		Session session = null;
		session = DbHibernateUtils.getInstance().getDbHibernateUtil("t6").getSession();
		Connection  conn = session.connection();//获取连接
                
		List<UAMessage> msgList = new ArrayList<UAMessage>();
		// Every branch selects the same three columns in the same order so that UNION ALL lines
		// up; the string literal at the head of each branch becomes that row's cMsgSrc.
		StringBuffer hql = new StringBuffer("SELECT '待办事项' as cMsgSrc,cMsgTitle,dSend FROM UA_Message ");//待办事项为8888
		hql.append(" WHERE cReceiver = ? ");
		hql.append(" AND (nMsgType = 8888) and (bHasRead = 0 and nUrgent <> 0)");
		hql.append(" union all");
		hql.append(" SELECT '审批消息' as cMsgSrc,cMsgTitle,dSend FROM UA_Message");
		hql.append(" WHERE cReceiver = ? ");
		hql.append("AND (nMsgType = 2000 or nMsgType = 1000 or nMsgType = 1001)");
		hql.append(" and (bHasRead = 0 and nUrgent <> 0)");
		hql.append(" union all");
		hql.append(" SELECT '即时消息' as cMsgSrc,cMsgTitle,dSend FROM UA_Message");
		hql.append(" WHERE cReceiver = ?");
		hql.append(" AND nMsgType = 0   and (bHasRead = 0)");
		hql.append(" union all");
		hql.append(" SELECT '预警消息' as cMsgSrc,cMsgTitle,dSend FROM UA_Message");
		hql.append(" WHERE cReceiver = ?");
		hql.append(" AND (nMsgType = 9997 or nMsgType = 9998)");
		hql.append(" and (bHasRead = 0 and nUrgent <> 0)");
		hql.append(" union all");
		hql.append(" SELECT '变更消息' as cMsgSrc,cMsgTitle,dSend FROM UA_Message");
		hql.append(" WHERE cReceiver = ?");
		hql.append("   AND nMsgType = 9999  and (bHasRead = 0 and nUrgent <> 0)");
		hql.append(" union all");
		hql.append(" SELECT '预警消息' as cMsgSrc,cMsgTitle,dSend FROM UA_Message");
		hql.append(" WHERE nMsgType = 9980  and (bHasRead = 0 and nUrgent <> 0)");
		// The sort applies to the whole union result, not only to the last branch.
		hql.append(" order by dsend desc ");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			PreparedStatement ps = conn.prepareStatement(hql.toString());
			stmt = ps;
			// There are five placeholders, one for each branch that filters on cReceiver; the last
			// branch has none, so adding or removing a filtered branch means changing these calls
			// to match.
			ps.setString(1, cReceiver);
			ps.setString(2, cReceiver);
			ps.setString(3, cReceiver);
			ps.setString(4, cReceiver);
			ps.setString(5, cReceiver);
			rs = ps.executeQuery(); // 执行
			
			// An empty result leaves msgList empty rather than null.
			while (rs.next()) {
				UAMessage msg = new UAMessage();
				msg.setcMsgSrc(rs.getString("cMsgSrc"));
				msg.setcMsgTitle(rs.getString("cMsgTitle"));
				msg.setdSend(rs.getDate("dSend"));
				msgList.add(msg);
			}
			return msgList;

		} finally {
			// Close errors are swallowed here, including the NullPointerException raised when rs
			// or stmt is still null because prepare or execute threw, so the original exception is
			// the one that propagates.
			try {
				rs.close();
			} catch (Exception ignore) {
			}
			try {
				stmt.close();
			} catch (Exception ignore) {
			}

		}
	}
	
}
