/*
 * Holds one navigation entry: an id, a path, a comma-separated description, a back type, and a
 * list of PreLinkDes alternatives keyed by predecessor id. checkPreLink picks the first
 * alternative whose preId matches the given link's id and stores it as the selected preLink.
 * getPreLink(String) only looks one up. UrlLink prefers the selected preLink's des and backType
 * over this entry's own.
 */
package com.e3.navigation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LinkDes {
	private String id;
	private String path;
	private String des;
	private String backType;
	/**
	 * Starts empty, so addPreLinks works at once; setPreLinks swaps in the caller's list object.
	 */
	private List<PreLinkDes> preLinks=new ArrayList<PreLinkDes>();
	private PreLinkDes preLink;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public List<PreLinkDes> getPreLinks() {
		return preLinks;
	}
	public void setPreLinks(List<PreLinkDes> preLinks) {
		this.preLinks = preLinks;
	}
	public PreLinkDes getPreLink() {
		return preLink;
	}
	public void setPreLink(PreLinkDes preLink) {
		this.preLink = preLink;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDes() {
		return des;
	}
	/**
	 * First match wins. If nothing matches, preLink keeps whatever value it had before, so an
	 * earlier selection stays in place.
	 */
	public void checkPreLink(LinkDes link){
		String preId=link.getId();
		for (PreLinkDes preLink : preLinks) {
			// Compares with String.equals on the stored preId, so every stored preId must be
			// non-null here.
			if (preLink.getPreId().equals(preId)) {
				this.preLink = preLink;
				break;
			}
		}
	}
	public void setDes(String des) {
		this.des = des;
	}
	public void addPreLinks(PreLinkDes preLink) {
		
		this.preLinks.add(preLink);
	}
	/**
	 * Returns null when no entry matches, and leaves the selected preLink unchanged.
	 * StringUtils.equals treats two nulls as equal, so a null linkId matches an entry with a null
	 * preId.
	 */
	public PreLinkDes getPreLink(String linkId){
		PreLinkDes link = null;
		for (PreLinkDes preLink : preLinks) {
			if(StringUtils.equals(preLink.getPreId(), linkId)) {
				link = preLink;
				break;
			}
		}
		return link;
	}
	public String getBackType() {
		return backType;
	}
	public void setBackType(String backType) {
		this.backType = backType;
	}
	
	
}
