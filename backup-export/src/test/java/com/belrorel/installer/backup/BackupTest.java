/*
 * Tests the backup installer's validator and its configuration step in a temporary folder that
 * JUnit creates for each test. The validator test builds the install tree one file at a time and
 * expects each call to fail on the next missing piece. The configuration test seeds two properties
 * files, runs the step with ten arguments and reads both files back.
 */
package com.belrorel.installer.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belrorel.util.config.ContextProperties;
import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.util.Platforms;

public class BackupTest {

	/**
	 * JUnit injects a fresh temporary folder into each test and deletes it afterwards, so tests
	 * never see each other's files.
	 */
	@TempDir
	Path dir;

	@Test
	public void validatorRefusesWithoutHomeLicenseOrFeature76() throws Exception {
		InstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		data.setVariable("logicaldochome", dir.toString());
		data.setVariable("backuptarget", dir + "/backups");
		BackupValidator validator = new BackupValidator();

		// Nothing exists under the folder yet, so the home check fails first; the next step writes
		// conf/context.properties to get past it.
		assertEquals(Status.ERROR, validator.validateData(data));
		assertEquals("Cannot find BelroRel at " + dir, validator.getErrorMessageId());

		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/context.properties"), "jdbc.url=jdbc:mysql://db:3306/belrorel\n");
		assertEquals(Status.ERROR, validator.validateData(data));
		assertEquals("License file not found or invalid", validator.getErrorMessageId());

		// Feature_76 must be enabled: a license that lists it as disabled passes the license check
		// but still fails the feature check.
		Files.writeString(dir.resolve("conf/license.lic"), "Feature_1=enabled\nFeature_76=disabled\n");
		assertEquals(Status.ERROR, validator.validateData(data));
		assertEquals("This feature is not enabled in your license", validator.getErrorMessageId());
	}

	@Test
	public void applyConfigurationWritesBothFiles() throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/context.properties"), "kept=yes\n");
		Files.writeString(dir.resolve("conf/fwk.properties"), "");
		List<String> output = new ArrayList<String>();
		// The proxy returns null for every call; the && only serves to record the first argument
		// of each logOutput call in output.
		AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AbstractUIProcessHandler.class },
				(proxy, method, args) -> "logOutput".equals(method.getName()) && output.add((String) args[0]) ? null : null);

		// The root carries a trailing space, so the exact paths expected for backup.db.dir and
		// log.location.override show that it is trimmed before paths are built from it.
		new ApplyConfiguration().run(handler, new String[] { dir + " ", "/backups", "/opt/BelroRel", "user", "pw",
				"db", "3306", "belrorel", "mysqldump", "mysql" });

		ContextProperties context = new ContextProperties(dir.resolve("conf/context.properties").toFile());
		// A key from the seeded file survives, so the step is expected to load the existing
		// properties and add to them rather than replace the file.
		assertEquals("yes", context.getProperty("kept"));
		assertEquals("/backups", context.getProperty("backup.targetdir"));
		assertEquals("/opt/BelroRel", context.getProperty("belrorel.home"));
		assertEquals("user", context.getProperty("db.username"));
		assertEquals("pw", context.getProperty("db.password"));
		assertEquals("db", context.getProperty("db.host"));
		assertEquals("3306", context.getProperty("db.port"));
		assertEquals("belrorel", context.getProperty("db.name"));
		assertEquals("mysqldump", context.getProperty("backup.db.command"));
		assertEquals("mysql", context.getProperty("restore.db.command"));
		assertEquals(new File(dir.toFile(), "dump").getAbsolutePath(), context.getProperty("backup.db.dir"));
		assertEquals(new File(dir.toFile(), "logs").getAbsolutePath(),
				new ContextProperties(dir.resolve("conf/fwk.properties").toFile()).getProperty("log.location.override"));
		// Exactly two logOutput messages are expected from the whole run.
		assertEquals(2, output.size());
	}
}
