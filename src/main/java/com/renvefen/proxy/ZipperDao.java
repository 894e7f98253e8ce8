/*
 * Runs Hibernate queries over AttentionSpark and UserMessage on the session passed to the
 * constructor; this class opens, commits and closes nothing itself.
 */
package com.renvefen.proxy;

import com.e3.orm.e3.AttentionSpark;
import com.e3.db.ProxyDao;
import com.renvefen.hbm.UserMessage;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class ZipperDao extends ProxyDao {
    private static final Log log = LogFactory.getLog(ZipperDao.class);

    public ZipperDao(Session session) {
        super(session);
    }

    public List<AttentionSpark> getAllAttentionSpark() throws HibernateException {
        String eql = "from AttentionSpark";
        Query query = session.createQuery(eql);
        query.setFirstResult(0);
        // Returns at most 500 rows; with no order by clause, which 500 are returned is up to the
        // database.
        query.setMaxResults(500);
        List<AttentionSpark> list = query.list();
        return list;
    }

    public List<UserMessage> getMessageByFromTo(String userId) throws HibernateException {
        // Filters only by recipient and the unreceived flag, oldest send date first.
        String eql = "from UserMessage where toId=:userId and isRecieved=0 order by sendDate";
        Query query = session.createQuery(eql);
        query.setString("userId", userId);
        List<UserMessage> messages = query.list();
        return messages;
    }

    public void updateMessage(UserMessage message) throws HibernateException {
        // Reattaches the message to this session; the write happens when the caller's session
        // flushes or commits.
        session.update(message);
    }

}
