/*
 * Fetches a URL into a file or directory as an IntentService and reports each stage by broadcast:
 * DOWNLOADING before connecting, PROGRESS while bytes arrive, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras on the worker thread and calls download, which picks the
 * target file, holds a Wi-Fi lock and hands the connection to HttpUtil with a fresh
 * DownloadListener. onStartCommand runs on the main thread before the intent is queued and can set
 * the shared cancelled flags on the service and on the current listener. onDestroy sets the same
 * flags.
 */
package com.mivorio.dev137436.app343892;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written by the worker thread and read on the main thread by onStartCommand to match CANCEL
	 * requests. Being volatile, that read sees the latest value.
	 */
	private volatile String sourceUri;
	/**
	 * Set from the main thread. It is read on the worker thread once download returns, to choose
	 * CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * A new listener is made for each download, so the cancel paths only flag the transfer that is
	 * currently running.
	 */
	DownloadListener listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns null when from or to is null or an IOException occurs, after broadcasting ERROR.
	 * Otherwise it returns the file. A directory target gets a name guessed from the URL, so
	 * "/sdcard/Music" with ".../song.mp3" becomes "/sdcard/Music/song.mp3". The
	 * IllegalArgumentException for an unguessable name is not caught here.
	 */
	private File download(String from, String to, String acceptHeader, Collection<String> unacceptableContentTypes, boolean redownload) {
		if (from != null && to != null) {
			File f = new File(to);
			if (f.isDirectory()) {				
				String fName = URLUtil.guessFileName(from, null, null);
				if (fName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				} else {
					f = new File(f, fName);
				}
			}
			// An existing file counts as done without any network access and without a DOWNLOADING
			// broadcast.
			if (!redownload && f.exists()) {
				return f;
			}
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (mWifiLock != null) {
					// Not reference-counted, so the single release in finally frees the lock
					// whatever happened in between.
					mWifiLock.setReferenceCounted(false);
					try {
						mWifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged, and the download goes on without the
						// lock.
						e.printStackTrace();
					}
				}
				String toPath = f.getAbsolutePath(); 
				Intent i = new Intent();
				i.setAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", from);
				i.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", toPath);
				sendBroadcast(i);				
				listener = new DownloadListener(from);
				HttpURLConnection con = HttpUtil.openConnection(from, acceptHeader, null, 30000, 60000);				
				// A null connection skips saving, but f is still returned, so the caller
				// broadcasts DOWNLOADED.
				if (con != null) {
					if (unacceptableContentTypes != null && HttpUtil.hasContentType(con, unacceptableContentTypes)) {
						con.disconnect();
						// FileNotFoundException is an IOException, so this lands in the catch
						// below and goes out as an ERROR broadcast carrying this message.
						throw new FileNotFoundException("Unacceptable content-type.");
					}					
					HttpUtil.saveToFile(con, f, listener);
				}
				return f;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(from, e.getMessage());
			} finally {
				if (mWifiLock != null && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
			}
		}
		return null;
	}
	
	private void broadcastCancelled(String forUri) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", forUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}
	
	private void broadcastError(String forUri, String message) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", forUri);
		i.putExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE", message);
		sendBroadcast(i);
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread, possibly while the worker is still inside saveToFile, so both
		// flags are set for it to see.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has acted on a CANCEL already; IntentService passes it on here too, where
		// it would read as a download without a target.
		if ("com.mivorio.dev137436.app343892.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		sourceUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI"); 
		String toUri	= intent.getStringExtra("com.mivorio.dev137436.app343892.extra.TO_PATH");
		String accept	= intent.getStringExtra("com.mivorio.dev137436.app343892.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app343892.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so a request without the extra always fetches again.
		boolean redownload = intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.OVERWRITE", true);
		if (sourceUri == null || toUri == null) {
			// FROM_URI may be null here when only the source is missing.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
		} else {
			File f = download(sourceUri, toUri, accept, unacceptableTypes, redownload);
			// cancelled is checked before f, so a cancel that lands after the file completed still
			// reports CANCELLED.
			if (cancelled) {
				broadcastCancelled(sourceUri);
			} else {
				if (f != null) {
					// ok, broadcast downloaded
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", false);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", sourceUri);
					i.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", f.getAbsolutePath());
					i.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev137436.app343892.FileDownloader.action.CANCEL")) {
					String targetUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
					if (targetUri == null || (targetUri.length() > 0 && targetUri.equals(sourceUri))) {
						// if it's just this file, or all files, then cancel
						cancelled = true;						
						if (listener != null) {
							listener.cancelled = true;
						}
						broadcastCancelled(sourceUri);
						stopSelf();
					}					
				}
			}
		}
		// Called for CANCEL too, so that intent still reaches onHandleIntent, which skips it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * onBytesRead keeps a running byte sum. onProgress broadcasts its argument as PROGRESS_BYTES
	 * and that sum as TOTAL_BYTES, and its return value tells HttpUtil whether the transfer was
	 * cancelled.
	 */
	private final class DownloadListener implements HttpUtil.ProgressListener {
		
		private String forUri;
		private long bytesReported;
		volatile boolean cancelled;
		
		DownloadListener(String sourceUri) {
			this.forUri = sourceUri;
		}

		@Override
		public final void onBytesRead(long bytes) {
			bytesReported += bytes;
		}

		@Override
		public final boolean onProgress(long bytes) {
			if (!cancelled) {				
				Intent i = new Intent();
				i.setAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.PROGRESS");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", forUri);
				i.putExtra("com.mivorio.dev137436.app343892.extra.PROGRESS_BYTES", bytes);
				i.putExtra("com.mivorio.dev137436.app343892.extra.TOTAL_BYTES", bytesReported);
				sendBroadcast(i);
			}
			// Once cancelled, no more PROGRESS broadcasts go out and true is returned.
			return cancelled;
		}
		
	}
	
}
