// Stand-in for the ksoap2 library, which no registry here serves: SOAP 1.1 messages, only what the installers call.
package org.ksoap2.serialization;

/**
 * The description of one property of a SoapObject, filled by SoapObject.getPropertyInfo
 */
public class PropertyInfo {

	String name;

	public String getName() {
		return name;
	}
}
