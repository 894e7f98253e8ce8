/*
 * Runs HQL data-access queries for polls and their items, item options, participating users and
 * user answers. Every query runs on the Hibernate session inherited from ProxyDao, and no method
 * here commits, so the caller that supplied the session owns the transaction. Listing methods
 * append optional filter clauses and then bind only the parameters whose clauses were added, so
 * each condition in the binding half must mirror one in the building half. Paged variants return
 * at most 20 rows starting at startRow. deleteOptionByPollId finds options through the poll's
 * PollItem rows, so it must run before deleteItemByPollId for the same poll, or no options will
 * match.
 */
package com.e3.model.poll;

import com.e3.Constants;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.PollBase;
import com.e3.orm.e3.PollItem;
import com.e3.orm.e3.PollItemOption;
import com.e3.orm.e3.PollUser;
import com.e3.orm.e3.PollUserAnswer;
import com.e3.utils.CommonUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class PollDao extends ProxyDao {

	/**
	 * 构造函数
	 * @param session	Hibernate Session对象
	 */
	public PollDao(Session session) {
		// The session given here is the one every query in this class runs on through
		// this.session.
		super(session);
	}
	
	/**
	 * 根据　pollId　删除所有该投票的投票项
	 * @param pollId
	 * @throws HibernateException
	 */
	public void deleteItemByPollId(String pollId) throws HibernateException{
		// This is a bulk HQL delete. PollItem objects already loaded in the same session are not
		// removed from memory by it.
		String hql = "delete from PollItem where pollId =:pollId";
		Query query = this.session.createQuery(hql);
		query.setString("pollId",pollId);
		query.executeUpdate();
	}
	
	
	/**
	 * 根据　pollBaseId　删除投票基础信息
	 * @param pollId
	 * @throws HibernateException
	 */
	public void deletePollById(String pollId) throws HibernateException{
		// Removes only the PollBase row. Items, options and users are removed by the other delete
		// methods.
		String hql = "delete from PollBase where fid =:fid";
		Query query = this.session.createQuery(hql);
		query.setString("fid",pollId);
		query.executeUpdate();
	}
	
	/**
	 * 根据　PollId　删除该投票的所有用户
	 * @param pollId
	 * @throws HibernateException
	 */
	public void deleteUserByPollId(String pollId) throws HibernateException{
		String hql = "delete from PollUser where pollId =:pollId";
		Query query = this.session.createQuery(hql);
		query.setString("pollId",pollId);
		query.executeUpdate();
	}
	
	/**
	 * 根据　pollId　删除所有该投票的投票选项
	 * @param pollId
	 * @throws HibernateException
	 */
	public void deleteOptionByPollId(String pollId) throws HibernateException{
		// Matches options through a subquery on PollItem, so it must run while the poll's items
		// still exist.
		String hql = "delete from PollItemOption a where a.pollItemId in (select distinct fid from PollItem where pollId =:pollId)";
		Query query = this.session.createQuery(hql);
		query.setString("pollId",pollId);
		query.executeUpdate();
	}
	
	/**
	 * 根据　pollId　获取所有投票的选项
	 * @param pollId
	 * @return
	 * @throws HibernateException
	 */
	public List<PollItemOption> getOptionsByPollId(String pollId) throws HibernateException{
		// Returns the options of all items of the poll in one query, with no ordering, unlike
		// getPollItemOptionByItemId, which orders by findex.
		String hql = "select a from PollItemOption a where a.pollItemId in (select distinct fid from PollItem where pollId =:pollId)";
		Query query = this.session.createQuery(hql);
		query.setString("pollId",pollId);
		return query.list();
	}
	
	/**
	 * 更新或者保存对象　
	 * @param object
	 * @throws HibernateException
	 */
	public void saveOrUpDate(Object object)throws HibernateException{
		// saveOrUpdate inserts or updates depending on the object's identifier state, while save
		// below always inserts.
		this.session.saveOrUpdate(object);
	}
	
	/**
	 * 新增对象
	 * @param object
	 * @throws HibernateException
	 */
	public void save(Object object) throws HibernateException{
		this.session.save(object);
	}
	
	/**
	 * 通过用户id　，获取所有的草案投票列表
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getDraftPolls(String userId,String searchName,String startTime,String endTime) throws Exception{
		// Lists rows with ftype below 3, the ones this class treats as drafts. The user filter is
		// added only when userId is non-blank and not "admin" in any letter case, so a blank id or
		// "Admin" sees every draft. Dates are bound as strings and both bounds are inclusive. A
		// searchName of "budget" binds "%budget%".
		String hql = "select a from PollBase as a where a.ftype<3";
		if(StringUtils.isNotBlank(searchName)){
			hql = hql + " and fname like :searchName";
		}
		if(StringUtils.isNotBlank(startTime)){
			hql = hql + " and a.issueDate >= :startTime";
		}
		if(StringUtils.isNotBlank(endTime)){
			hql = hql + " and a.issueDate <= :endTime";
		}
		
		boolean filterUser = StringUtils.isNotBlank(userId) && !StringUtils.equalsIgnoreCase("admin",userId);
		if(filterUser){
			hql = hql + " and a.userId = :userId";
		}
		hql = hql + " order by a.issueDate desc";
		
		Query query = this.session.createQuery(hql);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(filterUser){
			query.setString("userId", userId);
		}
		return query.list();
	}
	
	/**
	 * 获取所有草案投票列表（分页）
	 * @param userId
	 * @param startRow
	 * @param sortName
	 * @param sortType
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getDraftPolls(String userId,String searchName,String startTime,String endTime,int startRow,String sortName,String sortType) throws Exception{
		// Same filters as the unpaged draft list. sortName and sortType are appended to the text
		// as given, so sortName must name a PollBase property and sortType must be asc or desc.
		// startRow 40 returns at most rows 41 to 60.
		String hql = "select a from PollBase as a where a.ftype <3";
		if(StringUtils.isNotBlank(searchName)){
			hql = hql + " and a.fname like :searchName";
		}
		if(StringUtils.isNotBlank(startTime)){
			hql = hql + " and a.issueDate >= :startTime";
		}
		if(StringUtils.isNotBlank(endTime)){
			hql = hql + " and a.issueDate <= :endTime";
		}
		boolean filterUser = StringUtils.isNotBlank(userId) && !StringUtils.equalsIgnoreCase("admin",userId);
		if(filterUser){
			hql = hql + " and a.userId = :userId";
		}
		hql = hql + " order by a." + sortName + " " + sortType;
		
		Query query = this.session.createQuery(hql);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(filterUser){
			query.setString("userId", userId);
		}
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}	
	
	/**
	 * 通过用户ID　，获取已发起投票列表
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getPublishPolls(String userId,String searchName,String startTime,String endTime) throws Exception{
		// Lists rows with ftype 3 or above, using the same optional filters and admin rule as the
		// draft list.
		String hql = "select a from PollBase as a where a.ftype >=3";
		if(StringUtils.isNotBlank(searchName)){
			hql = hql + " and fname like :searchName";
		}
		if(StringUtils.isNotBlank(startTime)){
			hql = hql + " and a.issueDate >= :startTime";
		}
		if(StringUtils.isNotBlank(endTime)){
			hql = hql + " and a.issueDate <= :endTime";
		}
		boolean filterUser = StringUtils.isNotBlank(userId) && !StringUtils.equalsIgnoreCase("admin",userId);
		if(filterUser){
			hql = hql + " and a.userId = :userId";
		}
		hql = hql + " order by a.issueDate desc";
		Query query = this.session.createQuery(hql);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(filterUser){
			query.setString("userId", userId);
		}
		return query.list();
	}
	
	/**
	 * 获取已发起投票列表（分页）
	 * @param userId
	 * @param startRow
	 * @param sortName
	 * @param sortType
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getPublishPolls(String userId,String searchName,String startTime,String endTime,int startRow,String sortName,String sortType) throws Exception{
		// The paged form of the published list: same sort concatenation and fixed page of 20 as
		// the paged draft list.
		String hql = "select a from PollBase as a where a.ftype >=3";
		if(StringUtils.isNotBlank(searchName)){
			hql = hql + " and a.fname like :searchName";
		}
		if(StringUtils.isNotBlank(startTime)){
			hql = hql + " and a.issueDate >= :startTime";
		}
		if(StringUtils.isNotBlank(endTime)){
			hql = hql + " and a.issueDate <= :endTime";
		}
		boolean filterUser = StringUtils.isNotBlank(userId) && !StringUtils.equalsIgnoreCase("admin",userId);
		if(filterUser){
			hql = hql + " and a.userId = :userId";
		}
		hql = hql + " order by a." + sortName + " " + sortType;
		
		Query query = this.session.createQuery(hql);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(filterUser){
			query.setString("userId", userId);
		}
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}	
	
	/**
	 * 通过　pollId　获取投票对象
	 * @param pollId
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getPollById(String pollId) throws Exception{
		// Returns a list, which is empty when no row has this fid.
		String hql = "select a from PollBase as  a where a.fid =:pollId";
		Query query = this.session.createQuery(hql);
		query.setString("pollId", pollId);
		return query.list();
	}
	
	/**
	 * 通过 PollId 获取投票项
	 * @param pollId
	 * @return
	 */
	public List<PollItem> getPollItemByPollId(String pollId) throws Exception{
		// Items come back in ascending findex order.
		String hql = "select a from PollItem as a where a.pollId =:pollId order by a.findex asc";
		Query query = this.session.createQuery(hql);
		query.setString("pollId", pollId);
		return query.list();
	}
	
	/**
	 * 通过　itemId　获取投票选项
	 * @param itemId
	 * @return
	 * @throws Exception
	 */
	public List<PollItemOption> getPollItemOptionByItemId(String itemId) throws Exception{
		// Options of one item, in ascending findex order.
		String hql = "select a from PollItemOption a where a.pollItemId =:itemId order by a.findex asc";
		Query query = this.session.createQuery(hql);
		query.setString("itemId", itemId);
		return query.list();
	}
	
	/**
	 * 获取我参与的投票
	 * @param userId
	 * @param searchName
	 * @param startTime
	 * @param endTime
	 * @param unitId
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getMyPolls(String userId,String searchName,String startTime,String endTime,String unitId) throws Exception{
		// Returns polls with ftype 3 or above in which the user has a PollUser row. Unlike the
		// draft and published lists, userId is always bound and "admin" gets no exception. Each
		// appended clause starts with a space, so the pieces join correctly.
		StringBuffer hql = new StringBuffer("");
		hql.append("select a from PollBase a where a.ftype >=3 and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId) ");
		if(StringUtils.isNotBlank(searchName)){
			hql.append(" and a.fname like :searchName");
		}
		if(StringUtils.isNotBlank(startTime)){
			hql.append(" and a.issueDate >= :startTime");
		}
		if(StringUtils.isNotBlank(endTime)){
			hql.append(" and a.issueDate <= :endTime");
		}
		if(StringUtils.isNotBlank(unitId)){
			hql.append(" and a.unitId = :unitId");
		}
		hql.append(" order by a.issueDate desc");
		Query query = this.session.createQuery(hql.toString());
		query.setString("userId", userId);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(StringUtils.isNotBlank(unitId)){
			query.setString("unitId", unitId);
		}
		return query.list();
	}
	
	/**
	 * 获取我参与的投票（分页）
	 * @param userId
	 * @param searchName
	 * @param startTime
	 * @param endTime
	 * @param unitId
	 * @param startRow
	 * @param sortName
	 * @param sortType
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getMyPolls(String userId,String searchName,String startTime,String endTime,String unitId,int startRow,String sortName,String sortType) throws Exception{
		// The paged form of getMyPolls, with the same sort concatenation and fixed page of 20.
		StringBuffer hql = new StringBuffer("");
		hql.append("select a from PollBase a where a.ftype >=3 and  a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId) ");
		if(StringUtils.isNotBlank(searchName)){
			hql.append(" and a.fname like :searchName");
		}
		if(StringUtils.isNotBlank(startTime)){
			hql.append(" and a.issueDate >= :startTime");
		}
		if(StringUtils.isNotBlank(endTime)){
			hql.append(" and a.issueDate <= :endTime");
		}
		if(StringUtils.isNotBlank(unitId)){
			hql.append(" and a.unitId = :unitId");
		}
		hql.append(" order by a." + sortName + " " + sortType);
		Query query = this.session.createQuery(hql.toString());
		query.setString("userId", userId);
		if(StringUtils.isNotBlank(searchName)){
			query.setString("searchName", "%"+searchName+"%");
		}
		if(StringUtils.isNotBlank(startTime)){
			query.setString("startTime", startTime);
		}
		if(StringUtils.isNotBlank(endTime)){
			query.setString("endTime", endTime);
		}
		if(StringUtils.isNotBlank(unitId)){
			query.setString("unitId", unitId);
		}
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}
	
	/**
	 * 获取我参与的投票（查看下一条和上一条）
	 * @param pollId    投票ID
	 * @param userId    用户ID
	 * @param isSueDate 发起时间
	 * @param type      类型（0是上一条数据、1是下一条数据）
	 * @return
	 * @throws Exception
	 */
	public List<PollBase> getMyVotedPolls(String pollId,String userId,String isSueDate,int type,String hasVoted,boolean isMyPool) throws Exception{
		// Finds polls next to the current one. The current poll is always excluded. type 0 returns
		// polls created earlier, newest first; type 1 returns later ones, oldest first, so the
		// first element is the neighbour. isSueDate is compared with createTime. Any other type,
		// or a blank date, adds neither a date filter nor an order.
		StringBuffer hql = new StringBuffer("select a from PollBase a where a.ftype >=3 and a.fid <>:pollId ");
		
		// With isMyPool, only polls created by userId are kept and hasVoted is ignored.
		if(isMyPool){
			hql.append(" and a.userId = :userId ");
		}else {
			// For a non-admin user with a blank hasVoted, the polls the user takes part in are
			// kept. "true" or "false" restrict to PollUser rows with isPolled 1 or 0. An admin
			// user with a blank hasVoted, or any other hasVoted text, adds no user clause and sees
			// all published polls.
			if(StringUtils.isBlank(hasVoted) && !StringUtils.equalsIgnoreCase(userId, "admin")){
				hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId) ");
			}else{
				if("true".equals(hasVoted)){
					hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId and b.isPolled =1) ");
				}
				
				if("false".equals(hasVoted)){
					hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId and b.isPolled =0) ");
				}
			}
		}
		// filterDate repeats the two conditions below, so :isSueDate is bound only when its clause
		// was appended.
		boolean filterDate = (type == 0 || type == 1) && StringUtils.isNotBlank(isSueDate);
		if(type == 0 && StringUtils.isNotBlank(isSueDate)){
			hql.append(" and a.createTime < :isSueDate");
			hql.append(" order by a.createTime desc");
		}
		if(type == 1 && StringUtils.isNotBlank(isSueDate)){
			hql.append(" and a.createTime > :isSueDate");
			hql.append(" order by a.createTime asc");
		}
		Query query = this.session.createQuery(hql.toString());
		query.setString("pollId", pollId);
		if(filterDate){
			query.setString("isSueDate", isSueDate);
		}
		// Because three branches may add :userId, binding checks the built text for it. Any letter
		// case of admin is bound as lowercase "admin". For example, "ADMIN" with hasVoted "true"
		// binds "admin".
		if(hql.indexOf(":userId") != -1 && !StringUtils.equalsIgnoreCase(userId, "admin")){
			query.setString("userId", userId);
		}else if(hql.indexOf(":userId") != -1){
			query.setString("userId", "admin");
		}
		return query.list();
	}

	
	/**
	 * 获取我参与的投票
	 * @param userId
	 * @throws Exception
	 */
	public List<PollBase> getMyVotedPolls(String userId,String hasVoted) throws Exception{
		// Keeps only ftype equal to 3, not 3 and above. The branches match the neighbour query,
		// except that "false" also requires isabstain 0. An admin user with a blank hasVoted gets
		// every ftype 3 poll.
		StringBuffer hql = new StringBuffer("select a from PollBase a where a.ftype =3 ");
		
		if(StringUtils.isBlank(hasVoted) && !StringUtils.equalsIgnoreCase(userId, "admin")){
			hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId) ");
		}else if("true".equals(hasVoted)){
			hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId and b.isPolled =1) ");
		}else if ("false".equals(hasVoted)){
			hql.append(" and a.fid in (select distinct b.pollId from PollUser b where b.userId = :userId and b.isPolled =0 and isabstain=0) ");
		}
		
		Query query = this.session.createQuery(hql.toString());
		// userId is bound only when one of the branches added the :userId clause.
		if(hql.indexOf(":userId") != -1){
			query.setString("userId", userId);
		}
		return query.list();
	}
	/**
	 * 获取所有相关人员
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<PollUser> getAllPollUsers(String userId) throws Exception{
		// Returns every PollUser row of the user, ordered by fid descending.
		String hql = "select a from PollUser a where a.userId = :userId order by a.fid desc";
		Query query = this.session.createQuery(hql);
		query.setString("userId", userId);
		return query.list();
	}
	
	/**
	 * 删除用户选择
	 * @param pollId
	 * @param userId
	 * @throws Exception
	 */
	public void deletePollUserAnswer(String pollId,String userId) throws Exception{
		// Removes all answers of one user on one poll in a single bulk statement.
		String hql = "delete from PollUserAnswer a  where a.pollId =:pollId and a.userId =:userId";
		Query query = this.session.createQuery(hql);
		query.setString("pollId", pollId);
		query.setString("userId", userId);
		query.executeUpdate();
	}
	
	/**
	 * 获得个人投票信息
	 * @param pollId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<PollUserAnswer> getMyPollUserAnswer(String pollId,String userId) throws Exception{
		// Returns one user's answers on one poll, ordered by fid descending.
		String hql = "select a from PollUserAnswer a where a.pollId =:pollId and a.userId =:userId order by a.fid desc";
		Query query = this.session.createQuery(hql);
		query.setString("pollId", pollId);
		query.setString("userId", userId);
		return query.list();
	}
	
	/**
	 *  获取投票信息
	 * @param pollId
	 * @param itemType
	 * @return
	 * @throws Exception
	 */
	public List<PollUserAnswer> getPollUserAnswer(String pollId,String itemType) throws Exception{
		StringBuffer hql = new StringBuffer("");
		// itemType "notchoice" selects answers to items with ftype 1. Any other value, null
		// included, selects answers to items whose ftype is not 1.
		if(StringUtils.equals(itemType, "notchoice")){
			hql.append("select a from PollUserAnswer a where a.itemId in (select distinct fid from PollItem where pollId =:pollId and ftype =1)");
		}else{
			hql.append("select a from PollUserAnswer a where a.itemId in (select distinct fid from PollItem where pollId =:pollId and ftype <>1)");
		}
		hql.append(" order by a.fid desc");
		Query query = this.session.createQuery(hql.toString());
		query.setString("pollId", pollId);
		return query.list();
	}
	
	/**
	 *  获取该投票的所有回答信息
	 * @param pollId
	 * @return
	 * @throws Exception
	 */
	public List<PollUserAnswer> getPollUserAnswer(String pollId) throws Exception{
		StringBuffer hql = new StringBuffer("");
		// Matches answers by their own pollId column rather than through PollItem rows.
		hql.append("select a from PollUserAnswer a where a.pollId =:pollId");
		hql.append(" order by a.fid desc");
		Query query = this.session.createQuery(hql.toString());
		query.setString("pollId", pollId);
		return query.list();
	}
	
	/**
	 * Returns the users whose answers on this poll picked the given option of the given item,
	 * ordered by userNo descending.
	 */
	public List<HrUser> lookPollUsers(String pollId,String itemId,String optionId) throws Exception{
		StringBuffer hql = new StringBuffer("select a from  HrUser a where a.fid in (select userId from PollUserAnswer ");
		hql.append(" where pollId =:pollId and itemId =:itemId and optionId =:optionId");
		hql.append(")");
		hql.append(" order by a.userNo desc");
		Query query = this.session.createQuery(hql.toString());
		query.setString("pollId", pollId);
		query.setString("itemId", itemId);
		query.setString("optionId", optionId);
		return query.list();
	}
	
	/**
	 * Bulk-updates ftype from 3 to 4 for rows with autoEnd 0 whose endDate is at or before now.
	 * The current time is formatted with Constants.simpleDateFormate[1] and compared as text, so
	 * stored endDate values must use the same pattern for the comparison to hold.
	 */
	public void  autoendPoll(){
		String currTime = CommonUtils.format(new Date(), Constants.simpleDateFormate[1]);
		StringBuffer hql = new StringBuffer("update PollBase a set ftype=4 where a.autoEnd=0");
		hql.append(" and a.ftype=3 ");
		hql.append(" and a.endDate <= '").append(currTime).append("'");
		Query query = this.session.createQuery(hql.toString());
		query.executeUpdate();
	}
	
}
