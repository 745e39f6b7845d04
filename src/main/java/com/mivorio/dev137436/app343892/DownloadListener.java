package com.mivorio.dev137436.app343892;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics from its Shoutcast server: the page /7.html on the stream's
 * host and port holds one line, {@code <body>current,status,peak,max,unique,bitrate,songtitle</body>}
 * (the song title may itself hold commas). Any failure delivers TrackSource.empty(), so only the
 * item's title is shown.
 */
public final class DownloadListener extends AsyncTask<String, Void, TrackSource> implements TrackInfoTask {
	private static final int MAX_PAGE_LENGTH = 8192;

	private TrackInfoTask.Listener listener;

	public DownloadListener(TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackSource doInBackground(String... uris) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// A Shoutcast server answers a client that is not a browser with the stream itself.
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The page is short; reading stops at its end tag or at the limit.
				Reader reader = new InputStreamReader(con.getInputStream(), "UTF-8");
				StringBuilder page = new StringBuilder();
				char[] buffer = new char[1024];
				int n;
				while ((page.length() < MAX_PAGE_LENGTH) && (page.indexOf("</body>") < 0) && ((n = reader.read(buffer)) > 0)) {
					page.append(buffer, 0, n);
				}
				reader.close();
				return parse(page.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return TrackSource.empty();
	}

	private static TrackSource parse(String page) {
		String lowerCase = page.toLowerCase(Locale.US);
		int start = lowerCase.indexOf("<body>");
		int end = lowerCase.indexOf("</body>", start);
		if ((start >= 0) && (end >= 0)) {
			String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
			if (fields.length == 7) {
				try {
					return new TrackSource(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
							Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
							Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackSource.empty();
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackSource result) {
		if (!isCancelled() && (listener != null)) {
			listener.onTrackInfoLoaded(result);
		}
	}
}
