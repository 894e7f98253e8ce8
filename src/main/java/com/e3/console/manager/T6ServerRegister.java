/*
 * Registration variant whose online registration opens a registration page through a Windows cmd
 * start command and returns null. Offline registration, the machine number check and the
 * registration check all return true without reading their arguments.
 */
package com.e3.console.manager;

import com.e3.console.pubsub.Register;

import java.io.IOException;

public class T6ServerRegister extends ServerRegister{
	@Override
	public String onlineRegister(Register register) {
		try {
			Runtime.getRuntime().exec("cmd.exe     /c     start     http://register.vendor.example/ ");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean outlineRegister(String MachineNo , String sn , String regNo) {
		return true;
	}

	@Override
	public boolean machineNoCheck() {
		return true;
	}
	
	@Override
	public Boolean checkReg(String MachineNo,String sn,String regNo){
		return true;
	}

}
