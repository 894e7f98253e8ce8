/*
 * Mutable internal-mail record holding title, body text, the sender, and three pairs of recipient
 * id and name strings, plus flags and times for drafting and timed sending. Mail rows reference
 * it, and it keeps two collections: attached InMailAffixation objects and AccessoryBase
 * attachments. The full constructor sets the scalar fields only; the affixation set starts empty
 * and the accessory set starts null. Nothing here keeps the derived flags consistent with the
 * collections.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 内部邮件
 */
public class InMailBase {
	private String fid;

	private String ftitle;

	private String content;

	private String sender;

	/**
	 * Several ids packed into one String; the separator is whatever the callers use.
	 */
	private String recieverIds;

	/**
	 * Parallel to recieverIds, but nothing here keeps the ids and names aligned in count or order.
	 */
	private String recieverNames;

	/**
	 * The ccids/ccnames, bcids/bcnames and acids/acnames pairs follow the same
	 * id-string-plus-name-string pattern, with no alignment checks.
	 */
	private String ccids;

	private String ccnames;

	private String bcids;

	private String bcnames;

	private String acids;

	private String acnames;

	/**
	 * Primitive, so it is never null and defaults to false; the Boolean fields below can also be
	 * null, which gives them a third, unset state.
	 */
	private boolean isDraft;

	private Boolean isSaveOutVolver;

	private Boolean isImportant;

	private Boolean recieveFlag;

	private Date saveTime;

	/**
	 * Independent of onTime: a true value with onTime left null is not rejected here.
	 */
	private Boolean onTimeSend;

	private Date onTime;

	/**
	 * A separate flag from inMailAccessorySet; setting one does not update the other.
	 */
	private boolean hasAccessory;

	/**
	 * Held separately from content; neither is derived from the other here.
	 */
	private String realContent;

	/**
	 * Created eagerly so addInMailAffixationSet works on a fresh object.
	 */
	private Set<InMailAffixation> inMailAffixationSet = new HashSet<InMailAffixation>(); // 转发附带的邮件

	/**
	 * Unlike the affixation set this starts null, so callers must check it before iterating.
	 */
	private Set<AccessoryBase> inMailAccessorySet; // 附件

	public InMailBase() {
	}

	/**
	 * Takes every scalar field in declaration order but neither collection, leaving the affixation
	 * set empty and the accessory set null.
	 */
	public InMailBase(String fid, String ftitle, String content, String sender, String recieverIds, String recieverNames, String ccids, String ccnames, String bcids, String bcnames, String acids, String acnames, boolean isDraft, Boolean isSaveOutVolver, Boolean isImportant, Boolean recieveFlag, Date saveTime, Boolean onTimeSend, Date onTime, boolean hasAccessory, String realContent) {
		this.fid = fid;
		this.ftitle = ftitle;
		this.content = content;
		this.sender = sender;
		this.recieverIds = recieverIds;
		this.recieverNames = recieverNames;
		this.ccids = ccids;
		this.ccnames = ccnames;
		this.bcids = bcids;
		this.bcnames = bcnames;
		this.acids = acids;
		this.acnames = acnames;
		this.isDraft = isDraft;
		this.isSaveOutVolver = isSaveOutVolver;
		this.isImportant = isImportant;
		this.recieveFlag = recieveFlag;
		this.saveTime = saveTime;
		this.onTimeSend = onTimeSend;
		this.onTime = onTime;
		this.hasAccessory = hasAccessory;
		this.realContent = realContent;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecieverIds() {
		return recieverIds;
	}

	public void setRecieverIds(String recieverIds) {
		this.recieverIds = recieverIds;
	}

	public String getRecieverNames() {
		return recieverNames;
	}

	public void setRecieverNames(String recieverNames) {
		this.recieverNames = recieverNames;
	}

	public String getCcids() {
		return ccids;
	}

	public void setCcids(String ccids) {
		this.ccids = ccids;
	}

	public String getCcnames() {
		return ccnames;
	}

	public void setCcnames(String ccnames) {
		this.ccnames = ccnames;
	}

	public String getBcids() {
		return bcids;
	}

	public void setBcids(String bcids) {
		this.bcids = bcids;
	}

	public String getBcnames() {
		return bcnames;
	}

	public void setBcnames(String bcnames) {
		this.bcnames = bcnames;
	}

	public String getAcids() {
		return acids;
	}

	public void setAcids(String acids) {
		this.acids = acids;
	}

	public String getAcnames() {
		return acnames;
	}

	public void setAcnames(String acnames) {
		this.acnames = acnames;
	}

	public boolean getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}

	public Boolean getIsSaveOutVolver() {
		return isSaveOutVolver;
	}

	public void setIsSaveOutVolver(Boolean isSaveOutVolver) {
		this.isSaveOutVolver = isSaveOutVolver;
	}

	public Boolean getIsImportant() {
		return isImportant;
	}

	public void setIsImportant(Boolean isImportant) {
		this.isImportant = isImportant;
	}

	public Boolean getRecieveFlag() {
		return recieveFlag;
	}

	public void setRecieveFlag(Boolean recieveFlag) {
		this.recieveFlag = recieveFlag;
	}

	public Date getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Date saveTime) {
		this.saveTime = saveTime;
	}

	public Boolean getOnTimeSend() {
		return onTimeSend;
	}

	public void setOnTimeSend(Boolean onTimeSend) {
		this.onTimeSend = onTimeSend;
	}

	public Date getOnTime() {
		return onTime;
	}

	public void setOnTime(Date onTime) {
		this.onTime = onTime;
	}

	public boolean getHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public String getRealContent() {
		return realContent;
	}

	public void setRealContent(String realContent) {
		this.realContent = realContent;
	}

	public Set<InMailAffixation> getInMailAffixationSet() {
		return inMailAffixationSet;
	}

	public void setInMailAffixationSet(Set<InMailAffixation> inMailAffixationSet) {
		this.inMailAffixationSet = inMailAffixationSet;
	}

	/**
	 * InMailAffixation does not override equals or hashCode, so two objects with the same fid are
	 * both kept; if setInMailAffixationSet stored null, this throws NullPointerException.
	 */
	public void addInMailAffixationSet(InMailAffixation inMailAffixation) {
		inMailAffixationSet.add(inMailAffixation);
	}

	public Set<AccessoryBase> getInMailAccessorySet() {
		return inMailAccessorySet;
	}

	public void setInMailAccessorySet(Set<AccessoryBase> inMailAccessorySet) {
		this.inMailAccessorySet = inMailAccessorySet;
	}
}
