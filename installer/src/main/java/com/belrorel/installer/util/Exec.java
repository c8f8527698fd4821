package com.belrorel.installer.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs external commands and waits for them
 */
public class Exec {

	/**
	 * Runs the command and waits for its end
	 * 
	 * @return the exit code
	 */
	public static int exec(List<String> commandLine) throws IOException, InterruptedException {
		return new ProcessBuilder(commandLine).inheritIO().start().waitFor();
	}

	/**
	 * Runs the command line with the given environment (null to inherit it) in the given folder (null
	 * for the current one)
	 * 
	 * @param timeout seconds to wait before the process is killed
	 * 
	 * @return the exit code
	 */
	public static int exec(String commandLine, String[] env, File dir, int timeout)
			throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(commandLine, env, dir);
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException("Timeout executing " + commandLine);
		}
		return process.exitValue();
	}
}
