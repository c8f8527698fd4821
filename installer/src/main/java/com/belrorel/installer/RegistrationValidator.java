package com.belrorel.installer;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.JavaUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.ServiceUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class RegistrationValidator implements DataValidator {

	/**
	 * Returns the default answer of this validator.
	 *
	 * @return always false
	 */
	public boolean getDefaultAnswer() {
		return false;
	}

	/**
	 * Returns the string ID of the error message.
	 *
	 * @return Unique ID of message that will be displayed if validation fails
	 */
	@Override
	public String getErrorMessageId() {
		return "";
	}

	/**
	 * Returns the string ID of the warning message.
	 *
	 * @return Unique ID of message that will be displayed if validation is successful, but with warning
	 */
	@Override
	public String getWarningMessageId() {
		return "";
	}

	@Override
	public DataValidator.Status validateData(InstallData data) {
		try {
			String installPath = data.getVariable("INSTALL_PATH");
			/*
			 * Ensure there is a suggestion for the maxmemory, servicename and openoffice
			 */
			data.setVariable("maxmemory", memoryProposal());
			data.setVariable("servicename", serviceName());
			data.setVariable("openoffice", InstallLibreOffice.libreOfficePathProposal(installPath));

			if (FileUtil.isWindows()) {
				if (!installPath.endsWith("\\"))
					installPath = installPath + "\\";
				data.setVariable("convert", installPath + "imagemagick\\convert.exe");
				data.setVariable("ghostscript", installPath + "ghostscript\\bin\\gs.exe");
				data.setVariable("tesseract", installPath + "tesseract\\tesseract.exe");
				data.setVariable("clamscan", installPath + "clamav\\clamscan.exe");
				data.setVariable("openssl", installPath + "openssl\\bin\\openssl.exe");
				data.setVariable("pdftohtml", installPath + "xpdf\\pdftohtml.exe");
				data.setVariable("keytool", System.getProperty("java.home") + "\\bin\\keytool.exe");
			} else {
				data.setVariable("convert", "/usr/bin/convert");
				data.setVariable("ghostscript", "/usr/bin/gs");
				data.setVariable("tesseract", "/usr/local/bin/tesseract");
				data.setVariable("clamscan", "/usr/bin/clamscan");
				data.setVariable("openssl", "/usr/bin/openssl");
				data.setVariable("pdftohtml", "/usr/bin/pdftohtml");
				data.setVariable("keytool", System.getProperty("java.home") + "/bin/keytool");
			}

			String arch = "32bit";
			if (JavaUtil.is64Bit())
				arch = "64bit";
			Log.info("Detected Java architecture " + arch, null);
			data.setVariable("architecture", arch);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		
		return DataValidator.Status.OK;
	}

	/**
	 * Tries to identify a proposal for the java heap size
	 * 
	 * @return The proposal as number (in megabytes)
	 */
	private String memoryProposal() {
		try {
			OperatingSystemMXBean operatingSystemMXBean =
					(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			long maxMem = operatingSystemMXBean.getTotalPhysicalMemorySize();
			maxMem = maxMem / 1024 / 1024;
			maxMem = maxMem * 3 / 4;
			if (maxMem < 900)
				maxMem = 900;
			return Long.toString(maxMem);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return "900";
		}
	}

	/**
	 * Tries to identify a proposal for the name of the Tomcat service
	 * 
	 * @return The proposal
	 */
	private String serviceName() {
		if (FileUtil.isWindows())
			return ServiceUtil.findSuitableName("BelroRel");
		else
			return "";
	}
}
