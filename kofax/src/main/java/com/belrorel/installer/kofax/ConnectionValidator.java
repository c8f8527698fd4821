package com.belrorel.installer.kofax;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

/**
 * This class is responsible for validating the connection settings in the
 * installation GUI. It ensures that the given URL connects to a valid
 * BelroRel instance.
 * 
 * 
 */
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

	/**
	 * Checks the license first and the API key second. Either failure returns ERROR, so an
	 * unreachable URL shows the same credentials-or-license message.
	 */
	@Override
	public Status validateData(InstallData data) {
		String url = data.getVariable("url");
		String apiKey = data.getVariable("apikey");

		boolean connected = WebserviceClient.validateLicense(url);
		if (!connected)
			return Status.ERROR;

		connected = WebserviceClient.testCredentials(url, apiKey);
		if (!connected)
			return Status.ERROR;

		return Status.OK;
	}
}
