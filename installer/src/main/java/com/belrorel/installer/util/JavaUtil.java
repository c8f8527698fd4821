package com.belrorel.installer.util;

import java.io.File;

/**
 * Informations about the Java that runs the installer
 */
public class JavaUtil {

	public static boolean is64Bit() {
		return System.getProperty("os.arch").contains("64");
	}

	/**
	 * @return the home of the running Java if it is a JDK, otherwise null
	 */
	public static String getJDK() {
		String home = System.getProperty("java.home");
		if (new File(home, "bin/javac").exists() || new File(home, "bin/javac.exe").exists())
			return home;
		return null;
	}

	/**
	 * @return the home of the running Java
	 */
	public static String getJRE() {
		return System.getProperty("java.home");
	}
}
