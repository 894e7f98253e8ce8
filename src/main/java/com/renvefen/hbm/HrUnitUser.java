/*
 * Builds a read-only record of one person's post in one unit from the attribute values of a dom4j
 * element. The two date attributes become Date objects and the isused attribute becomes a boolean.
 */
package com.renvefen.hbm;

import com.e3.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Match本地通讯录中人员与单位的任职关系，由Zipper通讯录中的unituser结点生成
 */
public class HrUnitUser {
	private String fid;
	private String unitId;
	private String userId;
	private String positionId;
	private String positionName;
	private Date startDate;
	private Date endDate;
	private boolean isUsed;

	/**
	 * Package-private no-argument constructor that leaves every field null or false.
	 */
	HrUnitUser() {
	}

	/**
	 * 空的startdate、enddate得到null
	 */
	public HrUnitUser(Element element) throws ParseException {
		this.fid = element.attributeValue("fid");
		this.unitId = element.attributeValue("unitid");
		this.userId = element.attributeValue("userid");
		this.positionId = element.attributeValue("positionid");
		this.positionName = element.attributeValue("positionname");
		this.startDate = parse(element.attributeValue("startdate"));
		this.endDate = parse(element.attributeValue("enddate"));
		// Boolean.parseBoolean yields true only for the text true in any letter case; a missing or
		// other value gives false.
		this.isUsed = Boolean.parseBoolean(element.attributeValue("isused"));
	}

	private static Date parse(String date) throws ParseException {
		// A new SimpleDateFormat is made on every call because SimpleDateFormat holds mutable
		// state and must not be shared between threads.
		return StringUtils.isBlank(date) ? null : new SimpleDateFormat(Constants.simpleDateFormate[1]).parse(date);
	}

	public String getFid() {
		return fid;
	}

	public String getUnitId() {
		return unitId;
	}

	public String getUserId() {
		return userId;
	}

	public String getPositionId() {
		return positionId;
	}

	public String getPositionName() {
		return positionName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public boolean getIsUsed() {
		return isUsed;
	}
}
