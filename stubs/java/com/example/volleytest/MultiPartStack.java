// Stand-in for the volleytest demo's upload stack: posts a MultiPartStringRequest as multipart/form-data over HttpURLConnection; other requests go through HurlStack.
package com.example.volleytest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class MultiPartStack extends HurlStack {

	private static final String CRLF = "\r\n";

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		if (!(request instanceof MultiPartStringRequest)) {
			return super.performRequest(request, additionalHeaders);
		}
		MultiPartStringRequest multiPart = (MultiPartStringRequest) request;
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.putAll(request.getHeaders());
		headers.putAll(additionalHeaders);

		String boundary = "----VolleyMultiPart" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection connection = createConnection(new URL(request.getUrl()));
		connection.setConnectTimeout(request.getTimeoutMs());
		connection.setReadTimeout(request.getTimeoutMs());
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		OutputStream out = connection.getOutputStream();
		try {
			writeBody(out, boundary, multiPart.getStringUploads(), multiPart.getFileUploads());
		} finally {
			out.close();
		}

		int code = connection.getResponseCode();
		if (code == -1) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		}
		ProtocolVersion protocol = new ProtocolVersion("HTTP", 1, 1);
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(protocol, code,
				connection.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			in = connection.getErrorStream();
		}
		entity.setContent(in);
		entity.setContentLength(connection.getContentLength());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		response.setEntity(entity);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
			}
		}
		return response;
	}

	private void writeBody(OutputStream out, String boundary, Map<String, String> strings,
			Map<String, File> files) throws IOException {
		if (strings != null) {
			for (Map.Entry<String, String> part : strings.entrySet()) {
				write(out, "--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + part.getKey() + "\"" + CRLF
						+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
						+ (part.getValue() == null ? "" : part.getValue()) + CRLF);
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> part : files.entrySet()) {
				File file = part.getValue();
				String name = file.getName().toLowerCase();
				String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
						: "application/octet-stream";
				write(out, "--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + part.getKey()
						+ "\"; filename=\"" + file.getName() + "\"" + CRLF
						+ "Content-Type: " + type + CRLF + CRLF);
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				write(out, CRLF);
			}
		}
		write(out, "--" + boundary + "--" + CRLF);
	}

	private void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
