package jaltaDor.com.nds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * 表单方式的 post 请求
 * Each call opens its own connection and keeps no shared state, so calls from several threads
 * may run at the same time.
 */
public class CustomerHttpClient {

	private static final String CHARSET = "UTF-8";
	/**
	 * Timeouts in milliseconds: 30 s to connect, 120 s of silence on a read (as SDKHttpClient).
	 */
	private static final int REQUEST_TIMEOUT = 30 * 1000;
	private static final int SO_TIMEOUT = 120 * 1000;

	/**
	 * Posts the params as an UTF-8 form with the given headers. Returns the body for a 2xx reply;
	 * null for any other status or when the request fails.
	 */
	public static String post(String url, Header[] headers, NameValuePair... params) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			byte[] body = formEncode(params).getBytes(CHARSET);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			conn.setReadTimeout(SO_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			for (Header header : headers) {
				// A header without value goes out empty.
				String value = header.getValue();
				conn.setRequestProperty(header.getName(), value == null ? "" : value);
			}
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			in = conn.getInputStream();
			return getData(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text. A null stream (no reply body) gives null.
	 */
	public static String getData(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return new String(out.toByteArray(), CHARSET);
	}

	/**
	 * name=value pairs joined by '&'; a null value sends the name alone.
	 */
	private static String formEncode(NameValuePair... params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair nv : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(nv.getName(), CHARSET));
			if (nv.getValue() != null) {
				sb.append('=').append(URLEncoder.encode(nv.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}

}
