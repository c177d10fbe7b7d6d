/*
 * Sends a multipart body over one HttpURLConnection in a fixed call order: addHeader calls, then
 * open, then any number of addFilePart calls, then finish. open creates the connection and its
 * output stream, and the later calls share them, so calling addFilePart or finish before open
 * fails on a null stream. Headers are read only inside open, so a header added afterwards is never
 * sent.
 */
package eu.alvavan.common.android.io.http;

import eu.alvavan.common.android.util.MimeType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request with a multi-part body: set the headers, {@link #open()} the connection, add
 * the file parts, then {@link #finish()} the body and read the reply from the returned
 * connection.
 */
public class HttpRequest {

	private static final String LINE_END = "\r\n";

	private final String url;
	private final HttpMethod method;
	private final String charset;
	private final MimeType contentType;
	/**
	 * Four dashes and the creation time in milliseconds. It is fixed per request so the
	 * Content-Type header and every part delimiter agree.
	 */
	private final String boundary = "----" + System.currentTimeMillis();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private HttpURLConnection connection;
	private OutputStream output;

	public HttpRequest(String url, HttpMethod method, String charset, MimeType contentType) {
		this.url = url;
		this.method = method;
		this.charset = charset;
		this.contentType = contentType;
	}

	public HttpRequest addHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** Connects and starts the body. */
	public HttpRequest open() throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// A chunk length of 0 selects the default size, so the body streams without the file
		// lengths being known in advance.
		connection.setChunkedStreamingMode(0);
		String type = contentType.getMimeType();
		if (contentType == MimeType.MULTIPART_FORM_DATA) {
			type += "; boundary=" + boundary;
		}
		connection.setRequestProperty("Content-Type", type + "; charset=" + charset);
		// Set after Content-Type, so an added header of that name replaces the computed one.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		output = connection.getOutputStream();
		return this;
	}

	/** Adds the file as a form field of the given name. */
	public void addFilePart(String fieldName, File file) throws IOException {
		write("--" + boundary + LINE_END);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ file.getName() + "\"" + LINE_END);
		write("Content-Type: " + MimeType.BIN.getMimeType() + LINE_END + LINE_END);
		Files.copy(file.toPath(), output);
		write(LINE_END);
	}

	/** Ends the body and sends it; the reply is read from the returned connection. */
	public HttpURLConnection finish() throws IOException {
		// The two trailing dashes mark the last delimiter; closing the stream then completes the
		// request body.
		write("--" + boundary + "--" + LINE_END);
		output.close();
		return connection;
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void write(String text) throws IOException {
		// Every delimiter and part header is encoded in the request charset; an unsupported
		// charset name throws UnsupportedEncodingException, which is an IOException.
		output.write(text.getBytes(charset));
	}
}
