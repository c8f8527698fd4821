/*
 * Static SOAP 1.1 client for the System and Auth services under the server's services path.
 * listFeatures calls getInfo and gathers the features entries, and validateLicense checks that
 * list for FEATURE_77. testCredentials logs in with the API key via loginApiKey, rejects a null or
 * empty session id, and calls logout in a finally block. Errors are logged and returned as an
 * empty list, null or false rather than thrown.
 */
package com.belrorel.installer.kofax;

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
 * This class functions as a client for certain web services exposed by a
 * BelroRel server. The purpose of this client is to provide information about
 * the server's license and to test the connection with the server using an
 * API key.
 * 
 */
public class WebserviceClient {

	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	private static final int SOAP_VERSION = SoapEnvelope.VER11;

	/**
	 * Passed to HttpTransportSE as the timeout in milliseconds, which makes it 60 seconds per
	 * call.
	 */
	private static int TIMEOUT = 60000;

	public static final String FEATURE_77 = "Feature_77";

	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Each listFeatures call sends its own getInfo request, so this method contacts the server
	 * twice.
	 */
	public static boolean validateLicense(String url) {
		if (!listFeatures(url).contains(FEATURE_77))
			log.info("Feature not enabled in BelroRel");
		return listFeatures(url).contains(FEATURE_77);
	}

	public static List<String> listFeatures(String url) {
		List<String> features = new ArrayList<String>();

		Log.info("Try to contact BelroRel: %s".formatted(url), null);
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "getInfo");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(wsUrl(url, "System"), TIMEOUT);

			// The SOAP action is sent empty; the operation is named only inside the request body.
			transport.call("", envelope);

			SoapObject response = (SoapObject) envelope.getResponse();
			PropertyInfo pinfo = new PropertyInfo();
			// Every property named features adds one entry in response order. When none are
			// present, the list stays empty.
			for (int i = 0; i < response.getPropertyCount(); i++) {
				response.getPropertyInfo(i, pinfo);
				if (pinfo.getName().equals("features")) {
					features.add(response.getProperty(i).toString());
				}
			}
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return features;
	}

	public static String login(String url, String apiKey) {
		String sid = null;
		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "loginApiKey");
			request.addProperty("apiKey", apiKey);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(wsUrl(url, "Auth"), TIMEOUT);

			transport.call("", envelope);

			// On any failure sid stays null, and callers take that to mean login failed.
			sid = envelope.getResponse().toString();
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
		return sid;
	}

	public static boolean testCredentials(String url, String apiKey) {
		String sid = null;
		try {
			sid = login(url, apiKey);
			// An empty session id counts as a failure, just like a null one.
			if (sid == null || "".equals(sid))
				throw new IOException("Invalid credentials");
			Log.info("Server connected", null);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		} finally {
			// Runs on both success and failure. logout returns at once when sid is null, so failed
			// logins send no logout request.
			logout(url, sid);
		}

		return true;
	}

	public static void logout(String url, String sid) {
		if (sid == null)
			return;

		try {
			SoapObject request = new SoapObject(WS_NAMESPACE, "logout");
			request.addProperty("sid", sid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(wsUrl(url, "Auth"), TIMEOUT);

			transport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}

	/**
	 * Calculates the webservice URL
	 * 
	 * @param baseUrl the webapp url
	 * @param webservice the webservice name e.g. System, Auth
	 * 
	 * @return the complete webservice URL e.g.
	 *         {@code http://localhost:8080/services/System}
	 */
	private static String wsUrl(String baseUrl, String webservice) {
		// A slash is added only when it is missing, so base srv/app and base srv/app/ both give
		// srv/app/services/Auth.
		String finalUrl = "%s%sservices/%s".formatted(baseUrl, baseUrl.endsWith("/") ? "" : "/", webservice);
		log.info("Invoking %s".formatted(finalUrl));
		return finalUrl;
	}
}
