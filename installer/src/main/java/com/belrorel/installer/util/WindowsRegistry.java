package com.belrorel.installer.util;

import java.util.List;

/**
 * Reads and removes Windows registry keys through the reg command; elsewhere there is no registry
 */
public class WindowsRegistry {

	/**
	 * @return the data of the value in the key, or null when it can't be read
	 */
	public static String readRegistry(String key, String value) {
		if (!FileUtil.isWindows())
			return null;
		try {
			Process process = new ProcessBuilder("reg", "query", key, "/v", value).start();
			String output = new String(process.getInputStream().readAllBytes());
			process.waitFor();
			// Lines read: <name> <type> <data>, separated by several blanks
			for (String line : output.split("\r?\n")) {
				String[] parts = line.trim().split("\\s{2,}|\t", 3);
				if (parts.length == 3 && parts[0].equalsIgnoreCase(value))
					return parts[2];
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		return null;
	}

	public static void removeKey(String key) {
		if (!FileUtil.isWindows())
			return;
		try {
			Exec.exec(List.of("reg", "delete", key, "/f"));
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}
}
