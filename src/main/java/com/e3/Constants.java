/*
 * Gathers the shared codes the rest of the program compares against: integer codes for start mode,
 * registration, login outcome, skin, account state and component position, browser user-agent
 * fragments and skin stylesheet paths, SQL sort keywords, date parse patterns, value-type tags,
 * string attention codes and Integer voucher types. ServerConfig.init maps the server.xml mode
 * attribute onto the E3_STARTMODE values, and E3Server.initHibernate switches on them to pick
 * session factories.
 */
package com.e3;

/**
 * Every member is static and read as Constants.NAME; the final int and String members initialised
 * with literals are compile-time constants, so other classes get the value copied in when they
 * compile and must be recompiled if a value here changes.
 */
public class Constants {

	/**
	 * 服务器在词典中的启动模式为mini
	 */
	public static final int E3_STARTMODE_MINI = 1;

	/**
	 * 服务器在词典中的启动模式为standard
	 */
	public static final int E3_STARTMODE_STANDARD = 2;

	/**
	 * 服务器在词典中的启动模式为g3
	 */
	public static final int E3_STARTMODE_BOP = 3;

	/**
	 * 服务器在词典中的注册模式为未注册
	 */
	public static final int REGIST_NONE = 0;

	/**
	 * 服务器在词典中的注册模式为试用
	 */
	public static final int REGIST_FREE = 1;

	/**
	 * 服务器在词典中的注册模式为正式
	 */
	public static final int REGIST_FORMAL = 2;

	/**
	 * 服务器在词典中的用户数为无限
	 */
	public static int USER_COUNT_NOLIMIT = -1;

	/**
	 * 登录类型，有效登录
	 */
	public static final int LOGON_TYPE_NORMAL = 1;

	/**
	 * 登录类型，超时登录
	 */
	public static final int LOGON_TYPE_OVERTIME = 2;

	/**
	 * 登录类型，重复登录
	 */
	public static final int LOGON_TYPE_DUPLICATE = 3;

	/**
	 * 登录类型，非登陆登录
	 */
	public static final int LOGON_TYPE_NOTNEED = 4;

	/**
	 * sparklogon的登录类型，未登录
	 */
	public static final int SPARKLOGON_TYPE_FAIL = 1;

	/**
	 * sparklogon的登录类型，首次登录
	 */
	public static final int SPARKLOGON_TYPE_FIRST = 2;

	/**
	 * sparklogon的登录类型，普通登录
	 */
	public static final int SPARKLOGON_TYPE_NORMAL = 3;

	/**
	 * 皮肤，默认
	 */
	public static final int TOPIC_TYPE_DEFAULT = 1;
	/**
	 * 皮肤，WIN7
	 */
	public static final int TOPIC_TYPE_WIN7 = 2;
	/**
	 * 皮肤文件，IE7
	 */
	public static final String TOPIC_TYPE_DEFAULT_IE7_CSS = "images/skin/default/default_ie7.css";
	/**
	 * 皮肤文件，IE8
	 */
	public static final String TOPIC_TYPE_DEFAULT_IE8_CSS = "images/skin/default/default_ie8.css";
	/**
	 * 皮肤文件，IE9
	 */
	public static final String TOPIC_TYPE_DEFAULT_IE9_CSS = "images/skin/default/default_ie9.css";
	/**
	 * 皮肤文件，360
	 */
	public static final String TOPIC_TYPE_DEFAULT_360_CSS = "images/skin/default/default_360.css";
	/**
	 * 皮肤文件，360EE
	 */
	public static final String TOPIC_TYPE_DEFAULT_360EE_CSS = "images/skin/default/default_360ee.css";
	/**
	 * 浏览器判断相关常量，IE7
	 */
	public static final String BROWSER_IE7 = "MSIE 7.0";
	/**
	 * 浏览器判断相关常量，IE8
	 */
	public static final String BROWSER_IE8 = "MSIE 8.0";
	/**
	 * 浏览器判断相关常量，IE9
	 */
	public static final String BROWSER_IE9 = "MSIE 9.0";
	/**
	 * 浏览器判断相关常量，360
	 */
	public static final String BROWSER_360 = "360SE";
	/**
	 * 浏览器判断相关常量，Chrome
	 */
	public static final String BROWSER_CHROME = "Chrome";
	/**
	 * 浏览器判断相关常量，Safari
	 */
	public static final String BROWSER_SAFARI = "Safari";
	/**
	 * 浏览器判断相关常量，360EE
	 */
	public static final String BROWSER_360EE = "360EE";

	/**
	 * 用户状态，正常
	 */
	public static final int ACCOUNT_STATE_ACTIVE = 1;

	/**
	 * 用户状态，禁用
	 */
	public static final int ACCOUNT_STATE_FORBIDDEN = 2;

	/**
	 * 桌面组件摆放位置，左
	 */
	public static final int PAGECOMPONENT_POSITION_LEFT = 1;

	/**
	 * 桌面组件摆放位置，右
	 */
	public static final int PAGECOMPONENT_POSITION_RIGHT = 2;

	/**
	 * SQL正序
	 */
	public static final String SQL_SORT_ASC = "asc";

	/**
	 * SQL逆序
	 */
	public static final String SQL_SORT_DESC = "desc";

	/** 日期解析模式串 */
	public static final String[] simpleDateFormate = {
			"yyyy-MM-dd",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss.s",
			"HH:mm:ss",
			"yyyy/M/d HH:mm"
	};

    /**
     * MAIL INFO内类型为String
     */
    public static final int SYNBEAN_STRING = 1;

    /**
     * MAIL INFO内类型为Integer
     */
    public static final int SYNBEAN_INTEGER = 2;

    /**
     * MAIL INFO内类型为Float
     */
    public static final int SYNBEAN_FLOAT = 3;

    /**
     * MAIL INFO内类型为Date
     */
    public static final int SYNBEAN_DATE = 4;

    /**
     * MAIL INFO内类型为Boolean
     */
    public static final int SYNBEAN_BOOLEAN = 5;

    /**
     * MAIL INFO内类型为Long
     */
    public static final int SYNBEAN_LONG = 6;

    /**
     * MAIL INFO内类型为LIST
     */
    public static final int SYNBEAN_LIST = 7;

    /**
     * MAIL INFO内类型为SET
     */
    public static final int SYNBEAN_SET = 8;

    /**
     * Plain lowercase string token; unlike the int codes above it has to be compared by content
     * with equals rather than with ==.
     */
    public static final String KEEPALIVE = "keepalive";

	/**
	 * 对象类型：普通类型
	 */
	public static final int BEANTYPE_COMMON = 1;

	/**
	 * 对象类型：标签类型
	 */
	public static final int BEANTYPE_DYNA = 2;

	/**
	 * 格式化标签，用户姓名
	 */
	public static final String FORMAT_USERNAME = "username";

	/**
	 * 格式化标签，用户单位姓名
	 */
	public static final String FORMAT_UNITNAME = "unitname";

	/**
	 * 页面跳转方式,静默刷新
	 */
	public static final String NAVIGATE_REALOAD = "reload";

	/**
	 * 页面跳转方式,页面重载
	 */
	public static final String NAVIGATE_HISTORY = "history";

	/**
	 * （常量）流程分类，外部流程
	 */
	public static final String FLOW_TYPE_FROM = "1";

	/**
	 * （常量）流程分类，T6流程
	 */
	public static final String FLOW_TYPE_T6 = "4";

	/**
	 * （常量）T6流程单据类型，采购
	 */
	public static final String T6_FLOW_TYPE_PURCHASE = "T6PURCHASEFLOW";

	/**
	 * （常量）T6流程单据类型，生产
	 */
	public static final String T6_FLOW_TYPE_MAKE = "T6MAKEFLOW";

	// 和PMS关联分类
	
	/**
	 * （常量）单据类型,单据
	 */
	public static final String T6_VOUCHER_MODULE = "1111-4d76-45e7-9d20-7f8406b4c11f";
	/**
	 * （常量）单据类型,销售
	 */
	public static final String T6_SALE_MODULE = "2222-4d76-45e7-9d20-7f8406b4c1af";
	/**
	 * （常量）单据类型,报价
	 */
	public static final String T6_QUSALE_MODULE = "3333-4d76-45e7-9d20-7f8406b4c11f";
	
	/**
	 * （常量）单据类型,采购
	 */
	public static final String T6_PUVOUCHER_MODULE = "4444-4d76-45e7-9d20-7f8406b4c1af";
	
	/**
	 * （常量）单据类型,单据
	 */
	public static final Integer T6_ORDER_TYPE_VOUCHER = 1;
	/**
	 * （常量）单据类型,销售
	 */
	public static final Integer T6_ORDER_TYPE_SALE =2;
	/**
	 * （常量）单据类型,报价
	 */
	public static final Integer T6_ORDER_TYPE_QUSALE = 3;
	
	/**
	 * （常量）单据类型,采购
	 */
	public static final Integer T6_ORDER_TYPE_PUVOUCHER = 4;
	
	
	
	/**
	 * Attention codes are numeric strings rather than ints, so they must be compared with equals;
	 * across this group every value from "1" to "24" except "21" and "22" is used exactly once,
	 * which keeps each category distinct when stored or passed as text.
	 */
	public static final String ATTENTION_NEWFLOW = "1";
	public static final String ATTENTION_FLOWNOTIFY = "2";
	public static final String ATTENTION_FLOWCARE = "3";
	public static final String ATTENTION_INMAILRECIEVER = "4";
    public static final String ATTENTION_INMAILREAD = "5";
	public static final String ATTENTION_MAILRECIEVER =  "6";
	public static final String ATTENTION_NEWPOLL =  "7";
	public static final String ATTENTION_POLLVOTE =  "8";
	
	/**
	 * Plan codes continue the sequence after "8"; the next declaration jumps to "19", and "11" to
	 * "18" and "24" are assigned further down, out of declaration order.
	 */
	public static final String ATTENTION_PLANRECEIVE = "9";
	public static final String ATTENTION_PLAN = "10";

	//知识管理
	public static final String ATTENTION_NEWS = "19";
	/**
	 * Meeting codes occupy "15" to "18" plus "24", declared here in descending order; the
	 * summary-browse code at "24" sits apart from the rest, above the "20" and "23" codes declared
	 * below.
	 */
	public static final String ATTENTION_MEET_TENA = "17";	// 会议待办
	public static final String ATTENTION_REMEET = "16";		// 重新安排会议
	public static final String ATTENTION_NEWMEET = "15";	// 召开新会议
	public static final String ATTENTION_MEET_JY = "18";	//会议纪要
	public static final String ATTENTION_MEET_JYRE = "24";	//会议纪要浏览
	/**
	 * Knowledge codes fill "11" to "14", closing the gap between the plan codes and the meeting
	 * codes.
	 */
	public static final String ATTENTION_KNOWLEDGE_COLLECT = "11";		//收藏
	public static final String ATTENTION_KNOWLEDGE_SUBS = "12" ;			//订阅
	public static final String ATTENTION_KNOWLEDGE_SUBSNEW = "13";		//订阅新
	public static final String ATTENTION_KNOWLEDGE_APPR = "14";			//审批

	//网上办事+ 发文处理+留言薄
	public static final String ATTENTION_EBB = "20";


	//备忘录
	public static final String ATTENTION_NOTE = "23";


	/**
	 * Voucher types are boxed Integer, like the T6_ORDER_TYPE values, so comparisons should use
	 * equals; == on two Integer objects compares identity and only happens to match for small
	 * cached values such as 1 and 2.
	 */
	public static final Integer VOUCHERTYPE_T6 = 2;
	public static final Integer VOUCHERTYPE_T3 = 1;
	
}
