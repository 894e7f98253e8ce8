/*
 * Holds one process-wide Register chosen from ServerConfig.REG_MODE. init must run before
 * getRegister, which gives null until then.
 */
package com.e3.regist;

import com.e3.config.ServerConfig;
import com.e3.regist.e3.E3Register;
import com.e3.regist.t6.T6Register;

import org.apache.commons.lang.StringUtils;

/**
 * 按注册方式（ServerConfig.REG_MODE）选择Register：e3为E3Register，其他为T6Register
 */
public class RegisterFactory {
	private static RegisterFactory factory = new RegisterFactory();
	private Register register;

	private RegisterFactory() {
	}

	public static RegisterFactory getInstance() {
		return factory;
	}

	public void init() {
		// The test ignores case, so "E3" also picks E3Register. A null mode, or any other mode,
		// gives T6Register.
		if (StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE, "e3")) {
			register = new E3Register();
		} else {
			register = new T6Register();
		}
	}

	public Register getRegister() {
		return register;
	}
}
