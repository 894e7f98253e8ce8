/*
 * Stores chat messages as UserMessage rows through CommonDao, and reads or updates SparkSys
 * settings rows. Sent and received messages are mapped from a Message packet, with the names read
 * from its fromname and toname children. Each settings updater loads one row by a fixed id,
 * replaces its value and writes it back.
 */
package com.renvefen.proxy;

import com.renvefen.db.CommonDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.SparkSys;
import com.renvefen.hbm.UserMessage;
import com.renvefen.pocket.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public class MatchProxy {

    private static final Log log = LogFactory.getLog(MatchProxy.class);

    public MatchProxy() {
    }

    public void saveSendMessage(Message message) throws Exception {

        UserMessage userMessage = new UserMessage();
        userMessage.setFid(UUID.randomUUID().toString());
        userMessage.setFromId(message.getFromId());
        userMessage.setToId(message.getToId());
        //for query older message, add the field for host user id
        userMessage.setUserId(message.getUserId());

        // getType must hold an integer string; otherwise parseInt throws and nothing is saved.
        userMessage.setFtype(Integer.parseInt(message.getType()));
        userMessage.setSendDate(new Date());
        // A sent message is recorded as already received, with both dates taken from the local
        // clock at save time.
        userMessage.setIsRecieved(true);
        userMessage.setRecieveDate(new Date());
        userMessage.setBody(message.getBody());
        userMessage.setFromName(message.getElement().elementText("fromname"));
        userMessage.setToName(message.getElement().elementText("toname"));

        CommonDao dao = new CommonDao();
        dao.saveObject(userMessage);
    }

    public void saveReceiveMessage(Message message) throws Exception {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        UserMessage userMessage = new UserMessage();
        userMessage.setFid(UUID.randomUUID().toString());
        userMessage.setFromId(message.getFromId());
        userMessage.setToId(message.getToId());
        // The received copy is owned by the recipient, whereas saveSendMessage takes the owner
        // from the packet's userId.
        userMessage.setUserId(message.getToId());      //for query older message, add the field for host user id
        userMessage.setBody(message.getBody());
        userMessage.setIsRecieved(true);
        userMessage.setFtype(Integer.parseInt(message.getType()));
        userMessage.setRecieveDate(new Date());
        // The send time comes from the packet and must match the pattern above; text that does not
        // match throws ParseException before the save.
        Date sendDate = dateFormat.parse(message.getSendTime());
        userMessage.setSendDate(sendDate);
        userMessage.setFromName(message.getElement().elementText("fromname"));
        userMessage.setToName(message.getElement().elementText("toname"));

        log.debug("begin save recieved data to db," + userMessage.getBody());
        CommonDao dao = new CommonDao();
        dao.saveObject(userMessage);
    }

    public List<SparkSys> getSparkSys() throws Exception {
        Session session = null;
        List<SparkSys> result;
        try {
            session = SessionUtil.getSession();
            // Loads every SparkSys row; the session is closed before the list is returned.
            Query query = session.createQuery("from SparkSys");
            result = query.list();
        } finally {
            SessionUtil.closeSession();
        }

        return result;
    }


    public void updateSparkSysForHost(String host) throws Exception {
        // Read-modify-write on the row with id 4; the updaters below do the same with ids 6, 2 and
        // 3.
        SparkSys sparkSys = getSparkSysById("4");
        sparkSys.setFvalue(host);
        updateSparkSys(sparkSys);
    }

    public void updateSparkSysForE3Port(String port) throws Exception {
        SparkSys sparkSys = getSparkSysById("6");
        sparkSys.setFvalue(port);
        updateSparkSys(sparkSys);
    }

    public void updateSparkSysForFirst(String isFirst) throws Exception {
        SparkSys sparkSys = getSparkSysById("2");
        sparkSys.setFvalue(isFirst);
        updateSparkSys(sparkSys);
    }

    public void updateRosterHrVersion(String rosterVersion) throws Exception {
        SparkSys sparkSys = getSparkSysById("3");
        sparkSys.setFvalue(rosterVersion);
        updateSparkSys(sparkSys);
    }

    private void updateSparkSys(SparkSys sparkSys) throws Exception {
        CommonDao dao = new CommonDao();
        dao.updateObject(sparkSys);
    }

    private SparkSys getSparkSysById(String fid) throws Exception {
        CommonDao dao = new CommonDao();
        return (SparkSys) dao.getObjectById(SparkSys.class, fid);
    }

}
