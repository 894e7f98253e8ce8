/*
 * Reads server settings into public static fields: init parses WEB-INF/config/server.xml, then
 * loadServerExtra reads the optional serverextra.xml for the registration mode and the key/value
 * props kept in serverProps, then loadProperties reads config.properties under HOMEPATH.
 * WEBINF_PATH and HOMEPATH must be assigned before init runs, and readers of these fields must
 * wait until it returns; E3Server calls it first during startup. getProperty reads serverProps,
 * and setProperty rewrites serverextra.xml and serverProps together.
 */
package com.e3.config;

import com.e3.Constants;
import com.e3.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ServerConfig {
    
    private static final Log log = LogFactory.getLog(ServerConfig.class);
    
    /**
     * Filled by loadServerExtra and setProperty and never cleared, so entries from an earlier load
     * stay unless overwritten.
     */
    private static Properties serverProps = new Properties();
    
    // E3的服务器配置文件路径 C:\\E3\\bin
    public static String HOMEPATH;

    // 服务器路径 C:\\E3\\WebRoot
    public static String ROOTPATH;
    
    // 服务器配置文件路径 C:\\E3\\WebRoot\\WEB-INF
    public static String WEBINF_PATH;
    
    // 版本号
    public static String VERSION;
    
    // 是否同步到ETalk
    public static boolean ISSYNETALK;
       
	// 是否同步T6的BOP单据信息
	public static boolean ISSYNBOP;
	
	// 启动模式
	public static int START_MODE;

	// 注册方式
	public static String REG_MODE;

	// 是否开启短信猫
    public static boolean SENDSMS;
	
	// 是否开启智能移动平台
    public static boolean STARTETALK;

    // 是否开发模式
	public static boolean ISDEV = false;

	// 每个界面的TITLE
	public static String APPTITLE;
	
	// logo文件地址
	public static String LOGOURL;
	
	// 日志清除
	public static String LOG_IO_CLEAR;
	public static String LOG_OPERATE_CLEAR;
	
	// 附件
	public static String UPLOADDIR;
	public static String[] UPLOADSUFFIXLIMIT;
	public static int UPLOADSIZELIMIT;
	
	public static String WEB_HOST;
    public static String WEB_PORT;
    
	/**
	 * 系统初始化方法，只可在应用初始化后执行一次
	 * @throws Exception
	 */
	public static void init() throws Exception {
        String configFilePath = WEBINF_PATH + File.separator + "config";
        File configFile = new File(configFilePath + File.separator + "server.xml");
		// A missing server.xml aborts init with FileNotFoundException before any field is
		// assigned.
		if (!configFile.exists()) {
			throw new FileNotFoundException("E3's server.xml not found in config path");
		}
		SAXReader reader = new SAXReader();
		Document doc = reader.read(configFile);
		Element serverE = doc.getRootElement();
		
		// 解析启动模式是mini还是g3
		String serverStartMode = serverE.attributeValue("mode");

		// Matching ignores case and accepts null, so "G3" selects BOP and a missing or unknown
		// mode attribute falls back to MINI.
		if (StringUtils.equalsIgnoreCase(serverStartMode, "e3mini")) {
			START_MODE = Constants.E3_STARTMODE_MINI;
		} else if (StringUtils.equalsIgnoreCase(serverStartMode, "e3standard")) {
			START_MODE = Constants.E3_STARTMODE_STANDARD;
		} else if (StringUtils.equalsIgnoreCase(serverStartMode, "g3")) {
			START_MODE = Constants.E3_STARTMODE_BOP;
		} else {
			START_MODE = Constants.E3_STARTMODE_MINI;
		}
		// 版本号
		VERSION = serverE.elementText("version");
		// 是否业务流
		String toBop = serverE.element("synchronized").elementText("tobop");
		// elementText returns null for an absent child and equalsIgnoreCase(null, "true") is
		// false, so a missing tobop or toetalk reads as false; the synchronized element itself has
		// to be present.
		ISSYNBOP = StringUtils.equalsIgnoreCase(toBop, "true");
		// 是否同步到ETalk
		String toETalk = serverE.element("synchronized").elementText("toetalk");
		ISSYNETALK = StringUtils.equalsIgnoreCase(toETalk, "true");
		// 是否开启智能移动平台
		String startEtalk = serverE.elementText("startetalk");
		STARTETALK = StringUtils.equalsIgnoreCase(startEtalk, "true");
		// 日志清除
		if(serverE.element("logioclear") != null && StringUtils.isNotBlank(serverE.elementText("logioclear"))) {
			LOG_IO_CLEAR = serverE.elementText("logioclear");
		} else {
			LOG_IO_CLEAR = "7";
		}
		if(serverE.element("logoperateclear") != null && StringUtils.isNotBlank(serverE.elementText("logoperateclear"))) {
			LOG_OPERATE_CLEAR = serverE.elementText("logoperateclear");
		} else {
			LOG_OPERATE_CLEAR = "7";
		}
		// 附件
		if(serverE.element("upload") != null) {
			Element uploadE = serverE.element("upload");
			if(uploadE.element("dir") != null && StringUtils.isNotBlank(uploadE.elementText("dir"))) {
				UPLOADDIR = uploadE.elementText("dir");
			} else {
				UPLOADDIR = "/uploads/";
			}
			if(uploadE.element("suffixlimit") != null && StringUtils.isNotBlank(uploadE.elementText("suffixlimit"))) {
				// StringUtils.split treats adjacent separators as one and drops empty tokens, so
				// "jpg||png|" yields [jpg, png].
				UPLOADSUFFIXLIMIT = StringUtils.split(uploadE.elementText("suffixlimit"), "|");
			}
			if(uploadE.element("sizelimit") != null && StringUtils.isNotBlank(uploadE.elementText("sizelimit"))) {
				// A non-numeric sizelimit throws NumberFormatException and aborts init; an absent
				// or blank one gives 0.
				UPLOADSIZELIMIT = Integer.parseInt(uploadE.elementText("sizelimit"));
			} else {
				UPLOADSIZELIMIT = 0;
			}
		}
		// 每个页面的TITLE
		APPTITLE = serverE.elementText("apptitle");
		log.debug("ServerCofnig : ");
		log.debug("StartMode--" + START_MODE);
		log.debug("Version--" + VERSION);
		log.debug("IsSynBop--" + ISSYNBOP);
		log.debug("IsSynEtalk--" + ISSYNETALK);
		// SENDSMS is assigned only later in loadProperties, so this logs the value it held before
		// that call.
		log.debug("SendSms--" + SENDSMS);
		log.debug("StartEtalk--" + STARTETALK);
		log.debug("AppTitle--" + APPTITLE);
		// 引入serverExtra.xml里配置的属性
        loadServerExtra();
        // 引入Properties的配置属性
        loadProperties();
        // 没有默认lic（如尚未补）加上
        if (StringUtils.isEmpty(REG_MODE)) {
            // REG_MODE is still empty when serverextra.xml is missing or has no mode attribute;
            // the fallback goes through setProperty, which reads and rewrites serverextra.xml, so
            // it persists the fixed regist value there and throws if that file is absent.
            REG_MODE = "t6";
            setProperty("regist", "Y29tLmUzLnJlZ2lzdC50Ni5UNlJlZ2lzdGVy");
        }
        // 没有默认logo（如尚未补）加上
        LOGOURL = getProperty("logo");
        if(StringUtils.isEmpty(LOGOURL)) {
        	LOGOURL = "../images/skin/default/ind_logo.jpg";
        }
	}

	/**
	 * A missing config.properties throws FileNotFoundException out of init; the stream is closed
	 * in finally even if parsing fails. Absent webHost or webPort leave null, and SENDSMS is true
	 * only when smsStrat equals "true" in any letter case.
	 */
	private static void loadProperties() throws IOException {
	    Properties props = new Properties();
	    FileInputStream fis = new FileInputStream(new StringBuffer()
        .append(HOMEPATH)
        .append(File.separator)
        .append("bin")
        .append(File.separator)
        .append("conf")
        .append(File.separator)
        .append("config.properties")
        .toString());
	    try {
	        props.load(fis);
	    } finally {
	        fis.close();
	    }
	    WEB_HOST = props.getProperty("webHost");
        WEB_PORT = props.getProperty("webPort");
        // 短信猫是否打开
        SENDSMS = StringUtils.equalsIgnoreCase(props.getProperty("smsStrat"), "true");
    }

    private static void loadServerExtra() throws Exception {
        String configFilePath = WEBINF_PATH + File.separator + "config";
        File extraFile = new File(configFilePath + File.separator + "serverextra.xml");
        // A missing extra file is not an error: REG_MODE and serverProps are then left untouched.
        if (!extraFile.exists()) {
            return;
        }
        SAXReader reader = new SAXReader();
        Document doc = reader.read(extraFile);
        Element serverE = doc.getRootElement();
        // 注册方式mode
        REG_MODE = serverE.attributeValue("mode");
        // 其他配置信息
        Element extraE = serverE.element("extra");
        if (extraE != null) {
            List<Element> propEs = extraE.elements("prop");
            for (Element propE : propEs) {
                String key = propE.attributeValue("key");
                String value = "";
                // Props with a blank key are skipped; a repeated key keeps the value of its last
                // occurrence.
                if(StringUtils.isNotBlank(key)) {
                    value = propE.attributeValue("value");
                    serverProps.put(key, value);
                }
            }
        }
    }

    public static String getProperty(String key) {
        // Returns null for a key that no prop defined.
        return serverProps.getProperty(key);
    }
    
    /**
     * Rewrites serverextra.xml as UTF-8, setting every prop whose key matches or else appending a
     * new one, and sets the value for getProperty too. The file and its extra element must already
     * exist.
     */
    public static void setProperty(String key, String value) throws Exception {
        String configFilePath = WEBINF_PATH + File.separator + "config";
        File extraFile = new File(configFilePath + File.separator + "serverextra.xml");
        boolean hasKey = false;
        SAXReader reader = new SAXReader();
        Document doc = reader.read(extraFile);
        Element serverE = doc.getRootElement();
        Element extraE = serverE.element("extra");
        // 是否已经配置KEY
        if (extraE != null) {
            List<Element> propEs = extraE.elements("prop");
            for (Element propE : propEs) {
                String keys = propE.attributeValue("key");
                // Every prop with the key is updated, not just the first, so duplicates in the
                // file end up equal.
                if(StringUtils.equals(keys, key)) {
                    propE.setAttributeValue("value", value);
                    hasKey = true;
                }
            }
        }
        if(!hasKey) {
            Element propN = extraE.addElement("prop");
            propN.addAttribute("key", key);
            propN.addAttribute("value", value);
        }
        CommonUtils.writeXmlFile(extraFile, doc, "UTF-8");
        // The in-memory value changes only after the file write returns, so a failed write leaves
        // getProperty on the old value.
        serverProps.setProperty(key, value);
    }
}
