/*
 * Static SOAP 1.1 helpers for the BelroRel web service. getInfo is called on the System endpoint
 * to read features, and loginApiKey and logout are called on the Auth endpoint. Each call builds a
 * request in WS_NAMESPACE, wraps it in an envelope and posts it with an empty SOAPAction and the
 * shared timeout. Failures are logged and turned into an empty list or a null session id rather
 * than thrown. testCredentials chains login and logout so that a session it opens is closed again.
 */
package com.belrorel.installer.kofax;

import com.belrorel.installer.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to communicate with the Webservice API
 */
public class WebserviceClient {

	private static final String WS_NAMESPACE = "http://ws.belrorel.com";

	private static final int SOAP_VERSION = SoapSerializationEnvelope.VER11;

	/**
	 * Timeout in milliseconds passed to every HttpTransportSE, so 60 seconds per call.
	 */
	private static int TIMEOUT = 60000;

	/**
	 * The Kofax Connectors Feature
	 */
	public static final String FEATURE_77 = "Feature_77";

	protected static Logger log = LoggerFactory.getLogger(WebserviceClient.class);

	/**
	 * Tests if the current BelroRel instance is enabled for the KofaX Connector
	 */
	public static boolean validateLicense(String url) {
		if (!listFeatures(url).contains(FEATURE_77))
			log.info("Feature not enabled in BelroRel");
		// The features are fetched again for the return value, so each validation sends two
		// getInfo requests.
		return listFeatures(url).contains(FEATURE_77);
	}

	/**
	 * Gets the BelroRel features
	 * 
	 * @return The list of features
	 */
	public static List<String> listFeatures(String url) {
		List<String> result = new ArrayList<String>();

		Log.info("Try to contact BelroRel: " + url, null);

		try {
			SoapObject rpc = new SoapObject(WS_NAMESPACE, "getInfo");
			String invokeurl = url + (url.endsWith("/") ? "" : "/") + "services/System";
			System.out.println("Invoking " + invokeurl);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(invokeurl, TIMEOUT);
			androidHttpTransport.call("", envelope);

			SoapObject response = (SoapObject) envelope.getResponse();

			PropertyInfo pinfo = new PropertyInfo();
			for (int i = 0; i < response.getPropertyCount(); i++) {
				response.getPropertyInfo(i, pinfo);
				// Only properties named "features" are kept; each occurrence adds one string, so a
				// response holding three of them gives a three-entry list.
				if (pinfo.getName().equals("features")) {
					result.add(response.getProperty(i).toString());
				}
			}
		} catch (Throwable t) {
			// An unreachable server or a non-SoapObject response lands here; the list is returned
			// empty, or with the entries read before the failure.
			Log.error(t.getMessage(), t);
		}

		return result;
	}

	/**
	 * Returns the session id as text, or null if any step of the call fails.
	 */
	public static String login(String url, String apikey) {
		String sid = null;
		try {
			SoapObject rpc = new SoapObject(WS_NAMESPACE, "loginApiKey");
			rpc.addProperty("apiKey", apikey);
			String invokeurl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + invokeurl);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(invokeurl, TIMEOUT);
			androidHttpTransport.call("", envelope);

			sid = envelope.getResponse().toString();
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		return sid;
	}

	/**
	 * Tests if the given API key can log into the BelroRel instance
	 */
	public static boolean testCredentials(String url, String apikey) {
		String sid = null;

		try {
			sid = login(url, apikey);
			// A null or empty id counts as a failed login; the throw sends control to the catch,
			// which logs it and returns false.
			if (sid == null || "".equals(sid))
				throw new IOException("Invalid credentials");
			else
				Log.info("Server connected", null);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return false;
		} finally {
			// Runs on both paths; with a null sid logout sends nothing, but an empty sid is still
			// sent.
			logout(url, sid);
		}

		return true;
	}

	public static void logout(String url, String sid) {
		if (sid == null)
			return;

		try {
			SoapObject rpc = new SoapObject(WS_NAMESPACE, "logout");
			rpc.addProperty("sid", sid);
			String invokeurl = url + (url.endsWith("/") ? "" : "/") + "services/Auth";
			System.out.println("Invoking " + invokeurl);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SOAP_VERSION);
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(invokeurl, TIMEOUT);
			androidHttpTransport.call("", envelope);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}
	}
}
