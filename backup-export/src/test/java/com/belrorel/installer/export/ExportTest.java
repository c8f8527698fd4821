/*
 * Tests the export installer's web-service checks and its ApplyConfiguration step. One HTTP
 * server, started once for the class from ../stubs/data.properties, answers every web-service call
 * through the shared url, and data() builds the IzPack variables each validator reads. The
 * configuration test lays out template files in a temporary folder, runs the step, then checks the
 * saved properties, the substituted scripts and the file permissions.
 */
package com.belrorel.installer.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belrorel.util.config.ContextProperties;
import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.util.Platforms;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * The export installer's jobs; the web-service ones against the stand-in server
 */
public class ExportTest {

	/**
	 * Shared by all tests of the class: set in startServer before any test runs and stopped in
	 * stopServer after the last one.
	 */
	static HttpServer server;

	/**
	 * The base URL with the port the server actually bound, ending in a slash.
	 */
	static String url;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from getAddress to
		// build url.
		server = StandInServer.start(0, new File("../stubs/data.properties"));
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stopServer() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	private static InstallData data(String username, String password, String remoteFolder) {
		InstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		data.setVariable("url", url);
		data.setVariable("username", username);
		data.setVariable("password", password);
		data.setVariable("remotefolder", remoteFolder);
		return data;
	}

	@Test
	public void connectionRefusedWithoutFeature60() {
		// The served license lists Feature_1, Feature_2 and Feature_5 only, so validateLicense and
		// the ConnectionValidator are both expected to refuse it.
		assertEquals(List.of("Feature_1", "Feature_2", "Feature_5"), WebserviceClient.listFeatures(url));
		assertFalse(WebserviceClient.validateLicense(url));
		assertEquals(Status.ERROR, new ConnectionValidator().validateData(data("admin", "admin", null)));
		// Nothing answers on port 1, and listFeatures is expected to return an empty list there
		// rather than throw.
		assertTrue(WebserviceClient.listFeatures("http://localhost:1").isEmpty());
	}

	@Test
	public void testCredentialsLogsInKnownUsersOnly() {
		assertTrue(WebserviceClient.testCredentials(url, "admin", "admin"));
		assertFalse(WebserviceClient.testCredentials(url, "admin", "wrong"));
		assertFalse(WebserviceClient.testCredentials(url, "nobody", "admin"));
	}

	@Test
	public void parametersResolveTheRemoteFolder() {
		InstallData data = data("admin", "admin", "/Default/Exports");
		assertEquals(Status.OK, new ParametersValidator().validateData(data));
		// The known path resolves to folder id 100, which the validator stores as remotefolderId;
		// an unknown path or a wrong password gives ERROR, and the unknown path leaves the
		// variable unset.
		assertEquals("100", data.getVariable("remotefolderId"));

		data = data("admin", "admin", "/Default/Missing");
		assertEquals(Status.ERROR, new ParametersValidator().validateData(data));
		assertNull(data.getVariable("remotefolderId"));
		assertEquals(Status.ERROR, new ParametersValidator().validateData(data("admin", "wrong", "/Default/Exports")));
	}

	@Test
	public void applyConfigurationWritesSettingsAndScripts() throws Exception {
		String[] templates = { "conf/log4j2.xml", "bin/servicesettings.bat", "bin/export.bat", "bin/export.sh",
				"bin/manager.bat" };
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("bin"));
		Files.writeString(dir.resolve("conf/context.properties"), "");
		for (String template : templates)
			Files.writeString(dir.resolve(template), "home=INSTALL_PATH");
		// service.bat starts with setlocal so the run has a place to insert the Java home lines
		// before it.
		Files.writeString(dir.resolve("bin/service.bat"), "setlocal\r\nhome=INSTALL_PATH");
		AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AbstractUIProcessHandler.class }, (proxy, method, args) -> null);

		// Six arguments, in the order run reads them: root, url, username, password, local target
		// and remote folder id.
		new ApplyConfiguration().run(handler, new String[] { dir.toString(), url, "admin", "admin", "/data/export", "100" });

		ContextProperties context = new ContextProperties(dir.resolve("conf/context.properties").toFile());
		assertEquals(url, context.getProperty("url"));
		assertEquals("admin", context.getProperty("username"));
		assertEquals("admin", context.getProperty("password"));
		assertEquals("/data/export", context.getProperty("target"));
		assertEquals("100", context.getProperty("source"));
		assertEquals(dir + "/pid", context.getProperty("pid.file"));
		for (String template : templates)
			assertEquals("home=" + dir, Files.readString(dir.resolve(template)));
		// The run turns setlocal into the JAVA_HOME line, an empty JRE_HOME and setlocal followed
		// by its own CRLF, while the original CRLF after setlocal stays, which gives the doubled
		// CRLF before home=. That JAVA_HOME branch is taken only when the running Java has
		// bin/javac, so this assertion expects the tests to run on a JDK.
		assertEquals("set \"JAVA_HOME=" + System.getProperty("java.home") + "\"\r\nset JRE_HOME=\r\nsetlocal\r\n\r\nhome=" + dir,
				Files.readString(dir.resolve("bin/service.bat")));
		Path script = dir.resolve("bin/export.sh");
		// chmod is started without being waited for, so the test polls up to 50 times at 100 ms,
		// about five seconds, until others may execute the script.
		for (int i = 0; i < 50 && !Files.getPosixFilePermissions(script).contains(PosixFilePermission.OTHERS_EXECUTE); i++)
			Thread.sleep(100);
		assertEquals(PosixFilePermissions.fromString("rwxr-xr-x"), Files.getPosixFilePermissions(script));
		// export.bat is made executable because its name contains export; service.bat matches
		// neither the export rule nor the .sh rule and is left as written.
		assertTrue(dir.resolve("bin/export.bat").toFile().canExecute());
		assertFalse(dir.resolve("bin/service.bat").toFile().canExecute());
	}
}
