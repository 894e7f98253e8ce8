/*
 * Renders the attachments linked to the request's refId as an HTML fragment and writes it straight
 * to the response. Each attachment becomes a javascript download link carrying its fid, followed
 * by its size. The fragment, or the fallback text, is the whole reply, so the handler returns no
 * forward.
 */
package com.e3.model.accessory;

import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AccessoryAction extends DispatchAction {

	private static final Log log = LogFactory.getLog(AccessoryAction.class);
	
	public ActionForward findAccessory(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Stays the reply when the lookup returns null, returns an empty list, or throws.
		String returnData = "附件加载失败";
		log.debug("开始查看附件");
		String refId = request.getParameter("refId");
		StringBuffer accessoryHtml = new StringBuffer();
		UploadProxy proxy = new UploadProxy();
		try {
			List<AccessoryBase> accessorys = proxy.getAccessorys(refId);
			log.debug("accessorys'size : " + (accessorys == null ? 0 : accessorys.size()));
			if(accessorys != null && accessorys.size() > 0){
				for(int i=0; i<accessorys.size(); i++){
					AccessoryBase accessory = accessorys.get(i);
					// The display name is HTML-escaped before insertion; the fid is placed inside
					// the download call unescaped.
					accessoryHtml.append("<a href='javascript:download(\"")
					.append(accessory.getFid()).append("\")'>")
					.append(StringEscapeUtils.escapeHtml(accessory.getLogicName())).append("</a>")
					.append("&nbsp;&nbsp;(").append(accessory.getFsize()).append(")");
					// Separators go only between entries: three attachments yield two br tags,
					// with none trailing.
					if(i<accessorys.size()-1){
						accessoryHtml.append("<br/>");
					}
				}
				returnData = accessoryHtml.toString();
			}
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		ResponseUtil.write(response, returnData);
		return null;
	}

}
