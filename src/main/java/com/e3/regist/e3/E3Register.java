/*
 * Implements the registration checks from configuration values rather than hardware. init reads
 * Base64-encoded dates and registration fields from ServerConfig, decides trial or registered
 * status, and sets the account and mobile quotas. The check methods later compare those quotas
 * against live counts from AccountProxy or the server's connection manager. init must run before
 * any check, because until then the dates are null and both quotas are zero. On a first start with
 * no stored init date, init skips registration checking, sets today's dates and rewrites the
 * stored dates through T6Register.resetDate.
 */
package com.e3.regist.e3;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.console.manager.E3ServerRegister;
import com.e3.console.pubsub.ServerUtils;
import com.e3.model.manager.AccountProxy;
import com.e3.regist.RegistException;
import com.e3.regist.Register;
import com.e3.regist.t6.T6Register;
import com.e3.utils.CommonUtils;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class E3Register implements Register {

	private static final Log log = LogFactory.getLog(E3Register.class);

	private Date initDate;

	private Date lastDate;

	private String registCode;

	private String serial;

	private String machineCode;

	// 授权的用户数
	private int canUsedAccountsCount;

	// 授权的手机数
	private int canUseMobilesCount;

	private boolean hasRegister;

	@Override
	public boolean canUsed() throws RegistException {
		return true;
	}

	public boolean checkAccountsLimit() throws RegistException {
		try {
			AccountProxy proxy = new AccountProxy();
			int userAccountCount = proxy.getUsedAccountCount();
			// The comparison is strict: with a quota of 10 and 10 accounts in use the check fails,
			// so it passes only while usage is below the quota.
			if (this.canUsedAccountsCount > userAccountCount)
				return true;
			else
				return false;
		} catch (Exception e) {
			throw new RegistException("验证账号时发生错误");
		}
	}

	public boolean checkMobileLimit() throws RegistException {
		int count = 0;
		try {
			AccountProxy proxy = new AccountProxy();
			count = proxy.getMobileAuthorizeCount();
		} catch (Exception e) {
			throw new RegistException(e);
		}

		// init sets the mobile quota equal to the account quota, so both limits share one number.
		if (this.canUseMobilesCount > count)
			return true;
		else
			return false;
	}

	public boolean checkSessionsLimit() throws RegistException {
		return true;
	}

	public boolean checkSparkLimit() throws RegistException {
		// Counts every open connection and compares it with the account quota rather than a
		// separate connection quota.
		int count = E3Server.getInstance().getZipper().getConnectionManager()
			.getAllConnection().size();
		if (this.canUsedAccountsCount > count)
			return true;
		else
			return false;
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

	public boolean checked() throws RegistException {
		// True only once init has parsed a registration code that yields a positive quota.
		if (canUsedAccountsCount > 0)
			return true;
		else
			return false;
	}

	public boolean hasRegist() throws RegistException {
		return hasRegister;
	}

	public void init() throws Exception {

		String _initDate = ServerConfig.getProperty("initdate");
        String _lastDate = ServerConfig.getProperty("lastdate");
        
        serial = EncodeUtil.decodeBase64(ServerConfig.getProperty("serial"));
        machineCode = EncodeUtil.decodeBase64(ServerConfig.getProperty("machineNo"));
        registCode = EncodeUtil.decodeBase64(ServerConfig.getProperty("regNo"));
        
        // No stored init date means first start: today becomes both dates and the config file is
        // rewritten, while hasRegister and the quotas keep their defaults of false and zero.
        if(StringUtils.isEmpty(_initDate)){
        	initDate = new Date();
    	    lastDate = new Date();
    	    // 此处不对初使用时间及最后使用时间加密
    	    _initDate=CommonUtils.format(initDate, "yyyy-MM-dd");
    	    _lastDate=CommonUtils.format(lastDate, "yyyy-MM-dd");
    	    try {
    	    	T6Register.resetDate();
    	    }catch (Exception e) {
				throw new RegistException("重置最后更新日期发生错误",e);
			}
        }else{
        	// Stored dates are Base64 text in the same pattern that resetDate writes.
        	initDate = CommonUtils.string2Date(EncodeUtil.decodeBase64(_initDate), "yyyy-MM-dd hh:mm:ss");
    		lastDate = CommonUtils.string2Date(EncodeUtil.decodeBase64(_lastDate), "yyyy-MM-dd hh:mm:ss");
        
        	hasRegister = new E3ServerRegister().checkReg(machineCode, serial, registCode);
        	// checkDateValid requires the last recorded date to be before now; a last date in the
        	// future aborts start-up.
        	if(!checkDateValid(lastDate)){
        		throw new RegistException("产品已超过试用期");
        	}
        
        	// Registered installs skip the trial window; unregistered ones must still be inside
        	// it.
        	if (!hasRegister) {
        		if (!checkTimeLimit()) {
        			throw new RegistException("产品已超过试用期");
        		}
        	}
        	if(StringUtils.isEmpty(registCode)){
        		this.canUsedAccountsCount = 0;
    			this.canUseMobilesCount = 0;
        	}else{
        		// ServerUtils.getRegNum derives the quota from the decoded registration code; an
        		// empty code gives zero, which makes checked return false.
        		this.canUsedAccountsCount = ServerUtils.getRegNum(registCode);
        		this.canUseMobilesCount = this.canUsedAccountsCount;
        	}
        	
        }	
	}
	
	private boolean checkDateValid(Date lastDate) {
		
		if(lastDate.getTime() < new Date().getTime()){
			return true;
		}

		return false;
	}

	private boolean checkDayInterval(Date initDate) {
		
		// 试用天数：e3 模式 90 天，其他 30 天
		int days = 30;
		if(ServerConfig.REG_MODE.toLowerCase().equals("e3")){
			days = 90;
		}
		// Both dates are formatted to days and parsed back, so the time of day drops out. With a
		// 90-day trial started on day 0, day 89 passes and day 90 fails, because the comparison is
		// strict.
		String lastDate = CommonUtils.format(DateUtils.addDays(initDate, days),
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

	public int getRegCount() throws RegistException {
		return this.canUsedAccountsCount;
	}

	public void reload() throws RegistException {
	}

}
