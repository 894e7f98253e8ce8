package com.e3.regist;

import static org.junit.Assert.assertTrue;

import com.e3.config.ServerConfig;
import com.e3.regist.e3.E3Register;
import com.e3.regist.t6.T6Register;

import org.junit.Test;

public class RegisterFactoryTest {

	private Register registerFor(String regMode) {
		ServerConfig.REG_MODE = regMode;
		RegisterFactory factory = RegisterFactory.getInstance();
		factory.init();
		return factory.getRegister();
	}

	@Test
	public void picksTheRegisterByRegMode() {
		assertTrue(registerFor("E3") instanceof E3Register);
		assertTrue(registerFor("T6") instanceof T6Register);
		assertTrue(registerFor("e3mini") instanceof T6Register);
		assertTrue(registerFor(null) instanceof T6Register);
	}
}
