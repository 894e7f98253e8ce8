/*
 * Builds and runs Hibernate HQL queries for form templates (FormBase), form catalogs and per-user
 * form layouts (FormHelp), using the session held by ProxyDao. The search methods share one
 * pattern. Each non-empty filter appends a clause with a named placeholder and puts its value into
 * a params map. setParameters then binds every entry as a string before the query runs. The list
 * query and the count query apply the same filters, so a caller can pair one page of rows with the
 * total for paging.
 */
package com.e3.model.workflow;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class FlowFormDao extends ProxyDao{
	public FlowFormDao(Session session){
		super(session);
	}
	
	public void saveFormBase(FormBase formBase) throws HibernateException{
		session.save(formBase);
	}
	
	public void updateFormBase(FormBase formBase) throws HibernateException{
		session.update(formBase);
	}
	
	/**
	 * 计算满足条件的表单信息
	 * @param catalogId
	 * @param fname
	 * @param builder
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public int getFormListSearchResultNumber(String catalogId,String fname,String builder,String startDate,String endDate){
		// Counts with the same filters as getFormQueryHql but with no ordering, giving the total
		// that goes with a page from getFormBaseList.
		StringBuffer hql = new StringBuffer("select count(fid) from FormBase where isdel=0 ");
		Map<String,String> params = new HashMap<String,String>();
		//追组请求的hql脚本信息
		if(StringUtils.isNotEmpty(catalogId)){
			hql.append(" and catalogId=:catalogId ");
			params.put("catalogId", catalogId);
		}
		if(StringUtils.isNotEmpty(fname)){
			hql.append(" and fname like :fname ");
			params.put("fname", "%"+fname+"%");
		}
		if(StringUtils.isNotEmpty(builder)){
			hql.append(" and builder =:builder ");
			params.put("builder", builder);
		}
		// Dates are bound as strings and widened to cover whole days: a start day D becomes 'D
		// 00:00:00' and an end day becomes 'D 23:59:59'. With only one end given, only that bound
		// is added; with neither, there is no date clause.
		if(StringUtils.isNotEmpty(startDate)&&StringUtils.isNotEmpty(endDate)){
			hql.append(" and( (buiddate>=:startDate and buiddate<=:endDate)) ");
			params.put("startDate", startDate+" 00:00:00");
			params.put("endDate", endDate+" 23:59:59");
		}else if(StringUtils.isEmpty(endDate)&&StringUtils.isNotEmpty(startDate)){
			hql.append(" and buiddate>=:startDate ") ;
			params.put("startDate", startDate+" 00:00:00");
		}else if(StringUtils.isEmpty(startDate)&&StringUtils.isNotEmpty(endDate)){
			hql.append(" and buiddate<=:endDate ") ;
			params.put("endDate", endDate+" 23:59:59");
		}
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
		Object o = query.uniqueResult();
		if (o != null) {
			// The count comes back as a number object whose text is parsed; a null result gives 0.
			return Integer.parseInt(o.toString());
		}
		return 0;
	}
	
	/**
	 * Fills the caller's params map as a side effect, so the caller must bind that same map to the
	 * query built from the returned text, or the named placeholders stay unset.
	 */
	private StringBuffer getFormQueryHql(String catalogId,String fname,String builder,String startDate,String endDate,Sort sort,Map<String,String> params){
		StringBuffer hql = new StringBuffer("from FormBase where isdel=0 ");
		if(StringUtils.isNotEmpty(catalogId)){
			hql.append(" and catalogId=:catalogId ");
			params.put("catalogId", catalogId);
		}
		//表单名称模糊查询
		if(StringUtils.isNotEmpty(fname)){
			hql.append(" and fname like :fname ");
			params.put("fname", "%"+fname+"%");
		}
		//有创建者的添加创建者查询条件
		if(StringUtils.isNotEmpty(builder)){
			hql.append(" and builder =:builder ");
			params.put("builder", builder);
		}
		//按照创建日期查询日期条件
		if(StringUtils.isNotEmpty(startDate)&&StringUtils.isNotEmpty(endDate)){
			hql.append(" and( (buiddate>=:startDate and buiddate<=:endDate)) ");
			params.put("startDate", startDate+" 00:00:00");
			params.put("endDate", endDate+" 23:59:59");
		}else if(StringUtils.isEmpty(endDate)&&StringUtils.isNotEmpty(startDate)){
			hql.append(" and buiddate>=:startDate ") ;
			params.put("startDate", startDate+" 00:00:00");
		}else if(StringUtils.isEmpty(startDate)&&StringUtils.isNotEmpty(endDate)){
			hql.append(" and buiddate<=:endDate ") ;
			params.put("endDate", endDate+" 23:59:59");
		}
		//排序字段须为属性名，排序方向须为空、asc或desc
		if(!String.valueOf(sort.getSortName()).matches("[A-Za-z_][A-Za-z0-9_.]*")||!String.valueOf(sort.getSortType()).matches("(?i)\\s*(asc|desc)?\\s*")){
			throw new IllegalArgumentException("sort: "+sort.getSortName()+" "+sort.getSortType());
		}
		hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
		return hql;
	}
	
	/**
	 * 分页查询满足条件的表单
	 * @param catalogId
	 * @param fname
	 * @param builder
	 * @param startDate
	 * @param endDate
	 * @param startRow
	 * @param maxRow
	 * @param sort
	 * @return
	 */
	public List<FormBase> getFormBaseList(String catalogId,String fname,String builder,String startDate,String endDate,int startRow,int maxRow,Sort sort){
		List<FormBase> formBaseList = new ArrayList<FormBase>();
		Map<String,String> params = new HashMap<String,String>();
		//追组请求的hql脚本信息
		StringBuffer hql = getFormQueryHql(catalogId, fname, builder, startDate, endDate, sort, params);
		Query query = session.createQuery(hql.toString());
		setParameters(query, params);
        // startRow is the zero-based offset and maxRow the page size; for example, page 3 with 20
        // rows per page is startRow 40, maxRow 20.
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        formBaseList = (List<FormBase>)query.list();
		return formBaseList;
	} 
	
	public List<FormCatalog> getFormCatalogList(){
		List<FormCatalog> formCatalogList=new ArrayList<FormCatalog>();
		// Returns every catalog with isdel 0, in no set order, since there is no order by clause.
		String hql="from FormCatalog where isdel=0 ";
		Query query = session.createQuery(hql.toString());
		formCatalogList=(List<FormCatalog>)query.list();
		return formCatalogList;
	}
	
	/**
	 * 取得人员表单布局信息
	 * @param userId
	 * @return formHelp
	 */
	public FormHelp getUserFormHelp(String userId){
		String hql="from FormHelp where userid=:userid ";
		Query query = session.createQuery(hql.toString());
		query.setString("userid", userId);
		// uniqueResult gives null when the user has no FormHelp row, and throws if more than one
		// row matches.
		FormHelp formHelp = (FormHelp)query.uniqueResult();
		return formHelp;
	}
	
	//绑定查询条件中的命名参数
	private void setParameters(Query query,Map<String,String> params){
		// Every value is bound as a string, including the padded date bounds and the %-wrapped
		// like patterns.
		for(Map.Entry<String,String> param:params.entrySet()){
			query.setString(param.getKey(), param.getValue());
		}
	}
}
