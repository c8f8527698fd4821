/*
 * Undoes what the Windows setup registered when IzPack uninstalls. It stops the manager process,
 * stops and deletes the application and -Update services, removes MariaDB through its msi when
 * build.properties names a database service, and deletes registry keys. Every delete callback
 * except afterDelete(File) runs the same cleanup, and static flags keep a step from running again
 * once it has succeeded, however many callbacks follow. Off Windows every step does nothing,
 * though cleanRegistry still marks itself done.
 */
package com.belrorel.installer;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.uninstaller.gui.UninstallerFrame;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.WinKill;
import com.belrorel.installer.util.WindowsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Uninstall implements UninstallerListener {

	/**
	 * These flags are static, so every instance shares them, and once set they stay true for the
	 * rest of the JVM.
	 */
	private static boolean managerStopped = false;
	
	private static boolean tomcatServiceDeleted = false;
	
	private static boolean updateServiceDeleted = false;
	
	private static boolean databaseUninstalled = false;
	
	private static boolean registryCleanedup = false;
	
	@Override
	public void afterDelete(File file) {
	}

	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		cleanup();
	}

	@Override
	public void beforeDelete(List<File> files) {
		cleanup();
	}
	
	private void cleanup() {
		/*
		 * This is not supposed to be a comprehensively cleanup. It is concentrated on services and registry keys only
		 */
		stopManager();
		deleteTomcatService();
		deleteUpdateService();
		uninstallDatabase();
		cleanRegistry();
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		cleanup();
	}

	@Override
	public void beforeDelete(File file) {
		cleanup();
	}

	@Override
	public void initialise() {
	}

	@Override
	public boolean isFileListener() {
		return true;
	}

	private void deleteUpdateService() {
		if (FileUtil.isWindows() && !updateServiceDeleted) {
			String baseName = getApplicationServiceName();
			try {
				// Exec.exec throws only when the command can't start or runs past 120 seconds; a
				// non-zero exit code is not treated as an error.
				Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
			} catch (Throwable e) {
			}
			try {
				Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
			} catch (Throwable e) {
			}
			try {
				Exec.exec("sc delete " + baseName + "-Update", null, null, 120);
				// The flag is set even when sc delete exits with an error code; only an exception
				// leaves it false and lets a later callback retry.
				updateServiceDeleted = true;
			} catch (Throwable e) {
			}
		}
	}

	private void stopManager() {
		if (FileUtil.isWindows() && !managerStopped) {
			try {
				// The /F switch forces the kill; the flag is set whatever exit code taskkill
				// returns.
				Exec.exec("taskkill /IM tomcat8w.exe /F", null, null, 120);
				managerStopped = true;
			} catch (Throwable e) {
			}
		}
	}

	private void deleteTomcatService() {
		if (FileUtil.isWindows() && !tomcatServiceDeleted) {
			String baseName = getApplicationServiceName();

			try {
				Exec.exec("sc stop " + baseName, null, null, 120);
			} catch (Throwable e) {
			}
			try {
				Exec.exec("sc stop " + baseName, null, null, 120);
			} catch (Throwable e) {
			}
			// The Tomcat process is killed after both stop attempts and before the service is
			// deleted.
			if (FileUtil.isWindows())
				WinKill.killTomcatProcess();
			try {
				Exec.exec("sc delete " + baseName, null, null, 120);
				tomcatServiceDeleted = true;
			} catch (Throwable e) {
			}
		}
	}

	private String getInstallPath() throws Exception {
		// The first line of the install.log resource is taken as the install path; if the resource
		// is absent the reader constructor throws, and each caller falls back through its catch
		// block.
		InputStream in = UninstallerFrame.class.getResourceAsStream("/install.log");
		InputStreamReader inReader = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(inReader);
		String installPath = reader.readLine();
		reader.close();
		Log.info("install path: " + installPath, null);
		return installPath;
	}

	private String getDatabaseServiceName() {
		String serviceName = null;
		try {
			File build = new File(getInstallPath() + "/conf/build.properties");
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				// A missing db.service entry gives null, and uninstallDatabase then skips the
				// database.
				serviceName = prop.getProperty("db.service");
				if (serviceName != null)
					serviceName = serviceName.trim();
			}
		} catch (Exception e) {
		}
		return serviceName;
	}

	private String getApplicationServiceName() {
		// Stays BelroRel when the install path can't be read, when build.properties is absent, or
		// when it has no tomcat.service entry: trim then throws on null and the assignment never
		// happens.
		String serviceName = "BelroRel";
		try {
			File build = new File(getInstallPath() + "/conf/build.properties");
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				serviceName = prop.getProperty("tomcat.service").trim();
			}
		} catch (Exception e) {
		}
		return serviceName;
	}

	private void uninstallDatabase() {
		if (FileUtil.isWindows() && !databaseUninstalled) {
			String databaseService = getDatabaseServiceName();
			// Nothing to remove, so the step is marked done without stopping anything.
			if (databaseService == null || databaseService.isEmpty()) {
				databaseUninstalled = true;
				return;
			}
			try {
				Exec.exec("sc stop " + databaseService, null, null, 120);
			} catch (Throwable e) {
			}

			try {
				// Only an install that left mariadb.msi in the install folder triggers the
				// removal; without it the step is still marked done.
				File installer = new File(getInstallPath() + "/mariadb/mariadb.msi");
				if (installer.exists()) {
					List<String> command = new ArrayList<String>();
					command.add("msiexec");
					command.add("/i");
					command.add(installer.getPath());
					command.add("REMOVE=ALL");
					// With msiexec, REMOVE=ALL removes every feature of the package and /qn runs
					// it with no user interface.
					command.add("/qn");

					// This overload has no timeout and its exit code is ignored, so the log line
					// follows whatever msiexec returns.
					Exec.exec(command);
					Log.info("MariaDB has been uninstalled", null);
				}
				databaseUninstalled = true;
			} catch (Exception e) {
			}
		}
	}
	
	private void cleanRegistry() {
		// There is no Windows check here: removeKey returns at once elsewhere, so off Windows the
		// flag is simply set.
		if(registryCleanedup)
			return;
		
		/*
		 * Remove the registry key
		 */
		WindowsRegistry.removeKey("\\HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		/*
		 * Remove the registry key Tomcat creates
		 */
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel");
		// Removes the same uninstall entry from the 32-bit view of the registry.
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SYSTEM\\Setup\\FirstBoot\\Services\\BelroRel");
		
		registryCleanedup = true;
	}
}
