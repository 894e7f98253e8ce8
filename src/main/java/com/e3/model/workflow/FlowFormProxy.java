/*
 * Gives the web layer one entry point for form templates, form catalogs and per-user layouts, plus
 * helpers that read the current user from the servlet session and HR cache. Reads go through
 * FlowFormDao on a session from E3HibernateUtil, which each method closes in finally.
 * Single-record loads and writes use a new E3CommonDao per call. copyFormBase is the one method
 * that commits or rolls back a transaction itself. Deletes are logical: isdel is set to true and
 * the record is updated. The DAO queries filter on isdel=0, so deleted rows drop out of lists and
 * counts.
 */
package com.e3.model.workflow;

import com.e3.E3Server;
import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class FlowFormProxy {
	private static final Log log = LogFactory.getLog(FlowFormProxy.class);
	/**
	 * 从session中取出当前用户的ID
	 * 
	 * */
	protected String getCurrentUserId(HttpServletRequest request){
		// Reads the user id from the E3Server session manager's record for this HTTP session; any
		// exception from the lookup reaches the caller.
		HttpSession session=request.getSession();
		String currentUserId=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		return currentUserId;
	}
	
	/**
	 * 获取当前用户信息
	 */
	protected String getCurrentUserName(String userId){
		// Starts empty, so any exception in the cache lookup or name read yields an empty name
		// instead of propagating; the error is only printed.
		String userName="";
		try {
			HrUser user=HrCache.getInstance().getUser(userId);
			userName=user.getFname();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userName;
	}
	
	/**
	 * 获取当前用户所在的部门信息
	 * 
	 */
	public static String getCurrentUserDepts(String userId){
		HrUser user=null;
		// Collects unit names, each followed by ';'. For example, units named A and B give 'A;B;'.
		// Units with an empty name are skipped.
		StringBuffer depts=new StringBuffer();
		try {
			user=HrCache.getInstance().getUser(userId);
			try{
				// Copies the unit collection into an array before looping. Errors here or in the
				// outer lookup are printed, and whatever was appended so far is returned, possibly
				// an empty string.
				HrUnit[] units=new HrUnit[user.getUnits().size()];
				user.getUnits().toArray(units);
				log.debug("用户"+user.getFname()+"所属部门的数量："+user.getUnits().size());
				for(HrUnit unit:units){
					if(StringUtils.isNotEmpty(unit.getFname())){
						depts.append(unit.getFname()).append(";");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return depts.toString();
	}
	
	/**
	 * 去掉换行符，并将引号和尖括号转换为HTML实体
	 */
	public String processSpecialWordsInContent(String str){
		try{
			// Null or blank input is returned unchanged.
			if(str==null||"".equals(str.trim()))
				return str;
			String enterStr="[\\n\\r]";
			String doubleQuote = "\"";
			String singleQuote = "'";
			String leftQuote ="<";
			String rightQuote =">";
			// Line breaks are removed first, then each quote and angle bracket becomes an HTML
			// entity. For example, a<b> followed by a newline and "c" becomes
			// a&lt;b&gt;&quot;c&quot;. Any exception returns the input unchanged.
			return str.replaceAll(enterStr,"").replaceAll(doubleQuote, "&quot;")
					.replaceAll(singleQuote, "&#039;").replaceAll(leftQuote, "&lt;").replaceAll(rightQuote, "&gt;");
		}catch(Exception e){
			return str;
		}
	}

	/**
	 * 通过ID获取一个模板的内容
	 */
	public FormBase getFormBaseById(String fid) throws Exception {
		// Returns null when no FormBase has this id; the catch only rethrows.
		CommonDao commonDao = new E3CommonDao();
		try {
			Object obj = commonDao.getObjectById(FormBase.class, fid);
			if(obj==null){
				return null;
			}
			return (FormBase)obj;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 删除一个Form
	 * 改成逻辑删除的方式
	 *  
	 */
	public void deleteFormBase(String fid) throws Exception{
		// An unknown id throws instead of doing nothing. Otherwise the row stays in place with
		// isdel set, so FlowFormDao lists and counts stop returning it.
		FormBase formBase=getFormBaseById(fid);
		if(formBase==null){
			throw new Exception("表单不存在："+fid);
		}
		formBase.setIsdel(true);
		updateFormBase(formBase);
	}
	
	/**
	 *  
	 * 方法说明：添加一个Form
	 * @param formBase
	 */
	public void addFormBase(FormBase formBase) throws Exception {
		// Inserts a new row; the catch only rethrows, so failures reach the caller unchanged.
		E3CommonDao commonDao = new E3CommonDao();
		try {
			commonDao.saveObject(formBase);
		} catch (Exception e) {
			throw e;
		}
		
	}

	public void addFormHelp(FormHelp formHelp) throws Exception{
		E3CommonDao commonDao=new E3CommonDao();
		try{
			commonDao.saveObject(formHelp);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Updates an existing FormHelp row; addFormHelp is the one that inserts a new one.
	 */
	public void saveFormHelp(FormHelp formHelp) throws Exception{
		E3CommonDao commonDao=new E3CommonDao();
		try{
			commonDao.updateObject(formHelp);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 
	 * 方法说明：更新Form的内容
	 * @param formBase
	 */
	public void updateFormBase(FormBase formBase) throws Exception{
		E3CommonDao commonDao = new E3CommonDao();
		try {
			commonDao.updateObject(formBase);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 
	 * 方法说明：添加表单分类信息
	 * @param formCatalog
	 * @throws Exception
	 */
	public void addFormCatalog(FormCatalog formCatalog) throws Exception{
		E3CommonDao commonDao=new E3CommonDao();
		try{
			commonDao.saveObject(formCatalog);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * 根据ID获取表单分类信息
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public FormCatalog getFormCatalogById(String fid) throws Exception{
		CommonDao commonDao = new E3CommonDao();
		try {
			Object obj = commonDao.getObjectById(FormCatalog.class, fid);
			if(obj==null){
				return null;
			}
			return (FormCatalog)obj;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 取出数据库中现存的表单分类信息
	 * @return
	 * @throws Exception
	 */
	public List<FormCatalog> getFormCatalogList() throws Exception{
		// Opens a session for FlowFormDao and closes it in finally, whether or not the query
		// succeeds; the same pattern is used by each DAO-backed read below.
		Session session = E3HibernateUtil.getSession();
		try {
			FlowFormDao dao = new FlowFormDao(session);
			List<FormCatalog> formCatalogList = dao.getFormCatalogList();
			return formCatalogList;
		} catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 
	 * 方法说明：如果当前要删除的表单分类信息下面存在有效的表单信息则不予删除；否则逻辑删除
	 * @param fid
	 * @throws Exception
	 */
	public boolean deleteFormCatalog(String fid) throws Exception{
		Session session = E3HibernateUtil.getSession();
		boolean isDelSuccess=false;
		try {
			FlowFormDao dao = new FlowFormDao(session);
			// Counts forms with isdel 0 in this catalog by passing only catalogId to the form
			// count. A nonzero count refuses the delete and returns false without changing
			// anything.
			int existedUsedNumber=dao.getFormListSearchResultNumber(fid, null, null, null, null);
			if(existedUsedNumber!=0){
				//存在引用
				isDelSuccess=false;
			}else{
				//逻辑删除掉
				FormCatalog formCatalog=getFormCatalogById(fid);
				formCatalog.setIsdel(true);
				this.updateFormCatalog(formCatalog);
				isDelSuccess=true;
			}
			return isDelSuccess;
		} catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 
	 * 方法说明：更新Form分类的内容
	 * @param formCatalog
	 */
	public void updateFormCatalog(FormCatalog formCatalog) throws Exception{
		E3CommonDao commonDao = new E3CommonDao();
		try {
			commonDao.updateObject(formCatalog);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 方法说明：
	 * 复制模板
	 * 
	 */
	public FormBase copyFormBase(FormBase targetFormBase,String builder) throws Exception{
		// Uses the transactional session. The save is committed before returning; any exception is
		// rolled back and rethrown. The session is closed in finally in both cases.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			FlowFormDao dao = new FlowFormDao(session);
			String fname=targetFormBase.getFname();
			String catalogId=targetFormBase.getCatalogid();
			String memo=targetFormBase.getMemo();
			String html=targetFormBase.getHtml();
			String phoneHtml=targetFormBase.getPhonehtml();
			
			// The copy gets a new random UUID, the current time as its build date, the given
			// builder and the source name prefixed with 复制. Catalog, memo and both HTML bodies are
			// copied. isdel is false, so the copy appears in lists even if the source was deleted.
			String newId=UUID.randomUUID().toString();
			FormBase newFormBase=new FormBase();
			newFormBase.setFid(newId);
			newFormBase.setBuiddate(new Date());
			newFormBase.setBuilder(builder);
			newFormBase.setFname("复制"+fname);
			newFormBase.setCatalogid(catalogId);
			newFormBase.setMemo(memo);
			newFormBase.setHtml(html);
			newFormBase.setPhonehtml(phoneHtml);
			newFormBase.setIsdel(false);
			dao.saveFormBase(newFormBase);
			E3HibernateUtil.commitTransaction();
			return newFormBase;
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 
	 * 方法说明：查找满足条件的表单列表信息
	 * @param catalogId
	 * @param fname
	 * @param builder
	 * @param startDate
	 * @param endDate
	 * @param startRow
	 * @param maxRow
	 * @param sort
	 * @return
	 * @throws Exception
	 */
	public List<FormBase> getFormBaseList(String catalogId,String fname,String builder,String startDate,String endDate,int startRow,int maxRow,Sort sort) throws Exception{
		Session session = E3HibernateUtil.getSession();
		List<FormBase> formBaseList = new ArrayList<FormBase>();
		try {
			FlowFormDao formDao=new FlowFormDao(session);
			// Filtering, sort checks and paging happen in FlowFormDao; an invalid sort surfaces
			// here as IllegalArgumentException.
			formBaseList=formDao.getFormBaseList(catalogId,fname,builder,startDate,endDate,startRow,maxRow,sort);
		} catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		return formBaseList;
	}
	
	/**
	 * Gives the total for the same filters as getFormBaseList, for paging.
	 */
	public int getFormListSearchResultNumber(String catalogId,String fname,String builder,String startDate,String endDate) throws Exception{
		Session session = E3HibernateUtil.getSession();
		int resultNumber=0;
		try {
			FlowFormDao formDao=new FlowFormDao(session);
			resultNumber=formDao.getFormListSearchResultNumber(catalogId,fname,builder,startDate,endDate);
		} catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		return resultNumber;
	}
	
	/**
	 * 取得人员表单布局信息
	 * @param userId
	 * @return formHelp
	 * @throws Exception
	 */
	public FormHelp getUserFormHelp(String userId) throws Exception{
		// Returns null when the user has no saved layout.
		Session session=E3HibernateUtil.getSession();
		FormHelp formHelp=null;
		try{
			FlowFormDao formDao = new FlowFormDao(session);
			formHelp=formDao.getUserFormHelp(userId);
		}catch(Exception e){
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		return formHelp;
	}
}
