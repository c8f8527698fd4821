// Stand-in for the ksoap2 library, which no registry here serves: SOAP 1.1 messages, only what the installers call.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

/**
 * Posts a SOAP envelope over HTTP and reads the answer into it
 */
public class HttpTransportSE {

	private String url;

	private int timeout;

	/**
	 * @param timeout milliseconds
	 */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				envelope.write(out);
			}
			// A SOAP fault comes with status 500
			int status = connection.getResponseCode();
			if (status != 200 && status != 500)
				throw new IOException("HTTP " + status + " from " + url);
			try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
				envelope.parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}
}
