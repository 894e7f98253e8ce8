package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;

import java.io.IOException;

/**
 * @description 负责商业产品注册的类
 *
 */
public abstract class ServerRegister {
	/**
	 * 如果是E3,则获得E3注册对象;
	 * 否则获得T6注册对象
	 */
	public static ServerRegister getServerRegister(){
		// Picks E3ServerRegister when startMode equals "E3", ignoring case, and T6ServerRegister
		// in every other case. Each call returns a new instance.
		if(ConsoleConfigure.startMode.equalsIgnoreCase("E3")){
			return new E3ServerRegister();
		}else{
			return new T6ServerRegister();
		}
	}
	/**
	 * 在线注册
	 */
	public abstract String onlineRegister(Register register) throws IOException;
	
	/**
	 * 离线注册/重新注册
	 */
	public abstract boolean outlineRegister(String MachineNo, String sn, String regNo);

	public abstract boolean machineNoCheck();

	/**
	 * 检查序列号,机器码,注册码是否匹配
	 */
	public abstract Boolean checkReg(String MachineNo, String sn, String regNo);

}
