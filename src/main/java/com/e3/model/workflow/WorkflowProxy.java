/*
 * Gives the workflow screens one entry point for storing and querying workflow instances, their
 * nodes and owners, form and report definitions, delegations, and the notices sent to users. Most
 * methods open a session through E3HibernateUtil, make one WorkflowDao call and close the session
 * in a finally block. Write paths run in a transaction that is committed on success and rolled
 * back, with the exception rethrown, on failure. A few methods chain several steps: forwarding,
 * mail forwarding and answer notices fan one action out to many recipients, and the report path
 * turns stored dynamic-form values into sorted beans that totalData can summarise.
 */
package com.e3.model.workflow;

import com.e3.Constants;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.dynaform.DynaForm;
import com.e3.dynaform.mini.MiniDynaFormHandler;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.InMailBase;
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
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * 系统工作流业务逻辑Facade.在此决定dao的调用.
 *
 */
public class WorkflowProxy {

	/**
	 * 批量保存数据.
	 * 如果其中有一条保存时出错，则整个事务都将回滚
	 */
	public void batchSaveObj(List objList) throws Exception {
		// The session is fetched before the try block and handed to every save, so all objects
		// join the one transaction begun below. An empty list commits a transaction that holds
		// nothing.
		Session session = E3HibernateUtil.getSession();
		E3CommonDao<Object> dao = new E3CommonDao<Object>();
		try {
			E3HibernateUtil.beginTransaction();
			for (Object o : objList) {
				// Any save that throws skips the commit and goes to the rollback, so objects saved
				// earlier in the loop are discarded too.
				dao.saveObjectForTranscation(o, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * No session is opened or closed here; E3CommonDao is called directly. The same holds for the
	 * other thin wrappers that use E3CommonDao without a session argument.
	 */
	public Object getObjectById(Class clazz, String id) {
		E3CommonDao<Object> dao = new E3CommonDao<Object>();
		return dao.getObjectById(clazz, id);
	}
	
	public void updateObject(Object obj) {
		E3CommonDao<Object> dao = new E3CommonDao<Object>();
		dao.updateObject(obj);
	}
	
	public void saveObject(Object obj) {
		E3CommonDao<Object> dao = new E3CommonDao<Object>();
		dao.saveObject(obj);
	}
	
	public void saveOrUpdate(Object obj) {
		E3CommonDao<Object> dao = new E3CommonDao<Object>();
		dao.saveOrUpdateObject(obj);
	}
	
	/**
	 * The method only delegates to saveObject, even though it declares Exception.
	 */
	public void saveWfInstance(WfInstance wfInstance) throws Exception {
		saveObject(wfInstance);
	}
	
	public void saveOrUpdateWfInstance(WfInstance wfInstance) throws Exception {
		E3CommonDao<WfInstance> dao = new E3CommonDao<WfInstance>();
		dao.saveOrUpdateObject(wfInstance);
	}
	
	public void saveWfInstanceAddition(WfInstanceAddition wfInstanceAddition) {
		saveObject(wfInstanceAddition);
	}
	
	public void saveWfInstanceOwnerAddition(WfInstanceOwnerAddition ownerAddition) {
		saveObject(ownerAddition);
	}
	
	public WfModule getWfModuleById(String moduleId) throws Exception {
		E3CommonDao<WfModule> dao = new E3CommonDao<WfModule>();
		return (WfModule)dao.getObjectById(WfModule.class, moduleId);
	}
	
	public WfInstance getWfInstanceById(String wfId) throws Exception {
		E3CommonDao<WfInstance> dao = new E3CommonDao<WfInstance>();
		return (WfInstance)dao.getObjectById(WfInstance.class, wfId);
	}
	
	/**
	 * Typical read wrapper: the session comes from E3HibernateUtil rather than being passed
	 * around, so closeSession in finally releases it whether the lookup succeeds or throws. The
	 * catch only rethrows.
	 */
	public WfInstanceAddition getWfInstanceAdditionByWfId(String wfId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceAdditionByWfId(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public WfInstanceOwner getWfInstanceOwnerById(String ownerId) throws Exception {
		E3CommonDao<WfInstanceOwner> dao = new E3CommonDao<WfInstanceOwner>();
		return (WfInstanceOwner)dao.getObjectById(WfInstanceOwner.class, ownerId);
	}
	
	public WfInstanceOwner getWfInstanceOwnerByUser(String ownerId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceOwnerByUser(ownerId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public VoucherCallback getVoucherCallbackByWfid(String wfId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getVoucherCallbackByWfid(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Unlike the methods that use getTransactSession, this one opens the session and begins the
	 * transaction as two explicit steps. A failure in the status update rolls the transaction back
	 * before the exception reaches the caller.
	 */
	public void updateWfInstanceStatus(String wfInstanceId, int status) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			E3HibernateUtil.beginTransaction();
			WorkflowDao dao = new WorkflowDao(session);
			dao.updateWfInstanceStatus(wfInstanceId, status);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public void updateWfInstance(WfInstance wfInstance) throws Exception {
		E3CommonDao<WfInstance> dao = new E3CommonDao<WfInstance>();
		dao.updateObject(wfInstance);
	}
	
	public void updateWfModule(WfModule module) throws Exception {
		E3CommonDao<WfModule> dao = new E3CommonDao<WfModule>();
		dao.updateObject(module);
	}
	
	/**
	 * All five deletes for one instance id run in a single transaction. If any of them throws, the
	 * rows already deleted, from the instance through its owners and nodes, are restored by the
	 * rollback.
	 */
	public void removeWfInstance(String fid) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			WorkflowDao dao = new WorkflowDao(session);
			E3HibernateUtil.beginTransaction();
			dao.deleteWfInstanceById(fid);
			dao.deleteWfInstanceAdditionByWfId(fid);
			dao.deleteWfInstanceOwnerAdditionByWfId(fid);
			dao.deleteWfInstanceOwnerByWfid(fid);
			dao.deleteWfInstanceNode(fid);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * nodeStatus is passed unchanged to the DAO together with the node id, and the delete runs in
	 * its own transaction.
	 */
	public void deleteWfInstanceOwnerByNodeId(String nodeId, int nodeStatus) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			WorkflowDao dao = new WorkflowDao(session);
			E3HibernateUtil.beginTransaction();
			dao.deleteWfInstanceOwnerByNodeId(nodeId, nodeStatus);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Every owner is saved through the same session, so the list is stored completely or not at
	 * all.
	 */
	public void saveInstanceOwners(List<WfInstanceOwner> owners) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			E3CommonDao<Object> commonDao = new E3CommonDao<Object>();
			E3HibernateUtil.beginTransaction();
			for (WfInstanceOwner owner : owners) {
				commonDao.saveObjectForTranscation(owner, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * beginTransaction is never called here. Commit and rollback act on whatever transaction
	 * getTransactSession set up on the shared session.
	 */
	public void saveInstanceOwner(WfInstanceOwner owner) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao<Object> commonDao = new E3CommonDao<Object>();
			commonDao.saveObjectForTranscation(owner, session);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * The returned list is built inside a session that is closed in finally, before the caller
	 * receives it.
	 */
	public List<WfInstanceOwner> getWfInstanceOwnerByNodeId(String nodeId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceOwnerByNodeId(nodeId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Count companion of getWfInstanceOwnerByNodeId, run in its own session.
	 */
	public int getWfInstanceOwnerCountByNodeId(String nodeId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceOwnerCountByNodeId(nodeId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstanceOwner> getWfInstanceOwnerByWfId(String wfId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceOwnerByWfId(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstanceOwner> getStartIntanceOwnerByWfId(String wfId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getStartIntanceOwnerByWfId(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Returns a single owner, unlike getStartIntanceOwnerByWfId, which returns a list for the same
	 * wfId.
	 */
	public WfInstanceOwner getAfreshSendIntanceOwnerByWfId(String wfId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getAfreshSendIntanceOwnerByWfId(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * The node id and answer deadline are passed to the DAO, and the change is committed on the
	 * shared transactional session.
	 */
	public void runWfInstanceOwner(String nodeId, Date answerLimit) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			dao.runWfInstanceOwner(nodeId, answerLimit);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public void updateWfInstanceOwner(WfInstanceOwner owner) throws Exception {
		E3CommonDao<Object> commonDao = new E3CommonDao<Object>();
		commonDao.updateObject(owner);
	}
	
	public WfInstanceNode getWfInstanceNodeByNodeId(String nodeId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceNodeByNodeId(nodeId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Overload that looks a node up by workflow id and state instead of by node id.
	 */
	public WfInstanceNode getWfInstanceNodeByNodeId(String wfid, int state) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceNodeByNodeId(wfid, state);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	
	public void updateWfInstanceNode(WfInstanceNode node) {
		updateObject(node);
	}
	
	public void saveWfInstanceNode(WfInstanceNode node) {
		saveObject(node);
	}
	
	public WfType getWfType(String typeId) throws Exception {
		E3CommonDao<WfType> commonDao = new E3CommonDao<WfType>();
		return commonDao.getObjectById(WfType.class, typeId);
	}
	
	public WfType getWfTypeByWfId(String wfId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfTypeByWfId(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Types and their modules are loaded in the same session. Each type's module list is filtered
	 * by the same userId and attached to the type before the session closes. An empty type list
	 * returns an empty list with no module queries.
	 */
	public List<WfType> getWftypeByUser(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			List<WfType> wfTypeList = dao.getWftypeByUser(userId);
			for (WfType wfType : wfTypeList) {
				List<WfModule> wfModuleList = dao.getWfModuleByType(wfType.getFid(), userId);
				wfType.setWfModuleList(wfModuleList);
			}
			return wfTypeList;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public FormBase getFormBaseById(String formId) throws Exception {
		E3CommonDao<FormBase> dao = new E3CommonDao<FormBase>();
		return (FormBase)dao.getObjectById(FormBase.class, formId);
	}
	
	/**
	 * startRow and maxRow are passed straight to the DAO for paging. getFormBaseCount supplies the
	 * total that goes with these pages.
	 */
	public List<FormBase> getFormBase(int startRow, int maxRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getFormBase(startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int getFormBaseCount() throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getFormBaseCount();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<ReportBase> getReportBase(int startRow, int maxRow, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getReportBase(startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Returns null when no report exists for the id; otherwise it returns the loaded object cast
	 * to ReportBase.
	 */
	public ReportBase getReportBase(String reportId) throws Exception {
		E3CommonDao<ReportBase> dao = new E3CommonDao<ReportBase>();
		Object o = dao.getObjectById(ReportBase.class, reportId);
		if (o == null ) {
			return null;
		}
		return (ReportBase)o;
	}	
	
	public int getReportBaseCount() throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getReportBaseCount();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Paged list of a user's task entries. searchTaskWorkflowCount below gives the matching total
	 * for the same userId.
	 */
	public List<WfInstanceOwner> searchTaskWorkflow(String userId, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchTaskWorkflow(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchTaskWorkflowCount(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchTaskWorkflowCount(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstanceOwner> searchNotifyWorkflow(String userId, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNotifyWorkflow(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Unlike the other count methods, a failure here is swallowed and reported as 0 instead of
	 * being rethrown. The session is still closed in finally.
	 */
	public int searchNotifyWorkflowCount(String userId) {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNotifyWorkflowCount(userId);
		} catch (Exception e) {
			return 0;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstance> searchNoEndWorkflow(String userId, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNoEndWorkflow(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchNoEndWorkflowCount(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNoEndWorkflowCount(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * All filter strings and the paging values are passed through unchanged.
	 * searchEndWorkflowTotal takes the same filters plus sort, so the list and its total stay in
	 * step.
	 */
	public List<WfInstance> searchEndWorkflow(String userId, String sendUser, String recieverUser, String fname, String startDate, String endDate, String fcode, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchEndWorkflow(userId, sendUser, recieverUser, fname, startDate, endDate, fcode, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchEndWorkflowTotal(String userId, String sendUser, String recieverUser, String fname, String startDate, String endDate, String fcode, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchEndWorkflowTotal(userId, sendUser, recieverUser, fname, startDate, endDate, fcode, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Same filter set as searchEndWorkflow, routed to the DAO's certificate query.
	 */
	public List<WfInstance> searchEndCertificate(String userId, String sendUser, String recieverUser, String fname, String startDate, String endDate, String fcode, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchEndCertificate(userId, sendUser, recieverUser, fname, startDate, endDate, fcode, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchEndCertificateTotal(String userId, String sendUser, String recieverUser, String fname, String startDate, String endDate, String fcode, Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchEndCertificateTotal(userId, sendUser, recieverUser, fname, startDate, endDate, fcode, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstance> searchNeetRestartWorkflow(String userId, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNeetRestartWorkflow(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchNeetRestartWorkflowCount(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchNeetRestartWorkflowCount(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstance> searchDraftWorkflow(String userId, Sort sort, int startRow, int maxRow) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchDraftWorkflow(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchDraftWorkflowCount(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchDraftWorkflowCount(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public WfInstanceOwner searchWfInstanceOwner(String userId, String wfId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchWfInstanceOwner(userId, wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * New owners are saved first, then their additions, all in one transaction. A failure in
	 * either loop discards every row saved so far.
	 */
	public void forwardWorkflow(List<WfInstanceOwner> ownerList, List<WfInstanceOwnerAddition> ownerAdditionList) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			for (WfInstanceOwner owner : ownerList) {
				dao.saveObject(owner);
			}
			for (WfInstanceOwnerAddition ownerAddition : ownerAdditionList) {
				dao.saveObject(ownerAddition);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Sends every recipient an internal mail and then a notice, all within one transactional
	 * session. The mail body quotes the forward opinion and then a grey summary block with the
	 * creator, creation time, workflow name and type, followed by the workflow's own content.
	 */
	public void mailForwardWorkflow(WfInstance wfInstance, String mailForwardContent, String sendUserId, String[] userIds) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			InMailProxy inMailPorxy = new InMailProxy();
			AttentionProxy attentionProxy = new AttentionProxy();
			WorkflowDao dao = new WorkflowDao(session);
			List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
			for (int i = 0; i < userIds.length; i++) {
				// One id serves as the mail id and is also passed as both trailing arguments to
				// sendInMail.
				String fid = UUID.randomUUID().toString();
				String ftitle = new StringBuilder("流程邮件通知：").append(wfInstance.getFname()).toString();
				String memo = "";
				StringBuffer mailContent = new StringBuffer("");
				// A blank opinion (null, empty or whitespace) puts a fixed "no opinion" text into
				// both the mail body and the notice memo. Otherwise the opinion is used for both.
				if (StringUtils.isBlank(mailForwardContent)) {
					mailContent.append("没有转发意见！");
					memo = "没有转发意见！";
				} else {
					mailContent.append("转发意见：").append(mailForwardContent);
					memo = mailForwardContent;
				}
				mailContent.append("<br/>");
				mailContent.append("---------------------------------------------");
				mailContent.append("<br/>");
				mailContent.append("<div style=\"FONT-SIZE: 12px;")
				.append("background:#efefef;padding:8px;\">");
				// The creator's display name comes from HrCache by the instance's creater id.
				mailContent.append("<strong>发起人</strong>：")
				.append(HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname())
				.append("<br/>");
				mailContent.append("<strong>发起时间</strong>：")
				.append(CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]))
				.append("<br/>");
				mailContent.append("<strong>流程名称</strong>：").append(wfInstance.getFname()).append("<br/>");
				// The workflow type is looked up through the transactional session for each
				// recipient. Its name fills the last line of the summary block.
				WfType wfType = dao.getWfTypeByWfId(wfInstance.getFid());
				mailContent.append("<strong>流程类型</strong>：").append(wfType.getFname()).append("</div><br/>");
				mailContent.append(wfInstance.getContent());
					
				// Each recipient's id and name in the mail come from HrCache for userIds[i].
				HrUser recieverUser = HrCache.getInstance().getUser(userIds[i]);
				InMailBase inMailBase = new InMailBase(fid, ftitle, mailContent.toString(), sendUserId, recieverUser.getFid(), recieverUser.getFname(), null, null, null, null, null, null, false, false, false, false, new Date(), false, null, false, mailContent.toString());
				inMailPorxy.sendInMail(session, inMailBase, fid, fid);
				
				//通知
				String url = "";
				AttentionBase attentionBase = new AttentionBase();
				attentionBase.setFid(UUID.randomUUID().toString());
				attentionBase.setSenddate(new Date());
				attentionBase.setUserid(userIds[i]);
				attentionBase.setSenderid(sendUserId);
				attentionBase.setTitle(ftitle);
				// The memo is passed through getHtmlToText. The notice content keeps the full HTML
				// mail body.
				attentionBase.setMemo(CommonUtils.getHtmlToText(memo));
				attentionBase.setContent(mailContent.toString());
				attentionBase.setUrl(url);
				// Mail-forward notices are message type "4" with an empty url. They are linked
				// back to the workflow through relativeId.
				attentionBase.setMessagetype("4");
				attentionBase.setRelativeId(wfInstance.getFid());
				attentionList.add(attentionBase);
			}
			// Notices are collected in the loop and sent in one call after all mails are queued,
			// just before the commit. An empty userIds array sends an empty list and commits
			// nothing else.
			attentionProxy.sendAttention(attentionList);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * The owner and its addition are updated together, so neither change is kept unless both
	 * succeed.
	 */
	public void deliverWorkflow(WfInstanceOwner owner, WfInstanceOwnerAddition ownerAddition) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			dao.updateObject(owner);
			dao.updateObject(ownerAddition);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public WfInstanceOwnerAddition getWfInstanceOwnerAddition(String ownerId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfInstanceOwnerAddition(ownerId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * state is passed with the other filters so one DAO query can serve different instance states.
	 * searchWorkflowCount takes the same filters and state for the total.
	 */
	public List<WfInstance> searchWorkflow(String userId,
			String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int startRow, int maxRow,
			Sort sort, int state) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchWorkflow(userId, sendUser, recieverUser, fname, startDate, endDate, startRow, maxRow, sort, state);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int searchWorkflowCount(String userId, String sendUser, String recieverUser, String fname, String startDate, String endDate, int state) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchWorkflowCount(userId, sendUser, recieverUser, fname, startDate, endDate, state);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
 	
	/**
	 * Delegates storage of the dynamic form to MiniDynaFormHandler.saveOrUpdate. No session is
	 * opened here.
	 */
	public void saveReportTable(DynaForm dynaForm) throws Exception {
		MiniDynaFormHandler handler = new MiniDynaFormHandler();
		try {
			handler.saveOrUpdate(dynaForm);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * The report header, its author record and every field are saved in one transaction. An empty
	 * fieldList stores only the header and the author.
	 */
	public void saveReport(ReportBase reportBase, ReportAuthor reportAuthor, List<ReportField> fieldList) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			E3CommonDao<Object> dao = new E3CommonDao<Object>();
			dao.saveObjectForTranscation(reportBase, session);
			dao.saveObjectForTranscation(reportAuthor, session);
			for (ReportField field : fieldList) {
				dao.saveObjectForTranscation(field, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * The status flag for the given wfId is changed by the DAO and committed on the shared
	 * transactional session.
	 */
	public void updateWfAnswerNotifyStatus(String wfId, boolean status) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			dao.updateWfAnswerNotifyStatus(wfId, status);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * The field set is replaced, not merged. Header and author are updated, all stored fields of
	 * the report are deleted, and fieldList is inserted fresh.
	 */
	public void updateReport(ReportBase reportBase, ReportAuthor reportAuthor, List<ReportField> fieldList) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			E3CommonDao<Object> dao = new E3CommonDao<Object>();
			dao.updateObjectForTranscation(reportBase, session);
			dao.updateObjectForTranscation(reportAuthor, session);
			WorkflowDao wfDao = new WorkflowDao(session);
			// The delete must come before the inserts below. Done afterwards, it would remove the
			// fields just saved.
			wfDao.deleteReportField(reportBase.getFid());
			for (ReportField field : fieldList) {
				dao.saveObjectForTranscation(field, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public ReportAuthor getReportAuthor(String reportId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getReportAuthor(reportId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<ReportField> getReportField(String reportId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getReportField(reportId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Fields, header and author are removed in one transaction, so a partial delete is never
	 * committed.
	 */
	public void deleteReport(String reportId) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			dao.deleteReportField(reportId);
			dao.deleteReportBase(reportId);
			dao.deleteReportAuthor(reportId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<ReportBase> searchReportBase(String userId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchReportBase(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WfInstanceOwnerFeedback> searchOwnerFeedback(String ownerId) throws Exception {
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchOwnerFeedback(ownerId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Works in two phases. First it loads the report and the workflow instances whose form matches
	 * the report's form, then it closes that session. Next it loads each instance's dynamic form,
	 * converts it to a bean, and sorts the rows.
	 */
	public List<DynaBean> searchWorkflowReport(String reportId, String sendUser, String sendUnit, String startDate, String endDate, Sort sort) throws Exception {
		MiniDynaFormHandler handler = new MiniDynaFormHandler();
		List<WfInstance> wfInstanceList = new ArrayList<WfInstance>();
		ReportBase reportBase = null;
		Session session = E3HibernateUtil.getSession();
		try {
			WorkflowDao wfDao = new WorkflowDao(session);
			E3CommonDao<ReportBase> dao = new E3CommonDao<ReportBase>();
			// This overload of getObjectById takes the open session, so the lookup shares it with
			// the instance query.
			reportBase = (ReportBase)dao.getObjectById(ReportBase.class, reportId, session);
			// When the report id matches nothing, the instance list stays empty. The second phase
			// then skips its loop and never dereferences reportBase.
			if (reportBase!=null) {
				wfInstanceList = wfDao.searchWorkflowToReport(reportBase.getFormId(), sendUser, sendUnit, startDate, endDate);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
		List<DynaBean> reportBean = new ArrayList<DynaBean>();
		try {
			for (WfInstance wfInstance : wfInstanceList) {
				// Each form is found by instance id and the report's form id. Instances without a
				// stored form are left out of the result.
				DynaForm dynaForm = handler.find(wfInstance.getFid(), reportBase.getFormId());
				if (dynaForm!=null) {
					reportBean.add(createReportBean(dynaForm).getEntity());
				}
			}
			// Sorting covers the whole list, from row 0 to Integer.MAX_VALUE, by the caller's sort
			// field and direction.
			reportBean = Sort.sort(reportBean, sort.getSortName(), sort.getSortType(), 0, Integer.MAX_VALUE);
		} catch (Exception e) {
			throw e;
		}
		return reportBean;
	}
	
	/**
	 * A form passes only if every non-blank criterion matches, checked in the order creator, unit,
	 * start date, end date. Once isPass is false, later checks are skipped.
	 */
	private boolean filterDynaForm(String userId, String unitId, String start, String end, DynaForm dynaForm) {
		boolean isPass = true;
		if (StringUtils.isNotBlank(userId)) {
			if (StringUtils.equals(dynaForm.getValue("createrId"), userId)) {
				isPass = true;
			} else {
				isPass = false;
			}
		}
		if (StringUtils.isNotBlank(unitId) && isPass) {
			if (StringUtils.equals(dynaForm.getValue("createrUnitId"), unitId)) {
				isPass = true;
			} else {
				isPass = false;
			}
		}
		// The start date gets the time 00:00:00 and is parsed with the same pattern as the stored
		// createDate. after() is strict, so a form created exactly at midnight of the start day
		// fails this test.
		if (StringUtils.isNotBlank(start) && isPass) {
			start = start + " 00:00:00";
			String value = dynaForm.getValue("createDate");
			Date createDate = CommonUtils.string2Date(value, Constants.simpleDateFormate[1]);
			Date startDate = CommonUtils.string2Date(start, Constants.simpleDateFormate[1]);
			if (createDate.after(startDate)) {
				isPass = true;
			} else {
				isPass = false;
			}
		}
		if (StringUtils.isNotBlank(end) && isPass) {
			// The end date gets 23:59:59, which makes the whole end day inclusive except for that
			// final second, because before() is strict.
			end = end + " 23:59:59";
			String value = dynaForm.getValue("createDate");
			Date createDate = CommonUtils.string2Date(value, Constants.simpleDateFormate[1]);
			Date endDate = CommonUtils.string2Date(end, Constants.simpleDateFormate[1]);
			if (createDate.before(endDate)) {
				isPass = true;
			} else {
				isPass = false;
			}
		}
		return isPass;
	}
	
	/**
	 * Builds a bean class at run time from the form's value-map keys, takes a "reportRow" bean
	 * from it, and copies every value in as a string.
	 */
	private Bean createReportBean(DynaForm dynaForm) throws Exception {
		// The array is sized from the map and filled by iterating its key set. The second loop
		// below walks the same key set, so names and values line up.
		String [] propertyNames = new String[dynaForm.getValueMaps().size()];
		int i = 0;
		for (Object key : dynaForm.getValueMaps().keySet()) {
			propertyNames[i] = key.toString();
			i++;
		}
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		Bean reportBean = beanWrapper.getBean("reportRow");
		for (Object key : dynaForm.getValueMaps().keySet()) {
			reportBean.setString(key.toString(), dynaForm.getValue(key.toString()));
		}
		return reportBean;
	}
	
    /**
     * Aggregates one report column according to field.getSumType(): 1 is a row count, 2 an
     * average, 3 a sum, and any other value gives null.
     */
    public Object totalData(ReportField field, List<DynaBean> reportBeanList) {
    	// A count needs no parsing, so it returns the number of rows at once.
    	if (field.getSumType() == 1) {
    		return reportBeanList.size();
    	}
    	double sum = 0d;
    	for (DynaBean dynaBean : reportBeanList) {
    		double value = 0d;
			try {
				// A missing value (null property) or one that is not numeric throws and counts as
				// 0. For values "2", "x" and "4" the sum is 6.0.
				value = Double.parseDouble(dynaBean.get(field.getFieldName()).toString());
			} catch (Exception e) {
				value = 0d;
			}
			sum= sum+ value;
		}
    	if (field.getSumType() == 2) {
    		// Every row is in the divisor, including rows that failed to parse. The example above
    		// averages to 6.0 / 3 = 2.0. An empty list gives 0.0 / 0, which is NaN.
    		return sum / reportBeanList.size();
    	} else if (field.getSumType() == 3) {
    		return sum;
    	} else {
    		return null;
    	}
    }
    
    public List<WfAnswer> getWfAnswer() throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfAnswer();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Delegation record for a single user, read in its own session. getWfAuthorizeUser calls this
     * once for each link it follows.
     */
    public WfAuthorize getWfAuthorize(String userId) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfAuthorize(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Overload that narrows the delegation lookup by an owner id as well.
     */
    public WfAuthorize getWfAuthorize(String userId, String ownerId) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfAuthorize(userId, ownerId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Follows the delegation chain from userId. Each WfAuthorize names the user the work is handed
     * to, and that user's own authorization is looked up next. Returns null when userId has no
     * authorization, the last user when the chain ends, and the matching user id when the chain
     * comes back to userId. Example: A to B, B to C, C none gives C; A to B, B to A gives A. A
     * cycle that does not pass userId (A to B, B to C, C to B) also gives userId.
     */
    public String getWfAuthorizeUser(String userId) throws Exception {
		WfAuthorize author = getWfAuthorize(userId);
		if (author == null) {
			return null;
		}
		WfAuthorize authorTmp = null;;
		// Holds every delegated-to id visited so far. A repeat means the chain loops, and the walk
		// stops instead of running forever.
		Set<String> seen = new HashSet<String>();
		while (author != null) {
			// The set compares ids case-sensitively, while the check below ignores case. "a" and
			// "A" are therefore distinct here but equal there.
			if (!seen.add(author.getAuthorizedUserId())) {
				return userId;
			}
			if (StringUtils.equalsIgnoreCase(userId, author.getAuthorizedUserId())) {
				return author.getAuthorizedUserId();
			}
			// Each link costs its own session, so a chain of n users makes n + 1 lookups including
			// the first.
			authorTmp = getWfAuthorize(author.getAuthorizedUserId());
			if (authorTmp == null) {
				break;
			}
			author = authorTmp;
		}
		// The loop exits only through the break. author then holds the last record found, and its
		// target is the end of the chain.
		return author.getAuthorizedUserId();
	}
    
    /**
     * Counts owners on a node split by isAgree, so agree and disagree totals come from two calls.
     */
    public int searchAnswerOwnerCount(String nodeId, boolean isAgree) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.searchAnswerOwnerCount(nodeId, isAgree);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Paged answer notices for a user. getWfAnswerNotifyCount gives the matching total.
     */
    public List<WfAnswerNotify> getWfAnswerNotify(String userId, Sort sort, int startRow, int maxRow) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfAnswerNotify(userId, sort, startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    public int getWfAnswerNotifyCount(String userId) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getWfAnswerNotifyCount(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Records unread answer notices for one answer: one for the creator, unless the creator is the
     * acting user, and one for each attention owner of the workflow other than the acting user.
     * All of them are saved in one transaction.
     */
    public void notifyUser(WfInstance wfInstance, WfInstanceOwner owner, String userId) throws Exception {
    	Session session = E3HibernateUtil.getTransactSession();
    	// The creator's notice is built before the try block and refers to the owner who answered,
    	// not to an attention owner.
    	WfAnswerNotify answerNotify = new WfAnswerNotify();
		answerNotify.setFid(UUID.randomUUID().toString());
		answerNotify.setIsRead(false);
		answerNotify.setOwnerId(owner.getFid());
		answerNotify.setReceiveDate(new Date());
		answerNotify.setUserId(wfInstance.getCreaterId());
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			if (!wfInstance.getCreaterId().equals(userId)) {
				dao.saveObject(answerNotify);
			}
			// The attention owners are read through the same transactional session that saves the
			// notices.
			List<WfInstanceOwner> ownerList = dao.getAllAttention(wfInstance.getFid());
			for (WfInstanceOwner wfInstanceOwner : ownerList) {
				// A new notice object is made for each remaining owner and points at that owner's
				// own record.
				if (wfInstanceOwner.getUserId().equals(userId)) {
					continue;
				}
				answerNotify = new WfAnswerNotify();
				answerNotify.setFid(UUID.randomUUID().toString());
				answerNotify.setIsRead(false);
				answerNotify.setOwnerId(wfInstanceOwner.getFid());
				answerNotify.setReceiveDate(new Date());
				answerNotify.setUserId(wfInstanceOwner.getUserId());
				dao.saveObject(answerNotify);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }
    
    /**
     * Tells each start owner of the instance, except the acting user, that a workflow is waiting
     * for approval. All notices go in one sendAttention call and are message type "1".
     */
    public void sendAttention(WfInstance wfInstance, String userId) throws Exception {
    	WorkflowProxy proxy = new WorkflowProxy();
    	AttentionProxy attentionProxy = new AttentionProxy();
    	// A fresh proxy is used, so the start-owner query opens and closes its own session.
    	List<WfInstanceOwner> ownerList = proxy.getStartIntanceOwnerByWfId(wfInstance.getFid());
    	// The sender's name is the creator's name from HrCache. String.valueOf below turns a null
    	// name into "null" instead of throwing.
    	String sender = HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
    	List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
    	for (WfInstanceOwner owner : ownerList) {
    		if (owner.getUserId().equals(userId)) {
				continue;
			}
    		String title = new StringBuilder("流程：").append(wfInstance.getFname()).toString();
    		String memo = new StringBuilder(String.valueOf(sender)).append("给您发送了一个流程，等待您审批").toString();
    		String content = wfInstance.getContent();
    		// The url carries the owner id and that owner's user id so the task can be opened for
    		// that owner.
    		String url = new StringBuilder("op=toWorkflowManager")
    		.append("&ownerId=").append(owner.getFid()).append("&tid=").append(owner.getUserId()).toString();
    		AttentionBase attentionBase = new AttentionBase();
			attentionBase.setFid(UUID.randomUUID().toString());
			attentionBase.setSenddate(new Date());
			attentionBase.setUserid(owner.getUserId());
			attentionBase.setSenderid(userId);
			attentionBase.setTitle(title);
			attentionBase.setMemo(memo);
			attentionBase.setContent(content);
			attentionBase.setUrl(url);
			attentionBase.setMessagetype("1");
			attentionBase.setRelativeId(wfInstance.getFid());
			attentionList.add(attentionBase);
    	}
    	attentionProxy.sendAttention(attentionList);
    }
    
    /**
     * Sends two batches. The creator gets a message type "2" notice with an empty url; every
     * attention owner except the acting user gets a type "3" notice whose url opens the workflow
     * view.
     */
    public void answerAttention(WfInstance wfInstance, WfInstanceOwner wfInstanceOwner, String userId) throws Exception {
    	AttentionProxy attentionProxy = new AttentionProxy();
    	List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
    	List<AttentionBase> attentionListB = new ArrayList<AttentionBase>();
    	String sender = HrCache.getInstance().getUser(userId).getFname();
    	
    	String title = new StringBuilder("流程：").append(wfInstance.getFname()).toString();
		String memo = "";
		// A blank answer yields a "no opinion" memo. Otherwise the answer, converted from HTML to
		// text, is appended to the memo.
		if (StringUtils.isBlank(wfInstanceOwner.getAnswerContent())) {
			memo = new StringBuilder(String.valueOf(sender)).append("批复了您的流程，无批复意见").toString();
		} else {
			memo = new StringBuilder(String.valueOf(sender)).append("批复了您的流程，批复意见为：")
			.append(CommonUtils.getHtmlToText(wfInstanceOwner.getAnswerContent())).toString();
		}
		
		String url = new StringBuilder("/workflow.do?op=seeWorkflow&wfId=").append(wfInstance.getFid()).toString();
		AttentionBase attentionBase = new AttentionBase();
    	// When the acting user is the creator, no creator notice is built and the first batch is
    	// sent empty.
    	if (!wfInstance.getCreaterId().equals(userId)) {
    		attentionBase.setFid(UUID.randomUUID().toString());
    		attentionBase.setSenddate(new Date());
    		attentionBase.setUserid(wfInstance.getCreaterId());
    		attentionBase.setSenderid(userId);
    		attentionBase.setTitle(title);
    		attentionBase.setMemo(memo);
    		attentionBase.setContent(wfInstanceOwner.getAnswerContent());
    		attentionBase.setUrl("");
    		attentionBase.setMessagetype("2");
    		attentionBase.setRelativeId(wfInstance.getFid());
    		attentionList.add(attentionBase);
		}
    	attentionProxy.sendAttention(attentionList);
		// The attention owners are read in a separate session through getAllAttention, after the
		// first batch has gone out.
		List<WfInstanceOwner> ownerList = getAllAttention(wfInstance.getFid());
		for (WfInstanceOwner owner : ownerList) {
			if (owner.getUserId().equals(userId)) {
				continue;
			}
			// The memo is rebuilt for each owner with wording for a watched workflow, replacing
			// the creator's memo from above.
			if (StringUtils.isBlank(wfInstanceOwner.getAnswerContent())) {
				memo = new StringBuilder(String.valueOf(sender)).append("批复了您关注的流程，无批复意见").toString();
			} else {
				memo = new StringBuilder(String.valueOf(sender)).append("批复了您关注的流程，批复意见为：")
				.append(CommonUtils.getHtmlToText(wfInstanceOwner.getAnswerContent())).toString();
			}
			attentionBase = new AttentionBase();
    		attentionBase.setFid(UUID.randomUUID().toString());
    		attentionBase.setSenddate(new Date());
    		attentionBase.setUserid(owner.getUserId());
    		attentionBase.setSenderid(userId);
    		attentionBase.setTitle(title);
    		attentionBase.setMemo(memo);
    		attentionBase.setContent(wfInstanceOwner.getAnswerContent());
    		attentionBase.setUrl(url);
    		attentionBase.setMessagetype("3");
    		attentionBase.setRelativeId(wfInstance.getFid());
    		attentionListB.add(attentionBase);
		}
		// The second batch is sent in a separate call, so a failure here does not undo the creator
		// notice already sent.
		attentionProxy.sendAttention(attentionListB);
    }
    
    /**
     * Read wrapper used by answerAttention; it opens its own session and closes it before
     * returning.
     */
    public List<WfInstanceOwner> getAllAttention(String wfId) throws Exception {
    	Session session = E3HibernateUtil.getSession();
    	try {
			WorkflowDao dao = new WorkflowDao(session);
			return dao.getAllAttention(wfId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
    }

}
