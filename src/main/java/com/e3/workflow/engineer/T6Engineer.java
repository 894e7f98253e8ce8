/*
 * Variant engine registered as "t6" that repeats the base finish, stop and restart status writes
 * and then also updates a related order through T6FlowProxy. The order update runs only after the
 * workflow record is saved, and its failures are logged and swallowed, so the workflow status
 * change stands even when the order update fails. pause and every other action are inherited
 * unchanged.
 */
package com.e3.workflow.engineer;

import com.e3.model.t.T6FlowProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class T6Engineer extends E3Engineer {
	private static final Log log = LogFactory.getLog(T6Engineer.class);
	private String id = "t6";

	public String getID() {
		return this.id;
	}

	@Override
	public void finish() throws Exception {
		instance.getWfInstance().setFstatus(5);
		instance.setStatus(5);

		WorkflowProxy proxy = new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());

		// Any exception from the order update is logged only; the caller sees success.
		try {
			// 修改订单状态
			T6FlowProxy t6proxy = new T6FlowProxy();
			t6proxy.updateT6Order(instance.getWfInstance());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	@Override
	public void stop() throws Exception {
		instance.getWfInstance().setFstatus(4);
		instance.setStatus(4);

		WorkflowProxy proxy = new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());

		try {
			// 修改订单状态
			T6FlowProxy t6proxy = new T6FlowProxy();
			t6proxy.updateT6Order(instance.getWfInstance());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

	}

	@Override
	public void restart() throws Exception {
		instance.getWfInstance().setFstatus(3);
		instance.setStatus(3);

		WorkflowProxy proxy = new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());

		try {
			T6FlowProxy t6proxy = new T6FlowProxy();
			t6proxy.updateT6Order(instance.getWfInstance());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}
