/*
 * Wraps a Hibernate session that the caller supplies and turns each workflow, form, report,
 * authorization and notification lookup into one HQL statement. Each method builds its query text
 * and either binds named parameters or splices in values passed through escapeHql, then returns
 * the first match or null, a list (usually paged with setFirstResult and setMaxResults), a count,
 * or runs a bulk update or delete. Most list searches come paired with a count method that repeats
 * the same filter, so the two must be changed together for paging totals to match. Ordering comes
 * only from appendOrderBy, which must be the last thing appended. Several deletes and updates find
 * rows through WfInstanceOwner subqueries, so owner rows must still exist when those run.
 */
package com.e3.model.workflow;

import com.e3.Constants;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.ReportAuthor;
import com.e3.orm.e3.ReportBase;
import com.e3.orm.e3.ReportField;
import com.e3.orm.e3.VoucherCallback;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfAnswerNotify;
import com.e3.orm.e3.WfAuthorize;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceAddition;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfInstanceOwnerAddition;
import com.e3.orm.e3.WfInstanceOwnerFeedback;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 工作流数据操作类
 */
public class WorkflowDao extends ProxyDao {

	/**
	 * Passes the session to ProxyDao; every method below uses the inherited session field and
	 * nothing here flushes, commits or closes it, so the caller owns the transaction and the
	 * session's lifetime.
	 */
	public WorkflowDao(Session session) {
		super(session);
	}

	/**
	 * 转义HQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeHql(String value) {
		// Doubles each single quote so that a value spliced between quotes in an HQL literal stays
		// inside it, e.g. O'Brien becomes O''Brien. Only quotes are changed, so % and _ in a value
		// still act as wildcards inside the like patterns built below. A null input comes back
		// null, and StringBuffer.append writes that as the text null.
		return StringUtils.replace(value, "'", "''");
	}

	/**
	 * 拼接排序子句
	 * 
	 * @param hql
	 * @param sort
	 */
	private static void appendOrderBy(StringBuffer hql, Sort sort) {
		// String.valueOf turns a null sort type into the text "null", which is neither blank nor
		// asc/desc, so a null type ends in the exception below.
		String sortName = String.valueOf(sort.getSortName());
		String sortType = String.valueOf(sort.getSortType());
		// The name must start with a letter or underscore, followed only by letters, digits,
		// underscores or dots. For example, "a.createDate" passes and "fid desc" fails on the
		// space, so only a single property path reaches the query text.
		if (!sortName.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("sortName: " + sortName);
		}
		// A blank type is allowed and appended as it is, which leaves the direction to the
		// database default. Any other value is trimmed and compared ignoring case, so " DESC " is
		// accepted.
		if (StringUtils.isNotBlank(sortType)
				&& !StringUtils.equalsIgnoreCase("asc", sortType.trim())
				&& !StringUtils.equalsIgnoreCase("desc", sortType.trim())) {
			throw new IllegalArgumentException("sortType: " + sortType);
		}
		// For ("createDate", "desc") this appends " order by createDate desc". Callers must invoke
		// it after every where condition, because anything appended later would land after the
		// order by.
		hql.append(" order by ").append(sortName).append(" ").append(sortType);
	}

	/**
	 * 保存对象
	 * 
	 * @param obj
	 */
	public void saveObject(Object obj) {
		// Hands the object to the session only; the insert reaches the database whenever the
		// caller's session flushes.
		session.save(obj);
	}

	/**
	 * 更新对象
	 * 
	 * @param obj
	 */
	public void updateObject(Object obj) {
		// Hibernate's update expects an object that already carries its identifier, and it
		// attaches that object to this session.
		session.update(obj);
	}

	/**
	 * 保存或更新对象
	 * 
	 * @param obj
	 */
	public void saveOrUpdateObject(Object obj) {
		// Hibernate decides between insert and update from the object's identifier state.
		session.saveOrUpdate(obj);
	}

	/**
	 * 更新工作流状态
	 * 
	 * @param wfInstanceId
	 * @param status
	 * @throws HibernateException
	 */
	public void updateWfInstanceStatus(final String wfInstanceId, final int status) throws HibernateException {
		// A bulk HQL update goes straight to the database and bypasses the session cache, so
		// WfInstance objects already loaded in this session keep their old fstatus until they are
		// refreshed.
		String hql = "update WfInstance a set a.fstatus=:fstatus where a.fid=:fid";
		Query query = session.createQuery(hql);
		query.setInteger("fstatus", status);
		query.setString("fid", wfInstanceId);
		query.executeUpdate();
	}
	
	/**
	 * 更新WfAnswerNotify状态
	 * 
	 * @param wfId
	 * @param status
	 * @throws HibernateException
	 */
	public void updateWfAnswerNotifyStatus(final String wfId, final boolean status) throws HibernateException {
		// Sets isRead on every notification that belongs to any owner row of the workflow, in
		// either direction depending on status. If the owners have already been deleted, the
		// subquery is empty and nothing changes.
		String hql = "update WfAnswerNotify a set a.isRead=:status where a.ownerId in (select b.fid from WfInstanceOwner b where b.wfId=:wfId)";
		Query query = session.createQuery(hql);
		query.setBoolean("status", status);
		query.setString("wfId", wfId);
		query.executeUpdate();
	}


	/**
	 * 获取工作流处理者对象
	 * 
	 * @param ownerId--处理者编号
	 * @return
	 */
	public WfInstanceOwner getWfInstanceOwnerByUser(String ownerId) {
		// Filters on the owner row's own key fid rather than on a user column; returns the first
		// match or null when there is none.
		WfInstanceOwner ownerIns = null;
		String hql = "from WfInstanceOwner where fid=:ownerId";
		Query query = session.createQuery(hql);
		query.setString("ownerId", ownerId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			ownerIns = (WfInstanceOwner) list.get(0);
		}
		return ownerIns;
	}
	
	/**
	 * 获取回调对象
	 * 
	 * @param wfId--工作流编号
	 * @return
	 */
	public VoucherCallback getVoucherCallbackByWfid(String wfId) {
		// There is no order by, so if a workflow has several callback rows, which one is returned
		// is unspecified.
		VoucherCallback ownerIns = null;
		String hql = "from VoucherCallback where wfId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			ownerIns = (VoucherCallback) list.get(0);
		}
		return ownerIns;
	}

	/**
	 * 删除工作流
	 * 
	 * @param fid--工作流编号
	 * @throws HibernateException
	 */
	public void deleteWfInstanceById(final String fid)
			throws HibernateException {
		// Removes only the instance row; the owner, addition, node and callback rows that
		// reference it need their own delete calls.
		String hql = "delete from WfInstance a where a.fid=:fid";
		Query query = session.createQuery(hql);
		query.setString("fid", fid);
		query.executeUpdate();
	}

	/**
	 * 删除工作流附加信息
	 * 
	 * @param wfId--工作流编号
	 * @throws HibernateException
	 */
	public void deleteWfInstanceAdditionByWfId(final String wfId)
			throws HibernateException {
		String hql = "delete from WfInstanceAddition where wfId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.executeUpdate();
	}

	/**
	 * 删除工作流处理者
	 * 
	 * @param wfId--工作流编号
	 * @throws HibernateException
	 */
	public void deleteWfInstanceOwnerByWfid(final String wfId)
			throws HibernateException {
		// Must run after deleteWfInstanceOwnerAdditionByWfId and updateWfAnswerNotifyStatus for
		// the same workflow, because those locate their rows through these owner rows.
		String hql = "delete from WfInstanceOwner where wfId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.executeUpdate();
	}
	
	
	/**
	 * 删除当前工作流节点处理人
	 * 
	 * @param nodeId--节点编号
	 * @param nodeStatus
	 * @throws HibernateException
	 */
	public void deleteWfInstanceOwnerByNodeId(final String nodeId,final int nodeStatus)
			throws HibernateException {
		// Deletes owners at the node with the given status only when they have an addition row
		// whose isNotify is 0 or null. An owner whose addition has isNotify 1 is kept, and so is
		// an owner with no addition row at all, since fid must appear in the subquery.
		String hql = "delete from WfInstanceOwner where nodeId=:nodeId and nodeStatus=:nodeStatus and fid in (select ownerId from WfInstanceOwnerAddition where isNotify=0 or isNotify is null)";
		Query query = session.createQuery(hql);
		query.setString("nodeId", nodeId);
		query.setInteger("nodeStatus", nodeStatus);
		query.executeUpdate();
	}

	/**
	 * 删除工作流处理者附加信息
	 * 
	 * @param wfId--工作流编号
	 * @throws HibernateException
	 */
	public void deleteWfInstanceOwnerAdditionByWfId(final String wfId)
			throws HibernateException {
		// Finds additions through the workflow's owner rows, so it must run before
		// deleteWfInstanceOwnerByWfid; reversed, the subquery would match nothing and the
		// additions would remain.
		String hql = "delete from WfInstanceOwnerAddition where ownerId in (select fid from WfInstanceOwner where wfId=:wfId)";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.executeUpdate();
	}
	
	
	
	/**
	 * 删除工作流节点记录
	 * 
	 * @param wfId--工作流编号
	 */
	public void deleteWfInstanceNode(final String wfId){
		// The node table keeps the workflow id in instanceId, so the wfId argument is bound to
		// that column.
		String hql = "delete from WfInstanceNode where instanceId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.executeUpdate();
	}
	

	/**
	 * 根据节点编号获取工作流处理者 wfInstanceOwner
	 * 
	 * @param nodeId
	 * @return
	 * @throws HibernateException
	 */
	public List<WfInstanceOwner> getWfInstanceOwnerByNodeId(
			final String nodeId) throws HibernateException {
		String hql = "from WfInstanceOwner where nodeId=:nodeId";
		Query query = session.createQuery(hql);
		query.setString("nodeId", nodeId);
		return query.list();
	}
	
	/**
	 * 获取当前工作流节点所有人记录数
	 * 
	 * @param nodeId
	 * @return
	 * @throws HibernateException
	 */
	public int getWfInstanceOwnerCountByNodeId(
			final String nodeId) throws HibernateException {
		// The count comes back as a Number; a null result is mapped to 0.
		String hql = "select count(fid) from WfInstanceOwner where nodeId=:nodeId";
		Query query = session.createQuery(hql);
		query.setString("nodeId", nodeId);
		Object obj = query.uniqueResult();
		if(obj != null){
			return ((Number) obj).intValue();
		}else{
			return 0;
		}
	}

	
	

	/**
	 * 根据工作流编号获取工作流处理者 wfInstanceOwner
	 * 
	 * @param wfId
	 * @return
	 * @throws HibernateException
	 */
	public List<WfInstanceOwner> getWfInstanceOwnerByWfId(final String wfId)
			throws HibernateException {
		String hql = "from WfInstanceOwner where wfId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		return query.list();
	}

	/**
	 * 根据工作流编号获取已处理的工作流处理者 wfInstanceOwner
	 * 
	 * @param wfId
	 * @param isend
	 * @return
	 * @throws HibernateException
	 */
	public List<WfInstanceOwner> getWfInstanceOwnerByWfId(final String wfId,boolean isend)
			throws HibernateException {
		// Returns the workflow's owners with nodeStatus 1, sorted by ANSWERDATE ascending, which
		// is the HQL default when no direction is given.
		String hql = "from WfInstanceOwner where wfId=:wfId and nodeStatus=:nodeStatus order by ANSWERDATE";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.setInteger("nodeStatus", 1);
		return query.list();
	}
	
	/**
	 * 根据工作流编号获取起始节点处理人 wfInstanceOwner
	 * 
	 * @param wfId
	 * @return
	 * @throws HibernateException
	 */
	public List<WfInstanceOwner> getStartIntanceOwnerByWfId(final String wfId)
			throws HibernateException {
		// Same lookup as getWfInstanceOwnerByWfId, narrowed to owners with nodeStatus 0.
		String hql = "from WfInstanceOwner where wfId=:wfId and nodeStatus=:nodeStatus";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		query.setInteger("nodeStatus", 0);
		return query.list();
	}
	
	
	/**
	 * 根据工作流编号获取被重启的处理人 wfInstanceOwner
	 * 
	 * @param wfId
	 * @return
	 * @throws HibernateException
	 */
	public WfInstanceOwner getAfreshSendIntanceOwnerByWfId(final String wfId)
			throws HibernateException {
		// Picks owners of the workflow that have an addition row flagged isRestart=1 and returns
		// only the first one, or null.
		WfInstanceOwner instanceOwner = null;
		StringBuffer hql = new StringBuffer("from WfInstanceOwner");
		hql.append(" where wfId=:wfId and fid in");
		hql.append(" (select ownerId from WfInstanceOwnerAddition");
		hql.append(" where isRestart=1)");
		Query query = session.createQuery(hql.toString());
		query.setString("wfId", wfId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			instanceOwner = (WfInstanceOwner) list.get(0);
		}
		return instanceOwner;
	}

	/**
	 * 获取工作流附加信息wfinstanceAddition
	 * 
	 * @param wfId
	 * @return
	 */
	public WfInstanceAddition getWfInstanceAdditionByWfId(String wfId)
			throws HibernateException {
		// First addition row for the workflow, or null; there is no order by, so duplicates
		// resolve unpredictably.
		WfInstanceAddition wfAddition = null;
		String hql = "from WfInstanceAddition where wfId=:wfId";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			wfAddition = (WfInstanceAddition) list.get(0);
		}
		return wfAddition;
	}

	/**
	 * 获取工作流处理节点wfInstanceNode
	 * 
	 * @param nodeId
	 * @return
	 * @throws HibernateException
	 */
	public WfInstanceNode getWfInstanceNodeByNodeId(final String nodeId)
			throws HibernateException {
		// Looks up by the node's nodeId column and returns the first match or null.
		WfInstanceNode wfNode = null;
		String hql = "from WfInstanceNode where nodeId=:nodeId";
		Query query = session.createQuery(hql);
		query.setString("nodeId", nodeId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			wfNode = (WfInstanceNode) list.get(0);
		}
		return wfNode;
	}
	

	/**
	 * 获取工作流处理节点wfInstanceNode
	 * 
	 * @param wfid
	 * @param state 流程节点状态
	 * @return
	 * @throws HibernateException
	 */
	public WfInstanceNode getWfInstanceNodeByNodeId(final String wfid,final int state)
			throws HibernateException {
		// Despite sharing the name of the nodeId lookup, this overload filters on instanceId and
		// nodeStatus, and returns the first node of the workflow in that state, or null.
		WfInstanceNode wfNode = null;
		String hql = "from WfInstanceNode where instanceId=:wfid and nodeStatus=:state";
		Query query = session.createQuery(hql);
		query.setString("wfid", wfid);
		query.setInteger("state", state);
		List list = query.list();
		if (list != null && list.size() > 0) {
			wfNode = (WfInstanceNode) list.get(0);
		}
		return wfNode;
	}

	/**
	 * 根据用户编号获取流程类别
	 * 
	 * @param userId--用户编号
	 * @return 可发的流程比类别
	 */
	public List<WfType> getWftypeByUser(String userId) {
		// Keeps types that have at least one module with isUsed=1 that either has isAll=1 or whose
		// userIds text contains userId, and drops types with isDel=1. The match is a plain
		// substring test, so a userId of 12 also matches a userIds value containing 112.
		StringBuffer hql = new StringBuffer("from WfType where fid in");
		hql.append(" (select typeId from WfModule where (userIds like" + " '%");
		hql.append(escapeHql(userId)).append("%' or isAll=1").append(") and isUsed=1)");
		hql.append(" and isDel=0");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}

	/**
	 * 根据用户获取类型能发的工作流
	 * 
	 * @param typeId
	 * @param userId
	 * @return
	 */
	public List<WfModule> getWfModuleByType(String typeId, String userId) {
		// Uses the same userIds substring or isAll test as getWftypeByUser, and also requires
		// FSTATUS=1, isUsed=1 and isDel=0 on the module itself, with typeId bound as a parameter.
		StringBuffer hql = new StringBuffer("from WfModule where FSTATUS=1 and ");
		hql.append(" (userIds like '%").append(escapeHql(userId)).append("%'");
		hql.append(" or isAll=1").append(") and isUsed=1");
		hql.append(" and isDel=0 and typeId=:typeId");
		Query query = session.createQuery(hql.toString());
		query.setString("typeId", typeId);
		return query.list();
	}

	/**
	 * 根据类别编号取得流程类别
	 * 
	 * @param typeId
	 * @return
	 */
	public WfType getWfType(String typeId) {
		WfType typeIns = null;
		StringBuffer hql = new StringBuffer("from WfType where fid=:typeId");
		Query query = session.createQuery(hql.toString());
		query.setString("typeId", typeId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			typeIns = (WfType) list.get(0);
		}
		return typeIns;
	}

	/**
	 * 根据工作流编号获取流程所属类别
	 * 
	 * @param wfId
	 * @return
	 */
	public WfType getWfTypeByWfId(String wfId) {
		// Walks from the instance's moduleId to the module's typeId and then to the type, with
		// nested subqueries; returns null if any link is missing.
		WfType typeIns = null;
		StringBuffer hql = new StringBuffer("from WfType where");
		hql.append(" fid in (select typeId from WfModule where");
		hql.append(" fid in (select moduleId from WfInstance");
		hql.append(" where fid=:wfId))");
		Query query = session.createQuery(hql.toString());
		query.setString("wfId", wfId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			typeIns = (WfType) list.get(0);
		}
		return typeIns;
	}

	/**
	 * 根据用户查询能操作的审批
	 * 
	 * @param userId--用户编号
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List<WfInstanceOwner> searchTaskWorkflow(String userId, Sort sort,
			int startRow, int maxRow) {
		// Selects owner rows that belong to userId at nodeStatus 0, whose instance has fstatus 1,
		// and whose addition row has isNotify 0 or null. Owners without an addition row never
		// appear. Passing -1 for startRow or maxRow skips paging and returns every match.
		List<WfInstanceOwner> ownerList = null;
		StringBuffer hql = new StringBuffer("from WfInstanceOwner");
		hql.append(" where fid in (select ownerId from WfInstanceOwnerAddition");
		hql.append(" where ownerId in (select fid from WfInstanceOwner");
		hql.append(" where userId=:userId and nodeStatus=0");
		hql.append(" and wfId in (select fid from WfInstance");
		hql.append(" where fstatus=:fstatus)) and (isNotify=0 or isNotify is null))");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setInteger("fstatus", 1);
		if (startRow != -1 && maxRow != -1) {
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		ownerList = query.list();
		return ownerList;
	}

	/**
	 * 根据用户查询能操作的审批的总数
	 * 
	 * @param userId
	 * @return
	 */
	public int searchTaskWorkflowCount(String userId) {
		// Repeats the filter of searchTaskWorkflow without ordering; the count query always yields
		// one row, whose Number value is returned.
		int total = 0;
		StringBuffer hql = new StringBuffer("select count(f) from WfInstanceOwner f");
		hql.append(" where fid in (select ownerId from WfInstanceOwnerAddition");
		hql.append(" where ownerId in (select fid from WfInstanceOwner");
		hql.append(" where userId=:userId and nodeStatus=0");
		hql.append(" and wfId in (select fid from WfInstance");
		hql.append(" where fstatus=:fstatus)) and (isNotify=0 or isNotify is null))");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setInteger("fstatus", 1);
		total =  ((Number) query.uniqueResult()).intValue();
		return total;
	}

	/**
	 * 根据用户查询已阅的审批
	 * 
	 * @param userId--用户编号
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List<WfInstanceOwner> searchNotifyWorkflow(String userId,
			Sort sort, int startRow, int maxRow) {
		// Same shape as the task list, but it requires isNotify=1 on the addition and isfinished=0
		// on the owner, and it does not check the instance status. Paging is always applied here,
		// so -1 is not special.
		List<WfInstanceOwner> ownerList = null;
		StringBuffer hql = new StringBuffer("from WfInstanceOwner");
		hql.append(" where fid in (select ownerId from WfInstanceOwnerAddition");
		hql.append(" where ownerId in (select fid from WfInstanceOwner");
		hql.append(" where isfinished=0 and userId=:userId and nodeStatus=0");
		hql
				.append(" ) and isNotify=1)");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		ownerList = query.list();
		return ownerList;
	}

	/**
	 * 根据用户查询以阅审批的总数
	 * 
	 * @param userId
	 * @return
	 */
	public int searchNotifyWorkflowCount(String userId) {
		// Must keep the same conditions as searchNotifyWorkflow so that the total matches the
		// pages.
		int total = 0;
		StringBuffer hql = new StringBuffer(
				"select count(fid) from WfInstanceOwner");
		hql.append(" where fid in (select ownerId from WfInstanceOwnerAddition");
		hql.append(" where ownerId in (select fid from WfInstanceOwner");
		hql.append(" where isfinished=0 and userId=:userId and nodeStatus=0");
		hql.append(" ) and isNotify=1)");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		total = ((Number) query.uniqueResult()).intValue();
		return total;
	}

	/**
	 * 根据用户查询未办结的审批
	 * 
	 * @param userId
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List<WfInstance> searchNoEndWorkflow(String userId, Sort sort,
			int startRow, int maxRow) throws Exception {
		// Instances created by userId whose fstatus is bound to 1, sorted and paged.
		StringBuffer hql = new StringBuffer("from WfInstance where");
		hql.append(" createrId=:userId and fstatus=:fstatus");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setInteger("fstatus", 1);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 根据用户查询未办结的审批总数
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public int searchNoEndWorkflowCount(String userId) throws Exception {
		// The count is read through toString and Integer.parseInt; a null result gives 0.
		StringBuffer hql = new StringBuffer("select count(fid) from WfInstance where");
		hql.append(" createrId=:userId and fstatus=:fstatus");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setInteger("fstatus", 1);
		Object object = query.uniqueResult();
		if (object != null) {
			return Integer.parseInt(object.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 根据用户查询已办结的审批
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param fcode
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */

	@SuppressWarnings("unchecked")
	public List<WfInstance> searchEndWorkflow(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, String fcode, Sort sort, int startRow, int maxRow) throws Exception {
	    
		// The base filter keeps instances that have no VoucherCallback row and whose content
		// matches the literal like pattern. The user conditions below depend on whether userId
		// equals "admin" (ignoring case) and on whether sendUser is blank.
		StringBuffer hql = new StringBuffer("SELECT  a FROM WfInstance   a where a.fid  not in (select v.wfId from VoucherCallback   v ");
		hql.append(   ")"   );
		hql.append(" and  a.content like '%凭证金额%'"   );
		// For a non-admin user, this line or the one at 667 opens one parenthesised group, and the
		// line at 678 closes it with "))". For user u, a blank sendUser or a sendUser equal to u
		// gives (createrId=u or u is an owner with nodeStatus<>-1). Any other sendUser s gives
		// (createrId=s and u is such an owner). These branches must stay paired.
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& !StringUtils.isNotBlank(sendUser))
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("' or");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& StringUtils.isNotBlank(sendUser))
			if (userId.equals(sendUser))
				hql.append("  and ( a.createrId='").append(escapeHql(userId)).append(
						"' or");
			else
				hql.append("  and ( a.createrId='").append(escapeHql(sendUser)).append(
						"'  and ");
		// An admin with a sendUser is limited only to that creator; an admin without one gets no
		// user restriction at all.
		if (StringUtils.equalsIgnoreCase("admin", userId)
				&& StringUtils.isNotBlank(sendUser))
			hql.append("  and   a.createrId='").append(escapeHql(sendUser)).append("'");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))) {
			hql.append("     a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and a.fid in (select o.wfId from WfInstanceOwner o where ").append(
					"o.userId='").append(escapeHql(recieverUser)).append("')");
		// The unqualified fstatus resolves to the alias a; instances with status 4 or 6 are
		// excluded.
		hql.append("  and fstatus not in").append("(4,6)");
		if (StringUtils.isNotBlank(fname))
			hql.append(" and a.fname like '%").append(escapeHql(fname)).append("%'");
		// Dates are spliced in as text with a time suffix appended: a startDate d becomes
		// createDate>='d 00:00:00' and an endDate e becomes createDate<='e 23:59:59', so both end
		// days are included in the range.
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and a.createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and a.createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		// 普通申请不能搜索到凭证流程
		if (StringUtils.isNotBlank(fcode)) {
			// Any non-blank fcode throws away everything built so far and substitutes a query
			// whose where 1=2 matches nothing. Sorting and paging still apply, and the result is
			// an empty list.
			hql.setLength(0);
			hql.append("SELECT  a FROM WfInstance   a where 1=2");
		}
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		List<WfInstance> rs = query.list();
		return rs;
	}

	/**
	 * 根据用户查询已办结的审批总数
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param fcode
	 * @param sort
	 * @return
	 * @throws Exception
	 */
	public int searchEndWorkflowTotal(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, String fcode, Sort sort) throws Exception {
		// Builds the same filter as searchEndWorkflow but selects count(a) and appends no order
		// by; the two must change together so that totals match the listed rows.
		StringBuffer hql = new StringBuffer("SELECT  count(a) FROM WfInstance   a where a.fid  not in (select v.wfId from VoucherCallback   v ");
		hql.append(   ")"   );
		hql.append(" and  a.content like '%凭证金额%' " );
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& !StringUtils.isNotBlank(sendUser))
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("' or");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& StringUtils.isNotBlank(sendUser))
			if (userId.equals(sendUser))
				hql.append("  and ( a.createrId='").append(escapeHql(userId)).append(
						"' or");
			else
				hql.append("  and ( a.createrId='").append(escapeHql(sendUser)).append(
						"'  and ");
		if (StringUtils.equalsIgnoreCase("admin", userId)
				&& StringUtils.isNotBlank(sendUser))
			hql.append("  and   a.createrId='").append(escapeHql(sendUser)).append("'");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))) {
			hql.append("     a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and a.fid in (select o.wfId from WfInstanceOwner o where ").append(
					"o.userId='").append(escapeHql(recieverUser)).append("')");
		hql.append("  and fstatus not in").append("(4,6)");
		if (StringUtils.isNotBlank(fname))
			hql.append(" and a.fname like '%").append(escapeHql(fname)).append("%'");
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and a.createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and a.createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		// 普通申请不能搜索到凭证流程
		if (StringUtils.isNotBlank(fcode)) {
			hql.setLength(0);
			hql.append("SELECT  count(a) FROM WfInstance   a where 1=2");
		}
		Query query = session.createQuery(hql.toString());
		// The count is read as a Number and narrowed to int.
		Integer totalCount = ((Number) query.uniqueResult()).intValue();
		return (int) totalCount;
	}

	/**
	 * 根据用户查询已办结的凭证审批
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param fcode
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List<WfInstance> searchEndCertificate(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, String fcode, Sort sort, int startRow, int maxRow) {
		// The counterpart of searchEndWorkflow: it keeps instances that do have a VoucherCallback
		// row, and applies no content or fstatus filter. The admin and sendUser branches that
		// follow build the same groups as in that method.
		StringBuffer hql = new StringBuffer("SELECT  a FROM WfInstance   a where a.fid   in (select v.wfId from VoucherCallback   v )");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& !StringUtils.isNotBlank(sendUser))
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("'    or");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& StringUtils.isNotBlank(sendUser))
			if (userId.equals(sendUser))
				hql.append("  and ( a.createrId='").append(escapeHql(userId)).append(
						"' or");
			else
				hql.append("  and ( a.createrId='").append(escapeHql(sendUser)).append(
						"'  and ");
		if (StringUtils.equalsIgnoreCase("admin", userId)
				&& StringUtils.isNotBlank(sendUser))
			hql.append("  and  a.createrId='").append(escapeHql(sendUser)).append("'  ");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))) {

			hql
					.append("  a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and a.fid in (select o.wfId from WfInstanceOwner o where ").append(
					"o.userId='").append(escapeHql(recieverUser)).append("')");
		if (StringUtils.isNotBlank(fname))
			hql.append(" and a.fname like '%").append(escapeHql(fname)).append("%'");
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and a.createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and a.createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		// A non-blank fcode rebuilds the query from scratch. It matches callbacks whose
		// voucherCode contains fcode and always limits results to instances that userId created or
		// owns with nodeStatus<>-1, even for admin. The sendUser, recieverUser, name and date
		// filters are dropped in this case.
		if (StringUtils.isNotBlank(fcode)) {
			hql.setLength(0);
			hql.append("SELECT  a FROM WfInstance   a where a.fid   in (select v.wfId from VoucherCallback   v where v.voucherCode like '%").append(escapeHql(fcode)).append("%')");
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("' or");
			hql
					.append("    a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		List<WfInstance> rs = query.list();
		return rs;
	}

	/**
	 * 根据用户查询已办结的凭证审批总数
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param fcode
	 * @param sort
	 * @return
	 * @throws Exception
	 */

	public int searchEndCertificateTotal(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, String fcode, Sort sort) throws Exception {
		// Mirrors searchEndCertificate condition by condition and returns count(a) without
		// ordering; any change to one must be copied into the other.
		StringBuffer hql = new StringBuffer("SELECT  count(a) FROM WfInstance   a where a.fid   in (select v.wfId from VoucherCallback   v )");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& !StringUtils.isNotBlank(sendUser))
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("'    or");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))
				&& StringUtils.isNotBlank(sendUser))
			if (userId.equals(sendUser))
				hql.append("  and ( a.createrId='").append(escapeHql(userId)).append(
						"' or");
			else
				hql.append("  and ( a.createrId='").append(escapeHql(sendUser)).append(
						"'  and ");
		if (StringUtils.equalsIgnoreCase("admin", userId)
				&& StringUtils.isNotBlank(sendUser))
			hql.append("  and  a.createrId='").append(escapeHql(sendUser)).append("'  ");
		if (!(StringUtils.equalsIgnoreCase("admin", userId))) {
			hql
					.append("  a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and a.fid in (select o.wfId from WfInstanceOwner o where ").append(
					"o.userId='").append(escapeHql(recieverUser)).append("')");
		if (StringUtils.isNotBlank(fname))
			hql.append(" and a.fname like '%").append(escapeHql(fname)).append("%'");
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and a.createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and a.createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		if (StringUtils.isNotBlank(fcode)) {
			hql.setLength(0);
			hql.append("SELECT  count(a) FROM WfInstance   a where a.fid   in (select v.wfId from VoucherCallback   v where v.voucherCode like '%").append(escapeHql(fcode)).append("%')");
			hql.append("  and ( a.createrId='").append(escapeHql(userId)).append("' or");
			hql
					.append("    a.fid in (select ow.wfId from WfInstanceOwner ow where ow.nodeStatus<>-1");
			hql.append(" and ow.userId='").append(escapeHql(userId)).append("'))");
		}
		Query query = session.createQuery(hql.toString());
		Integer totalCount = ((Number) query.uniqueResult()).intValue();
		return (int) totalCount;
	}

	/**
	 * 根据用户查询需要重新申请的审批
	 * 
	 * @param userId
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List<WfInstance> searchNeetRestartWorkflow(String userId,
			Sort sort, int startRow, int maxRow) throws Exception {
		// formid!='' drops rows with an empty formid, and under SQL comparison rules it drops rows
		// with a null formid as well. Only the creator's instances with fstatus 6 remain.
		StringBuffer hql = new StringBuffer("from WfInstance where formid!='' and ");
		hql.append(" createrId=:userId and fstatus=6");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 根据用户查询需要重新申请的审批总数
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public int searchNeetRestartWorkflowCount(String userId) throws Exception {
		// Same conditions as searchNeetRestartWorkflow; a null result maps to 0.
		StringBuffer hql = new StringBuffer(
				"select count(fid) from WfInstance where");
		hql.append(" formid!='' and createrId=:userId and fstatus=6");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		Object object = query.uniqueResult();
		if (object != null) {
			return Integer.parseInt(object.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 根据用户查询草稿中的审批
	 * 
	 * @param userId
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 * @throws Exception
	 */
	public List<WfInstance> searchDraftWorkflow(String userId, Sort sort,
			int startRow, int maxRow) throws Exception {
		// The creator's instances with fstatus 0, sorted and paged.
		StringBuffer hql = new StringBuffer("from WfInstance where");
		hql.append(" createrId=:userId and fstatus=0");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 根据用户查询草稿中的审批总数
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public int searchDraftWorkflowCount(String userId) throws Exception {
		StringBuffer hql = new StringBuffer(
				"select count(fid) from WfInstance where");
		hql.append(" createrId=:userId and fstatus=0");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		Object object = query.uniqueResult();
		if (object != null) {
			return Integer.parseInt(object.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 根据审批编号查询处理人对象
	 * 
	 * @param userId
	 * @param wfId
	 * @return
	 */
	public WfInstanceOwner searchWfInstanceOwner(String userId, String wfId) {
		// A user can hold several owner rows in one workflow, for example one per node. With no
		// order by, which row comes first is unspecified; null is returned when there is none.
		WfInstanceOwner owner = null;
		StringBuffer hql = new StringBuffer("from WfInstanceOwner where");
		hql.append(" userId=:userId and wfId=:wfId");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setString("wfId", wfId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			owner = (WfInstanceOwner) list.get(0);
		}
		return owner;
	}

	/**
	 * 查询处理人附加信息
	 * 
	 * @param ownerId
	 * @return
	 */
	public WfInstanceOwnerAddition getWfInstanceOwnerAddition(String ownerId) {
		// First addition row for the owner, or null.
		WfInstanceOwnerAddition addition = null;
		StringBuffer hql = new StringBuffer(
				"from WfInstanceOwnerAddition where");
		hql.append(" ownerId=:ownerId");
		Query query = session.createQuery(hql.toString());
		query.setString("ownerId", ownerId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			addition = (WfInstanceOwnerAddition) list.get(0);
		}
		return addition;
	}

	/**
	 * 根据“经办我的”条件查询工作流
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param startRow
	 * @param maxRow
	 * @param sort
	 * @param state
	 * @return
	 */
	public List<WfInstance> searchWorkflow(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, int startRow, int maxRow, Sort sort, int state) {
		// Non-admin users see instances they created or in which they hold an owner row with
		// nodeStatus<>-1. For admin, the userId tests are skipped, so any instance with at least
		// one such owner row qualifies.
		StringBuffer hql = new StringBuffer("");
		hql.append("from WfInstance where (");
		if (!(StringUtils.equalsIgnoreCase("admin", userId)))
			hql.append(" createrId='").append(escapeHql(userId)).append("' or");
		hql.append(" fid in (select wfId from WfInstanceOwner where nodeStatus<>-1");
		if (!StringUtils.equalsIgnoreCase("admin", userId))
			hql.append(" and userId='").append(escapeHql(userId)).append("'");
		// The "))" closes both the owner subquery and the group opened at 1041, so one of these
		// two branches must always follow directly. State 0 keeps every fstatus except 0; any
		// other state, e.g. 3, keeps only fstatus=3.
		if (state == 0) {
			hql.append(")) and fstatus<>").append(0);
		}
		if (state != 0) {
			hql.append(")) and fstatus=").append(state);
		}
		// 根据申请人查询
		if (StringUtils.isNotBlank(sendUser))
			hql.append(" and createrId='").append(escapeHql(sendUser)).append("'");
		// 根据处理人查询
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and fid in (select wfId from WfInstanceOwner where ").append(
					"userId='").append(escapeHql(recieverUser)).append("')");
		// 根据主题查询
		if (StringUtils.isNotBlank(fname))
			hql.append(" and fname like '%").append(escapeHql(fname)).append("%'");
		// 开始日期
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		// 结束日期
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 根据“经办我的”搜索条件到处Excel
	 * 
	 * @param formId
	 * @param sendUser
	 * @param sendUnit
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List<WfInstance> searchWorkflowToReport(String formId,
			String sendUser, String sendUnit, String startDate, String endDate) {
		// Selects instances whose module's page equals formId and whose fstatus is not 0. sendUnit
		// filters through WfInstanceAddition.createrUnitId. There is no paging and no order, so
		// every matching row is loaded at once.
		StringBuffer hql = new StringBuffer("");
		hql.append("from WfInstance where moduleId in (select fid from").append(
				" WfModule where page='").append(escapeHql(formId)).append("')");
		hql.append(" and fstatus<>").append(0);
		// 根据申请人查询
		if (StringUtils.isNotBlank(sendUser))
			hql.append(" and createrId='").append(escapeHql(sendUser)).append("'");
		if (StringUtils.isNotBlank(sendUnit))
			hql.append(" and fid in (select wfId from WfInstanceAddition").append(
					" where createrUnitId='").append(escapeHql(sendUnit)).append("')");
		// 开始日期
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		// 结束日期
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}

	/**
	 * 根据“经办我的”搜索条件查询审批总数
	 * 
	 * @param userId
	 * @param sendUser
	 * @param recieverUser
	 * @param fname
	 * @param startDate
	 * @param endDate
	 * @param state
	 * @return
	 */
	public int searchWorkflowCount(String userId, String sendUser,
			String recieverUser, String fname, String startDate,
			String endDate, int state) {
		// Duplicates the where clause of searchWorkflow; both must keep the same branches and
		// parenthesis pairing, or the count and the list diverge.
		StringBuffer hql = new StringBuffer("");
		hql.append("select count(fid) from WfInstance where (");
		if (!(StringUtils.equalsIgnoreCase("admin", userId)))
			hql.append(" createrId='").append(escapeHql(userId)).append("' or");
		hql.append(" fid in (select wfId from WfInstanceOwner where nodeStatus<>-1");
		if (!StringUtils.equalsIgnoreCase("admin", userId))
			hql.append(" and userId='").append(escapeHql(userId)).append("'");
		if (state == 0) {
			hql.append(")) and fstatus<>").append(0);
		}
		if (state != 0) {
			hql.append(")) and fstatus=").append(state);
		}
		// 根据申请人查询
		if (StringUtils.isNotBlank(sendUser))
			hql.append(" and createrId='").append(escapeHql(sendUser)).append("'");
		// 根据处理人查询
		if (StringUtils.isNotBlank(recieverUser))
			hql.append(" and fid in (select wfId from WfInstanceOwner where ").append(
					"userId='").append(escapeHql(recieverUser)).append("')");
		// 根据主题查询
		if (StringUtils.isNotBlank(fname))
			hql.append(" and fname like '%").append(escapeHql(fname)).append("%'");
		// 开始日期
		if (StringUtils.isNotBlank(startDate))
			hql.append(" and createDate>='").append(escapeHql(startDate)).append(
					" 00:00:00'");
		// 结束日期
		if (StringUtils.isNotBlank(endDate))
			hql.append(" and createDate<='").append(escapeHql(endDate)).append(
					" 23:59:59'");
		Query query = session.createQuery(hql.toString());
		Object obj = query.uniqueResult();
		if (obj != null) {
			return Integer.parseInt(obj.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 查询自定义表单
	 * 
	 * @param startRow
	 * @param maxRow
	 * @param sort
	 * @return
	 * @throws Exception
	 */
	public List<FormBase> getFormBase(int startRow, int maxRow, Sort sort)
			throws Exception {
		// Forms with isdel=0 only; the matching count is getFormBaseCount.
		StringBuffer hql = new StringBuffer("from FormBase where isdel=0");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 查询自定义表单数量
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getFormBaseCount() throws Exception {
		String hql = "select count(fid) from FormBase where isdel=0";
		Query query = session.createQuery(hql);
		Object obj = query.uniqueResult();
		if (obj != null) {
			return Integer.parseInt(obj.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 查询所有自定义表格
	 * 
	 * @param startRow
	 * @param maxRow
	 * @param sort
	 * @return
	 * @throws Exception
	 */
	public List<ReportBase> getReportBase(int startRow, int maxRow, Sort sort)
			throws Exception {
		// Lists every report with no filter, sorted and paged.
		StringBuffer hql = new StringBuffer("from ReportBase");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 获取所有自定义表格数量
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getReportBaseCount() throws Exception {
		String hql = "select count(fid) from ReportBase";
		Query query = session.createQuery(hql);
		Object obj = query.uniqueResult();
		if (obj != null) {
			return Integer.parseInt(obj.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 获取表格查询权限
	 * 
	 * @param reportId
	 * @return
	 */
	public ReportAuthor getReportAuthor(String reportId) {
		// First permission row for the report, or null.
		ReportAuthor reportAuthor = null;
		String hql = "from ReportAuthor where reportId=:reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			reportAuthor = (ReportAuthor) list.get(0);
		}
		return reportAuthor;
	}

	/**
	 * 获取表格显示字段
	 * 
	 * @param reportId
	 * @return
	 */
	public List<ReportField> getReportField(String reportId) {
		String hql = "from ReportField where reportId=:reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		return query.list();
	}

	/**
	 * 删除自定义表格显示字段
	 * 
	 * @param reportId
	 */
	public void deleteReportField(String reportId) {
		// Report fields and permissions are keyed by reportId, while the base row is keyed by fid.
		// Deleting a report therefore takes this call, deleteReportAuthor and deleteReportBase;
		// any one alone leaves the other rows behind.
		String hql = "delete from ReportField where reportId=:reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		query.executeUpdate();
	}

	/**
	 * 删除自定义表格查询权限
	 * 
	 * @param reportId
	 */
	public void deleteReportAuthor(String reportId) {
		String hql = "delete from ReportAuthor where reportId=:reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		query.executeUpdate();
	}

	/**
	 * 删除自定义表格基本信息
	 * 
	 * @param reportId
	 */
	public void deleteReportBase(String reportId) {
		String hql = "delete from ReportBase where fid=:reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		query.executeUpdate();
	}

	/**
	 * 根据用户获取所有的自定义表格
	 * 
	 * @param userId
	 * @return
	 */
	public List<ReportBase> searchReportBase(String userId) {
		// A report is visible when one of its ReportAuthor rows has isAll=1 or its userIds text
		// contains userId as a substring.
		StringBuffer hql = new StringBuffer("from ReportBase").append(
				" where fid in (select reportId from ReportAuthor").append(
				" where (isAll=1 or userIds like '%").append(escapeHql(userId)).append(
				"%'))");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}

	/**
	 * 根据处理人编号查询对应的回执
	 * 
	 * @param ownerId
	 * @return
	 */
	public List<WfInstanceOwnerFeedback> searchOwnerFeedback(String ownerId) {
		// Feedback rows for the owner, newest createDate first.
		String hql = "from WfInstanceOwnerFeedback where ownerId=:ownerId order by createDate desc";
		Query query = session.createQuery(hql);
		query.setString("ownerId", ownerId);
		return query.list();
	}

	/**
	 * 获取系统预处意见
	 * 
	 * @return
	 */
	public List<WfAnswer> getWfAnswer() {
		// Returns every WfAnswer row, unfiltered and unsorted.
		String hql = "from WfAnswer";
		Query query = session.createQuery(hql);
		return query.list();
	}

	/**
	 * 根据userId查询当前被授权者
	 * 
	 * @param userId
	 * @return
	 */
	public WfAuthorize getWfAuthorize(String userId) {
		WfAuthorize authIns = null;
		// The current time is formatted with the second pattern in Constants.simpleDateFormate and
		// compared as a quoted literal against startDate and endDate.
		String currDate = CommonUtils.format(new Date(),
				Constants.simpleDateFormate[1]);
		StringBuffer hql = new StringBuffer("from WfAuthorize where isEnd=0");
		// Both bounds are strict, so an authorization whose startDate or endDate equals the
		// formatted current value does not match.
		hql.append(" and (startDate<'").append(currDate).append("'");
		hql.append(" and endDate>'").append(currDate).append("')");
		hql.append(" and userId=:userId");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			authIns = (WfAuthorize) list.get(0);
		}
		return authIns;
	}

	/**
	 * 根据userId和ownerId获取被授权人“流转中”
	 * 
	 * @param userId
	 * @param ownerId
	 * @return
	 */
	public WfAuthorize getWfAuthorize(String userId, String ownerId) {
		// Here the argument is matched against authorizedUserId, and the row's userId must be the
		// user of owner row ownerId at nodeStatus 0. The result is the first active, not ended
		// authorization granted by that owner's user to userId, or null.
		WfAuthorize authIns = null;
		String currDate = CommonUtils.format(new Date(),
				Constants.simpleDateFormate[1]);
		StringBuffer hql = new StringBuffer("from WfAuthorize where isEnd=0");
		hql.append(" and (startDate<'").append(currDate).append("'");
		hql.append(" and endDate>'").append(currDate).append("')");
		hql.append(" and authorizedUserId=:userId");
		hql.append(" and userId in (select userId from WfInstanceOwner");
		hql.append(" where fid=:ownerId and nodeStatus=:nodeStatus)");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setString("ownerId", ownerId);
		query.setInteger("nodeStatus", 0);
		List list = query.list();
		if (list != null && list.size() > 0) {
			authIns = (WfAuthorize) list.get(0);
		}
		return authIns;
	}

	/**
	 * 根据条件查询节点处理人人数
	 * 
	 * @param nodeId
	 * @param isAgree
	 * @return
	 */
	public int searchAnswerOwnerCount(String nodeId, boolean isAgree) {
		// Counts owners at the node with nodeStatus 1 whose isAgree equals the flag; calling it
		// once with true and once with false splits the answered owners into the two groups.
		String hql = "select count(fid) from WfInstanceOwner where nodeStatus=:status and nodeId=:nodeId and isAgree=:isAgree";
		Query query = session.createQuery(hql);
		query.setInteger("status", 1);
		query.setString("nodeId", nodeId);
		query.setBoolean("isAgree", isAgree);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 更新处理人信息
	 * 
	 * @param nodeId
	 * @param answerLimit
	 */
	public void runWfInstanceOwner(String nodeId, Date answerLimit) {
		// Updates every owner row at the node, whatever its previous status. Query.setDate binds
		// with Hibernate's DATE type, so only the day part of the current time and of answerLimit
		// is written.
		String hql = "update WfInstanceOwner set nodeStatus=:nodeStatus,recieveDate=:recieveDate,limitDate=:limitDate where nodeId=:nodeId";
		Query query = session.createQuery(hql);
		query.setInteger("nodeStatus", 0);
		query.setDate("recieveDate", new Date());
		query.setString("nodeId", nodeId);
		query.setDate("limitDate", answerLimit);
		query.executeUpdate();
	}

	/**
	 * 获取待处理意见回复提示
	 * 
	 * @param userId
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List<WfAnswerNotify> getWfAnswerNotify(String userId, Sort sort,
			int startRow, int maxRow) {
		StringBuffer hql = new StringBuffer();
		// Unread notifications for the user. The trailing space keeps the order by that
		// appendOrderBy adds separated from isRead=0.
		hql.append("from WfAnswerNotify where userId=:userId and isRead=0 ");
		appendOrderBy(hql, sort);
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		List<WfAnswerNotify> rs = query.list();
		return rs;
	}

	/**
	 * 根据用户编号获取待提示数量
	 * 
	 * @param userId
	 * @return
	 */
	public int getWfAnswerNotifyCount(String userId) {
		// Same condition as getWfAnswerNotify; a null result gives 0.
		String hql = "select count(fid) from WfAnswerNotify where userId=:userId and isRead=0";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		Object object = query.uniqueResult();
		if (object != null) {
			return Integer.parseInt(object.toString());
		} else {
			return 0;
		}
	}

	/**
	 * 根据审批编号查询关注的处理
	 * 
	 * @param wfId
	 * @return
	 */
	public List<WfInstanceOwner> getAllAttention(String wfId) {
		// Owner rows of the workflow whose addition row has isAttention=1; owners without an
		// addition row are left out.
		String hql = "from WfInstanceOwner where wfId=:wfId and fid in (select ownerId from WfInstanceOwnerAddition where isAttention=1)";
		Query query = session.createQuery(hql);
		query.setString("wfId", wfId);
		return query.list();
	}
}
