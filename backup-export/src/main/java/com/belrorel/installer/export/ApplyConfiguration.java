/*
 * Finishes the export tool's installation from six positional arguments. It saves the server URL,
 * credentials, local target folder and remote folder id in conf/context.properties and substitutes
 * the install path for the INSTALL_PATH placeholder in the log configuration and launch scripts.
 * On non-Windows systems it makes scripts executable, and it writes a detected JDK or JRE home
 * into service.bat. The Java homes are looked up before any file changes and hold "-" when none is
 * found. Every failure is caught in run, so once a step throws the later steps are skipped.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.JavaUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.Replace;
import com.belrorel.util.config.ContextProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

public class ApplyConfiguration {

	public void run(AbstractUIProcessHandler handler, String[] args) {
		try {
			String rootDir = args[0].trim();
			String url = args[1].trim();
			String username = args[2].trim();
			String password = args[3].trim();
			String localFolderPath = args[4].trim();
			String remoteFolderId = args[5].trim();

			String javahome = detectJDK();
			String jrehome = detectJRE();

			File contextFile = new File(rootDir + "/conf/context.properties");
			Log.info("Save configuration into " + contextFile.getAbsolutePath(), null);

			ContextProperties prop = new ContextProperties(contextFile);
			prop.setProperty("url", url);
			prop.setProperty("username", username);
			prop.setProperty("password", password);
			prop.setProperty("target", localFolderPath);
			prop.setProperty("source", remoteFolderId);
			prop.setProperty("pid.file", rootDir + "/pid");
			prop.write();

			handler.logOutput("Saved configurations file", false);

			// And the file logging
			File file = new File(rootDir + "/conf/log4j2.xml");
			// Backslashes become forward slashes before substitution, e.g. C:\app turns into
			// C:/app.
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/service.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/servicesettings.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/export.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/export.sh");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			file = new File(rootDir + "/bin/manager.bat");
			Replace.replace(file.getAbsolutePath(), "INSTALL_PATH", rootDir.replaceAll("\\\\", "/"));

			handler.logOutput("Updated logs path", false);

			// Make everything ready for a Linux-based environment
			if (!FileUtil.isWindows()) {
				File[] files = new File(rootDir + "/bin").listFiles();
				for (File f : files) {
					if (f.getName().contains("export") || f.getName().endsWith(".sh")) {
						handler.logOutput("Make executable " + f.getName(), false);
						Log.info("Make executable " + f.getName(), null);
						f.setExecutable(true);
						// setExecutable only sets the owner bit; chmod also lets group and
						// others read and run it.
						Runtime.getRuntime().exec(new String[] { "chmod", "755", f.getAbsolutePath() });
					}
				}
			}

			file = new File(rootDir + "/bin/service.bat");
			String serviceBat = readFileAsString(file);

			// Inspect the service and check if has to set
			// the JAVA_HOME or the JRE_HOME
			if (!"-".equals(javahome))
				serviceBat = serviceBat.replaceAll("setlocal", "set \"JAVA_HOME=" + javahome.replaceAll("\\\\", "\\\\\\\\") + "\"\r\n" + "set JRE_HOME=\r\n" + "setlocal\r\n");
			else if (!"-".equals(jrehome))
				serviceBat = serviceBat.replaceAll("setlocal", "set \"JRE_HOME=" + jrehome.replaceAll("\\\\", "\\\\\\\\") + "\"\r\n" + "set JAVA_HOME=\r\n" + "setlocal\r\n");
			// When neither home was found the file is written back unchanged; getBytes here and
			// FileReader on reading both use the platform default charset.
			Files.write(file.toPath(), serviceBat.getBytes());
		} catch (Throwable e) {
			Log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the JDK home from JavaUtil, or "-" when it gives null, the value checked before
	 * editing service.bat.
	 */
	private String detectJDK() {
		Log.info("Checking Java JDK availability", null);
		String javahome = JavaUtil.getJDK();

		// If we couldn't find an installed JDK then just leave reference as
		// empty
		if (javahome == null)
			javahome = "-";
		Log.info("Found JDK home: " + javahome, null);

		return javahome;
	}

	private String detectJRE() {
		Log.info("Checking Java JRE availability", null);
		String jrehome = JavaUtil.getJRE();

		// If we couldn't find an installed JRE then just leave reference as
		// empty
		if (jrehome == null)
			jrehome = "-";

		Log.info("Found JRE home: " + jrehome, null);

		return jrehome;
	}

	/**
	 * Reads the whole file in 1024-character chunks into one string.
	 */
	private String readFileAsString(File file) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(buf, 0, numRead);
		}
		reader.close();
		return fileData.toString();
	}

}
