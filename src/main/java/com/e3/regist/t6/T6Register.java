/*
 * Implements the registration checks using a T6 hardware dongle plus a 60-day trial window. init
 * reads the stored dates and rejects a last date that is not in the past. It then reads three
 * limits from the dongle: toa for online sessions, tim for connections and moa for mobile
 * authorizations. The dongle is optional inside the trial and required after it. updateConf then
 * mirrors canUse and the three limits into ConfigParam records, and reload repeats the dongle read
 * and the mirroring. resetDate is static and is also used by E3Register to rewrite the stored
 * dates.
 */
package com.e3.regist.t6;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.model.configparam.ConfigParamProxy;
import com.e3.model.manager.AccountProxy;
import com.e3.orm.e3.ConfigParam;
import com.e3.regist.RegistException;
import com.e3.regist.RegistModifySystemDateException;
import com.e3.regist.Register;
import com.e3.utils.CommonUtils;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class T6Register implements Register {

	private static final Log log = LogFactory.getLog(T6Register.class);

	private Date initDate;

	private Date lastDate;

	private int tim;

	private int moa;

	private int toa;

	/**
	 * True only after a dongle read succeeds; every failure path resets it to false and sets the
	 * three limits to zero.
	 */
	private boolean canUse = false;

	public boolean checkAccountsLimit() throws RegistException {
		return true;
	}

	public int getTAccount() {
		return toa;
	}

	public boolean checkSessionsLimit() throws RegistException {
		int count = E3Server.getInstance().getSessionManager().getOnlineCount();

		// Without a dongle, or with a session limit of zero, only the trial window governs
		// sessions. Otherwise the check passes while fewer than toa sessions are online; with toa
		// 20 it passes at 19 online and fails at 20.
		if (canUse) {
			if (this.toa == 0) {
				return checkTimeLimit();
			}
			if (this.toa > count)
				return true;
			else
				return false;
		} else {
			return checkTimeLimit();
		}
	}

	public boolean checkTimeLimit() throws RegistException {
		if (checkDayInterval(this.initDate) == false)
			return false;
		else
			return true;
	}

	public boolean checkUsersLimit() throws RegistException {
		return false;
	}

	public boolean hasRegist() throws RegistException {
		return false;
	}

	public void init() throws Exception {
		String _initDate = ServerConfig.getProperty("initdate");
		String _lastDate = ServerConfig.getProperty("lastdate");

		// First start: both dates are set to today and written back through resetDate, and a
		// missing dongle is tolerated.
		if (StringUtils.isEmpty(_initDate)) {
			// 首次启动服务器
			this.initDate = new Date();
			this.lastDate = new Date();
			_initDate = EncodeUtil.encodeBase64(CommonUtils.format(initDate,
				"yyyy-MM-dd"));
			_lastDate = EncodeUtil.encodeBase64(CommonUtils.format(lastDate,
				"yyyy-MM-dd"));

			try {
				resetDate();
			} catch (Exception e) {
				throw new RegistException("重置最后更新日期发生错误", e);
			}

			try {
				T6Dog dog = new T6Dog();
				this.tim = dog.getTim();
				this.toa = dog.getToa();
				this.moa = dog.getMoa();
				canUse = true;
			} catch (Exception e) {
				log.warn("未发现加密狗");
				e.printStackTrace(LogUtil.getErrorStream(log));
				canUse = false;
				this.tim = 0;
				this.toa = 0;
				this.moa = 0;
			}
		} else {
			this.initDate = CommonUtils.string2Date(EncodeUtil
				.decodeBase64(_initDate), "yyyy-MM-dd hh:mm:ss");
			this.lastDate = CommonUtils.string2Date(EncodeUtil
				.decodeBase64(_lastDate), "yyyy-MM-dd hh:mm:ss");

			// A last recorded date that is not before now raises RegistModifySystemDateException
			// and stops init.
			boolean dateFlag=checkDateValid(this.lastDate);
			if(!dateFlag){
				log.error("server date had modified");
				throw new RegistModifySystemDateException("server date had modified");
			}
			boolean validDate=checkDayInterval(this.initDate);
			if (!validDate) {
				// 试用期已过，必须有加密狗
				T6Dog dog = new T6Dog();
				this.tim = dog.getTim();
				this.toa = dog.getToa();
				this.moa = dog.getMoa();
				canUse = true;
			} else {
				
				try {
					T6Dog dog = new T6Dog();
					this.tim = dog.getTim();
					this.toa = dog.getToa();
					this.moa = dog.getMoa();
					canUse = true;
				} catch (Exception e) {
					log.warn("未发现加密狗");
					e.printStackTrace(LogUtil.getErrorStream(log));
					this.tim = 0;
					this.toa = 0;
					this.moa = 0;
					canUse = false;
				}
			}
		}
		// Reached on every path that returns normally, so the stored ConfigParam values follow the
		// latest dongle read.
		updateConf();

	}

	public static void resetDate() throws Exception {
		// 重置配置文件中的日期
		String configFilePath = ServerConfig.WEBINF_PATH + "/config";

		File extraFile = new File(configFilePath + "/serverextra.xml");
		SAXReader reader = new SAXReader();
		// External entity expansion is disabled before the file is parsed.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = reader.read(extraFile);

		Element serverE = doc.getRootElement();
		Element extraE = serverE.element("extra");
		if (extraE != null) {
			List<Element> propEs = extraE.elements("prop");
			for (Element propE : propEs) {
				String key = propE.attributeValue("key");
				if (StringUtils.equals(key, "lastdate")) {
					propE.setAttributeValue("value", EncodeUtil
						.encodeBase64(CommonUtils.format(new Date(),
							"yyyy-MM-dd hh:mm:ss")));
				} else if (StringUtils.equals(key, "initdate")) {
					propE.setAttributeValue("value", EncodeUtil
						.encodeBase64(CommonUtils.format(new Date(),
							"yyyy-MM-dd hh:mm:ss")));
				} else if (StringUtils.equals(key, "copyright")) {
					propE.setAttributeValue("value", new String(ServerConfig
						.getProperty("copyright").getBytes("UTF-8"), "GBK"));
				}
			}

		}
		// The whole document is written back as UTF-8, even when no prop matched.
		CommonUtils.writeXmlFile(extraFile, doc, "UTF-8");
	}

	// 检查时间间隔
	private boolean checkDayInterval(Date initDate) {
		// Uses the same day-level comparison as E3Register with a fixed 60 days: an init date of 1
		// March gives a limit of 30 April, so the check passes through 29 April and fails from 30
		// April.
		String lastDate = CommonUtils.format(DateUtils.addDays(initDate, 60),
			"yyyy-MM-dd");
		String now = CommonUtils.format(new Date(), "yyyy-MM-dd");
		Date _lastDate = null, _now = null;
		try {
			_lastDate = DateUtils.parseDate(lastDate, Constants.simpleDateFormate);
			_now = DateUtils.parseDate(now, Constants.simpleDateFormate);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// A parse failure counts as expired.
			return false;
		}

		log.debug("最后时间：" + lastDate);
		log.debug("当前时间:" + now);

		log.debug("最后时间1：" + _lastDate.getTime());
		log.debug("当前时间:" + _now.getTime());
		if (_lastDate.getTime() > _now.getTime()) {
			// 没超期
			return true;
		}

		return false;
	}

	
	private boolean checkDateValid(Date lastDate) {
		
		if(lastDate.getTime() < new Date().getTime()){
			return true;
		}

		
		return false;
	}

	/**
	 * Upserts four ConfigParam rows keyed by fType (hasReg, toa, tim and moa), storing each value
	 * as a string and creating a row with a random UUID id when none exists.
	 */
	private void updateConf() {
		ConfigParamProxy cpproxy = new ConfigParamProxy();
		ConfigParam conf = cpproxy.getConfigParamByFtype("hasReg");
		if (conf != null) {
			conf.setfValue(String.valueOf(canUse));
		} else {
			conf = new ConfigParam();
			conf.setFid(UUID.randomUUID().toString());
			conf.setfType("hasReg");
			conf.setfValue(String.valueOf(canUse));
		}
		cpproxy.saveParam(conf);

		conf = cpproxy.getConfigParamByFtype("toa");
		if (conf != null) {
			conf.setfType("toa");
			conf.setfValue(String.valueOf(toa));
		} else {
			conf = new ConfigParam();
			conf.setFid(UUID.randomUUID().toString());
			conf.setfType("toa");
			conf.setfValue(String.valueOf(toa));
		}
		cpproxy.saveParam(conf);

		conf = cpproxy.getConfigParamByFtype("tim");
		if (conf != null) {
			conf.setfType("tim");
			conf.setfValue(String.valueOf(tim));
		} else {
			conf = new ConfigParam();
			conf.setFid(UUID.randomUUID().toString());
			conf.setfType("tim");
			conf.setfValue(String.valueOf(tim));
		}
		cpproxy.saveParam(conf);

		conf = cpproxy.getConfigParamByFtype("moa");
		if (conf != null) {
			conf.setfType("moa");
			conf.setfValue(String.valueOf(moa));
		} else {
			conf = new ConfigParam();
			conf.setFid(UUID.randomUUID().toString());
			conf.setfType("moa");
			conf.setfValue(String.valueOf(moa));
		}
		cpproxy.saveParam(conf);
	}

	public boolean checked() throws RegistException {
		return false;
	}

	public boolean checkMobileLimit() throws RegistException {
		int count;
		try {
			AccountProxy proxy = new AccountProxy();
			count = proxy.getMobileAuthorizeCount();
		} catch (Exception e) {
			throw new RegistException(e);
		}

		// Passes only while fewer mobiles are authorized than moa.
		if (this.moa > count)
			return true;
		else
			return false;
	}

	public boolean checkSparkLimit() throws RegistException {
		// A connection limit of zero, as after a failed dongle read, makes this check fail
		// regardless of the count.
		if (this.tim == 0) {
			return false;
		}

		int count = E3Server.getInstance().getZipper().getConnectionManager()
			.getAllConnection().size();
		if (this.tim > count)
			return true;
		else
			return false;
	}

	public boolean canUsed() throws RegistException {
		return canUse;
	}

	public int getRegCount() throws RegistException {
		// Reports the session limit as the registration count.
		return this.toa;
	}

	public void reload() throws RegistException {
		try {
			// Re-reads the dongle without touching the dates or the trial window; a failure sets
			// canUse to false and every limit to zero.
			T6Dog dog = new T6Dog();
			this.tim = dog.getTim();
			this.toa = dog.getToa();
			this.moa = dog.getMoa();
			canUse = true;
		} catch (Exception e) {
			log.warn("未发现加密狗");
			e.printStackTrace(LogUtil.getErrorStream(log));
			canUse = false;
			this.tim = 0;
			this.toa = 0;
			this.moa = 0;
		}

		updateConf();
	}

}
