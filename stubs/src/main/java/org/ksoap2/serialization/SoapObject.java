// Stand-in for the ksoap2 library, which no registry here serves: SOAP 1.1 messages, only what the installers call.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named XML element of a SOAP message with its ordered, named properties
 */
public class SoapObject {

	private String namespace;

	private String name;

	private List<String> names = new ArrayList<String>();

	private List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * @return the value of the first property with that name, or null
	 */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		return index < 0 ? null : values.get(index);
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = names.get(index);
	}
}
