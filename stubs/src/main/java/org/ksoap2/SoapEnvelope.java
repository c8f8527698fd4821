// Stand-in for the ksoap2 library, which no registry here serves: SOAP 1.1 messages, only what the installers call.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 envelope: writes the object to send as its body, and reads a received body back into a
 * SoapObject (bodyIn)
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The object sent in the body */
	protected SoapObject bodyOut;

	/** The first element of the last body read */
	public SoapObject bodyIn;

	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	public void write(OutputStream out) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body><n0:" + bodyOut.getName() + " xmlns:n0=\"" + bodyOut.getNamespace() + "\">");
		writeProperties(xml, bodyOut);
		xml.append("</n0:" + bodyOut.getName() + "></soap:Body></soap:Envelope>");
		out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void writeProperties(StringBuilder xml, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			xml.append('<').append(name).append('>');
			if (value instanceof SoapObject)
				writeProperties(xml, (SoapObject) value);
			else if (value != null)
				xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			xml.append("</").append(name).append('>');
		}
	}

	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element body = firstElement(envelope.getElementsByTagNameNS(ENV, "Body").item(0));
			bodyIn = body == null ? null : read(body);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not a SOAP message: " + e.getMessage(), e);
		}
	}

	/**
	 * Child elements become properties: a SoapObject when they have children, otherwise their text
	 */
	private static SoapObject read(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				object.addProperty(child.getLocalName(), firstElement(child) == null ? child.getTextContent() : read((Element) child));
		return object;
	}

	private static Element firstElement(Node node) {
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				return (Element) child;
		return null;
	}
}
