package com.belrorel.installer.util;

public class WinKill {

	/**
	 * Kills the Tomcat process that a stopped service may leave running
	 */
	public static void killTomcatProcess() {
		try {
			Exec.exec("taskkill /IM tomcat8.exe /F", null, null, 120);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}
}
