package com.belrorel.installer.export;

import com.belrorel.installer.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebService to remotely export a folder
 */
public class WebserviceClient {

	// The WebService name-space
	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	// The SOAP version to use in the invocation
	private static final int SOAP_VERSION = SoapEnvelope.VER11;

	// The timeout of the invocation
	private static int TIMEOUT = 60000; // 60 seconds

	// The feature enabling the export
	public static final String FEATURE_60 = "Feature_60";

	/**
	 * Every SOAP call here follows the same pattern: build the service URL, send with a 60 second
	 * timeout, and log instead of throwing on failure.
	 */
	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Retrieves folder information from a path
	 * 
	 * @param url WebService URL
	 * @param sid Session identifier
	 * @param username Name of the user
	 * @param password Password of the user
	 * @param path Path inside the BelroRel repository
	 * 
	 * @return folder informations or null
	 */
	private static WSFolder getFolder(String url, String username, String password, String sid, String path) {
		WSFolder folder = null;
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "findByPath");
			request.addProperty("sid", sid);
			request.addProperty("path", path);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Folder";
			log.debug("Invoking " + invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			SoapObject response = (SoapObject) envelope.getResponse();

			// Load the folder properties
			folder = new WSFolder();
			// A missing property gives null here, making parseLong throw; the catch then returns
			// null.
			folder.setId(Long.parseLong(getProperty(response, "id")));
			folder.setParentId(Long.parseLong(getProperty(response, "parentId")));
			folder.setName(getProperty(response, "name"));
			folder.setType(Integer.parseInt(getProperty(response, "type")));
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return folder;
	}

	/**
	 * Retrieves folder information from a path
	 * 
	 * @param url WebService URL
	 * @param username Name of the user
	 * @param password Password of the user
	 * @param path Path inside the BelroRel repository
	 * 
	 * @return folder informations or null
	 */
	public static WSFolder getFolder(String url, String username, String password, String path) {
		// A failed login gives a null sid, which is still sent to findByPath; logout skips a null
		// sid.
		String sid = login(url, username, password);

		WSFolder folder = null;
		try {
			folder = getFolder(url, username, password, sid, path);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		} finally {
			logout(url, sid);
		}
		return folder;
	}

	/**
	 * Checks if the BelroRel instance installed allows to use this plug-in,
	 * e.g.: checks if the export feature is licensed
	 * 
	 * @param url BelroRel URL
	 * 
	 * @return <b>true</b> only if all prerequisites are satisfied
	 */
	public static boolean validateLicense(String url) {
		// Each call queries the server, so the features list is fetched twice.
		if (!listFeatures(url).contains(FEATURE_60)) {
			log.info("Feature not enabled in BelroRel");
		}

		return listFeatures(url).contains(FEATURE_60);
	}

	/**
	 * Retrieves the features enabled in the remote BelroRel instance
	 * 
	 * @param url BelroRel URL
	 * 
	 * @return the list of enabled features
	 */
	public static List<String> listFeatures(String url) {
		// Returns an empty list on any communication error, which validateLicense treats as
		// unlicensed.
		List<String> features = new ArrayList<String>();

		Log.info("Try to contact BelroRel: " + url, null);
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "getInfo");

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/System";
			log.debug("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			SoapObject response = (SoapObject) envelope.getResponse();

			PropertyInfo pinfo = new PropertyInfo();
			for (int i = 0; i < response.getPropertyCount(); i++) {
				response.getPropertyInfo(i, pinfo);
				// Each repeated features element adds one entry to the list.
				if (pinfo.getName().equals("features"))
					features.add(response.getProperty(i).toString());
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return features;
	}

	/**
	 * Performs a login onto the remote BelroRel instance
	 * 
	 * @param url BelroRel URL
	 * @param username Name of the user
	 * @param password Password of the user
	 * 
	 * @return the SID
	 */
	public static String login(String url, String username, String password) {
		// Returns null when the call fails.
		String sid = null;

		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "login");
			request.addProperty("username", username);
			request.addProperty("password", password);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			log.debug("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);

			sid = envelope.getResponse().toString();
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return sid;
	}

	/**
	 * Tests if the server is reachable with the given credentials
	 */
	public static boolean testCredentials(String url, String username, String password) {
		String sid = null;
		try {
			sid = login(url, username, password);
			// An empty sid counts as a failed login as well as null.
			if (sid != null && !"".equals(sid)) {
				Log.info("Server connected", null);
			} else {
				throw new IOException("Invalid credentials");
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		} finally {
			// Always attempts a logout so a successful test session does not stay open.
			logout(url, sid);
		}

		return true;
	}

	/**
	 * Performs a logout onto the remote BelroRel instance
	 * 
	 * @param url BelroRel URL
	 * @param sid Session identifier
	 */
	public static void logout(String url, String sid) {
		if (sid == null)
			return;
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "logout");
			request.addProperty("sid", sid);
			request.addProperty("history", sid);

			String invocationUrl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			log.debug("Invoking {}", invocationUrl);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(invocationUrl, TIMEOUT);
			transport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}

	/**
	 * Returns null when the object is null, the property is absent, or its value is the empty
	 * placeholder "anyType{}".
	 */
	private static String getProperty(SoapObject object, String name) {
		if (object == null)
			return null;

		PropertyInfo pinfo = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, pinfo);
			if (pinfo.getName().equals(name)) {
				String val = object.getProperty(i).toString();
				if ("anyType{}".equals(val) || val == null)
					return null;
				else
					return val;
			}

		}
		return null;
	}
}
