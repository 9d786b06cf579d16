// Replacement for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android is not served): writes the
// outgoing SoapObject as a SOAP 1.1/1.2 envelope and reads the reply's body back into SoapObjects; a SOAP fault
// becomes an IOException. Written for this project from its callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** .NET services: request children in the method's namespace, no xsi:type attributes. */
	public boolean dotNet;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the body's response element (the method's result). */
	public Object getResponse() throws IOException {
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		// Only the first property is returned here, while ksoap2 returns a Vector of all of them
		// when there are several.
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	/**
	 * ksoap2's envelope writes itself to a given XmlSerializer; this one builds the whole document
	 * and returns it as a string.
	 */
	public String write() throws IOException {
		StringWriter out = new StringWriter();
		XmlSerializer xml;
		try {
			xml = XmlPullParserFactory.newInstance().newSerializer();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		xml.setOutput(out);
		xml.startDocument("UTF-8", null);
		xml.setPrefix("v", env);
		xml.setPrefix("i", XSI);
		xml.setPrefix("d", XSD);
		xml.startTag(env, "Envelope");
		xml.startTag(env, "Body");
		if (bodyOut instanceof SoapObject) {
			writeObject(xml, (SoapObject) bodyOut, true);
		}
		xml.endTag(env, "Body");
		xml.endTag(env, "Envelope");
		xml.endDocument();
		return out.toString();
	}

	private void writeObject(XmlSerializer xml, SoapObject obj, boolean method) throws IOException {
		String ns = obj.namespace == null ? "" : obj.namespace;
		if (dotNet) {
			xml.setPrefix("", ns);
		} else if (method) {
			xml.setPrefix("n0", ns);
		}
		xml.startTag(ns, obj.name);
		for (java.util.Map.Entry<String, String> a : obj.attributes.entrySet()) {
			xml.attribute(null, a.getKey(), a.getValue());
		}
		for (int i = 0; i < obj.properties.size(); i++) {
			Object value = obj.properties.get(i);
			String childNs = dotNet ? ns : "";
			if (value instanceof SoapObject) {
				writeObject(xml, (SoapObject) value, false);
				continue;
			}
			xml.startTag(childNs, obj.propertyNames.get(i));
			if (value == null) {
				xml.attribute(XSI, "nil", "true");
			} else {
				if (!dotNet) {
					xml.attribute(XSI, "type", "d:" + xsdType(value));
				}
				xml.text(value.toString());
			}
			xml.endTag(childNs, obj.propertyNames.get(i));
		}
		xml.endTag(ns, obj.name);
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Double) {
			return "double";
		}
		return "string";
	}

	/** Reads an envelope; the body's first element becomes bodyIn. A Fault is thrown as an IOException. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		p.nextTag();
		p.require(XmlPullParser.START_TAG, null, "Envelope");
		while (p.nextTag() == XmlPullParser.START_TAG && !"Body".equals(p.getName())) {
			skip(p);
		}
		p.require(XmlPullParser.START_TAG, null, "Body");
		if (p.nextTag() != XmlPullParser.START_TAG) {
			bodyIn = null;
			return;
		}
		SoapObject body = readObject(p);
		if ("Fault".equals(body.name)) {
			throw new IOException("SOAP fault: " + faultText(body));
		}
		bodyIn = body;
	}

	private static SoapObject readObject(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject obj = new SoapObject(p.getNamespace(), p.getName());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			obj.addAttribute(p.getAttributeName(i), p.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = p.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (event == XmlPullParser.START_TAG) {
				String name = p.getName();
				boolean plain = p.getAttributeCount() == 0;
				SoapObject child = readObject(p);
				if (plain && child.getPropertyCount() == 0 && child.text != null) {
					// Plain text children are kept as String here, where ksoap2 gives
					// SoapPrimitive objects.
					obj.addProperty(name, child.text);
				} else {
					obj.addProperty(name, child);
				}
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		obj.text = obj.getPropertyCount() == 0 ? text.toString() : null;
		return obj;
	}

	private static String faultText(SoapObject fault) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fault.getPropertyCount(); i++) {
			Object v = fault.getProperty(i);
			sb.append(v instanceof SoapObject ? faultText((SoapObject) v) : v).append(' ');
		}
		return sb.toString().trim();
	}

	private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}
}
