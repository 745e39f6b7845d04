package com.mivorio.dev137436.app343892;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP helpers for the downloader.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * An unconnected HTTP(S) connection following redirects, or null when the URL is not http(s).
	 * The accept header and user agent are sent when not null.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection con = new URL(url).openConnection();
		if (!(con instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection http = (HttpURLConnection) con;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		http.setInstanceFollowRedirects(true);
		if (accept != null) {
			http.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			http.setRequestProperty("User-Agent", userAgent);
		}
		return http;
	}

	/**
	 * Whether the response's media type (parameters such as charset left out) is one of types,
	 * ignoring case. Reading the type connects.
	 */
	public static boolean hasContentType(HttpURLConnection con, Collection<String> types) {
		String contentType = con.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String type : types) {
			if (contentType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to file. After each block the listener hears the block's size
	 * (onBytesRead) and then the bytes written so far (onProgress); when onProgress answers true
	 * the download is cancelled. A download cancelled or failed after the file was opened deletes
	 * the partial file, so no incomplete file passes for a finished one; a failure is thrown on.
	 */
	public static void saveToFile(HttpURLConnection con, File file, ProgressListener listener) throws IOException {
		boolean opened = false;
		boolean complete = false;
		try {
			InputStream in = con.getInputStream();
			try {
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				opened = true;
				try {
					byte[] buffer = new byte[8192];
					long total = 0;
					boolean cancelled = false;
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						total += n;
						if (listener != null) {
							listener.onBytesRead(n);
							cancelled = listener.onProgress(total);
						}
					}
					complete = !cancelled;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
			if (opened && !complete) {
				file.delete();
			}
		}
	}

	public interface ProgressListener {
		public void onBytesRead(long bytes);
		public boolean onProgress(long bytes);
	}
}
