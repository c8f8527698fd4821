/*
 * Turns the installer inputs into the installed configuration. The arguments carry the root
 * directory, the server URL and the API key, and these go into conf/context.properties together
 * with a pid file path. Next, the INSTALL_PATH placeholder in the log configuration and in the
 * launcher scripts is replaced with the root. On systems other than Windows, selected scripts in
 * bin are then made executable. Any failure is logged and ends the run, so the steps after it are
 * skipped.
 */
package com.belrorel.installer.kofax;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.Replace;
import com.belrorel.util.config.ContextProperties;

import java.io.File;

/**
 * Takes all the collected inputs and produces the configuration
 * 
 * 
 */
public class ApplyConfiguration {

	public void run(AbstractUIProcessHandler handler, String[] args) {
		try {
			// Arguments are positional: root directory, then URL, then API key. Each one is
			// trimmed of surrounding spaces.
			String rootDir = args[0].trim();
			String url = args[1].trim();
			String apiKey = args[2].trim();

			/*
			 * Save configuration into context.properties
			 */
			File contextFile = new File("%s/conf/context.properties".formatted(rootDir));
			Log.info("Save configuration into %s".formatted(contextFile.getAbsolutePath()), null);
			ContextProperties prop = new ContextProperties(contextFile);
			prop.setProperty("url", url);
			prop.setProperty("apikey", apiKey);
			// The pid path is built with a forward slash, so a root of /opt/app gives
			// /opt/app/pid.
			prop.setProperty("pid.file", rootDir + "/pid");
			// The properties are written before the templates are touched, so the saved settings
			// remain even if a later replacement fails.
			prop.write();
			handler.logOutput("Saved configurations file", false);

			/*
			 * Update log path
			 */
			File file = new File(rootDir + "/conf/log.xml");
			// Backslashes become forward slashes, so a root like C:\BelroRel is written as
			// C:/BelroRel into every template that holds INSTALL_PATH.
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			file = new File(rootDir + "/bin/service.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			file = new File(rootDir + "/bin/kofax.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			file = new File(rootDir + "/bin/manager.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			file = new File(rootDir + "/bin/config.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			file = new File(rootDir + "/bin/config.sh");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			handler.logOutput("Updated logs path", false);

			// Only non-Windows systems need permission bits set on scripts.
			if (!FileUtil.isWindows()) {
				// Make some scripts runnable
				File[] files = new File(rootDir + "/bin").listFiles();
				for (File f : files) {
					// A file is chosen if its name contains kofax or ends in .sh, so both the
					// kofax launcher and config.sh match.
					if (f.getName().contains("kofax") || f.getName().endsWith(".sh")) {
						handler.logOutput("Make executable %s".formatted(f.getName()), false);
						Log.info("Make executable %s".formatted(f.getName()), null);
						f.setExecutable(true);
						// chmod 755 also grants group and others read and execute, which goes
						// beyond the owner-only bit from setExecutable. The process is started but
						// not waited for.
						Runtime.getRuntime().exec(new String[] { "chmod", "755", f.getAbsolutePath() });
					}
				}
			}
		} catch (Throwable e) {
			// Throwable is caught so the installer keeps going, and the cause is only logged.
			Log.error(e.getMessage(), e);
		}
	}
}
