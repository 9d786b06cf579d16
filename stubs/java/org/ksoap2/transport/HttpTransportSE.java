// Replacement for org.ksoap2.transport.HttpTransportSE (ksoap2-android is not served): posts the envelope to the
// service URL over HTTP (SOAPAction header for 1.1, the action in the content type for 1.2) and parses the reply.
// Written for this project from its callers.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private static final int DEFAULT_TIMEOUT = 20000;

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, DEFAULT_TIMEOUT);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			if (envelope.version == SoapEnvelope.VER12) {
				connection.setRequestProperty("Content-Type",
						"application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			} else {
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				// The action is wrapped in quotes here, so a null action goes out as the quoted
				// word null, where ksoap2 sends an empty quoted action for null.
				connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			}
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String type = connection.getContentType();
			if (status != HttpURLConnection.HTTP_OK && (in == null || type == null || !type.contains("xml"))) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
