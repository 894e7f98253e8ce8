/*
 * Runs the group-related MatchGroupDao calls, each inside its own Hibernate session taken from
 * SessionUtil and closed in a finally block. Reads open a plain session. Writes open a
 * transactional one, commit at the end, and on any exception roll back and rethrow, so a failed
 * call leaves none of its changes. Each DAO is built on the session of one call and is not kept
 * between calls.
 */
package com.renvefen.proxy;

import com.renvefen.dao.MatchGroupDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.hbm.GroupVersion;
import com.renvefen.manager.MatchConnectionManager;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * for dao opration
 */
public class MatchGroupProxy {

    /**
     * 获取用户的所有群
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public List<GroupBase> getGroups(String userId) throws Exception {
        // The catch only rethrows; the finally still closes the session whether the query succeeds
        // or fails.
        try {
            Session session = SessionUtil.getSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            return dao.getGroups(userId);
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }


    public GroupBase getGroup(String groupId) throws Exception {
        try {
            Session session = SessionUtil.getSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            return dao.getGroup(groupId);
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * 获取群里的所有用户
     *
     * @param groupId
     * @return
     * @throws Exception
     */
    public List<GroupUser> getGroupUser(String groupId) throws Exception {
        try {
            Session session = SessionUtil.getSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            return dao.getGroupUser(groupId);
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * 获取群版本
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public GroupVersion getGroupVersion(String userId) throws Exception {
        try {
            Session session = SessionUtil.getSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            return dao.getGroupVersion(userId);
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * 保存群版本
     *
     * @param groupVersion
     * @throws Exception
     */
    public void saveGroupVersion(GroupVersion groupVersion) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            dao.save(groupVersion);

            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * 更新群版本
     *
     * @param groupVersion
     * @throws Exception
     */
    public void updateGroupVersion(GroupVersion groupVersion) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            dao.update(groupVersion);

            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * 保存群和群人员
     *
     * @param groups
     * @param groupVersion
     * @param userId
     * @throws Exception
     */
    public void saveGroupUser(List<Element> groups, GroupVersion groupVersion, String userId) throws Exception {
        try {
            // The whole replacement runs in one transaction: if any step below throws, the
            // deletions are rolled back too and the user's old groups remain.
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);

            //delete all old data for current user
            List<GroupBase> oldGroups = dao.getGroups(userId);
            // Memberships are deleted group by group before the group rows themselves are deleted.
            for (GroupBase group : oldGroups) {
                dao.deleteGroupUser(group.getFid());
            }

            dao.deleteGroupBase(userId);

            // Evicts the entities loaded by getGroups, so new GroupBase objects that reuse an old
            // fid are not held in the session alongside the old instances.
            session.clear();

            //save all new data to db
            for (Element groupE : groups) {
                GroupBase groupBase = new GroupBase();
                // Each group element supplies fid, findex and fname attributes. For example, a
                // group with fid "g1", findex "2" and user children u1 and u2 yields one GroupBase
                // g1 with index 2 and two GroupUser rows linking g1 to u1 and u2.
                groupBase.setFid(groupE.attributeValue("fid"));
                // The creator comes from the connection held by MatchConnectionManager, not from
                // the userId argument.
                groupBase.setCreaterId(MatchConnectionManager.getInstance().getSparkConn().getUserId());  //创建用户的ID
                // A missing or non-numeric findex throws NumberFormatException, which rolls back
                // the whole replacement.
                groupBase.setFindex(Integer.parseInt(groupE.attributeValue("findex")));
                groupBase.setFname(groupE.attributeValue("fname"));
                dao.save(groupBase);

                List<Element> users = groupE.elements("user");
                for (Element userE : users) {
                    GroupUser groupUser = new GroupUser();
                    // Membership rows get a fresh random key; the user is identified by the user
                    // element's fid attribute.
                    groupUser.setFid(UUID.randomUUID().toString());
                    groupUser.setGroupId(groupBase.getFid());
                    groupUser.setUserId(userE.attributeValue("fid"));
                    dao.save(groupUser);
                }
            }

            //save group version data to db after saving all groups data
            dao.update(groupVersion);

            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public void saveGroupBase(GroupBase groupBase) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            dao.save(groupBase);
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public void deleteGroupBase(String fid, String userId) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            // StringUtils.split drops empty tokens, so "g1,,g2" deletes two groups; all deletions
            // commit together or not at all.
            String[] fids = StringUtils.split(fid, ",");
            for (String groupId : fids) {
                GroupBase groupBase = dao.getGroup(groupId);
                dao.delete(groupBase);
            }
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public void updateGroupBase(GroupBase groupBase) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            dao.update(groupBase);
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * @param groupUsers //need to insert data for a group, also the group have some data in db, so we must
     *                   delete all old data first
     * @throws Exception
     */
    public void saveFullGroupUser(List<GroupUser> groupUsers, String groupId, String userId) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);

            // The delete and the inserts share one transaction, so a failed insert rolls back the
            // delete and the old members remain.
            dao.deleteGroupUser(groupId);
            for (GroupUser groupUser : groupUsers) {
                dao.save(groupUser);
            }

            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    /**
     * Unlike saveFullGroupUser, this adds the given members without deleting existing ones.
     */
    public void saveGroupUser(List<GroupUser> groupUsers, String groupId, String userId) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);

            for (GroupUser groupUser : groupUsers) {
                dao.save(groupUser);
            }

            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public void deleteGroupUser(String groupUserId, String userId) throws Exception {
        try {
            Session session = SessionUtil.getTransactSession();
            MatchGroupDao dao = new MatchGroupDao(session);
            // Takes comma-separated pairs split on a colon. For example, "a:b,c:d" makes two
            // lookups, getGroupUser("a","b") and getGroupUser("c","d"), and deletes each result in
            // the same transaction.
            String[] groupUserIds = StringUtils.split(groupUserId, ",");
            for (String tmpId : groupUserIds) {
                // An entry without a colon leaves param[1] out of range; the exception rolls back
                // every deletion made so far in this call.
                String[] param = StringUtils.split(tmpId, ":");
                GroupUser groupUser = dao.getGroupUser(param[0], param[1]);
                dao.delete(groupUser);
            }
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

}
