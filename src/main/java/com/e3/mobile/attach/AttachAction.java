/*
 * Streams a stored attachment to the client as a file download. The `down` method looks up the
 * attachment record by the `attach_id` request parameter and resolves the record's stored path to
 * a file on disk. It then hands that file, together with the record's logical name, to
 * `ResponseUtil.downloadFile`.
 */
package com.e3.mobile.attach;

import com.e3.config.ServerConfig;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AttachAction extends DispatchAction {
	
	public ActionForward down(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String acid = request.getParameter("attach_id");
		try {
			response.reset(); // 重置响应流*注意设置contenttype之前要重置*
			UploadProxy sp = new UploadProxy();
			AccessoryBase accessoryBase = sp.getAccessoryById(acid);
			String logicname = accessoryBase.getLogicName();
			String filePath= accessoryBase.getFilePath();
			
			// The stored path is tried exactly as saved first. If no file is there, it is retried
			// with `ServerConfig.HOMEPATH` prepended by plain string concatenation, with no
			// separator added, so both absolute and home-relative stored paths can resolve.
			File upFile = new File(filePath);
			if(!upFile.exists()){
				filePath = ServerConfig.HOMEPATH + filePath;
				upFile = new File(filePath);
				if(!upFile.exists()){
					// When neither path exists, the method returns without writing anything to the
					// reset response.
					return null;
				}
			}
			ResponseUtil.downloadFile(response, upFile, logicname);
		} catch (Exception e) {			
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// The method returns a null forward in every case, because any output has already gone
		// straight to the response rather than through a view.
		return null;
	}
	
}
