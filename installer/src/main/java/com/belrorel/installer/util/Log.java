package com.belrorel.installer.util;

/**
 * The installer's log: messages go to the console the installer runs in
 */
public class Log {

	public static void info(String message, Throwable t) {
		System.out.println(message);
		if (t != null)
			t.printStackTrace(System.out);
	}

	public static void error(String message, Throwable t) {
		System.err.println("ERROR " + message);
		if (t != null)
			t.printStackTrace();
	}
}
