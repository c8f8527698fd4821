/*
 * Installer step that records the server connection in conf/context.properties under the install
 * root and rewrites install-dependent files. It takes three positional arguments: root directory,
 * server URL and API key. It stores the URL, the key and a pid-file path, then puts the root path
 * in place of the INSTALL_PATH placeholder in the log configuration and several bin scripts. On
 * non-Windows systems it then marks scripts executable. Any error is logged and ends the step.
 */
package com.belrorel.installer.kofax;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.Replace;
import com.belrorel.util.config.ContextProperties;

import java.io.File;

/**
 * This class replaces some placeholders with correct values into configurations
 * files.
 */
public class ApplyConfiguration {

	/**
	 * args needs at least three entries (root, URL, API key); with fewer, indexing throws and the
	 * catch below only logs it.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		try {
			String rootDir = args[0].trim();
			String url = args[1].trim();
			String apikey = args[2].trim();

			File config = new File(rootDir + "/conf/context.properties");

			{
				Log.info("Save configuration into " + config.getAbsolutePath(), null);
				ContextProperties prop = new ContextProperties(config);
				prop.setProperty("url", url);
				prop.setProperty("apikey", apikey);
				prop.setProperty("pid.file", rootDir + "/pid");
				prop.write();
			}
			handler.logOutput("Saved configurations file", false);

			// Update the path of the log
			{
				File l = new File(rootDir + "/conf/log.xml");
				// The regex "\\\\" matches one backslash, so a root like C:\app is written as
				// C:/app in every rewritten file.
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}

			// Update the services executables
			{
				File l = new File(rootDir + "/bin/service.bat");
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}

			{
				File l = new File(rootDir + "/bin/kofax.bat");
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}

			{
				File l = new File(rootDir + "/bin/manager.bat");
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}

			{
				File l = new File(rootDir + "/bin/config.bat");
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}
			{
				File l = new File(rootDir + "/bin/config.sh");
				Replace.replace(l.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));
			}
			handler.logOutput("Updated logs path", false);

			if (!FileUtil.isWindows()) {
				// Make the kofax and .sh scripts executable
				File rootBinDir = new File(rootDir + "/bin");
				// If bin is not a directory, listFiles returns null; the resulting exception stops
				// the loop and is only logged by the catch below.
				for (File f : rootBinDir.listFiles()) {
					if (f.getName().contains("kofax") || f.getName().endsWith(".sh")) {
						handler.logOutput("Make executable " + f.getName(), false);
						Log.info("Make executable " + f.getName(), null);
						f.setExecutable(true);
						// chmod 755 also gives group and others read and execute, which
						// setExecutable(true) alone does not; the process is started and not
						// waited on.
						Runtime.getRuntime().exec(new String[] { "chmod", "755", f.getAbsolutePath() });
					}
				}
			}

		} catch (Throwable e) {
			// Nothing is reported to the handler or caller, so any steps after the failing one are
			// silently skipped.
			Log.error(e.getMessage(), e);
		}
	}
}
