package com.belrorel.installer.kofax;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.util.Log;

/**
 * This class is responsible for validating the URL of the BelroRel server in
 * the installation GUI. It ensures that the given URL connects to a valid
 * BelroRel instance.
 * 
 * 
 */
public class UrlValidator implements Validator {

	@Override
	public boolean validate(ProcessingClient client) {
		String url = client.getText().trim();
		Log.info("Validate URL: %s".formatted(url), null);
		return WebserviceClient.validateLicense(url);
	}
}
