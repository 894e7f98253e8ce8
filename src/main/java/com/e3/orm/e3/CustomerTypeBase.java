/*
 * Customer category owned by userId that carries its customers as a Set; the set starts empty, so
 * addCustomer works on a new instance.
 */
package com.e3.orm.e3;

import java.util.HashSet;
import java.util.Set;

/**
 * 客户类别
 */
public class CustomerTypeBase {
	private String fid;

	private String fname;

	private String userId;

	/**
	 * A HashSet using CustomerBase's identity equality: adding the same object twice keeps one
	 * entry, but two separate objects with the same fid are both kept.
	 */
	private Set<CustomerBase> customerSet = new HashSet<CustomerBase>(); // 该类别的客户

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Set<CustomerBase> getCustomerSet() {
		return customerSet;
	}

	public void setCustomerSet(Set<CustomerBase> customerSet) {
		this.customerSet = customerSet;
	}

	/**
	 * Adds to whatever set is current; after setCustomerSet(null) this call throws
	 * NullPointerException.
	 */
	public void addCustomer(CustomerBase customer) {
		customerSet.add(customer);
	}
}
