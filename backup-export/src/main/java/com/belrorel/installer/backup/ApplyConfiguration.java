/*
 * Writes installer answers into the backup tool's own configuration files. run takes ten
 * positional arguments and stores the backup target, the BelroRel home, the database connection
 * details and the dump and restore commands in conf/context.properties. It then points log output
 * to a logs folder in conf/fwk.properties; both files sit under the backup install dir.
 */
package com.belrorel.installer.backup;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.Log;
import com.belrorel.util.config.ContextProperties;

import java.io.File;

public class ApplyConfiguration {

	public ApplyConfiguration() {

	}

	/**
	 * Any failure, including fewer than ten arguments, is caught and logged, so the calling step
	 * never sees an exception; a file already written stays written.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		try {
			String backupinstalldir = args[0].trim();
			String backuptarget = args[1].trim();
			String logicaldochome = args[2].trim();
			String dbuser = args[3].trim();
			String dbpassword = args[4].trim();
			String dbhost = args[5].trim();
			String dbport = args[6].trim();
			String dbdatabase = args[7].trim();
			String dbbackupcommand = args[8].trim();
			String dbrestorecommand = args[9].trim();
			
			// Paths are resolved under the backup install dir, not under the BelroRel home
			// passed in args[2].
			File config = new File(backupinstalldir + "/conf/context.properties");
			ContextProperties contextProperties = new ContextProperties(config);

			Log.info("Using backup target path: " + backuptarget, null);
			contextProperties.setProperty("backup.targetdir", backuptarget);

			Log.info("Using BelroRel path: " + logicaldochome, null);
			contextProperties.setProperty("belrorel.home", logicaldochome);

			contextProperties.setProperty("db.username", dbuser);
			contextProperties.setProperty("db.password", dbpassword);
			contextProperties.setProperty("db.host", dbhost);
			contextProperties.setProperty("db.port", dbport);
			contextProperties.setProperty("db.name", dbdatabase);

			contextProperties.setProperty("backup.db.command", dbbackupcommand);
			contextProperties.setProperty("restore.db.command", dbrestorecommand);

			// Dumps go to the dump folder of the install dir, made absolute, e.g. /opt/backup
			// gives /opt/backup/dump.
			contextProperties.setProperty("backup.db.dir", (new File(backupinstalldir, "dump")).getAbsolutePath());

			contextProperties.write();

			Log.info("Save configurations into " + config.getAbsolutePath(), null);
			handler.logOutput("Save configurations into " + config.getAbsolutePath(), false);

			// This second file is touched only after context.properties was written without error.
			config = new File(backupinstalldir + "/conf/fwk.properties");
			contextProperties = new ContextProperties(config);
			contextProperties.setProperty("log.location.override", (new File(backupinstalldir, "logs")).getAbsolutePath());

			contextProperties.write();

			Log.info("Save configurations into " + config.getAbsolutePath(), null);
			handler.logOutput("Save configurations into " + config.getAbsolutePath(), false);
		} catch (Throwable e) {
			Log.error(e.getMessage(), e);
		}
	}
}
