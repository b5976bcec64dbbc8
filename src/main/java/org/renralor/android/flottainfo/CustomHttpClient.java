/*
 * Sends one HTTP request and returns the whole response body as UTF-8 text. All three public
 * methods pass their arguments to execute. It uses POST when a body is given and GET when the body
 * is null, and adds the Referer header from Config.api_referer. Connecting and reading are each
 * limited to 30 seconds, and the body is unwrapped from gzip only when the server labels the reply
 * that way.
 */
package org.renralor.android.flottainfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * HTTP GET és POST kérések, a válasz szövegként
 */
public class CustomHttpClient {

	/**
	 * Kapcsolódási és olvasási időkorlát (ms)
	 */
	private static final int HTTP_TIMEOUT = 30 * 1000;

	public StringBuffer executeHttpGetStream(String url, boolean compression) throws IOException {
		return execute(url, null, compression);
	}

	public StringBuffer executeHttpPostStream(String url, String postBody, boolean compression) throws IOException {
		return execute(url, postBody, compression);
	}

	public static StringBuffer executeHttpPost(String url, String postBody, boolean compression) throws IOException {
		return execute(url, postBody, compression);
	}

	/**
	 * POST, ha van törzs, különben GET. Tömörítés kérésekor gzip-et fogadunk el.
	 */
	private static StringBuffer execute(String url, String postBody, boolean compression) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(HTTP_TIMEOUT);
			con.setReadTimeout(HTTP_TIMEOUT);
			con.setUseCaches(false);
			con.addRequestProperty("Referer", Config.api_referer);
			if (compression) con.setRequestProperty("Accept-Encoding", "gzip");
			// An empty string still counts as a body and sends a POST with zero bytes; only null
			// gives a GET.
			if (postBody != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			// For an error status the platform connection throws IOException here instead of
			// returning the error body, so callers see failures only as exceptions; the finally
			// block still disconnects.
			InputStream in = con.getInputStream();
			if ("gzip".equalsIgnoreCase(con.getContentEncoding())) in = new GZIPInputStream(in);
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer result = new StringBuffer();
			char[] buffer = new char[1024];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				result.append(buffer, 0, n);
			}
			reader.close();
			return result;
		} finally {
			con.disconnect();
		}
	}
}
