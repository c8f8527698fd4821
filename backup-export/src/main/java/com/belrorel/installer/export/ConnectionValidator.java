/*
 * Accepts the connection panel only when the server at the url variable lists Feature_60 among its
 * features and a login with the entered username and password yields a non-empty session id. Any
 * other outcome, including an exception from the credential test, gives ERROR with a fixed English
 * message.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

public class ConnectionValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public String getWarningMessageId() {
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public Status validateData(InstallData data) {
		String url = data.getVariable("url");
		String username = data.getVariable("username");
		String password = data.getVariable("password");

		boolean connected = WebserviceClient.validateLicense(url);
		if (!connected)
			return Status.ERROR;

		try {
			if (!WebserviceClient.testCredentials(url, username, password))
				return Status.ERROR;
		} catch (Throwable t) {
			Log.info(t.getMessage(), t);
			return Status.ERROR;
		}
		return Status.OK;

	}

}
