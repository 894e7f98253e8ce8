/*
 * Turns a comma-separated list of user ids, after placeholder substitution, into one span per
 * non-blank id, each showing that user's name from HrCache. The spans are joined by a full-width
 * comma. The current user's own id and users whose state is false get a plain span. Every other
 * user gets a persontooltip span that carries personid and personname and has a dashed underline.
 * An empty userIds writes nothing.
 */
package com.e3.taglibs;

import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;
import com.e3.utils.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersonTipTag extends HtmlTag {
	private static final long serialVersionUID = -9217171980836868935L;

	private static final Log log = LogFactory.getLog(PersonTipTag.class);

	private String userIds;

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	@Override
	protected String getHtml() throws Exception {
		StringBuffer sb = new StringBuffer();
		if (StringUtils.isEmpty(userIds)) {
			return "";
		}
		String userId = RequestUtil.getUserId((HttpServletRequest) pageContext.getRequest());
		
		log.debug("PersonTip  userIds : " + userIds);
		String _fids = parseValue(userIds);
		log.debug("PersonTip  _fids : " + _fids);
		String[] fidArray = _fids.split(",");
		log.debug(fidArray.length);
		for (int i = 0; i < fidArray.length; i++) {
			String fid = fidArray[i];
			if (StringUtils.isBlank(fid)) {
				continue;
			}
			// The separator goes before every span except the first, so skipped blank ids add no
			// extra commas; "a,,b" gives two spans and one separator.
			if (sb.length() > 0) {
				sb.append("，");
			}
			String fname = "";
			boolean userState = false;
			// A lookup that throws leaves the name empty and userState false, so an unknown id is
			// rendered as a plain span with no text.
			try {
				HrUser user = HrCache.getInstance().getUser(fid);
				fname = user.getFname();
				userState = user.getState();
			} catch (Exception e) {
				fname = "";
			}

			if (StringUtils.equals(userId, fid) || !userState) {
				if (StringUtils.isNotEmpty(style)) {
					sb.append("<span style=\"").append(style).append("\">").append(fname).append("</span>");
				} else {
					sb.append("<span style=\"color:#B3B3B3;\">")
					   .append(fname)
					   .append("</span>");
				}
			} else {
				sb.append("<span class=\"persontooltip\" personid=\"").append(fid).append("\" personname=\"")
						.append(fname);
				if (StringUtils.isNotEmpty(style)) {
					sb.append("\" style=\"").append(style).append(";border-bottom: 1px #777777 dashed;cursor:hand\">");
				} else {
					sb.append("\" style=\"color:#B3B3B3;border-bottom: 1px #777777 dashed;cursor:hand\">");
				}
				sb.append(fname).append("</span>");
			}
		}
		return sb.toString();
	}

}
