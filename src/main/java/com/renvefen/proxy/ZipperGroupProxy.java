/*
 * Friend-group storage over ZipperGroupDao. Reads open a plain session and close it in finally.
 * Every write runs through inTransaction, which commits on success, rolls back and rethrows on
 * failure, and always closes the session. Comma-separated id lists are split with
 * StringUtils.split, which drops empty tokens.
 */
package com.renvefen.proxy;

import com.renvefen.dao.ZipperGroupDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.hbm.GroupVersion;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Zipper上的好友分组，每个修改在自己的事务中完成
 */
public class ZipperGroupProxy {

	/**
	 * Body of one transaction; it receives the DAO bound to the transactional session.
	 */
	private interface Work {
		void run(ZipperGroupDao dao) throws Exception;
	}

	private void inTransaction(Work work) throws Exception {
		try {
			// Commit runs only after the whole body returns, so a batch is committed or rolled
			// back as one.
			work.run(new ZipperGroupDao(SessionUtil.getTransactSession()));
			SessionUtil.commitTransaction();
		} catch (Exception e) {
			SessionUtil.rollbackTransaction();
			throw e;
		} finally {
			SessionUtil.closeSession();
		}
	}

	public List<GroupBase> getGroups(String userId) throws Exception {
		try {
			return new ZipperGroupDao(SessionUtil.getSession()).getGroups(userId);
		} finally {
			SessionUtil.closeSession();
		}
	}

	public List<GroupUser> getGroupUser(String groupId) throws Exception {
		try {
			return new ZipperGroupDao(SessionUtil.getSession()).getGroupUsers(groupId);
		} finally {
			SessionUtil.closeSession();
		}
	}

	/**
	 * 没有版本的用户得到一个新的版本defaultVersion
	 */
	public GroupVersion getGroupVersion(final String userId, final String defaultVersion) throws Exception {
		// One-slot array, so the lambda, which can capture only effectively final locals, can pass
		// its result back.
		final GroupVersion[] version = new GroupVersion[1];
		inTransaction(dao -> {
			version[0] = dao.getGroupVersion(userId);
			// With no row yet, this creates one with a random fid and the given default, so later
			// calls find it.
			if (version[0] == null) {
				version[0] = new GroupVersion();
				version[0].setFid(UUID.randomUUID().toString());
				version[0].setUserId(userId);
				version[0].setVersion(defaultVersion);
				dao.save(version[0]);
			}
		});
		return version[0];
	}

	public void saveGroupBase(GroupBase groupBase) throws Exception {
		inTransaction(dao -> dao.save(groupBase));
	}

	public void updateGroupBase(String groupId, String fname, int findex) throws Exception {
		inTransaction(dao -> {
			GroupBase groupBase = dao.getGroup(groupId);
			groupBase.setFname(fname);
			groupBase.setFindex(findex);
			dao.update(groupBase);
		});
	}

	/**
	 * groupIds以逗号分隔，分组的成员一起删除
	 */
	public void deleteGroupBase(String groupIds) throws Exception {
		inTransaction(dao -> {
			for (String groupId : StringUtils.split(groupIds, ",")) {
				// Members are removed before the group row itself.
				dao.deleteGroupUser(groupId);
				dao.delete(dao.getGroup(groupId));
			}
		});
	}

	/**
	 * @param userIds 以逗号分隔
	 * @param replace true时先删除分组原有的成员
	 */
	public void saveGroupUser(String groupId, String userIds, boolean replace) throws Exception {
		inTransaction(dao -> {
			if (replace) {
				// With replace, the old members are deleted in the same transaction, so a failure
				// in the loop below leaves them in place.
				dao.deleteGroupUser(groupId);
			}
			for (String userId : StringUtils.split(userIds, ",")) {
				GroupUser groupUser = new GroupUser();
				groupUser.setFid(UUID.randomUUID().toString());
				groupUser.setGroupId(groupId);
				groupUser.setUserId(userId);
				dao.save(groupUser);
			}
		});
	}

	/**
	 * @param groupUserIds 以逗号分隔的“分组id:成员id”
	 */
	public void deleteGroupUser(String groupUserIds) throws Exception {
		inTransaction(dao -> {
			for (String groupUserId : StringUtils.split(groupUserIds, ",")) {
				// Each token must contain a colon; otherwise param[1] throws
				// ArrayIndexOutOfBoundsException and the whole batch rolls back. For example,
				// "g1:u1,g1:u2" deletes two rows.
				String[] param = StringUtils.split(groupUserId, ":");
				dao.delete(dao.getGroupUser(param[0], param[1]));
			}
		});
	}

	/**
	 * 从createrId建的所有分组中删除成员groupUserId
	 */
	public void deleteGroupUserOfCreater(String groupUserId, String createrId) throws Exception {
		inTransaction(dao -> dao.deleteGroupUser(groupUserId, createrId));
	}
}
