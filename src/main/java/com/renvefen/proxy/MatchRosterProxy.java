/*
 * Reads and replaces the HR roster of units, users and unit-user links through MatchRosterDao,
 * with one SessionUtil session per call closed in finally. saveHrData swaps the whole roster and
 * its version in one transaction. Single users are read through CommonDao and updated in a
 * transaction of their own.
 */
package com.renvefen.proxy;

import com.renvefen.dao.MatchRosterDao;
import com.renvefen.db.CommonDao;
import com.renvefen.db.SessionUtil;
import com.renvefen.hbm.HrUnit;
import com.renvefen.hbm.HrUnitUser;
import com.renvefen.hbm.HrUser;

import java.util.List;

import org.hibernate.Session;

/**
 * for Dao opration
 */
public class MatchRosterProxy {

    public List<HrUnit> getAllUnits() throws Exception {
        // The session is opened before the try; the finally closes it once the DAO call returns or
        // throws.
        Session session = SessionUtil.getSession();
        try {
            MatchRosterDao dao = new MatchRosterDao(session);
            return dao.getAllUnits();
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public List<HrUser> getAllUsers() throws Exception {
        Session session = SessionUtil.getSession();
        try {
            MatchRosterDao dao = new MatchRosterDao(session);
            return dao.getAllUsers();
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public List<HrUnitUser> getAllUnitUsers() throws Exception {
        Session session = SessionUtil.getSession();
        try {
            MatchRosterDao dao = new MatchRosterDao(session);
            return dao.getAllUnitUsers();
        } catch (Exception e) {
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public void saveHrData(List<HrUnit> units, List<HrUser> users, List<HrUnitUser> unitUsers, String newVersion) throws Exception {
        // Replace-all: every unit, user and link row is deleted, the given lists are saved, then
        // the version is set. Commit happens only after all of this, so a failure rolls back to
        // the previous roster and version.
        Session session = SessionUtil.getTransactSession();
        try {
            MatchRosterDao dao = new MatchRosterDao(session);
            //delete all old data
            dao.deleteAllUnit();
            dao.deleteAllUser();
            dao.deleteAllUnitUser();

            //save new data to db
            for (HrUnit unit : units) {
                // Units are saved before users and links; empty lists leave the tables empty after
                // the deletes.
                dao.save(unit);
            }
            for (HrUser user : users) {
                dao.save(user);
            }
            for (HrUnitUser unitUser : unitUsers) {
                dao.save(unitUser);
            }
            //update hruserversion
            dao.updateHrVersion(newVersion);
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }

    public HrUser getHrUserById(String fid) {
        CommonDao dao = new CommonDao();
        // Goes through CommonDao rather than through a SessionUtil session opened here.
        return (HrUser) dao.getObjectById(HrUser.class, fid);
    }

    public void updateHrUser(HrUser user) throws Exception {
        Session session = SessionUtil.getTransactSession();
        try {
            MatchRosterDao dao = new MatchRosterDao(session);
            dao.update(user);
            SessionUtil.commitTransaction();
        } catch (Exception e) {
            SessionUtil.rollbackTransaction();
            throw e;
        } finally {
            SessionUtil.closeSession();
        }
    }
}
