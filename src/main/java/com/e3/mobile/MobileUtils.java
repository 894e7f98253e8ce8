/*
 * Builds the text responses of the mobile interface, each a head of type, status and message plus
 * a body array, and checks whether a request may go on. Keys are unquoted, so the output is a
 * JavaScript-style object literal rather than strict JSON. The two check methods write a failed
 * "auth" response themselves and return false, so a caller only has to stop. The list builders
 * produce array text that can be passed in as opSuccess's body.
 */
package com.e3.mobile;

import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.WfAnswer;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MobileUtils {
	
	/**
	 * 校验失败时确定json
	 * @param strType type值
	 * @param strMessage 提示信息
	 * @return
	 */
	public static String opFailed(String strType, String strMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append("{head:{type:\"").append(strType)
		  .append("\",status:\"").append(MobileConstants.MOBILE_STATUS_FAILED)
		  .append("\",message:\"").append(strMessage).append("\"},body:[]}");
		return sb.toString();
	}
	
	/**
	 * 操作成功，不带参时确定json,即返回body:[]
	 * @param strType type值
	 * @param strMessage 提示信息
	 * @return
	 */
	public static String opSuccess(String strType, String strMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append("{head:{type:\"").append(strType)
		  .append("\",status:\"").append(MobileConstants.MOBILE_STATUS_SUCCESS)
		  .append("\",message:\"").append(strMessage).append("\"},body:[]}");
		return sb.toString();
	}
	
	
	public static String opSuccess(String strType, String strMessage, String strBody) {
		String strRet = "";
		strRet = buildSuccessHead(strType, strMessage);
		// Wraps head and body in braces. For example, type "mail_inbox", message "ok" and body
		// "{id:1}" give {head:{type:"mail_inbox",status:"1",message:"ok"},body:[{id:1}]}.
		strRet = new StringBuilder("{").append(strRet)
										.append(",")
										.append(buildSuccessBody(strBody))
										.append("}").toString();
		return strRet; 
	}
	
	private static String buildSuccessHead(String strType, String strMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append("head:{type:\"").append(strType)
		  .append("\",status:\"").append(MobileConstants.MOBILE_STATUS_SUCCESS)
		  .append("\",message:\"").append(strMessage).append("\"}");
		return sb.toString();
	}
	
	private static String buildSuccessBody(String strBody) {
		StringBuffer sb = new StringBuffer();
		// Dropping the quotes next to brackets lets an array that was serialized as a quoted
		// string embed as a real array, so {list:"[1,2]"} becomes {list:[1,2]}. This happens
		// anywhere in the body, text included.
		strBody = StringUtils.replace(strBody, "\"[", "[");
		strBody = StringUtils.replace(strBody, "]\"", "]");
		// A body that doesn't start with "[" is wrapped as a one-element array, and one that does
		// is used as the array itself.
		if(!strBody.startsWith("[")) {
			sb.append("body:[").append(strBody).append("]");
		}
		else {
			sb.append("body:").append(strBody).append("");
		}
		return sb.toString();
	}
	
	/**
	 * 验证请求是否为移动端数据
	 * @param request
	 * @param response
	 */
	public static boolean checkIsMobileRequest(HttpServletRequest request, HttpServletResponse response) {
		String httpAccept = request.getHeader("User-Agent") ;
		
		// A request with no User-Agent header passes. Only a header that is present but lacks
		// "MEP/1.0" (matched in any case, since it is upper-cased first) is refused, and the
		// refusal message echoes the upper-cased header.
		if(httpAccept != null){
			httpAccept = httpAccept.toUpperCase() ;
			if(httpAccept.indexOf("MEP/1.0") == -1){
				ResponseUtil.write(response, MobileUtils.opFailed("auth", "非法的访问" + httpAccept)) ;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 验证用户是否存在
	 * @param userId
	 * @param response
	 */
	public static boolean checkServerNonce(String userId, HttpServletResponse response) {
		try{
			// An unknown user and any exception from the lookup both give the same failure
			// response.
			if(HrCache.getInstance().getUser(userId) == null) {
				ResponseUtil.write(response, MobileUtils.opFailed("auth", "验证失败")) ;
				return false;
			}
		} catch(Exception e) {
			ResponseUtil.write(response, MobileUtils.opFailed("auth", "验证失败")) ;
			return false;
		}
		return true;
	}
	
	public static String getNames(String ids){
			if(ids==null) return null;
			// split drops empty tokens, and a missing user adds only a comma, because its null
			// makes getFname throw. For example, "u1,,u2" splits to u1 and u2; if u2 is unknown
			// the text becomes "A,," (A being u1's name), and the trim cuts it to "A,". null input
			// gives null, and "" gives "".
			String[] Ids = StringUtils.split(ids,",");
			String names ="";
			for (int i = 0; i < Ids.length; i++) {
				try {
					names += HrCache.getInstance().getUser(Ids[i]).getFname()+",";
				} catch (Exception e) {
					names +=",";
				}
			}
			if(names.endsWith(","))names = names.substring(0, names.length()-1);
		 return names;
	}
	
	public static String html2json(String strHtml) {
		// TODO: 正则出字符串 a标签
		return "";
	}
	
	public static String buildAttachString(List<AccessoryBase> Attachs){
		StringBuffer sf=new StringBuffer();
		
		sf.append("[");
		if(Attachs!=null){
			for (int i=0;i<Attachs.size();i++) {
				AccessoryBase attach= Attachs.get(i);
				// The first entry has no leading comma and each later one has one, so there is no
				// trailing comma; a null list gives "[]".
				if(i==0){
					sf.append("{fid:\""+attach.getFid()+"\",filename:\""
									   +SysUtil.formatString(attach.getLogicName())+"\",fsize:\""
									   +attach.getFsize()
									   +"\"}");
				}else{
					sf.append(",{fid:\""+attach.getFid()+"\",filename:\""
									   +SysUtil.formatString(attach.getLogicName())+"\",fsize:\""
									   +attach.getFsize()
									   +"\"}");
				}
			}
		}
		sf.append("]");
		return sf.toString();
	}
	
	
	public static String buildFileString(List<FileBase> fs){
		StringBuffer sf=new StringBuffer();
		sf.append("[");
		if(fs!=null){
			for (int i=0;i<fs.size();i++) {
				FileBase attach= fs.get(i);
				sf.append("{fid:\""+attach.getFid()+"\",filename:\""
								   +SysUtil.formatString(attach.getFileName())+"\",fileid:\""
								   +attach.getFileId()+"\",filetype:\""
								   +attach.getFileType()
								   +"\"}");
				if(i<fs.size()-1)sf.append(",");
			}
		}
		sf.append("]");
		return sf.toString();
	}
	
	public static String buildAnwerString(List<WfAnswer> fs){
		StringBuffer sf=new StringBuffer();
		sf.append("[");
		if(fs!=null){
			for (int i=0;i<fs.size();i++) {
				WfAnswer attach= fs.get(i);
				sf.append("{itemtitle:\""+attach.getItemtitle()+"\",ispass:\""
								   +attach.getIspass()
								   +"\"}");
				if(i<fs.size()-1)sf.append(",");
			}
		}
		sf.append("]");
		return sf.toString();
	}
}
