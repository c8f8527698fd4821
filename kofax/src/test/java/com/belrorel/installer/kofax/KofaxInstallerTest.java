package com.belrorel.installer.kofax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.util.Platforms;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * The jobs that only the kofax module holds
 */
public class KofaxInstallerTest {

	@Test
	public void connectionRefusedWithoutFeature77() throws Exception {
		// Port 0 lets the system pick a free port, which the server address then reports.
		HttpServer server = StandInServer.start(0, new File("../stubs/data.properties"));
		try {
			InstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
			data.setVariable("url", "http://localhost:" + server.getAddress().getPort());
			data.setVariable("apikey", "6b3f0c4e-stand-in-key");
			assertEquals(Status.ERROR, new ConnectionValidator().validateData(data));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void uninstallLeavesServicesAloneOffWindows() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Uninstall writes its progress with System.out, so swapping the stream here catches
		// anything it prints.
		System.setOut(new PrintStream(printed));
		try {
			new Uninstall().beforeDelete(new File("uninstaller.jar"));
		} finally {
			System.setOut(out);
		}
		// Uninstall prints only on Windows, so this assertion holds only when the test runs
		// elsewhere.
		assertEquals("", printed.toString());
	}
}
