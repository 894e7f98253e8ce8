/*
 * Wraps the native T6 dongle library loaded through JNA. The constructor loads the library and
 * probes it once, and each getter re-queries one value, turning the -1 result into a
 * RegistException.
 */
package com.e3.regist.t6;

import com.e3.regist.RegistException;
import com.sun.jna.Native;

public class T6Dog {

	private T6Native t6;

	public T6Dog() throws RegistException{
		try{
			// A missing native library surfaces as UnsatisfiedLinkError, which is rethrown as a
			// RegistException.
			t6 = (T6Native)Native.loadLibrary("TOA",T6Native.class);
		}
		catch(UnsatisfiedLinkError e){
			throw new RegistException("加密狗dll文件丢失",e);
		}
		int status=t6.TOA("");
		if(status==-1){
			throw new RegistException("未能找到T6加密狗");
		}
	}

	public int getMoa()throws RegistException {
		int result=t6.MOA("");
		if(result==-1){
			throw new RegistException("无法找到T6加密狗");
		}
		return result;
	}

	public  int getTim() throws RegistException{
		int result=t6.TIM("");
		if(result==-1){
			throw new RegistException("无法找到T6加密狗");
		}
		return result;
	}

	public  int getToa() throws RegistException{
		int result=t6.TOA("");
		if(result==-1){
			throw new RegistException("无法找到T6加密狗");
		}
		return result;
	}

	public static void main(String[] args) throws Exception{
		System.out.println(new T6Dog());
	}
}
