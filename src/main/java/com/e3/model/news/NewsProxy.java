/*
 * Handles news records: it builds notification records for a news item and hands persistence and
 * listing queries to data-access objects. Every list and count method follows one pattern. It
 * opens a Hibernate session through E3HibernateUtil, builds a NewsDao on it and returns the DAO
 * result. It closes the session in a finally block, so the session is released even when the query
 * throws. Saving a single row and looking one up by key go through E3CommonDao instead.
 * deleteNewBaseDraft is the only method that opens a transactional session and commits or rolls
 * back itself.
 */
package com.e3.model.news;

import com.e3.E3Server;
import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.NewBase;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class NewsProxy {

	/**
	 * 给除了发起者以外的所有用户发送通知
	 */
	public void sendAttention(NewBase newBase, Boolean isSendSms)
			throws Exception {
		// Builds one AttentionBase per user in the HR user cache, skips the issuer, then passes
		// the whole batch to AttentionProxy in a single call. With 50 cached users including the
		// issuer, 49 records are sent. If the issuer id is not a key in the cache, every cached
		// user gets one.
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentions = new ArrayList<AttentionBase>();

		E3Server.getInstance().getSessionManager();
		Map<String, HrUser> hrUserMap = HrCache.getInstance().getUserMap();
		// The raw Iterator returns untyped entries, so each key is cast back to String and used as
		// the recipient user id.
		Iterator iterator = hrUserMap.entrySet().iterator();
		AttentionBase attention = null;
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String userId = (String) entry.getKey();
			// The issuer is skipped only when the map key equals the news issue user id exactly.
			if (userId.equals(newBase.getIssueUser())) {
				continue;
			}

			attention = new AttentionBase();
			// Each record gets a fresh random UUID as its key, so calling this twice for the same
			// news creates a second set of records rather than updating the first.
			attention.setFid(UUID.randomUUID().toString());
			attention.setSenddate(new Date());
			attention.setUserid(userId);
			attention.setSenderid(newBase.getIssueUser());
			attention.setIsSendSms(isSendSms);
			// The memo is the content converted from HTML to text and cut to at most 200
			// characters. Text shorter than that is kept whole.
			attention.setMemo(StringUtils.substring(CommonUtils
					.getHtmlToText(newBase.getContent()), 0, 200));
			// The full HTML content is stored as well, next to the shortened plain-text memo.
			attention.setContent(newBase.getContent());
			// Every record from this method carries the same fixed message type. The relative id
			// set below links each record back to the news row's fid.
			attention.setMessagetype("19");
			attention.setTitle("新闻：" + newBase.getFname());
			attention.setRelativeId(newBase.getFid());
			String url = "";
			attention.setUrl(url);
			attentions.add(attention);
		}
		// The list is passed even when it is empty, for example when the cache holds only the
		// issuer.
		attentionProxy.sendAttention(attentions);
	}

	/**
	 * 保存或者更新新闻基础类
	 */
	public void saveOrUpdateNewBase(NewBase newBase) throws Exception {
		// A new DAO is created per call. Any exception reaches the caller unchanged.
		CommonDao commonDao = new E3CommonDao();
		try {
			commonDao.saveOrUpdateObject(newBase);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 根据新闻主键得到新闻
	 * 
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public NewBase getNewBaseById(String fid) throws Exception {
		CommonDao commonDao = new E3CommonDao();
		try {
			// Returns null when no row has this fid; otherwise the loaded object is cast to
			// NewBase.
			Object obj = commonDao.getObjectById(NewBase.class, fid);
			if (obj == null) {
				return null;
			}
			return (NewBase) obj;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 提取草案箱里面的新闻列表
	 * 
	 * @param userId
	 * @param startRow
	 * @param sortName
	 * @param sortType
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public List getNewDraftList(String userId, int startRow, String sortName,
			String sortType, String fname, String startDate, String endDate)
			throws Exception {
		// startRow is passed to NewsDao as the row offset. The page size and the meaning of
		// sortName and sortType are decided there.
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			List newBaseList = newDao.getNewDraftList(userId, startRow,
					sortName, sortType, fname, startDate, endDate);
			return newBaseList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 统计新闻草案个数
	 * 
	 * @param userId
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public int getNewDraftListCount(String userId, String fname,
			String startDate, String endDate) throws Exception {
		// Takes the filters of getNewDraftList without the paging and sort arguments.
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			int count = newDao.getNewDraftListCount(userId, fname, startDate,
					endDate);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 提取新闻列表的状态
	 */
	public List getNewList(String userId, int startRow, String sortName,
			String sortType, String fname, String ftype, String startDate,
			String endDate, String issueUser,String issueUnit) throws Exception {
		// This overload passes no maxRow, so NewsDao decides how many rows come back. The overload
		// below lets the caller choose.
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			List newBaseList = newDao.getNewList(userId, startRow, sortName,
					sortType, fname, ftype, startDate, endDate,issueUser,issueUnit);
			return newBaseList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 按页提取新闻列表的状态
	 * 
	 */
	public List getNewList(String userId, int startRow, int maxRow,
			String sortName, String sortType, String fname, String ftype,
			String startDate, String endDate, String issueUser,String issueUnit)
			throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			// maxRow is passed straight through together with startRow, so the caller controls
			// both the offset and the page length.
			List newBaseList = newDao.getNewList(userId, startRow, maxRow,
					sortName, sortType, fname, ftype, startDate, endDate,
					issueUser,issueUnit);
			return newBaseList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 统计新闻列表状态个数
	 * 
	 * @param userId
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public int getNewListCount(String userId, String fname, String startDate,
			String endDate, String issueUser,String issueUnit) throws Exception {
		// Unlike getNewList, this count takes no ftype argument, so no ftype filter can reach
		// NewsDao through it.
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			int count = newDao.getNewListCount(userId, fname, startDate,
					endDate, issueUser,issueUnit);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 提取管理的新闻列表
	 * 
	 * @param userId
	 * @param startRow
	 * @param sortName
	 * @param sortType
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public List getNewManagerList(String userId, int startRow,
			String sortName, String sortType, String fname, String startDate,
			String endDate, String issueUser,String issueUnit) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			// The DAO method is named getNewsManagerList and takes the same filters as getNewList
			// except ftype.
			List newBaseList = newDao.getNewsManagerList(userId, startRow,
					sortName, sortType, fname, startDate, endDate, issueUser,issueUnit);

			return newBaseList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 统计管理的新闻个数
	 * 
	 * @param userId
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public int getNewManagerListCount(String userId, String fname,
			String startDate, String endDate, String issueUser,String issueUnit) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			// Takes the filters of getNewManagerList without the paging and sort arguments.
			int count = newDao.getNewsManagerListCount(userId, fname, startDate,
					endDate, issueUser,issueUnit);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除新闻到回收站
	 * 
	 * @param newBase
	 * @throws Exception
	 */
	public void deleteNewBase(NewBase newBase) throws Exception {
		// A soft delete: the row stays and only its isDel flag is set before it is saved. The
		// caller's object is changed even if the save then fails.
		newBase.setIsDel(true);
		saveOrUpdateNewBase(newBase);
	}

	/**
	 * 删除草案箱中没有发起的新闻
	 * 
	 * @param fid
	 * @throws Exception
	 */
	public void deleteNewBaseDraft(String fid) throws Exception {
		// The delete runs in a transaction: commit on success, rollback before rethrowing on
		// failure. The session is closed in either case.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			NewsDao newDao = new NewsDao(session);
			newDao.deleteNewBase(fid);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 获取未查看的新闻链表
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public List getNotReadNewBase(String fid, String startDate, String endDate) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			NewsDao newDao = new NewsDao(session);
			// The DAO list is returned straight away. The session is closed in finally after the
			// return value has been computed.
			return newDao.getNotReadNewBase(fid,startDate,endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
}
