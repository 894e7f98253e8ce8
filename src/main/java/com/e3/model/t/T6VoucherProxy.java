/*
 * Reads and saves voucher callback records by delegating to a new WorkflowProxy on each call; this
 * class keeps no state.
 */
package com.e3.model.t;

import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.VoucherCallback;

/**
 * T6凭证回写记录，数据在E3库中，由WorkflowProxy读写
 */
public class T6VoucherProxy {

	/**
	 * 流程的凭证回写记录，没有时为null
	 */
	public VoucherCallback getVoucherCallbackByWfId(String wfId) throws Exception {
		return new WorkflowProxy().getVoucherCallbackByWfid(wfId);
	}

	public void saveT6Voucher(VoucherCallback voucherCallback) throws Exception {
		new WorkflowProxy().saveObject(voucherCallback);
	}
}
