/*
 * Carries four on/off switches for which follow-up documents to generate. The fields are primitive
 * booleans, so each is false until its setter is called, and they are package-private, so classes
 * in this package can also read them directly.
 */
package com.e3.orm.t6;

public class OrderControl {
	/**
	 * 是否生成付款凭证
	 */
	boolean hasVoucher;
	/**
	 * 是否生成销售发票
	 */
	boolean hasSale;
	/**
	 * 是否生成销售出库单
	 */
	boolean hasQuSale;
	/**
	 * 是否生成采购收货单
	 */
	boolean hasPuVoucher;
	public boolean isHasVoucher() {
		return hasVoucher;
	}
	public void setHasVoucher(boolean hasVoucher) {
		this.hasVoucher = hasVoucher;
	}
	
	public boolean isHasSale() {
		return hasSale;
	}
	public void setHasSale(boolean hasSale) {
		this.hasSale = hasSale;
	}
	public boolean isHasQuSale() {
		return hasQuSale;
	}
	public void setHasQuSale(boolean hasQuSale) {
		this.hasQuSale = hasQuSale;
	}
	
	public boolean isHasPuVoucher() {
		return hasPuVoucher;
	}
	public void setHasPuVoucher(boolean hasPuVoucher) {
		this.hasPuVoucher = hasPuVoucher;
	}
	

}
