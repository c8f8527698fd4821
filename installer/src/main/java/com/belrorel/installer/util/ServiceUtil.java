package com.belrorel.installer.util;

public class ServiceUtil {

	/**
	 * Finds a Windows service name not yet taken: the base name, or the base name followed by a number
	 */
	public static String findSuitableName(String baseName) {
		String name = baseName;
		for (int i = 2; exists(name); i++)
			name = baseName + i;
		return name;
	}

	private static boolean exists(String serviceName) {
		try {
			return Exec.exec("sc query " + serviceName, null, null, 60) == 0;
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		}
	}
}
