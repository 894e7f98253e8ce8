package com.e3.manager.monitor;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.regist.Register;
import com.e3.utils.CommonUtils;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TwelveHoureMonitor implements MonitorInterval{
		
	private static final Log log = LogFactory.getLog(TwelveHoureMonitor.class) ;

	@Override
	public void run(){
		
		try {
			resetLastDate() ;
		} catch (Exception e) {
			log.error("更新最后使用日期错误") ;
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
    }
	
	public static void resetLastDate() throws Exception{
		String configFilePath = ServerConfig.WEBINF_PATH + "/config" ;
		File extraFile = new File(configFilePath + "/serverextra.xml") ;
		SAXReader reader = new SAXReader() ;
		// 不解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) ;
		Document doc = reader.read(extraFile) ;
		Element serverE = doc.getRootElement() ;
		Element extraE = serverE.element("extra") ;
		
		if(extraE != null){
			List<Element> propEs = extraE.elements("prop") ;
			for (Element propE : propEs) {
				String key = propE.attributeValue("key") ;
				if(StringUtils.equals(key, "lastdate")){
					propE.setAttributeValue("value", EncodeUtil.encodeBase64(CommonUtils.format(new Date(), "yyyy-MM-dd hh:mm:ss")) ) ;
					break ;
				}else if(StringUtils.equals(key, "copyright")){
					propE.setAttributeValue("value", (new String((ServerConfig.getProperty("copyright")).getBytes("UTF-8"),"GBK"))) ;
				}
			}
		}
		CommonUtils.writeXmlFile(extraFile, doc, "UTF-8") ;
		Register register = E3Server.getInstance().getRegister() ;
		register.reload()  ;
		
		log.debug("toa om -----------------------: " + register.getRegCount()) ;
		// The process exits only when both checks fail; if either one passes, the server keeps
		// running.
		if(!register.canUsed() && !register.checkTimeLimit()){
			log.error("t6 exceed register time") ;
			System.exit(-1) ;
		}
	}

	@Override
	public long getDelay() {
		return 12 ;
	}

	@Override
	public long getInitialDelay() {
		return 1 ;
	}

	@Override
	public TimeUnit getUnit() {
		return TimeUnit.HOURS ;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
