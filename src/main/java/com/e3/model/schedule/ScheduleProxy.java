/*
 * Wraps schedule, note and attachment persistence behind plain method calls. The list and query
 * methods open a Hibernate session through E3HibernateUtil, pass it to a new ScheduleDao, and
 * close it in a finally block, so the session is released on success and on failure. Methods that
 * write several rows take a transactional session, commit once at the end, and on an escaping
 * exception roll back and rethrow. Single-object load, save and update go through E3CommonDao
 * without a session of their own here, and three helpers need no database: HTML escaping, reading
 * the current user id, and turning a schedule list into highlighted day strings.
 */
package com.e3.model.schedule;

import com.e3.E3Server;
import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.NotePaperBase;
import com.e3.orm.e3.ScheduleBase;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class ScheduleProxy {

	    /**
	     * Escapes text for embedding in HTML markup or attributes and strips line breaks from it.
	     * If the replacement chain throws, the input is returned unchanged.
	     */
	    public static String processSpecialWordsInContent(String content){
	        String originalText = content;
	        try {
	            // Null, empty and whitespace-only input is returned exactly as given, so "  "
	            // stays "  " rather than being trimmed.
	            if(content == null || "".equals(content.trim())){
	                return content;
	            }
	            // The character class matches each CR or LF on its own, so a "\r\n" pair is
	            // removed completely.
	            String enterStr = "[\\n\\r]";
	            String doubleQuote = "\"";
	            String singleQuote = "'";
	            String leftQuote = "<";
	            String rightQuote = ">";
	            
	            // Newlines are removed first, and then each of " ' < > becomes an HTML entity. For
	            // example, a"b<c becomes a&quot;b&lt;c. The entities this adds hold no character
	            // that a later replace matches, so the order of the entity replacements does not
	            // change the result. "&" is left as it is.
	            return originalText.replaceAll(enterStr, "").replaceAll(doubleQuote, "&quot;").replaceAll(singleQuote, "&#039;").replaceAll(leftQuote, "&lt;").replaceAll(rightQuote, "&gt;");
	        } catch (Exception e) {
	        }
	        return originalText;
	    }

    /**
     * request.getSession() creates a servlet session if none exists. The user id comes from the
     * application's own session record for that servlet session.
     */
    public static String getCurrentUserId(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String currentUserId = E3Server.getInstance().getSessionManager().getSession(session)
            .getUserId();
        return currentUserId;
    }
    
    /**
     * 根据关联表主键获取附件信息
     * 
     * @throws Exception
     */
    public List<AccessoryBase> getAccessorysByRelateId(String relateId) throws Exception {
        // A plain (non-transactional) session is enough because this only reads.
        Session session = E3HibernateUtil.getSession();
        // The empty list is only a starting value and is replaced by whatever the DAO returns.
        List<AccessoryBase> accessorys = new ArrayList<AccessoryBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            accessorys = scheduleDao.getAccessorysByRelateId(relateId);
        } catch (Exception e) {
            throw e;
        } finally{
            // Closing in finally releases the session whether the query succeeds or the exception
            // is rethrown.
            E3HibernateUtil.closeSession();
        }
        return accessorys;
    }
    
    /*
     * 修改当前记录回顾
     * */
    public void resumeOfSchedule(String fname,String fmemo) throws Exception{
        // Runs the update in a transactional session so it can be committed or rolled back as one
        // unit.
        Session session = E3HibernateUtil.getTransactSession();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            scheduleDao.resumeOfSchedule(fname,fmemo);
            E3HibernateUtil.commitTransaction();
        } catch (Exception e) {
            // Rollback comes before the rethrow so the caller never sees a half-applied change.
            E3HibernateUtil.rollbackTransaction();
            throw e;
        } finally {
            E3HibernateUtil.closeSession();
        }
    }
    
    /**
     * 伪删除日历数据
     * @throws Exception
     */
    public void deleteScheduleBase(String fid) throws Exception {
        // Soft delete: the row is loaded, flagged, and written back instead of being removed, so
        // it stays in the table with isDel set to true.
        ScheduleBase scheduleBase = getScheduleBaseById(fid);
        scheduleBase.setIsDel(true);
        updateScheduleBase(scheduleBase);
    }
    
    public void addScheduleBase(ScheduleBase scheduleBase) throws Exception {
        // Saves the schedule in one call through the generic DAO. The catch only rethrows, so the
        // caller gets the original exception.
        E3CommonDao commonDao = new E3CommonDao();
        try {
            commonDao.saveObject(scheduleBase);
        } catch (Exception e) {
            throw e;
        }
    }
    
    public void updateScheduleBase(ScheduleBase scheduleBase) throws Exception {
        // Writes back the whole entity as it stands, so every field the caller changed is
        // persisted.
        E3CommonDao commonDao = new E3CommonDao();
        try {
            commonDao.updateObject(scheduleBase);
        } catch (Exception e) {
            throw e;
        }
    }
    
    public void updateNotePaperBase(NotePaperBase notePaperBase) throws Exception {
        E3CommonDao commonDao = new E3CommonDao();
        try {
            commonDao.updateObject(notePaperBase);
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Saves a new schedule and moves the attachments that were uploaded under a page-generated id
     * over to the schedule's real id, both in one transaction.
     */
    public void addScheduleBase(String scheduleFIdCreateByPage, String newScheduleFid,ScheduleBase scheduleBase) throws Exception {
        Session session = E3HibernateUtil.getTransactSession();
        try {
            ScheduleDao dao = new ScheduleDao(session);
            E3HibernateUtil.beginTransaction();
            dao.saveScheduleBase(scheduleBase);
            // The DAO takes the new id first and the page id second, which is the reverse of this
            // method's parameter order.
            dao.updateAccessorysOfSchedule(newScheduleFid,scheduleFIdCreateByPage);
            // One commit covers both the insert and the attachment update, so a failure in either
            // leaves neither applied.
            E3HibernateUtil.commitTransaction();
        } catch (Exception e) {
            E3HibernateUtil.rollbackTransaction();
            throw e;
        } finally {
            E3HibernateUtil.closeSession();
        }
    }
    
    /**
     * Saves a note and, when the note ends up with an id, also creates a type-4 schedule entry for
     * the note's receiver. Each attachment is copied twice: once for the note and once for that
     * schedule. Everything shares one transaction that is committed at the end.
     */
    public void saveNoteItemAndCopyAccessorysOfNote(NotePaperBase notePaperBase, List<AccessoryBase> sendAccessorys) throws Exception {
        Session session = E3HibernateUtil.getTransactSession();
        try {
            ScheduleDao dao = new ScheduleDao(session);
            E3HibernateUtil.beginTransaction();
            dao.saveNoteItem(notePaperBase);
            
            // The id is read after saveNoteItem. If it is null or empty, no schedule or attachment
            // copies are made and only the note is committed.
            String newNoteFid = notePaperBase.getFid();
            if (newNoteFid != null && !"".equals(newNoteFid)) {
	            Date buildDate = notePaperBase.getNoteDate();
	            String noteFmemoForScheduleTitle = notePaperBase.getFmemo();
	            String fmemo = notePaperBase.getFmemo();
	            // The memo is prefixed with the sender name in 【】 brackets. A null memo is
	            // appended as the text "null" by StringBuilder.
	            fmemo = new StringBuilder("【").append(notePaperBase.getSenderName()).append("】:").append(fmemo).toString();
	            // The title is shortened when the memo is longer than 25 characters. For example,
	            // a 30-character memo becomes its first 25 characters plus " ..", which is 28
	            // characters. A null memo leaves the title null.
	            if (noteFmemoForScheduleTitle != null && !"".equals(noteFmemoForScheduleTitle) && noteFmemoForScheduleTitle.length() > 25) {
	                noteFmemoForScheduleTitle = new StringBuilder(noteFmemoForScheduleTitle.substring(0, 25)).append(" ..").toString();
	            }
	            // The flag depends only on whether attachments were passed in, not on whether
	            // copying them later succeeds.
	            boolean getHasAccessory = false;
	            if (sendAccessorys != null && sendAccessorys.size() > 0) {
	                getHasAccessory = true;
	            }
	            String noteReceiverId = notePaperBase.getReceiverId();
	            // The schedule id is generated here, not by the save, so the schedule attachments
	            // below can point at it through relateId.
	            String newScheduleFid = UUID.randomUUID().toString();
	            ScheduleBase addScheduleBase = new ScheduleBase();
	            addScheduleBase.setFid(newScheduleFid);
	            // The start and end dates are both the note date, so the entry covers that single
	            // day.
	            addScheduleBase.setStartDate(buildDate);
	            addScheduleBase.setEndDate(buildDate);
	            addScheduleBase.setBuildDate(new Date());
	            addScheduleBase.setFname(noteFmemoForScheduleTitle);
	            addScheduleBase.setFmemo(fmemo);
	            addScheduleBase.setFtype(4);
	            addScheduleBase.setHasAccessory(getHasAccessory);
	            addScheduleBase.setIsDel(false);
	            addScheduleBase.setIsShared(false);
	            // The schedule belongs to the receiver, while the sender's id and name are kept in
	            // the note fields alongside the new note's id.
	            addScheduleBase.setUserId(noteReceiverId);
	            addScheduleBase.setIsFinished(false);
	            String noteSenderId = notePaperBase.getSenderId();
	            String noteSenderName = notePaperBase.getSenderName();
	            addScheduleBase.setNotepapaperId(newNoteFid);
	            addScheduleBase.setNoteuserName(noteSenderName);
	            addScheduleBase.setNoteuserId(noteSenderId);
	            boolean successAdd = false;
	            // A failure saving the schedule is only printed. The method still goes on to copy
	            // attachments and commit the note.
	            try {
	                dao.saveScheduleBase(addScheduleBase);
	                successAdd = true;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            
	            if (sendAccessorys != null && sendAccessorys.size() > 0) {
	                // Each source attachment yields two new rows with fresh UUIDs and the same
	                // file fields. For example, two attachments produce four saved rows.
	                for (int i = 0; i < sendAccessorys.size(); i++) {
	                    try {
	                        AccessoryBase oldNoteAccessoryBase = sendAccessorys.get(i);
	                        String filePath = oldNoteAccessoryBase.getFilePath();
	                        String fsize = oldNoteAccessoryBase.getFsize();
	                        Boolean isDel = oldNoteAccessoryBase.getIsDel();
	                        String logicName = oldNoteAccessoryBase.getLogicName();
	                        String realName = oldNoteAccessoryBase.getRealName();
	                        String suffix = oldNoteAccessoryBase.getSuffix();
	                        
	                        //记事本附件
	                        String newNoteAccessoryFid = UUID.randomUUID().toString();
	                        AccessoryBase newNoteAccessoryBase = new AccessoryBase();
	                        newNoteAccessoryBase.setFid(newNoteAccessoryFid);
	                        // This copy is tied to the new note through its id.
	                        newNoteAccessoryBase.setRelateId(newNoteFid);
	                        newNoteAccessoryBase.setFilePath(filePath);
	                        newNoteAccessoryBase.setFsize(fsize);
	                        newNoteAccessoryBase.setIsDel(isDel);
	                        newNoteAccessoryBase.setLogicName(logicName);
	                        newNoteAccessoryBase.setRealName(realName);
	                        newNoteAccessoryBase.setSuffix(suffix);
	                        dao.saveAccessoryItem(newNoteAccessoryBase);
	                        
	                        //日常活动一览附件
	                        String newScheduleAccessoryFid = UUID.randomUUID().toString();
	                        AccessoryBase newScheduleAccessoryBase = new AccessoryBase();
	                        newScheduleAccessoryBase.setFid(newScheduleAccessoryFid);
	                        // This copy is tied to the schedule created above, through the id
	                        // generated before the save.
	                        newScheduleAccessoryBase.setRelateId(newScheduleFid);
	                        newScheduleAccessoryBase.setFilePath(filePath);
	                        newScheduleAccessoryBase.setFsize(fsize);
	                        newScheduleAccessoryBase.setIsDel(isDel);
	                        newScheduleAccessoryBase.setLogicName(logicName);
	                        newScheduleAccessoryBase.setRealName(realName);
	                        newScheduleAccessoryBase.setSuffix(suffix);
	                        dao.saveAccessoryItem(newScheduleAccessoryBase);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
            }//end if (newNoteFid != null && !"".equals(newNoteFid)) {
            E3HibernateUtil.commitTransaction();
        } catch (Exception e) {
            E3HibernateUtil.rollbackTransaction();
            throw e;
        } finally {
            E3HibernateUtil.closeSession();
        }
    }
    
    /**
     * Returns null when no schedule has the given id.
     */
    public ScheduleBase getScheduleBaseById(String fid) throws Exception {
        CommonDao commonDao = new E3CommonDao();
        try {
            Object obj = commonDao.getObjectById(ScheduleBase.class, fid);
            if(obj == null) {
                return null;
            }
            return (ScheduleBase)obj;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Returns null when no note has the given id.
     */
    public NotePaperBase getNotePaperBaseById(String fid) throws Exception {
        CommonDao commonDao = new E3CommonDao();
        try {
            Object obj = commonDao.getObjectById(NotePaperBase.class, fid);
            if(obj == null) {
                return null;
            }
            return (NotePaperBase)obj;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * 获取日历数据表
     * @throws Exception
     */
    public List<ScheduleBase> getScheduleBaseList(String userId, String ftypes, String startDate, String endDate, Boolean selfFlag) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            scheduleBaseList = scheduleDao.getScheduleBaseList(userId, ftypes, startDate, endDate, selfFlag);
        } catch (Exception e) {
            throw e;
        } finally{
            E3HibernateUtil.closeSession();
        }
        return scheduleBaseList;
    }
    
    /**
     * 获取日历数据表
     * @throws Exception
     */
    public List<ScheduleBase> getScheduleBaseList(String userId, String ftypes, String startDate, String endDate, Boolean selfFlag, int startRow, int maxRow) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            scheduleBaseList = scheduleDao.getScheduleBaseList(userId, ftypes, startDate, endDate, selfFlag, startRow, maxRow);
        } catch (Exception e) {
            throw e;
        } finally{
            E3HibernateUtil.closeSession();
        }
        return scheduleBaseList;
    }
    
    /**
     * 获取未完成的日程列表
     * @throws Exception
     */
    public List<ScheduleBase> getUnFinishedScheduleBaseList(String userId, String ftypes, String startDate, String endDate, Boolean selfFlag) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            scheduleBaseList = scheduleDao.getUnFinishedScheduleBaseList(userId, ftypes, startDate, endDate, selfFlag);
        } catch (Exception e) {
            throw e;
        } finally{
            E3HibernateUtil.closeSession();
        }
        return scheduleBaseList;
    }
    
    /**
     * 获取偏好人员Id
     * 
     * @throws Exception
     */
    public List<String> getCareUserIdList(String userId) throws Exception {
        List<String> careUserIds = new ArrayList<String>();
        try {
            // Unlike the other readers, this gets the session inside the try. The finally block
            // still closes it.
            Session session = E3HibernateUtil.getSession();
            ScheduleDao scheduleDao = new ScheduleDao(session);
            careUserIds = scheduleDao.getCareUserIdList(userId);
        } catch (Exception e) {
            throw e;
        }finally {
            E3HibernateUtil.closeSession();
        }
        return careUserIds;
    }
    
    /**
     * 获取日志信息
     * 
     * @throws Exception
     */
    public List<NotePaperBase> getNoteList(String[] senderId, String receiverId, String startDate, String endDate, String noteDate, String hasRead, String fmemo) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<NotePaperBase> notePaperBaseList = new ArrayList<NotePaperBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            notePaperBaseList = scheduleDao.getNoteList(senderId, receiverId, startDate, endDate, noteDate, hasRead, fmemo);
        } catch (Exception e) {
            throw e;
        } finally{
            E3HibernateUtil.closeSession();
        }
        return notePaperBaseList;
    }
    
    /**
     * 获取日志信息
     * 
     * @throws Exception
     */
    public List<NotePaperBase> getNoteList(String[] senderId, String receiverId, String startDate, String endDate, String noteDate, String hasRead, String fmemo, int startRow, int maxRow) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<NotePaperBase> notePaperBaseList = new ArrayList<NotePaperBase>();
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
            notePaperBaseList = scheduleDao.getNoteList(senderId, receiverId, startDate, endDate, noteDate, hasRead, fmemo, startRow, maxRow);
        } catch (Exception e) {
            throw e;
        } finally{
            E3HibernateUtil.closeSession();
        }
        return notePaperBaseList;
    }
    
    /*
     * 获取当前的日程信息
     * */
    public List<ScheduleBase> getMonthSchedule(String userId, String firstDayOfMonth, String lastDayOfMonth) throws Exception {
        Session session = E3HibernateUtil.getSession();
        List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
        Date now = new Date();
        // These bounds are worked out on every call, even when the caller's own bounds are then
        // used.
        Date date_firstDayOfMonth = CommonUtils.getFirstDayOfMonth(now);
        Date date_lastDayOfMonth = CommonUtils.getLastDayOfMonth(now);
        String firstDay = CommonUtils.format(date_firstDayOfMonth, "yyyy-MM-dd");
        String lastDay = CommonUtils.format(date_lastDayOfMonth, "yyyy-MM-dd");
        
        // If only one bound is empty, both are passed to the DAO as given and no default is filled
        // in.
        if (StringUtils.isEmpty(firstDayOfMonth) && StringUtils.isEmpty(lastDayOfMonth)) {
            firstDayOfMonth = firstDay;
            lastDayOfMonth = lastDay;
        }
        try {
        	ScheduleDao scheduleDao = new ScheduleDao(session);
        	scheduleBaseList = scheduleDao.getMonthSchedule(userId, firstDayOfMonth, lastDayOfMonth);
        } catch (Exception e) {
            throw e;
        } finally {
            E3HibernateUtil.closeSession();
        }
        return scheduleBaseList;
    }
    
    // 根据日程列表，获取加亮的日期
    public String getScheduleDateStrByList(String userId, List<ScheduleBase> scheduleBaseList) {
        if (scheduleBaseList == null) {
            return "";
        }
        List<String> dateList = new ArrayList<String>();
        String hilightDays = "";
        for (ScheduleBase schedule : scheduleBaseList) {
            try {
                Date startDate = schedule.getStartDate();
                Date endDate = schedule.getEndDate();
                // Schedules missing either date are skipped.
                if ((StringUtils.equals(userId, schedule.getUserId()) || schedule.getIsShared()) && startDate != null && endDate != null) {
                    // The end date is passed first. A negative result adds no days for that
                    // schedule.
                    int days = CommonUtils.getDaysDiffTwoDate(endDate, startDate);
                    if (days >= 0) {
                        // Days are counted inclusively. For example, a result of 2 adds the start
                        // day and the two days after it, three strings in all.
                        for (int i = 0; i <= days; i++) {
                            // The 1000L makes the multiplication long arithmetic, so large day
                            // offsets do not overflow int.
                            Date nextDate = new Date(startDate.getTime() + i * 1000L * 60 * 60 * 24);
                            String dateStr = CommonUtils.format(nextDate, "yyyy-MM-dd");
                            // A day already added by an earlier schedule is not added again, so
                            // list order follows the first time each day is seen.
                            if (!dateList.contains(dateStr)) {
                                dateList.add(dateStr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hilightDays = StringUtils.join(dateList, ",");
        return hilightDays;
    }
    
}
