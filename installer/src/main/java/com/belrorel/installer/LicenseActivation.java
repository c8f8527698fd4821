/*
 * Activates a license by posting the user number as a form to a remote activation service and
 * saving the response body as conf/license.lic under the install root. run takes the root
 * directory and user number from args, then reports the status string from activate to the
 * installer UI and the log.
 */
package com.belrorel.installer;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class LicenseActivation {

	public void run(AbstractUIProcessHandler handler, String[] args) {
		String rootDir = args[0].trim();
		String userNo = args[1].trim();
		Log.info("Activating UserNo", null);

		String ret = activate(userNo, new File(rootDir + "/conf/license.lic"));
		handler.logOutput("License activation: " + ret, false);
		Log.info("License activation: " + ret, null);
	}

	private String activate(String activationCode, File licenseFile) {
		HttpURLConnection connection = null;
		try {
			String postStr = "userno=" + activationCode + "&activationRequest=-";
			URL url = new URL("http://activation.vendor.example/weblicense/activation/activate");
			connection = (HttpURLConnection) url.openConnection();

			// Configure the connection
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx answer ends as servererror.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Post the data
			OutputStreamWriter os = null;
			os = new OutputStreamWriter(connection.getOutputStream());
			os.write(postStr);
			os.flush();
			os.close();

			// Now read the answer
			int result = connection.getResponseCode();

			Log.error("Got LM response: " + result + " - " + connection.getResponseMessage(), null);

			// 501 means the user number was rejected; any other non-200 status, or any exception,
			// returns servererror and writes no file.
			if (result == 501)
				return "invaliduserno";

			if (result != 200)
				return "servererror";

			FileUtil.writeToFile(connection.getInputStream(), licenseFile);
			return "ok";
		} catch (Throwable e) {
			e.printStackTrace();
			Log.error("Activation Error: " + e.getMessage(), e);
			return "servererror";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
