/*
 * Provides the Hibernate data access for internal mail: drafts stored as InMailBase rows, sent-box
 * entries in InMailOutVolver, received-box entries in InMailInVolver, user tags with their mail
 * links, and mail attachment links. Every method works on the `session` inherited from ProxyDao
 * and leaves flushing and transactions to the caller. Most queries are built by appending HQL
 * clauses to a StringBuffer. Some user values are bound as parameters, while others are quoted
 * literals first passed through escapeHql. An order-by clause is added only when isSortOrder
 * accepts the field and direction. List methods come in pairs with count methods that apply the
 * same filters. The overloads taking a Sort turn bare dates into timestamps and then delegate to
 * the overloads that take sortName and sortType strings.
 */
package com.e3.model.inmail;

import com.e3.Constants;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 内部邮件模块DAO
 */
public class InMailDao extends ProxyDao { 
	
	/**
	 * Keeps the caller's Hibernate session in the ProxyDao parent, and every query in this DAO
	 * runs on it.
	 */
	public InMailDao(Session session) {
		super(session);
	}
	
	/**
	 * 将值中的单引号转义，以便安全地拼入HQL字符串常量
	 * @param value
	 * @return
	 */
	private static String escapeHql(String value) {
		// Doubles each single quote so the value stays inside an HQL string literal; for example
		// it's becomes it''s. It leaves the LIKE wildcards % and _ unchanged.
		return StringUtils.replace(value, "'", "''");
	}
	
	/**
	 * 判断排序字段是否为属性路径、排序方式是否为asc/desc
	 * @param sortName
	 * @param sortType
	 * @return
	 */
	private static boolean isSortOrder(String sortName, String sortType) {
		// The field must begin with a letter or underscore and may then hold only letters, digits,
		// underscores and dots. inMailBase.ftitle passes, while a value with a space, comma or
		// parenthesis is rejected.
		if (sortName == null || !sortName.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			return false;
		}
		// An empty or null direction is accepted here, and so is asc or desc in any case with
		// surrounding spaces. For example, " DESC " passes the check.
		return StringUtils.isEmpty(sortType)
				|| StringUtils.equalsIgnoreCase(sortType.trim(), "asc")
				|| StringUtils.equalsIgnoreCase(sortType.trim(), "desc");
	}
	
	/**
	 * 通用的新增或更新对象操作
	 * 
	 * @param obj
	 *            要新增的对象
	 */
	public void saveOrUpdateObject(Object obj) {
		// Hibernate chooses insert or update from the object's identifier state, and the change
		// reaches the database when the session is flushed.
		session.saveOrUpdate(obj);
	}
	
	public void saveObject(Object obj) { 
		// Always schedules an insert, whatever the identifier state.
		session.save(obj);
	}
	
	/**
	 * 删除某个邮件下的所有附件
	 * @param mailId
	 */					
	public void deleteInMailAffixationByMailId(String mailId){
		// Runs as a bulk HQL delete straight in the database, so attachment objects already loaded
		// in this session are not removed from it.
		String hql="delete from InMailAffixation where inMailId = ?";
		Query query = session.createQuery(hql);
		query.setString(0, mailId);
		query.executeUpdate();		
	}
	
	/**
	 * 通用的删除对象方法
	 * 
	 * @param obj
	 *            要删除的对象
	 */
	public void deleteObject(Object obj) {
		// The object must be persistent or have an identifier that Hibernate can resolve in this
		// session.
		session.delete(obj);
	}
	
	public Object getObjectById(Class clazz, String fid) {
		// Session.get returns null when no row has this identifier.
		return session.get(clazz, fid);
	}
	
	/**
	 * 草稿箱:获得当前用户所有内部邮件草稿箱
	 * @return
	 */
	public List getInMailDraft(String userId,String inMailTitle,
							   String startDate,String endDate,
							   String sortName,String sortType,
							   Integer startRow,Integer maxRow){
		// Drafts are InMailBase rows with isDraft = 1, and the sender is bound as positional
		// parameter 0. Every other filter is spliced in as an escaped literal.
		StringBuffer hql = new StringBuffer("from InMailBase where isDraft = 1 and sender = ?");
		if(StringUtils.isNotEmpty(inMailTitle)){
			// Does a substring match on the title, so the value "abc" becomes ftitle like '%abc%'.
			hql.append(" and ftitle like '%").append(escapeHql(inMailTitle)).append("%'");
		}
		// Turns bare days into timestamps with strict comparisons. With both days D1 and D2, the
		// filter covers saveTime > 'D1 00:00:00' and saveTime < 'D2 23:59:59', which takes in the
		// whole end day.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and saveTime>'").append(escapeHql(startDate)).append(" 00:00:00'");
			hql.append(" and saveTime<'").append(escapeHql(endDate)).append(" 23:59:59'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and saveTime>'").append(escapeHql(startDate)).append(" 00:00:00'");
		}else if(StringUtils.isNotEmpty(endDate)){
			// When only an end day is given, the bound is the start of that day, so drafts saved
			// on the end day itself are not returned.
			hql.append(" and saveTime<'").append(escapeHql(endDate)).append(" 00:00:00'");
		}
		// Because isSortOrder accepts an empty direction, a null sortType becomes "" through
		// defaultString and leaves the database default order.
		if(isSortOrder(sortName, sortType)){
			hql.append(" order by ").append(sortName).append(" ").append(StringUtils.defaultString(sortType));
		}
		Query query = session.createQuery(hql.toString());
		query.setString(0, userId);
		// If startRow is given, maxRow must be non-null, or unboxing it throws a
		// NullPointerException.
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		return query.list();
	}
	
	/**
	 * 草稿箱：获得当前用户草稿箱内邮件数量
	 * @return
	 */
	public int getInMailDraftCount(String userId,String inMailTitle,
									String startDate,String endDate){
		// Uses the same sender, title and date filters as getInMailDraft, without sort or paging,
		// so it gives the total row count behind that list.
		StringBuffer hql = new StringBuffer("select count(*) from InMailBase where isDraft = 1 and sender = ?");
		if(StringUtils.isNotEmpty(inMailTitle)){
			hql.append(" and ftitle like '%").append(escapeHql(inMailTitle)).append("%'");
		}
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and saveTime>'").append(escapeHql(startDate)).append(" 00:00:00'");
			hql.append(" and saveTime<'").append(escapeHql(endDate)).append(" 23:59:59'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and saveTime>'").append(escapeHql(startDate)).append(" 00:00:00'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and saveTime<'").append(escapeHql(endDate)).append(" 00:00:00'");
		}
		Query query = session.createQuery(hql.toString());
		query.setString(0, userId);
		Object obj = query.uniqueResult();
		if( obj != null ) {
			// The count comes back as a numeric object and is parsed from its text form. A null
			// result counts as 0.
			return new Integer(obj.toString());
		} else {
			return 0;
		}
	}
	
	/** --------------------------------- 发件箱 ------------------------------- */
	/**
	 * 获得当前用户发件箱内容
	 * @param userId
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List getInMailOutVolver(String userId, String inMailTitle, boolean isDel,Boolean isStar,
			String tagId, String startDate,String endDate,
			Sort sort, Integer startRow, Integer maxRow){
		// Turns bare days into the full timestamps the string overload expects, because that
		// overload compares the values exactly as given. A lone end day becomes its midnight.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			startDate =startDate+ " 00:00:00";
			endDate = endDate + " 23:59:59";
		}else if(StringUtils.isNotEmpty(startDate)){
			startDate =startDate+ " 00:00:00";
		}else if(StringUtils.isNotEmpty(endDate)){
			endDate = endDate + " 00:00:00";
		}
		
		// A null Sort leaves both strings empty, so the delegate adds no order-by clause.
		String sortName = "";
		String sortType = "";
		if(sort!=null){
			sortName = sort.getSortName();
			sortType = sort.getSortType();
		}
		// Passes no filterId, so no entry is excluded.
		List list = getInMailOutVolver(userId, inMailTitle, isDel, isStar, tagId, startDate, endDate, sortName, sortType, startRow, maxRow,null);
		return list;
	}
	
	/**
	 * 根据查询条件查找我的垃圾箱
	 * @param userId
	 * @param inMailTitle
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List getInMailOutVolverByLitter(String userId, String inMailTitle,String startDate,String endDate){
		// The trash view is the sent-box query with isDel forced to true and no star, tag, sort or
		// paging. The dates go straight to the string overload, so they are compared exactly as
		// passed, with no time appended.
		List list = getInMailOutVolver(userId, inMailTitle, true, null, null, startDate, endDate, null, null, null, null,null);
		return list;
	}
	
	/**
	 * 发件箱：查询条件一起查询的结果列表
	 * @param userId
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param tagId
	 * @param startDate
	 * @param endDate
	 * @param sortName
	 * @param sortType
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List getInMailOutVolver(String userId, String inMailTitle, boolean isDel,Boolean isStar,
			String tagId, String startDate,String endDate,String sortName,String sortType,
			Integer startRow, Integer maxRow,String filterId){
		// Rows with isRealDel set are always hidden. isDel chooses between the normal sent box
		// (false) and the trash (true).
		StringBuffer hql = new StringBuffer("from InMailOutVolver  where isRealDel=0");
		hql.append(" and isDel = ").append(isDel?"1":"0");
		if(StringUtils.isNotEmpty(userId)){
			// userId is optional here, and when it is empty the query covers sent entries of every
			// user.
			hql.append(" and userId='").append(escapeHql(userId)).append("'");			
		}
		if(isStar!=null){
			hql.append(" and isStar = ").append(isStar?"1":"0");
		}
		// Unlike the count method, this takes startDate and endDate as already complete timestamps
		// and appends no time of day.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and sendDate>'").append(escapeHql(startDate)).append("'");
			hql.append(" and sendDate<'").append(escapeHql(endDate)).append("'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and sendDate>'").append(escapeHql(startDate)).append("'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and sendDate<'").append(escapeHql(endDate)).append("'");
		}
		if(StringUtils.isNotEmpty(filterId)){
			// filterId excludes one entry by its own fid, which lets a caller list the others.
			hql.append(" and fid<>'").append(escapeHql(filterId)).append("'");
		}
		
		if(StringUtils.isNotEmpty(inMailTitle)){
			// The title filter runs through a subquery on InMailBase titles that is matched by
			// mailId.
			hql.append(" and mailId in (select fid from InMailBase where ftitle like '%").append(escapeHql(inMailTitle)).append("%')");
		}
		if(StringUtils.isNotEmpty(tagId)){
			// Keeps only entries whose fid is linked to the tag in InMailTagVolver.
			hql.append(" and fid in (select mailId from InMailTagVolver where tagId='").append(escapeHql(tagId)).append("')");
		}
		
		// Both sort parts must be non-empty here, which is stricter than isSortOrder on its own.
		if(StringUtils.isNotEmpty(sortName) && StringUtils.isNotEmpty(sortType) && isSortOrder(sortName, sortType)){
			// Sorting by ftitle, in any case, is rewritten to the path inMailBase.ftitle. Any
			// other accepted name is used unchanged as a property of InMailOutVolver.
			if(StringUtils.equalsIgnoreCase(sortName, "ftitle")){
				hql.append(" order by ").append("inMailBase.ftitle").append(" ").append(sortType);
			}else{
				hql.append(" order by ").append(sortName).append(" ").append(sortType);
			}
			
		}
		
		
		Query query = session.createQuery(hql.toString());
		// When startRow is set, maxRow must also be set, because setMaxResults unboxes it.
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		return query.list();
	}
	
	/**
	 * 发件箱：查询当前用户发件箱数量
	 * @param userId
	 * @return
	 */
	public int getInMailOutVolverCount(String userId, String inMailTitle, boolean isDel,Boolean isStar,
			String tagId, String startDate,String endDate){
		// Mirrors the filters of the string overload of getInMailOutVolver except filterId and
		// sorting.
		StringBuffer hql = new StringBuffer("select count(*) from InMailOutVolver  where isRealDel=0");
		hql.append(" and isDel = ").append(isDel?"1":"0");
		if(StringUtils.isNotEmpty(userId)){
			hql.append(" and userId='").append(escapeHql(userId)).append("'");			
		}
		if(isStar!=null){
			hql.append(" and isStar = ").append(isStar?"1":"0");
		}
		// Appends the time of day itself, so callers pass bare days here but full timestamps to
		// the list overload.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and sendDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
			hql.append(" and sendDate<'").append(escapeHql(endDate)).append(" 23:59:59'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and sendDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and sendDate<'").append(escapeHql(endDate)).append(" 00:00:00'");
		}
		
		if(StringUtils.isNotEmpty(inMailTitle)){
			hql.append(" and mailId in (select fid from InMailBase where ftitle like '%").append(escapeHql(inMailTitle)).append("%')");
		}
		if(StringUtils.isNotEmpty(tagId)){
			hql.append(" and fid in (select mailId from InMailTagVolver where tagId='").append(escapeHql(tagId)).append("')");
		} 
		Query query = session.createQuery(hql.toString());
		Object obj = query.uniqueResult();
		if( obj != null ) {
			return new Integer(obj.toString());
		} else {
			return 0;
		}
	}
	
	/** --------------------------------- 收件箱 ------------------------------- */
	/**
	 * 获得当前用户收件箱内的 未读邮件
	 * @param userId
	 * @return
	 */
	public List getInMailNotReadInVolver(String userId,String sendUser, String startDate,String endDate,Sort sort,int currentPage, int numPerPage){
		// Lists unread, not-deleted entries in the receiver's inbox, with the same
		// day-to-timestamp rule as the other Sort overloads.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			startDate =startDate+ " 00:00:00";
			endDate = endDate + " 23:59:59";
		}else if(StringUtils.isNotEmpty(startDate)){
			startDate =startDate+ " 00:00:00";
		}else if(StringUtils.isNotEmpty(endDate)){
			endDate = endDate + " 00:00:00";
		}
		StringBuffer hql = new StringBuffer("from InMailInVolver where isRealDel=0");
		hql.append(" and isDel=0 and hasRead=0");
		if(StringUtils.isNotEmpty(userId)){
			// The receiver is matched on recieverId, and sendUser filters on the sender stored in
			// userId.
			hql.append(" and recieverId='").append(escapeHql(userId)).append("'");
		}
		if(StringUtils.isNotEmpty(sendUser)){
			hql.append(" and userId='").append(escapeHql(sendUser)).append("'");
		}
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
					hql.append(" and recieveDate>'").append(escapeHql(startDate)).append("'");
					hql.append(" and recieveDate<'").append(escapeHql(endDate)).append("'");
		}else if(StringUtils.isNotEmpty(startDate)){
					hql.append(" and recieveDate>'").append(escapeHql(startDate)).append("'");
		}else if(StringUtils.isNotEmpty(endDate)){
					hql.append(" and recieveDate<'").append(escapeHql(endDate)).append("'");
		}
			
		// sort is dereferenced without a null check, so callers must always pass a Sort object.
		if(StringUtils.isNotEmpty(sort.getSortName()) && StringUtils.isNotEmpty(sort.getSortType()) && isSortOrder(sort.getSortName(), sort.getSortType())){
				if(StringUtils.equalsIgnoreCase(sort.getSortName(), "ftitle")){
					hql.append(" order by ").append("inMailBase.ftitle").append(" ").append(sort.getSortType());
				}else{
					hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
				}
		}
		Query query = session.createQuery(hql.toString());
		// currentPage is used directly as the zero-based row offset, so a caller wanting page p of
		// size n passes p × n. For example, page 2 of 10 uses offset 20.
		query.setFirstResult(currentPage);
		query.setMaxResults(numPerPage);
		List list = query.list();
		return list;
	}
	
	/**
	 * 当前用户收件箱里 未读邮件数量
	 * @param userId
	 * @return
	 */
	public int getInMailNotReadInVolverCount(String userId,String sendUser, String startDate, String endDate){
		// Takes bare days and appends the times itself, matching the list method's timestamp rule.
		StringBuffer hql = new StringBuffer("select count(*) from InMailInVolver where isRealDel=0 and isDel=0 and hasRead=0");
		if(StringUtils.isNotEmpty(userId)){
			hql.append(" and recieverId='").append(escapeHql(userId)).append("'");
		}
		if(StringUtils.isNotEmpty(sendUser)){
			hql.append(" and userId='").append(escapeHql(sendUser)).append("'");
		}
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append(" 23:59:59'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append(" 00:00:00'");
		}
		Query query = session.createQuery(hql.toString());
		Object obj = query.uniqueResult();
		if( obj != null ) {
			return new Integer(obj.toString());
		} else {
			return 0;
		}
	}
	
	/**
	 * 根据当前参数获得邮件集合
	 * @param userId
	 * @param sendUser
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param tagId
	 * @param startDate
	 * @param endDate
	 * @param sort
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List getInMailInVolver(String userId,String sendUser,String inMailTitle, Boolean isDel,Boolean isStar,
			String tagId, String startDate,String endDate,Sort sort,Integer startRow, Integer maxRow){
		// Normalises dates and unpacks the Sort, like the sent-box wrapper, then delegates with no
		// filterId.
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			startDate =startDate+ " 00:00:00";
			endDate = endDate + " 23:59:59";
		}else if(StringUtils.isNotEmpty(startDate)){
			startDate =startDate+ " 00:00:00";
		}else if(StringUtils.isNotEmpty(endDate)){
			endDate = endDate + " 00:00:00";
		}
		String sortName = "";
		String sortType = "";
		if(sort!=null){
			sortName = sort.getSortName();
			sortType = sort.getSortType();
		}
		List list = getInMailInVolver(userId, sendUser, inMailTitle, isDel, isStar, tagId, startDate, endDate, sortName, sortType, startRow, maxRow,null);
		return list;
	}
	
	/**
	 * 收件箱：查询条件一起查询的结果列表
	 * @param userId
	 * @param inMailTitle
	 * @param isDel
	 * @param isStar
	 * @param startRow
	 * @param maxRow
	 * @return
	 */
	public List getInMailInVolver(String userId,String sendUser,String inMailTitle, Boolean isDel,Boolean isStar,
			String tagId, String startDate, String endDate,
			String sortName, String sortType, Integer startRow,
			Integer maxRow,String filterId){
		StringBuffer hql = new StringBuffer("from InMailInVolver where isRealDel=0");
		// isDel is a Boolean that is unboxed here, so a null value throws a NullPointerException.
		hql.append(" and isDel = ").append(isDel?"1":"0");
		if(isStar!=null){
			hql.append(" and isStar = ").append(isStar?"1":"0");
		}
		if(StringUtils.isNotEmpty(userId)){
			// The inbox owner is matched on recieverId, while userId in this entity holds the
			// sender.
			hql.append(" and recieverId='").append(escapeHql(userId)).append("'");
		}
		if(StringUtils.isNotEmpty(sendUser)){
			hql.append(" and userId='").append(escapeHql(sendUser)).append("'");
		}
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append("'");
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append("'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append("'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append("'");
		}
		
		if(StringUtils.isNotEmpty(filterId)){
			hql.append(" and fid<>'").append(escapeHql(filterId)).append("'");
		}
		
		if(StringUtils.isNotEmpty(inMailTitle)){
			hql.append(" and mailId in (select fid from InMailBase where ftitle like '%").append(escapeHql(inMailTitle)).append("%')");
		}
		if(StringUtils.isNotEmpty(tagId)){
			hql.append(" and fid in (select mailId from InMailTagVolver where tagId='").append(escapeHql(tagId)).append("')");
		}
		// The ftitle rewrite and the non-empty check work as in the sent-box query.
		if(StringUtils.isNotEmpty(sortName) && StringUtils.isNotEmpty(sortType) && isSortOrder(sortName, sortType)){
			if(StringUtils.equalsIgnoreCase(sortName, "ftitle")){
				hql.append(" order by ").append("inMailBase.ftitle").append(" ").append(sortType);
			}else{
				hql.append(" order by ").append(sortName).append(" ").append(sortType);
			}
		}
		Query query = session.createQuery(hql.toString());
		if(startRow!=null){
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		return query.list();
	}
	
	/**
	 * 收件箱：根据参数获得垃圾箱数据
	 * @param userId
	 * @param sendUser
	 * @param inMailTitle
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public List getInMailInVolverByLitter(String userId,String sendUser,String inMailTitle, String startDate, String endDate){
		// The inbox trash has isDel set to true and no star, tag, sort or paging. Its dates are
		// compared exactly as passed.
		List list = getInMailInVolver(userId, sendUser, inMailTitle, true, null, null, startDate, endDate, null, null, null, null,null);
		return list;
	}
	
	/**
	 * 当前用户收件箱内的邮件数量
	 * @param userId
	 * @return
	 */
	public int getInMailInVolverCount(String userId,String sendUser, String inMailTitle, boolean isDel,Boolean isStar,
			String tagId, String startDate,String endDate){
		// Mirrors the inbox list filters except filterId, and it takes bare days, appending the
		// times itself.
		StringBuffer hql = new StringBuffer("select count(*) from InMailInVolver where isRealDel=0"); 
		hql.append(" and isDel = ").append(isDel?"1":"0");
		if(isStar!=null){
			hql.append(" and isStar = ").append(isStar?"1":"0");
		}
		if(StringUtils.isNotEmpty(userId)){
			hql.append(" and recieverId='").append(escapeHql(userId)).append("'");			
		}
		if(StringUtils.isNotEmpty(sendUser)){
			hql.append(" and userId='").append(escapeHql(sendUser)).append("'");			
		}
		if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append(" 23:59:59'");
		}else if(StringUtils.isNotEmpty(startDate)){
			hql.append(" and recieveDate>'").append(escapeHql(startDate)).append(" 00:00:00'");
		}else if(StringUtils.isNotEmpty(endDate)){
			hql.append(" and recieveDate<'").append(escapeHql(endDate)).append(" 00:00:00'");
		}
		if(StringUtils.isNotEmpty(inMailTitle)){
			hql.append(" and mailId in (select fid from InMailBase where ftitle like '%").append(escapeHql(inMailTitle)).append("%')");
		}
		if(StringUtils.isNotEmpty(tagId)){
			hql.append(" and fid in (select mailId from InMailTagVolver where tagId='").append(escapeHql(tagId)).append("')");
		} 
		Query query = session.createQuery(hql.toString());
		Object obj = query.uniqueResult();
		if( obj != null ) {
			return new Integer(obj.toString());
		} else {
			return 0;
		}
	}
	
	/**
	 * 根据邮件ID和附件ID删除对应的附件关系
	 * @param fid
	 * @param affixationId
	 */
	public void deleteInMailAffixation( String fid,String affixationId) { 
		// Removes only the one link between this mail and this attachment, as a bulk delete.
		String hql = "delete from InMailAffixation where inMailId=? and affixationId=?";
		Query query = session.createQuery(hql);
		query.setString(0, fid);
		query.setString(1, affixationId);
		query.executeUpdate();
	}

	/**------------标签查询 -----------*/
	/**
	 * 当前用户 标签总数
	 * @param userId
	 * @return
	 */
	public int getInMailTagCount(String userId, String inMailTagName) {
	    
		// Counts the user's tags, with an optional substring match on the tag name.
		StringBuffer hql = new StringBuffer("select count(*) from InMailTag where userId = ?");
		
		if(StringUtils.isNotEmpty(inMailTagName)){
			hql.append(" and fname like '%").append(escapeHql(inMailTagName)).append("%'");
		}
		
		Query query = session.createQuery(hql.toString());
		query.setString(0, userId);
		Object obj = query.uniqueResult();
		if( obj != null ) {
			return new Integer(obj.toString());
		} else {
			return 0;
		}
	}
	
	/**
	 * 当前用户 标签列表
	 * @param userId
	 * @return
	 */
	public List getInMailTagList(String userId, String inMailTagName, Integer startRow,Sort sort) {
		StringBuffer hql = new StringBuffer("from InMailTag where userId = ?");
		if(StringUtils.isNotEmpty(inMailTagName)){
			hql.append(" and fname like '%").append(escapeHql(inMailTagName)).append("%'");
		}
		// The sort is added only for a non-null Sort that passes isSortOrder, and an empty
		// direction leaves the database default order.
		if(sort!=null && isSortOrder(sort.getSortName(), sort.getSortType())){
			hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType()); 
		}
		Query query = session.createQuery(hql.toString());
		query.setString(0, userId);
		if(startRow!=null){
			query.setFirstResult(startRow);
			// The page size is fixed at 20 rows whenever an offset is given.
			query.setMaxResults(20);
		}
		List inMailTagList = query.list();
		return inMailTagList;
	}
	
	/**
	 * 删除内部邮件标签
	 * @param fid
	 */
	public void deleteInMailTag(String fid) {
		// Deletes the tag row only. Links in InMailTagVolver are removed by the separate
		// deleteInMailTagVolver methods.
		String hql = "delete from InMailTag where fid=?";
		Query query = session.createQuery(hql);
		query.setString(0,fid);
		query.executeUpdate();		
	}
	
	/**
	 * 删除邮件标签关系
	 * @param inMailId
	 * @param inMailTagId
	 */
	public void deleteInMailTagVolver(String inMailId,String inMailTagId) { 
		// Removes the single link between one mail and one tag.
		String hql = "delete from InMailTagVolver where mailId=? and tagId=?";
		Query query = session.createQuery(hql);
		query.setString(0, inMailId);
		query.setString(1, inMailTagId);
		query.executeUpdate();
	}
	
	/**
	 * 删除邮件标签关系
	 * @param inMailId
	 */
	public void deleteInMailTagVolver(String inMailId) { 
		// Removes every tag link of the mail.
		String hql = "delete from InMailTagVolver where mailId=?";
		Query query = session.createQuery(hql);
		query.setString(0, inMailId);
		query.executeUpdate();
	}
	
	/**
	 * 根据当前的参数获得 标签 邮件关联实体
	 * @param userId 邮件所有者
	 * @param mailId 邮件ID
	 * @param tagId 标签ID
	 * @return 标签 邮件关联实体 集合
	 */
	public List getInMailTagVolver(String userId, String mailId,String tagId) {
		// The always-true 1=1 lets each optional filter start with "and". With all three arguments
		// empty, every link row is returned.
		StringBuffer hql = new StringBuffer("from InMailTagVolver where 1=1");
		
		if(StringUtils.isNotEmpty(userId)){
			// The owner is matched through the tag, because the link rows are filtered by tag ids
			// that belong to that user.
			hql.append(" and tagId in (select fid from InMailTag where userId='").append(escapeHql(userId)).append("')");
		}
		if(StringUtils.isNotEmpty(mailId)){
			hql.append(" and mailId='").append(escapeHql(mailId)).append("'");
		}
		if(StringUtils.isNotEmpty(tagId)){
			hql.append(" and tagId='").append(escapeHql(tagId)).append("'");
		}
		
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	/**
	 * 根据发件箱ID 获得对应的发件箱对象
	 * @param outVolverId
	 * @return
	 */
	public List getInMailOutVolver( String outVolverId){
		// Filters on isDel only, so an entry with isRealDel set can still be returned here.
		StringBuffer hql = new StringBuffer("from InMailOutVolver where fid = ? and isDel = 0");
		Query query = session.createQuery(hql.toString());
		query.setString(0, outVolverId);
		return query.list();
	}
	
	public List getInMailInVolverByOutVolver(String outVolverId){
		// Finds the received entries created from one sent entry that are not in the trash.
		StringBuffer hql = new StringBuffer("from InMailInVolver where inMailOutVolverId = ? and isDel = 0");
		Query query = session.createQuery(hql.toString());
		query.setString(0, outVolverId);
		return query.list();
	}
	
	/**
	 * 获得定时发送的邮件
	 * @return
	 */
	public List<InMailBase> getOnTimeInMail(){
		// Formats the current time with the pattern held at index 1 of
		// Constants.simpleDateFormate.
		String currTime = CommonUtils.format(new Date(),Constants.simpleDateFormate[1]);
		// onTime is compared with that text as an HQL literal. The comparison follows time order
		// only if both use the same layout.
		StringBuffer hql = new StringBuffer("from InMailBase where onTimeSend=1 and onTime<='").append(currTime).append("'");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	/**
	 * 根据邮件ID获得当前邮件对应的收件箱
	 * @param mailId
	 * @return
	 */
	public List<InMailInVolver> getInMailInVolverByMailId(String mailId){
		// Returns only live entries, excluding both trashed and really deleted ones.
		String hql = "from InMailInVolver where mailId=:mailId and isDel=0 and isRealDel=0";
		Query query = this.session.createQuery(hql);
		query.setString("mailId", mailId);
		return query.list();
	}
	
	/**
	 * 根据邮件ID获得当前邮件对应的发送箱
	 * @param mailId
	 * @return
	 */
	public List<InMailOutVolver> getInMailOutVolverByMailId(String mailId){
		String hql = "from InMailOutVolver where mailId=:mailId and isDel=0 and isRealDel=0";
		Query query = this.session.createQuery(hql);
		query.setString("mailId", mailId);
		return query.list();
	}
	
	/**
	 * 根据邮件ID和收件人ID获得收件箱
	 * @param mailId
	 * @param userId
	 * @return
	 */
	public InMailInVolver getInMailInVolverByMUId(String mailId,String userId){
		// Unlike getInMailInVolverByMailId, this query does not filter on isRealDel.
		String hql = "from InMailInVolver where mailId=:mailId and isDel=0 and recieverId=:recieverId";
		Query query = this.session.createQuery(hql);
		query.setString("mailId", mailId);
		query.setString("recieverId", userId);
		List list = query.list();
		// Returns the first match in the unspecified order of the query, or null when none exists.
		if(list!=null&&list.size()>0){
			return (InMailInVolver)list.get(0);
		}
		return null;
	}
}
