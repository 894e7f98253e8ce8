/*
 * Wraps MatchMessageDao calls for message history, counts and offline storage, opening a
 * SessionUtil session per call and closing it in finally. Reads use a plain session and let
 * exceptions pass through unchanged; the save uses a transactional session.
 */
package com.renvefen.proxy;

import com.renvefen.dao.MatchMessageDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.UserMessage;

import java.util.List;

import org.hibernate.Session;

/**
 * for dao opration
 */
public class MatchMessageProxy {

    public List<UserMessage> getOldMessage(String dateTime, int startRow, String toId, String userId) throws Exception {
        try {
            Session session = SessionUtil.getSession();
            MatchMessageDao dao = new MatchMessageDao(session);
            return dao.getOldMessage(dateTime, startRow, toId, userId);
        } finally {
            SessionUtil.closeSession();
        }
    }

    public int getMessageCount(String userId, String currUserId) throws Exception {
        int count = 0;
        try {
            Session session = SessionUtil.getSession();
            MatchMessageDao dao = new MatchMessageDao(session);
            // The count is returned only when the query succeeds; an exception skips the return,
            // so the initial zero is never reported for a failure.
            count = dao.getMessageCount(userId, currUserId);
        } finally {
            SessionUtil.closeSession();
        }

        return count;
    }

    /**
     *保存离线消息
     */
    public void saveOfflineMessages(List<UserMessage> messages) throws Exception {
        // A failure is rolled back and rethrown, so callers can tell that the messages
        // were not stored.
        try {
            Session session = SessionUtil.getTransactSession();
            MatchMessageDao dao = new MatchMessageDao(session);
            // Walks the list from the end, so [m0, m1, m2] is saved as m2, m1, m0, all in one
            // transaction.
            for (int i = messages.size() - 1; i > -1; i--) {
                UserMessage message = messages.get(i);
                dao.saveUserMessage(message);
            }
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

}
