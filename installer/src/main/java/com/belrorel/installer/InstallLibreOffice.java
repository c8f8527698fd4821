/*
 * Installs the LibreOffice MSI bundled in the install directory's libreoffice folder through a
 * silent msiexec run, and proposes an office-suite path for other installer steps. run installs
 * only on Windows, and only when the bundled folder exists and the user kept its path; otherwise
 * it logs and returns. The path helpers read the Windows registry or, elsewhere, scan Unix
 * directories. libreOfficePathProposal prefers the bundled folder and otherwise falls back to the
 * registry lookup or to libreOfficePath.
 */
package com.belrorel.installer;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.WindowsRegistry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class InstallLibreOffice {

	/**
	 * args[0] is the install directory and args[1] the LibreOffice path the user entered, both
	 * trimmed.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		String installDir = args[0].trim();
		String inputedLibreOffice = args[1].trim();
		File inputedLibreOfficeDir = new File(inputedLibreOffice);
		File embeddedLibreOfficeDir = new File(installDir, "libreoffice");

		// Paths are compared as getPath strings, not canonically: with installDir C:\App, an input
		// of C:\App\libreoffice matches, but another spelling of the same folder skips the
		// install.
		if (!FileUtil.isWindows() || !embeddedLibreOfficeDir.exists()
				|| !inputedLibreOfficeDir.getPath().equals(embeddedLibreOfficeDir.getPath())) {
			System.out.println("Libre Office will not be installed");
			Log.info("Libre Office will not be installed", null);
			return;
		}

		List<String> command = new ArrayList<String>();
		command.add("msiexec");
		command.add("/i");
		// Quiet, no reboot, all users, no desktop link or Office file associations, no update
		// check or quickstarter, every feature, English UI; /L writes the MSI log beside the
		// package.
		command.add(installDir + "\\libreoffice\\libreoffice.msi");
		command.add("/qn");
		command.add("/norestart");
		command.add("ALLUSERS=1");
		command.add("CREATEDESKTOPLINK=0");
		command.add("REGISTER_ALL_MSO_TYPES=0");
		command.add("REGISTER_NO_MSO_TYPES=1");
		command.add("ISCHECKFORPRODUCTUPDATES=0");
		command.add("QUICKSTART=0");
		command.add("ADDLOCAL=ALL");
		command.add("UI_LANGS=en_US");
		command.add("/L");
		command.add(installDir + "\\libreoffice\\libreoffice.log");

		// Any failure is only logged, so the installer goes on even if msiexec did not run.
		try {
			Log.info("Executing command: " + command, null);
			Exec.exec(command);
			Log.info("LibreOffice has been installed", null);
		} catch (Throwable e) {
			Log.error(e.getMessage(), e);
		}
	}

	/**
	 * Falls back to the OpenOffice key when the LibreOffice Path value is missing or empty; the
	 * result can still be null or empty.
	 */
	private static String installedOpenOfficePath() {
		String path = WindowsRegistry.readRegistry("HKEY_CLASSES_ROOT\\Software\\LibreOffice\\LibreOffice", "Path");
		if (path == null || path.isEmpty()) {
			// Check the OpenOffice
			path = WindowsRegistry.readRegistry("HKEY_CLASSES_ROOT\\Software\\OpenOffice\\OpenOffice", "Path");
		}
		return path;
	}

	/**
	 * Tries to identify the LibreOffice path
	 * 
	 * @param installRoot In the Windows case, the destination path of the main installer
	 * 
	 * @return the identified path
	 */
	public static String libreOfficePathProposal(String installRoot) {
		if (FileUtil.isWindows()) {
			File localLibreOffice = new File(installRoot, "libreoffice");
			String path = "";
			if (localLibreOffice.exists() && localLibreOffice.isDirectory()) {
				path = localLibreOffice.getAbsolutePath();
			} else {
				path = installedOpenOfficePath();
			}
			// Nothing found in the registry
			if (path == null)
				path = "";
			// Drops one trailing backslash, so C:\Program Files\LibreOffice\ becomes C:\Program
			// Files\LibreOffice.
			return path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
		} else {
			return libreOfficePath(installRoot);
		}
	}
	
	public static String libreOfficePath(String installRoot) {
		try {
			if (FileUtil.isWindows()) {
				// A null registry result throws at endsWith and ends in the catch, returning an
				// empty string; the bundled folder is not checked here.
				String path = installedOpenOfficePath();
				return path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
			} else {
				final FilenameFilter libreOfficeFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith("libreoffice") && (new File(dir, name)).isDirectory();
					}
				};
				
				final FilenameFilter openOfficeFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith("openoffice") && (new File(dir, name)).isDirectory();
					}
				};
				
				// Most recently modified first
				final Comparator<File> dateComparator = new Comparator<File>() {
					public int compare(File f1, File f2) {
						// Negating the Long comparison sorts descending without subtracting
						// timestamps.
						return -Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					}
				};
				
				// LibreOffice folders are searched in /usr/lib, /usr/lib64 and /opt, then
				// OpenOffice folders in the same order; the first directory with a match wins,
				// newest entry first. A null from listFiles (missing or unreadable directory)
				// moves on to the next scan.
				File path = new File("/usr/lib");
				File[] children = path.listFiles(libreOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				} 

				path = new File("/usr/lib64");
				children = path.listFiles(libreOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				}
				
				path = new File("/opt");
				children = path.listFiles(libreOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				} 

				path = new File("/usr/lib");
				children = path.listFiles(openOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				} 

				path = new File("/usr/lib64");
				children = path.listFiles(openOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				}
				
				path = new File("/opt");
				children = path.listFiles(openOfficeFilter);
				if (children != null && children.length > 0) {
					Arrays.sort(children, dateComparator);
					return children[0].getPath();
				}

				// Returned when no scan matched, whether or not this folder exists.
				return "/opt/libreoffice";
			}
		} catch (Throwable t) {
			return "";
		}
	}
}
