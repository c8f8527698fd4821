// Stand-in for the ksoap2 library, which no registry here serves: SOAP 1.1 messages, only what the installers call.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * @return the first value inside the response element: a SoapObject for a structure, the text for a
	 *         simple value, null for none
	 * 
	 * @throws IOException the fault's text when the server answered a SOAP fault
	 */
	public Object getResponse() throws IOException {
		if (bodyIn == null)
			return null;
		if (ENV.equals(bodyIn.getNamespace()) && "Fault".equals(bodyIn.getName()))
			throw new IOException(String.valueOf(bodyIn.getProperty("faultstring")));
		return bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
	}
}
