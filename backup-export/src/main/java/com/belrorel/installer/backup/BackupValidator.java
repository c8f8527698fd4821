/*
 * Checks that a BelroRel home holds a readable conf/context.properties and a license enabling
 * Feature_76. It then copies the JDBC user, password, host, port and database name from that
 * configuration into installer variables and creates the backup target folder. Each failed check
 * stores a localized message in error for getErrorMessageId to return and answers ERROR.
 */
package com.belrorel.installer.backup;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.i18n.I18N;
import com.belrorel.installer.util.Log;
import com.belrorel.util.config.ContextProperties;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Refuses to continue unless BelroRel's configuration and a license enabling Feature_76 exist,
 * then copies the database settings into installer variables.
 */
public class BackupValidator implements DataValidator {

	/**
	 * Message of the last failed check; null until validateData first fails, and a later success
	 * does not reset it.
	 */
	private String error;

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return error;
	}

	@Override
	public String getWarningMessageId() {
		return "";
	}

	@Override
	public Status validateData(InstallData data) {
		// take IzPack env, set from the panel
		String logicaldochome = data.getVariable("logicaldochome");

		Log.info("Inspecting BelroRel deployment at " + logicaldochome, null);
		File ldocConfigFile = new File(logicaldochome + "/conf/context.properties");
		if (!ldocConfigFile.exists()) {
			error = I18N.message("cannotfindldocat", Locale.getDefault(), logicaldochome);
			return Status.ERROR;
		}

		ContextProperties ldocConfig;
		try {
			ldocConfig = new ContextProperties(ldocConfigFile);
		} catch (Throwable e) {
			Log.error(e.getMessage(), e);
			error = I18N.message("cannotfindldocat", Locale.getDefault(), logicaldochome);
			return Status.ERROR;
		}

		File licenseFile = new File(logicaldochome + "/conf/license.lic");
		if (!licenseFile.exists()) {
			error = I18N.message("licenseinvalid");
			return Status.ERROR;
		} else {
			// Validate the license file
			Properties license;
			try {
				license = new ContextProperties(licenseFile);
				if (!"enabled".equals(license.getProperty("Feature_76")))
					throw new Exception("Feature 76 is not enabled");
			} catch (Throwable e) {
				Log.error(e.getMessage(), e);
				error = I18N.message("featuredisabled");
				return Status.ERROR;
			}
		}

		// Store some BelroRel's configurations into the IzPak installation
		// properties
		data.setVariable("dbusername", ldocConfig.getProperty("jdbc.username"));
		data.setVariable("dbpassword", ldocConfig.getProperty("jdbc.password"));

		// Scan the other properties from the database connection URL
		try {
			String analyzedUrl = ldocConfig.getProperty("jdbc.url").substring(ldocConfig.getProperty("jdbc.url").indexOf("://"));
			analyzedUrl = "http" + analyzedUrl;
			Log.info("Analyze DB URL " + analyzedUrl, null);
			URL jdbcURL = new URL(analyzedUrl);
			// With no port in the URL getPort returns -1, which is stored as the text -1.
			data.setVariable("dbport", jdbcURL.getPort() + "");
			data.setVariable("dbhost", jdbcURL.getHost());
			// Only the first path segment is kept, so /docs/extra gives docs.
			String database = jdbcURL.getPath();
			if (database.startsWith("/"))
				database = database.substring(1);
			if (database.contains("/"))
				database = database.substring(0, database.indexOf('/'));
			data.setVariable("dbdatabase", database);
		} catch (Throwable e) {
			// A URL that cannot be parsed is only logged; validation still goes on to the target
			// folder.
			Log.error(e.getMessage(), e);
		}

		// Creates the target and any missing parents; validation fails only when the folder still
		// does not exist afterwards.
		File backuptarget = new File(data.getVariable("backuptarget"));
		backuptarget.mkdirs();
		backuptarget.mkdir();
		if (!backuptarget.exists()) {
			error = I18N.message("cannotcreatefolder", Locale.getDefault(), backuptarget.getAbsolutePath());
			return Status.ERROR;
		}

		return Status.OK;
	}

}
