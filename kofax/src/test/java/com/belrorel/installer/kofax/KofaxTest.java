package com.belrorel.installer.kofax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * The kofax jobs that both the kofax module and its copy in the belrorel module hold: each module runs
 * this test on its own classes
 */
public class KofaxTest {

	static HttpServer server;

	static String url;

	/**
	 * JUnit gives each test its own new directory and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		server = StandInServer.start(0, new File("../stubs/data.properties"));
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	public void urlRefusedWithoutFeature77() {
		ProcessingClient client = (ProcessingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProcessingClient.class }, (proxy, method, args) -> " " + url + " ");
		assertFalse(new UrlValidator().validate(client));
		assertEquals(List.of("Feature_1", "Feature_2", "Feature_5"), WebserviceClient.listFeatures(url));
	}

	@Test
	public void testCredentialsLogsInKnownApiKeysOnly() {
		assertTrue(WebserviceClient.testCredentials(url, "6b3f0c4e-stand-in-key"));
		assertFalse(WebserviceClient.testCredentials(url, "unknown-key"));
		assertFalse(WebserviceClient.testCredentials("http://localhost:1", "6b3f0c4e-stand-in-key"));
	}

	@Test
	public void applyConfigurationWritesSettingsAndScripts() throws Exception {
		String[] templates = { "conf/log.xml", "bin/service.bat", "bin/kofax.bat", "bin/manager.bat", "bin/config.bat",
				"bin/config.sh" };
		Files.createDirectories(dir.resolve("conf"));
		Files.createDirectories(dir.resolve("bin"));
		// ContextProperties reads this file before ApplyConfiguration adds its three settings.
		Files.writeString(dir.resolve("conf/context.properties"), "");
		for (String template : templates)
			Files.writeString(dir.resolve(template), "home=INSTALL_PATH");
		AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AbstractUIProcessHandler.class }, (proxy, method, args) -> null);

		// The padded URL checks that run trims its arguments. run swallows every error, so only
		// the assertions below reveal a failure.
		new ApplyConfiguration().run(handler, new String[] { dir.toString(), " " + url + " ", "key" });

		ContextProperties context = new ContextProperties(dir.resolve("conf/context.properties").toFile());
		assertEquals(url, context.getProperty("url"));
		assertEquals("key", context.getProperty("apikey"));
		assertEquals(dir + "/pid", context.getProperty("pid.file"));
		for (String template : templates)
			assertEquals("home=" + dir, Files.readString(dir.resolve(template)));
		Path script = dir.resolve("bin/config.sh");
		// chmod runs as a separate process whose end run does not wait for. The loop therefore
		// polls up to 50 times, 100 ms apart, for at most about 5 seconds.
		for (int i = 0; i < 50 && !Files.getPosixFilePermissions(script).contains(PosixFilePermission.OTHERS_EXECUTE); i++)
			Thread.sleep(100);
		// chmod 755 gives rwxr-xr-x.
		assertEquals(PosixFilePermissions.fromString("rwxr-xr-x"), Files.getPosixFilePermissions(script));
		// The name holds "kofax", so the file is made executable even though it is a .bat.
		assertTrue(dir.resolve("bin/kofax.bat").toFile().canExecute());
		// This name holds no "kofax" and does not end in .sh, so run leaves its permissions as
		// written.
		assertFalse(dir.resolve("bin/service.bat").toFile().canExecute());
	}
}
