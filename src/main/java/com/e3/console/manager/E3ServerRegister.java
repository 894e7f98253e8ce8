/*
 * Handles registration in E3 mode. onlineRegister builds a query string from a Register's fields
 * and sends it to the configured registration URL through ServerUtility. checkReg handles offline
 * registration: it encodes serial + machine number + a part derived from the registration code,
 * then compares the result, ignoring case, with the machine number recovered from that code.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;
import com.e3.console.pubsub.ServerUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class E3ServerRegister extends ServerRegister {
	private static final Log log = LogFactory.getLog(E3ServerRegister.class);

	public String onlineRegister(Register register) throws IOException {
		String regUrl = ConsoleConfigure.regUrl;
		String param = "";
		try {
			// Fields are joined with "&&". cdKey and machineCode are sent as they are. Each text
			// field is URL-encoded twice in UTF-8, so "A B" becomes "A+B" and then "A%2BB".
			param = "cdKey=" + register.getCdKey() + "&&machineCode="
					+ register.getMachineCode();
			param += "&&companyName="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getCompanyName(), "utf-8"), "utf-8");
			param += "&&msgAddress="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getMsgAddress(), "utf-8"), "utf-8");
			param += "&&industry="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getIndustry(), "utf-8"), "utf-8");
			param += "&&nature=" + URLEncoder.encode(URLEncoder.encode(register.getNature(), "utf-8"), "utf-8");
			param += "&&scope=" + URLEncoder.encode(URLEncoder.encode(register.getScope(), "utf-8"), "utf-8");
			param += "&&linkPerson=" + URLEncoder.encode(URLEncoder.encode(register.getLinkPerson(), "utf-8"), "utf-8");
			param += "&&phone=" + URLEncoder.encode(URLEncoder.encode(register.getPhone(), "utf-8"), "utf-8");
			param += "&&fax=" + URLEncoder.encode(URLEncoder.encode(register.getFax(), "utf-8"), "utf-8");
			param += "&&email=" + URLEncoder.encode(URLEncoder.encode(register.getEmail(), "utf-8"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String requestStr = ServerUtility.getInstance().onlineReg(regUrl, param);
		return requestStr;
	}

	@Override
	public boolean outlineRegister(String MachineNo, String sn, String regNo) {
		return checkReg(MachineNo, sn, regNo);
	}

	/**
	 * The comparison ignores case, and StringUtils.equalsIgnoreCase also treats two nulls as a
	 * match.
	 */
	public boolean machineNoCheck() {
		if (StringUtils.equalsIgnoreCase(ServerUtility.getInstance()
				.getMachineNo(), ConsoleConfigure.machineNo)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any exception, for example from a regNo that cannot be split up, is logged and treated as a
	 * mismatch.
	 */
	public Boolean checkReg(String MachineNo, String sn, String regNo) {
		try {
			if (ServerUtils.getEnCodeMachineNo(
					sn + MachineNo + ServerUtils.getRegNum(regNo))
					.equalsIgnoreCase(ServerUtils.getMachineNoByRegNo(regNo))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.error("检查序列号,机器码,注册码是否匹配时发生错误:" + e);
			return false;
		}
	}

}
