package com.belrorel.installer.kofax;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.util.Log;

/**
 * Simple class used to validate the server connection configurations during the
 * installation
 */
public class UrlValidator implements Validator {

	@Override
	public boolean validate(ProcessingClient client) {
		// The entered text is trimmed before validation, so surrounding spaces never reach the web
		// service.
		String url = client.getText().trim();

		Log.info("Validate URL: " + url, null);

		return WebserviceClient.validateLicense(url);
	}
}
