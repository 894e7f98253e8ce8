/*
 * Lazily creates one shared registration panel under a lock. It uses E3RegisterPanel when
 * startMode equals "E3", ignoring case, and T6RegisterPanel otherwise. Later calls return that
 * same instance whatever frame they pass.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class RegisterPanel extends JPanel{
	private final static Object object = new Object();
	private static RegisterPanel registerPanel;
	
	public static RegisterPanel getRegisterPanel(JFrame consoleFrame){
		synchronized (object) {
			if(registerPanel == null){
				if(ConsoleConfigure.startMode.equalsIgnoreCase("E3")){
					registerPanel = new E3RegisterPanel(consoleFrame);
				}else{
					registerPanel = new T6RegisterPanel(consoleFrame);
				}
			}
		}
		
		return registerPanel;
	}
	
	public abstract void initComp();
}
