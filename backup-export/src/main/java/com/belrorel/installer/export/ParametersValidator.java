/*
 * Accepts the folder panel only if the server returns a folder for the remotefolder path using the
 * entered credentials. It stores that folder's numeric id in the remotefolderId variable.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

public class ParametersValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public String getWarningMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public Status validateData(InstallData data) {
		boolean valid = false;

		String url = data.getVariable("url");
		String username = data.getVariable("username");
		String password = data.getVariable("password");
		String remoteFolderPath = data.getVariable("remotefolder");

		Log.info("Validate remote folder: " + remoteFolderPath + " on server " + url, null);

		try {
			WSFolder folder = WebserviceClient.getFolder(url, username, password, remoteFolderPath);
			// valid is set before the id is read, so a null folder throws on getId and lands in
			// the catch; the answer is then ERROR and remotefolderId stays unset.
			valid = (folder != null);
			Log.info("Retrieved folder " + folder, null);
			data.setVariable("remotefolderId", folder.getId() + "");
		} catch (Throwable t) {
			Log.info(t.getMessage(), t);
		}

		return valid ? Status.OK : Status.ERROR;
	}

}
