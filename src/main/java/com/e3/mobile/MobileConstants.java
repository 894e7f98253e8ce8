/*
 * Names the "type" strings that label each kind of mobile request and response, and the numeric
 * status codes that MobileUtils writes into the head of every response it builds.
 */
package com.e3.mobile;

public class MobileConstants {
	
	/**
	 * MobileUtils' request check and user check write the literal "auth" as the type of every
	 * rejection they send.
	 */
	public static final String MOBILE_TYPE_AUTH = "auth";
	
	public static final String MOBILE_TYPE_MAIL_SEND = "mail_send";
	
	public static final String MOBILE_TYPE_MAIL_INBOX = "mail_inbox";
	public static final String MOBILE_TYPE_MAIL_OUBOX = "mail_oubox";
	public static final String MOBILE_TYPE_MAIL_DETAIL = "mail_detail";
	public static final String MOBILE_TYPE_CONTACT_CATEGORY_PUB = "contact_category_pub";
	public static final String MOBILE_TYPE_CONTACT_PUB = "contact_pub";
	
	public static final String MOBILE_TYPE_ARTICLE_CATEGORY = "article_category";
	public static final String MOBILE_TYPE_ARTICLE = "article";
	public static final String MOBILE_TYPE_ARTICLE_DETAIL = "article_detail";
	
	public static final String MOBILE_TYPE_EVENT = "event";
	public static final String MOBILE_TYPE_EVENT_DETAIL = "event_detail"; // 日程提醒详细
	public static final String MOBILE_TYPE_EVENT_ADD = "event_add"; // 日程提醒新建
	
	public static final String MOBILE_TYPE_NOTICE = "notice";
	public static final String MOBILE_TYPE_NOTICE_DETAIL = "notice_detail";
	
	public static final String MOBILE_TYPE_PROCESS = "process"; //我的审批
	public static final String MOBILE_TYPE_PROCESS_DETAIL = "process_detail"; 
	
	/**
	 * Unlike every other type value here, this one is mixed case.
	 */
	public static final String MOBILE_TYPE_HrUser = "HrUser"; //用户信息
	
	public static final String MOBILE_TYPE_MEETING = "meeting"; //会议列表
	public static final String MOBILE_TYPE_MEETING_DETAIL = "meeting_detail"; //会议信息
	
	public static final String MOBILE_TYPE_PUSH = "push";  //推送
	
	public static final String MOBILE_TYPE_EXT_MAIL_SETTING = "ext_mail_setting"; //外部邮箱设置
	public static final String MOBILE_TYPE_EXT_MAIL_PUSH = "ext_mail_push"; //外部邮箱接收
	
	
	/**
	 * opSuccess writes 1 and opFailed writes 2, each quoted as a string in the head, as in
	 * status:"1"; MobileUtils never writes 3.
	 */
	public static final int MOBILE_STATUS_SUCCESS = 1;
	public static final int MOBILE_STATUS_FAILED = 2;
	public static final int MOBILE_STATUS_OTHER = 3;
}
