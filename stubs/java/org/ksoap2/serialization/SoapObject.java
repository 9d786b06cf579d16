// Replacement for org.ksoap2.serialization.SoapObject (ksoap2-android is not served): a named XML element with
// attributes and ordered properties (text values or nested SoapObjects). Written for this project from its callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> properties = new ArrayList<Object>();
	final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/** The text of an element without children, while it is read. */
	String text;

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		properties.add(value);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/** A nested SoapObject, or the text of a plain element. */
	public Object getProperty(int index) {
		return properties.get(index);
	}

	public void addAttribute(String name, Object value) {
		attributes.put(name, value == null ? null : value.toString());
	}

	public String getAttributeAsString(String name) {
		if (!attributes.containsKey(name)) {
			throw new RuntimeException("illegal property: " + name);
		}
		return attributes.get(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < properties.size(); i++) {
			sb.append(propertyNames.get(i)).append('=').append(properties.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
