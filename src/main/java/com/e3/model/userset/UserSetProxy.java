/*
 * Service facade for the user-settings screens that wraps UserSetDao, AccountDao and E3CommonDao
 * calls in session handling from E3HibernateUtil. Read methods open a session, build a DAO on it,
 * return the result and close the session in finally on success or failure, so returned entities
 * are used after their session is gone. Simple saves, updates, deletes and loads by id go straight
 * to E3CommonDao instead. Multi-step writes (expiring the latest authorization, deleting a group
 * with its members, changing SMS settings) use a session from getTransactSession. The SMS check
 * overload that takes a Session leaves that session to its caller.
 */
package com.e3.model.userset;

import com.e3.Constants;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.manager.AccountDao;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserCRM;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.PersonGroup;
import com.e3.orm.e3.PersonUser;
import com.e3.orm.e3.SmsRegist;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.UserModuleSmsSet;
import com.e3.orm.e3.WfAuthorize;
import com.e3.pubsub.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class UserSetProxy {

	/**
    * 方法功能描述：删除CRM用户信息
    * @param fid
    * @throws Exception
    * 其它说明：无
    */
	public void delHrUserCRM(String fid) throws Exception {
		// Removal by primary key is delegated to E3CommonDao; no session is opened in this method.
		E3CommonDao dao = new E3CommonDao();
		dao.deleteObject(HrUserCRM.class, fid);
	}
	
    /**
     * 方法功能描述：根据用户ID获取CRM用户信息
     * @param userId
     * @return
     * @throws Exception
     * 其它说明：无
     */
    public HrUserCRM getHrUserCRMByUserId(String userId) throws Exception {
        try {
            Session session = E3HibernateUtil.getSession();
            UserSetDao userSetDao = new UserSetDao(session);
            return userSetDao.getHrUserCRMByUserId(userId);
        } catch(Exception e) {
            // The catch rethrows the same exception unchanged; finally still closes the session.
            throw e;
        } finally {
            E3HibernateUtil.closeSession();
        }
    }
    
    /**
     * 方法功能描述：保存CRM用户
     * @param hrUserCRM
     * @throws Exception
     * 其它说明：无
     */
    public void saveCRMBase(HrUserCRM hrUserCRM) throws Exception {
    	E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(hrUserCRM);
    }

	public AccountBase getAccountBaseE3(String account, String password) throws Exception  {
		// The empty instance is overwritten by the DAO result before returning, so callers only
		// ever see what getAccountE3 produced; on an exception nothing is returned.
		AccountBase accountBase = new AccountBase();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountBase=accountDao.getAccountE3(account, password);
		} catch (HibernateException e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountBase;
	}
	
	public AccountBase getAccountBase(String account, String password) throws Exception  {
		// Same flow as getAccountBaseE3, but delegates to AccountDao.getAccount.
		AccountBase accountBase = new AccountBase();
		try {
			Session session = E3HibernateUtil.getSession();
			AccountDao accountDao = new AccountDao(session);
			accountBase=accountDao.getAccount(account, password);
		} catch (HibernateException e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return accountBase;
	}
	
	/**
    * 方法功能描述：保存登录名和密码
    * @param accountBase
    * @throws Exception
    * 其它说明：无
    */
	public void saveAccountBase(AccountBase accountBase) throws Exception  {
		E3CommonDao dao = new E3CommonDao();
		// Uses saveObject, whereas updateAccountBase goes through saveOrUpdateObject.
		dao.saveObject(accountBase);
	}
	
	public void updateAccountBase(AccountBase accountBase) throws Exception  {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(accountBase);
	}
	
	public void saveHrUserExt(HrUserExt hrUserExt) throws Exception  {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(hrUserExt);
	}
	
	/**
    * 方法功能描述：保存信息
    * @param hrUser
    * @throws Exception
    * 其它说明：无
    */
	public void updateHrUser(HrUser hrUser) throws Exception  {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(hrUser);
	}

	public void saveOrUpdateHrUserExt(HrUserExt hrUserExt) throws Exception{
		// Writes through UserSetDao on a getSession session rather than through E3CommonDao; the
		// session is obtained before the try, so closeSession runs only once one was acquired.
		Session session = E3HibernateUtil.getSession();
		try {
			UserSetDao dao = new UserSetDao(session);
			dao.saveOrUpdateObject(hrUserExt);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
    * 方法功能描述：根据ID获取用户扩展信息
    * @param userId
    * @return HrUserExt
    * @throws Exception
    * 其它说明：无
    */
	public HrUserExt getHrUserExtById(String userId) throws Exception{
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getHrUserExtById(userId);
		} catch(Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
	}

	/**
    * 方法功能描述：保存或修改工作授权信息
    * 其它说明：无
    * @param wfAuthorize
    * @throws Exception
    */
	public void saveOrUpdateWfAuthorize(WfAuthorize wfAuthorize) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(wfAuthorize);
	}	
	
	/**
    * 方法功能描述：通过授权人id获取工作授权信息
    * 其它说明：无
    * @param userId
    * @param sort
    * @param startRow
    * @return List<WfAuthorize>
    * @throws Exception
    */
	public List<WfAuthorize> getWfAuthorizeList(String userId,Sort sort, Integer startRow) throws Exception{
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			// Passing null for isend returns authorizations whatever their end flag.
			return userSetDao.getWfAuthorizeList(userId, sort, startRow, null);
		} catch(Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public Integer getWfAuthorizeCount(String userId) throws Exception{
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getWfAuthorizeCount(userId);
		} catch(Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
    * 方法功能描述：通过fid获取工作授权信息
    * 其它说明：无
    * @param id
    * @return WfAuthorize
    * @throws Exception
    */
	public WfAuthorize getWfAuthorizeById(String id) throws Exception{
		E3CommonDao dao = new E3CommonDao();
		// Loads one authorization by its primary key, unlike getWfAuthorizeList, which filters by
		// userId.
		return (WfAuthorize) dao.getObjectById(WfAuthorize.class,id);
	}
	
	/**
	 * 方法功能描述：刷新最新工作授权信息状态
	 * 其它说明：无
	 * @throws Exception
	 */
	public void updateLatestIsEnd(String userId,Sort sort,Integer startRow) throws Exception{
		try{
			Date current = new Date();
			// Formatting and reparsing with the first pattern in Constants.simpleDateFormate drops
			// any fields that pattern lacks, so the comparison below works at that pattern's
			// precision.
			SimpleDateFormat sdf = new SimpleDateFormat(Constants.simpleDateFormate[0]);
			current = sdf.parse(sdf.format(current));
			Session session = E3HibernateUtil.getTransactSession();
			UserSetDao userSetDao = new UserSetDao(session);

			// Only the first row of the requested page is checked; with no usable Sort the DAO
			// orders by endDate descending, so that row is the latest authorization.
			List<WfAuthorize> list=userSetDao.getWfAuthorizeList(userId, sort, startRow, null);
			if(list.size()>0){
				WfAuthorize wfAuthorize = list.get(0);
				// An end date strictly before the truncated current time marks the authorization
				// ended; one equal to it stays open. The save goes through saveOrUpdateWfAuthorize
				// and E3CommonDao, not the session used for the lookup.
				if(wfAuthorize.getEndDate().getTime()<current.getTime()){
					wfAuthorize.setIsEnd(true);
					saveOrUpdateWfAuthorize(wfAuthorize);
				}
			}
			
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 方法功能描述：获取最新工作授权
	 * 其它说明：无
	 * @param userId
	 * @param sort
	 * @param startRow
	 * @param isend
	 * @return
	 * @throws Exception
	 */
	public WfAuthorize getLatestWfAuthorize(String userId,Sort sort,Integer startRow,boolean isend) throws Exception{
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			// isend is a primitive boolean, so it is always boxed and the DAO always filters on
			// the end flag; an empty page gives null.
			List<WfAuthorize> list= userSetDao.getWfAuthorizeList(userId, sort, startRow, isend);
			if(list.size()<=0){
				return null;
			}
			return list.get(0);
		} catch(Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
	}

	/**
	 * @param userId 用户id
	 * @return 短信注册对象
	 * @throws Exception
	 */
	public SmsRegist getSmsRegistById(String userId) throws Exception{
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getSmsRegistById(userId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 保存或更新短信注册对象
	 * @param smsRegist
	 * @throws Exception
	 */
	public void saveOrUpdateSmsRegist(SmsRegist smsRegist) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(smsRegist);
	}

	public List<PersonGroup> getPersonGroupList(String createrId) throws Exception {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getPersonGroupList(createrId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}

	}
	
	public Integer getPersonGroupCount(String createrId) throws Exception {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getPersonGroupCount(createrId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}

	}

	/**
	 * 常用信息群组对象
	 * @param personGroup
	 * @throws Exception
	 */
	public void savePersonGroup(PersonGroup personGroup) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveObject(personGroup);	
	}
	
	/**
	 * 常用信息群组对象
	 * @param fid 记录ID
	 * @throws Exception
	 */
	public PersonGroup getPersonGroup(String fid) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		return (PersonGroup) dao.getObjectById(PersonGroup.class,fid);	
	}

	/**
	 * 常用信息群组对象
	 * @param personGroup
	 * @throws Exception
	 */
	public void updatePersonGroup(PersonGroup personGroup) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(personGroup);	
	}

	/**
	 * Deletes the group row, then loads all its members unpaged and deletes each by fid, all on
	 * one transactional session committed after the last delete; sort only affects the order of
	 * deletion.
	 */
	public void deletePersonGroup(String groupId, Sort sort)throws Exception {
		try{
			Session session = E3HibernateUtil.getTransactSession();
			UserSetDao userSetDao = new UserSetDao(session);
			userSetDao.deletePersonGroup(groupId);
			// The members can still be loaded here because deletePersonGroup removes only the
			// group row.
			List<PersonUser> personUserList=userSetDao.getPersonUserList(groupId, sort, null);
			if(personUserList!=null && personUserList.size()>0){
				for (int i = 0; i < personUserList.size(); i++) {
					userSetDao.deletePersonUser(personUserList.get(i).getFid());
				}
			}
			E3HibernateUtil.commitTransaction();
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		
	}

	/**
	 * 常用信息联系人对象
	 * @param fid 记录ID
	 * @return
	 * @throws Exception
	 */
	public PersonUser getPersonUser(String fid) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		return (PersonUser) dao.getObjectById(PersonUser.class,fid);
	}
	
	/**
	 * 常用信息群组联系人数量
	 * @param groupId 群组ID
	 * @return
	 * @throws Exception
	 */
	public Integer getPersonUserCount(String groupId) throws Exception {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getPersonUserCount(groupId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 常用信息联系人对象
	 * @param groupId 群组ID
	 * @param sort 排序方式
	 * @param startRow 开始行数
	 * @return
	 * @throws Exception
	 */
	public List<PersonUser> getUserList(String groupId, Sort sort,
			Integer startRow) throws Exception {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			// Returns ten members from startRow, or all members when startRow is null; a rejected
			// sort leaves database order.
			return userSetDao.getPersonUserList(groupId, sort, startRow);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 方法功能描述：获取所有的常用联系人对象
	 * @param createrId
	 * @param startRow
	 * @return List<PersonUser>
	 * @throws Exception 
	 */
	public List<PersonUser> getAllPersonUserList(String createrId, Integer startRow) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			// Spans every group owned by createrId, ten members per page when startRow is given.
			return userSetDao.getAllPersonUserList(createrId, startRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public Integer getAllPersonUserCount(String createrId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getAllPersonUserCount(createrId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 常用信息联系人对象
	 * @param personUser 常用信息联系人对象
	 * @throws Exception
	 */
	public void saveOrUpdatePersonUser(PersonUser personUser) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(personUser);	
	}

	/**
	 * 常用信息联系人对象
	 * @param personUser 常用信息联系人对象
	 * @throws Exception
	 */
	public void deletePersonUser(PersonUser personUser) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.deleteObject(personUser);
	}
	
	/**
	* 方法功能描述：获取所有的模板数据集
	*/

	public List<T6Param> getT6Param() {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getT6ParamList();
		}catch(Exception e){
			// Any exception is swallowed and returned as null, so callers must handle null as well
			// as an empty list.
			return null;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	* 方法功能描述：删除T6参数设置
	*/
	public void delT6Set(T6Param t6param) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.deleteObject(t6param);
	}

	/**
	* 方法功能描述：保存T6参数设置
	*/
	public void saveT6Set(T6Param t6param) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(t6param);
	}

	/**
	 * 获取短信设置对象
	 */
	public UserModuleSmsSet getSmsSetById(String userId)throws Exception {
		try{
			Session session = E3HibernateUtil.getSession();
			UserSetDao userSetDao = new UserSetDao(session);
			return userSetDao.getSmsSetById(userId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		
	}
	
	/**
	 * 方法功能描述：判断用户是否设置当前类型短信接收
	 * @param userId
	 * @param type
	 * @throws Exception
	 */
	public Boolean isUserHaveSmsByType(String userId,String type)throws Exception {
		// With no settings row for the user, every type counts as allowed and true is returned.
		UserModuleSmsSet ums=getSmsSetById(userId);
		if(ums==null){
			return true;
		}else if(StringUtils.isNotBlank(ums.getModuleType())){
			String[] typeArr=ums.getModuleType().split(",");
			for (int i = 0; i < typeArr.length; i++) {
				if(StringUtils.equals(typeArr[i], type)){
					return true;
				}
			}
		}
		return false;
		
	}
	
	/**
	 * 方法功能描述：判断用户是否设置当前类型短信接收
	 * @param userId
	 * @param type
	 * @throws Exception
	 */
	public Boolean isUserHaveSmsByType(String userId,String type,Session session)throws Exception {
		// Same rules as the overload above, but it runs on the caller's session and leaves it
		// open, so it can be called inside a transaction the caller already holds.
		UserSetDao userSetDao = new UserSetDao(session);
		UserModuleSmsSet ums= userSetDao.getSmsSetById(userId);
		if(ums==null){
			return true;
		}else if(StringUtils.isNotBlank(ums.getModuleType())){
			String[] typeArr=ums.getModuleType().split(",");
			for (int i = 0; i < typeArr.length; i++) {
				if(StringUtils.equals(typeArr[i], type)){
					return true;
				}
			}
		}
		return false;
		
	}

	/**
	 * 方法功能描述：修改用户短信接收设置
	 * @param fid
	 * @param moduleType
	 * @throws Exception
	 */
	public void updateSmsSet(String fid, String moduleType) throws Exception {
		
		try{
			// The update runs in its own transaction: committed on success, rolled back and
			// rethrown on failure, with the session closed in both cases.
			Session session = E3HibernateUtil.getTransactSession();
			UserSetDao userSetDao = new UserSetDao(session);
			userSetDao.updateSmsSet(fid, moduleType);
			E3HibernateUtil.commitTransaction();
		}catch(Exception e){
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		
	}

	/**
	 * 保存短信接收设置对象
	 * @param userModuleSmsSet
	 * @throws Exception
	 */
	public void saveSmsSet(UserModuleSmsSet userModuleSmsSet)throws Exception {
		E3CommonDao dao = new E3CommonDao();
		// New settings are stored with saveObject; existing ones are changed through updateSmsSet,
		// which rewrites only moduleType by fid.
		dao.saveObject(userModuleSmsSet);
	}


	
}
