/*
 * Keeps one shared in-memory copy of HR users and units, filled by HrProxy in init and read by id,
 * by name or pinyin, or when finding a user's leader. getInstance creates the object lazily but
 * loads nothing, so until init runs both maps are empty and the version is null. A built-in admin
 * user sits outside the user map, is attached to the root unit, and is served by getUser for the
 * id "admin".
 */
package com.e3.model.hr;

import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 此hr缓存不仅包含用户和机构信息，还包含用户、机构与项目的关系。
 * 因此可以说是基础数据cache，但为保持命名一致，且主要在hr子系统中
 * 使用，因此命名为HrCache.
 */
public class HrCache
{
	private static final Log log = LogFactory.getLog(HrCache.class);

	/**
	 * Volatile because init swaps in a whole new map rather than editing this one, and readers on
	 * other threads must see the new reference.
	 */
	private volatile Map<String, HrUser> userMap = new HashMap<String, HrUser>();

	private volatile Map<String, HrUnit> unitMap = new HashMap<String, HrUnit>();

	private HrUnit rootUnit = new HrUnit();

	private HrUnit showUnit;

	private HrVersion hrVersion;

	private HrUser admin ;

	private static HrCache hrCache;

	private HrCache()
	{
		rootUnit.setFid("root");
		this.showUnit = new HrUnit();

		// Admin never enters userMap, so getUserByNameOrPinyin and getUserMap cannot return it.
		admin = new HrUser();
		admin.setFid("admin");
		admin.setFname("系统管理员");
	}

	public void init() throws Exception
	{
		HrProxy hrProxy = new HrProxy();
		// Both maps are loaded anew and then put in place, so entries missing from the new load do
		// not survive and lookups meanwhile still find the old ones. rootUnit and showUnit stay the
		// same objects across reloads.
		Map<String, HrUser> users = new HashMap<String, HrUser>();
		Map<String, HrUnit> units = new HashMap<String, HrUnit>();
		hrProxy.initHrCache(users, units, rootUnit, this.showUnit);
		this.userMap = users;
		this.unitMap = units;
		// 需要在根组织下面加上管理员，否则管理员没有institution，会影响其功能。
		Set<HrUnit> rootUnits = new HashSet<HrUnit>();
		rootUnits.add(rootUnit);
		admin.setUnits(rootUnits);
		this.hrVersion = hrProxy.getHrVersion();
	}

	public static synchronized HrCache getInstance()
	{
		if (hrCache == null)
		{
			hrCache = new HrCache();
		}
		return hrCache;
	}

	public HrUnit getUnit(String unitId)
	{
		return unitMap.get(unitId);
	}

	public HrUser getUser(String userId)
	{
		if("admin".equals(userId))
		{
			return admin;
		}
		return userMap.get(userId);
	}

	public HrUser getUserByNameOrPinyin(String name)
	{
		HrUser result = null;
		// Each user is checked by name, then by pinyin, and the first hit wins. HashMap order is
		// unspecified, so with duplicate names the returned user is arbitrary. A null name matches
		// a user whose name or pinyin is null.
		for(HrUser user:userMap.values())
		{
			if(StringUtils.equals(name, user.getFname()))
			{
				result = user;
				break;
			}
			if(StringUtils.equals(name, user.getPinyin()))
			{
				result = user;
				break;
			}
		}
		return result;
	}

	public Map<String, HrUser> getUserMap()
	{
		return this.userMap;
	}

	public Map<String, HrUnit> getUnitMap()
	{
		return unitMap;
	}

	/**
	 * 取直属领导。
	 * 如果本组织负责人和上级的组织负责人不是同一人，那么直接上级就是上级组织
	 * 的负责人。
	 * 如果本组织负责人和上级的组织负责人是同一人，那么直接上级就是上级的上级组
	 * 织负责人。
	 * @param unitId
	 */
	public HrUser getUserLeader(String userId, String unitId, boolean allowDuplicate)
	{
		// unitId must name a cached unit, because the next line dereferences the result.
		HrUnit unit = getUnit(unitId);
		String masterId = unit.getMasterUserId();
		if (masterId == null)
		{
			return null;
		}

		if (masterId.equals(userId))
		{
			HrUnit parentUnit = getUnit(unit.getReportUnitId());
			if (parentUnit == null)
			{
				return getUser(masterId);
			}
			String parentUnitMasterId = parentUnit.getMasterUserId();

			// Example: user A heads unit X and its parent Y is also headed by A. With
			// allowDuplicate false, the call repeats on Y and gives the head of Y's parent, or A
			// when Y has no parent. With allowDuplicate true, it returns A's own record.
			if (!StringUtils.equalsIgnoreCase(masterId, parentUnitMasterId)
					|| allowDuplicate)
			{
				return getUser(parentUnitMasterId);
			}
			else
			{
				return getUserLeader(masterId, parentUnit.getFid(), false);
			}

		}

		return getUser(masterId);
	}

	public HrVersion getHrVersion()
	{
		return hrVersion;
	}

}
