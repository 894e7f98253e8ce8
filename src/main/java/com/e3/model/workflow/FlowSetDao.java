/*
 * Queries and writes workflow types (WfType), workflow modules (WfModule) and the WfAnswer table
 * through the session held by ProxyDao. Module searches come in list and count pairs that share
 * filters. Each non-empty filter adds an HQL clause with a named placeholder and a map entry,
 * which setParameters binds. Lists may take a caller-given sort, which is applied only if
 * isSafeSort accepts it; otherwise caption desc is used. Paging is optional, with a fixed page
 * size of 10. Published modules have isused 1 and drafts isused 0, and those query pairs differ in
 * that flag.
 */
package com.e3.model.workflow;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class FlowSetDao extends ProxyDao{

	public FlowSetDao(Session session) {
		super(session);
	}
	/**
	 * 查找有效的的流程类别
	 * @return
	 */
	public List<WfType> getWftype() {
		// Only types with fstatus 1 and isdel 0; the String overload lets the caller choose the
		// status.
		StringBuffer hql = new StringBuffer("from WfType where fstatus=1 and isdel=0");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	public List<WfType> getWftype(String status){
		StringBuffer hql = new StringBuffer("from WfType where fstatus=:status and isdel=0");
		Query query = session.createQuery(hql.toString());
		query.setString("status" , status) ;
		return query.list();
	}
	
	public void saveOrUpdateObject(Object obj) {
		// Inserts or updates depending on whether Hibernate treats the object as new, so callers
		// can use one method for both.
		session.saveOrUpdate(obj);
	}
	public List<WfAnswer> getWfAnswer(){
		StringBuffer hql = new StringBuffer("from WfAnswer");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	/**
	 * Bulk HQL delete of every WfAnswer row, with no condition. Any exception is caught and
	 * reported only as false.
	 */
	public Boolean delWfAnswer(){
		Boolean bret = true ;
		try{
			String hql = "delete from WfAnswer " ;
			Query query = session.createQuery(hql);
			query.executeUpdate() ;
		}catch(Exception e){
			bret = false  ;
		}
		return bret ;
	}
	/**
	 * Loads an entity of whatever class is passed, by id; Hibernate's get returns null when no row
	 * exists.
	 */
	public Object getWftype(Class clazz,String fid){
		return session.get(clazz, fid);
	}
	
	/**
	 * 根据名称和流程分类查找流程
	 * @param caption
	 * @param wfType
	 * @param sortName
	 * @param sortType
	 * @param startRow
	 * @return List<WfModule>
	 */
	public List<WfModule> getWfModules(String caption, String wfType,
			String sortName, String sortType, Integer startRow) {

		StringBuffer hql = new StringBuffer("from WfModule where fstatus=1 and isdel=0 and isused= 1 ");
		Map<String,String> params = new HashMap<String,String>();
		// A caption equal to 输入流程名称查询 is ignored like an empty one; other text matches anywhere in
		// caption.
		if(StringUtils.isNotEmpty(caption)&&!caption.equals("输入流程名称查询")){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}
		
		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		// The sort is spliced in only when both parts are non-empty and pass isSafeSort; otherwise
		// the list falls back to caption desc rather than failing.
		if(StringUtils.isNotEmpty(sortName)&&StringUtils.isNotEmpty(sortType)&&isSafeSort(sortName, sortType)){
			hql.append(" order by ").append(sortName).append(" ").append(sortType);
		}else{
			hql.append(" order by ").append(" caption desc ");
		}
		
		
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		// A null startRow returns every match; otherwise it returns one page of at most 10 rows
		// starting at that zero-based offset.
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(10);
		}
		return query.list();
	}
	
	public List<WfModule> getWfModules(String caption, String wfType,
			String sortName, String sortType, Integer startRow,String status) {

		// Unlike the five-argument version, there is no fixed fstatus 1 rule: an empty status
		// lists modules of every status, and caption text is always used as a filter.
		StringBuffer hql = new StringBuffer("from WfModule where isdel=0 and isused= 1 ");
		Map<String,String> params = new HashMap<String,String>();
		if(StringUtils.isNotEmpty(caption)){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}
		
		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		if(StringUtils.isNotEmpty(status)){
			hql.append(" and  fstatus=:status ") ;
			params.put("status", status);
		}
		if(StringUtils.isNotEmpty(sortName)&&StringUtils.isNotEmpty(sortType)&&isSafeSort(sortName, sortType)){
			hql.append(" order by ").append(sortName).append(" ").append(sortType);
		}else{
			hql.append(" order by ").append(" caption desc ");
		}
		
		
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(10);
		}
		return query.list();
	}
	
	public int getWfModuleCount(String caption, String wfType) {
		StringBuffer hql = new StringBuffer("select count(*) from WfModule where isdel=0 and fstatus=1 and isused = 1");
		Map<String,String> params = new HashMap<String,String>();
		
		if(StringUtils.isNotEmpty(caption)&&!caption.equals("输入流程名称查询")){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}
		
		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		Object obj = query.uniqueResult();
		if (obj != null) {
			// count(*) comes back as a number object whose text is parsed; a null result gives 0.
			return new Integer(obj.toString());
		}
		return 0;
	}
	
	/**
	 * Counterpart of the six-argument getWfModules: same caption, status and type filters, without
	 * the fixed fstatus 1.
	 */
	public int getWfModuleCount(String caption, String wfType ,String fStatus) {
		StringBuffer hql = new StringBuffer("select count(*) from WfModule where isdel=0 and isused = 1");
		Map<String,String> params = new HashMap<String,String>();
		
		if(StringUtils.isNotEmpty(caption)){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}
		
		
		if(StringUtils.isNotEmpty(fStatus)){
			hql.append(" and  fstatus= :status ") ;
			params.put("status", fStatus);
		}
		
		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		Object obj = query.uniqueResult();
		if (obj != null) {
			return new Integer(obj.toString());
		}
		return 0;
	}

	public List<WfModule> getWfDraftModules(String caption, String wfType,
			String sortName, String sortType, Integer startRow) {

		// Same as getWfModules but for records with isused 0; getWfDraftModuleCount gives the
		// matching total.
		StringBuffer hql = new StringBuffer("from WfModule where fstatus=1 and isdel = 0 and isused = 0 ");
		Map<String,String> params = new HashMap<String,String>();
		if(StringUtils.isNotEmpty(caption)&&!caption.equals("输入流程名称查询")){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}

		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		if(StringUtils.isNotEmpty(sortName)&&StringUtils.isNotEmpty(sortType)&&isSafeSort(sortName, sortType)){
			hql.append(" order by ").append(sortName).append(" ").append(sortType);
		}else{
			hql.append(" order by ").append(" caption desc ");
		}


		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(10);
		}
		return query.list();
	}

	public int getWfDraftModuleCount(String caption, String wfType) {
		StringBuffer hql = new StringBuffer("select count(*) from WfModule where isdel=0 and fstatus=1 and isused = 0");
		Map<String,String> params = new HashMap<String,String>();

		if(StringUtils.isNotEmpty(caption)&&!caption.equals("输入流程名称查询")){
			hql.append(" and  caption like :caption ");
			params.put("caption", "%"+caption+"%");
		}

		if(StringUtils.isNotEmpty(wfType)){
			hql.append(" and  typeId= :typeId ");
			params.put("typeId", wfType);
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		Object obj = query.uniqueResult();
		if (obj != null) {
			return new Integer(obj.toString());
		}
		return 0;
	}
	
	/**
	 * 根据流程名称获取流程
	 * @param wfName
	 * @return
	 */
	public List<WfModule> getWfModuleByName(String wfName){
		StringBuffer hql = new StringBuffer("from WfModule where isdel=0 and fstatus=1 ");
		Map<String,String> params = new HashMap<String,String>();
		if(StringUtils.isNotEmpty(wfName)){
			// Matches wfName anywhere in the name; an empty name returns all modules with isdel 0
			// and fstatus 1, whatever their isused.
			hql.append(" and wfName like :wfName");
			params.put("wfName", "%"+wfName+"%");
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		return query.list();
	}
	
	/**
	 * 根据页面ID取得流程
	 * @param pageId
	 * @return
	 */
	public WfModule getWfModuleByPageId(String pageId){
		StringBuffer hql = new StringBuffer("from WfModule where isdel=0 and pageId=:pageId");
		Query query = session.createQuery(hql.toString());
		query.setString("pageId", pageId);
		// When several modules with isdel 0 share the pageId, the first row returned is used; none
		// gives null.
		List list = query.list();
		if(list!=null && list.size()>0){
			return (WfModule)list.get(0);
		}
		return null;
	}
	
	public List<WfModule> getWfModuleByFid(String fid){
		StringBuffer hql = new StringBuffer(" from WfModule where isdel=0 ");
		Map<String,String> params = new HashMap<String,String>();
		// An empty fid adds no condition, so the list then holds every module with isdel 0 rather
		// than at most one.
		if(StringUtils.isNotEmpty(fid)){
			hql.append(" and fid=:fid");
			params.put("fid", fid);
		}
		Query query=session.createQuery(hql.toString());
		setParameters(query, params);
		return query.list();
	}
	
	/**
	 * 获得wfModule查找的数量
	 * @param wfName
	 * @return
	 */
	public int getWfModuleByNameCount(String wfName){
		// Counts only isused 1 modules, with the same name filter as getWfModuleByName.
		StringBuffer hql = new StringBuffer("select count(*) from WfModule where isdel=0 and fstatus=1 and isused = 1");
		Map<String,String> params = new HashMap<String,String>();
		if(StringUtils.isNotEmpty(wfName)){
			hql.append(" and wfName like :wfName");
			params.put("wfName", "%"+wfName+"%");
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		Object obj=query.uniqueResult();
		if(obj!=null){
			return new Integer(obj.toString());
		}
		return 0;
	}
	
	//排序字段须为属性名，排序方向须为asc或desc
	private boolean isSafeSort(String sortName, String sortType){
		// The direction must be exactly asc or desc, ignoring case and with no blanks. For
		// example, caption with DESC passes, while 'desc ' with a trailing space fails and the
		// caller falls back to caption desc. The name must start with a letter or underscore,
		// followed by letters, digits, underscores or dots.
		return sortName.matches("[A-Za-z_][A-Za-z0-9_.]*")
				&& ("asc".equalsIgnoreCase(sortType) || "desc".equalsIgnoreCase(sortType));
	}
	
	//绑定查询条件中的命名参数
	private void setParameters(Query query,Map<String,String> params){
		for(Map.Entry<String,String> param:params.entrySet()){
			// Binds each collected value as a string under its placeholder name.
			query.setString(param.getKey(), param.getValue());
		}
	}
}
