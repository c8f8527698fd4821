/*
 * Runs the main installer's registration validator, LibreOffice step, license activation and
 * uninstall listener with IzPack data built for Linux, in a temporary install folder. The
 * activation test reaches a local HTTP server by setting the JVM's HTTP proxy properties, and
 * handler() records what each step logs to its process panel.
 */
package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.util.Platforms;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * The main installer's jobs, as IzPack calls them, on Linux
 */
public class MainInstallerTest {

	@TempDir
	Path installDir;

	@Test
	public void registrationProposesTheLinuxSettings() {
		InstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		// The validator derives paths from INSTALL_PATH, such as the LibreOffice path checked
		// below.
		data.setVariable("INSTALL_PATH", installDir.toString());

		assertEquals(DataValidator.Status.OK, new RegistrationValidator().validateData(data));

		assertTrue(Long.parseLong(data.getVariable("maxmemory")) >= 900);
		// On Linux no service name is proposed, so the variable is expected to be empty.
		assertEquals("", data.getVariable("servicename"));
		assertEquals(InstallLibreOffice.libreOfficePath(installDir.toString()), data.getVariable("openoffice"));
		assertEquals("/usr/bin/convert", data.getVariable("convert"));
		assertEquals("/usr/bin/gs", data.getVariable("ghostscript"));
		assertEquals(System.getProperty("java.home") + "/bin/keytool", data.getVariable("keytool"));
		// The architecture follows the same os.arch test as JavaUtil.is64Bit: any arch name
		// containing 64 gives 64bit.
		assertEquals(System.getProperty("os.arch").contains("64") ? "64bit" : "32bit", data.getVariable("architecture"));
	}

	@Test
	public void libreOfficeIsNotInstalledOnLinux() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer to capture what the step prints, and restored in
		// finally even if run throws.
		System.setOut(new PrintStream(printed));
		try {
			new InstallLibreOffice().run(null, new String[] { installDir.toString(), installDir + "/libreoffice" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Libre Office will not be installed"));
	}

	@Test
	public void activationRefusedWritesNoLicense() throws Exception {
		HttpServer server = StandInServer.start(0, new File("../stubs/data.properties"));
		// With http.proxyHost and http.proxyPort set, the JVM's plain HTTP requests go to the
		// local server whatever host they name; both are cleared in finally so later tests connect
		// directly.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		List<String> output = new ArrayList<String>();
		try {
			new LicenseActivation().run(handler(output), new String[] { installDir.toString(), " ABC-123 " });
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
		// The server refuses the key, so exactly one logged message is expected and no license
		// file may be written.
		assertEquals(List.of("License activation: invaliduserno"), output);
		assertFalse(new File(installDir.toFile(), "conf/license.lic").exists());
	}

	@Test
	public void uninstallCleansUpWithoutFailingOffWindows() {
		Uninstall listener = new Uninstall();
		listener.initialise();
		// Every cleanup step is guarded by a Windows check except cleanRegistry, whose removeKey
		// returns off Windows, so the test passes as long as no callback throws.
		listener.beforeDelete(List.of(installDir.toFile()));
		listener.beforeDelete(installDir.toFile());
		listener.afterDelete(List.of(installDir.toFile()), null);
	}

	/**
	 * A ProcessPanel handler that keeps the logged output
	 */
	static AbstractUIProcessHandler handler(List<String> output) {
		// The lambda returns null for every call; the && only serves to record the first argument
		// of each logOutput call.
		return (AbstractUIProcessHandler) Proxy.newProxyInstance(MainInstallerTest.class.getClassLoader(),
				new Class<?>[] { AbstractUIProcessHandler.class },
				(proxy, method, args) -> "logOutput".equals(method.getName()) && output.add((String) args[0]) ? null : null);
	}
}
