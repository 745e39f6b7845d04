/*
 * Runs a service that keeps a map of media source keys to cache items and relays each step of
 * their life as app broadcasts. Intents in onStartCommand lead to download, saveCache, loadCache
 * or deleteItem. These start the FileDownloader, AudioCacheSaver or AudioCacheLoader services, or
 * a DeleteFileTask. The three inner receivers catch the replies, update cacheMap and send them
 * again under AudioCache broadcast actions. The file name fields tie each reply to the request
 * that is still running, and they make a load of a file that is being saved wait for the save's
 * reply. The CacheStore methods delegate to cacheMap and fall back to empty defaults once
 * onDestroy has set it to null.
 */
package com.mivorio.dev137436.app343892;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app343892.CacheItem.CacheItemType;
import com.mivorio.dev137436.app343892.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Replaced as a whole when a LOADED reply arrives and set to null in onDestroy, which is why
	 * every delegate below checks it for null first.
	 */
	CacheStore cacheMap = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	/**
	 * Optional second observer of item changes, called after the STATUS_CHANGE broadcast; null
	 * means only the broadcast is sent.
	 */
	private CacheStore.CacheListener listener;
	
	/**
	 * Name of the last file whose load completed; onDestroy saves back to it, and while it is
	 * still empty saveCache starts nothing.
	 */
	String loadedFileName = "";

	/**
	 * A load asked for while the same file was being saved; the saver receiver starts it once that
	 * save replies.
	 */
	String pendingFileName = "";

	private boolean loading;
	/**
	 * Replies whose FILENAME differs from this are ignored, so only the newest load request is
	 * acted on; it is null until onCreate sets it to empty.
	 */
	private String loadingFileName;
	private boolean saving;
	/**
	 * Same matching rule as loadingFileName, but for saver replies; saveCache also uses it to skip
	 * a second save of a name already in flight.
	 */
	private String savingFileName;

	/**
	 * A null receiver means not registered: onCreate registers only null ones and onDestroy
	 * unregisters and clears each.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	// Internal Broadcast Receivers
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Acts only on downloader broadcasts for keys already in cacheMap; a missing or empty
		 * FROM_URI, or an unknown key, is dropped with no change.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An Intent has a single action, so at most one branch runs even though this first
			// test is not chained with else.
			if ("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(cacheMap.contains(fromUri)){
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.TO_PATH");
						// Marks the item DOWNLOADING, then repeats FROM_URI and TO_PATH as they
						// arrived; TO_PATH is null if the downloader left it out.
						cacheMap.putWithType(fromUri, CacheItemType.DOWNLOADING);
						
						// Rebroadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", toPath);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			if ("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(cacheMap.contains(fromUri)){
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.TO_PATH");
						// The item's boolean goes true before its type becomes DOWNLOADED;
						// deleteItem later resets both.
						cacheMap.putBoolean(fromUri, true);
						cacheMap.putWithType(fromUri, CacheItemType.DOWNLOADED);
						// AUTOPLAY defaults to false when absent and is passed on unchanged, so
						// listeners of the AudioCache DOWNLOADED broadcast can start playback.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", false);
						
						// Rebroadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.DOWNLOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", toPath);
						broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", autoplay);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if("com.mivorio.dev137436.app343892.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(cacheMap.contains(fromUri)){
						// A cancelled download only changes the item's type; no AudioCache
						// broadcast is sent from here.
						cacheMap.putWithType(fromUri, CacheItemType.CANCELLED);
					}
				}
			}else if("com.mivorio.dev137436.app343892.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0){
					if(cacheMap.contains(fromUri)){
						cacheMap.putWithType(fromUri, CacheItemType.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE");
						
						// A non-empty message is sent in the FILE extra; otherwise the generic
						// error broadcast goes out with an empty FILE.
						if(errorMessage != null && errorMessage.length() > 0){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILE", errorMessage);
							sendBroadcast(broadcastIntent);
						} else {
							sendErrorBroadcast();
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Each of the three saver outcomes clears the saving state and then starts any load that was
	 * waiting on this save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				// A reply for a name other than the current save is ignored, and the saving state
				// is kept.
				if(fileName != null && fileName.equals(savingFileName)){
					// Rebroadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					
					// savingFileName must be cleared before loadCache runs: with a saving name of
					// "a.dat" still set, loadCache("a.dat") would just store it as pending again
					// instead of starting the loader.
					saving = false;
					savingFileName = "";
					// If a load is still pending, start it now
					if(pendingFileName != null && pendingFileName.length() > 0){
						loadCache(pendingFileName);
						// loadCache already clears pending when it starts the load; this reset
						// also drops the request when loadCache skips it because that file is
						// already loading.
						pendingFileName = "";
					}
				}
			} else if("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)){
					sendCancelledBroadcast(fileName);
					saving = false;
					savingFileName = "";
					// If a load is still pending, start it now
					if(pendingFileName != null && pendingFileName.length() > 0){
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}else if("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)){
					sendErrorBroadcast();
					saving = false;
					savingFileName = "";
					// If a load is still pending, start it now
					if(pendingFileName != null && pendingFileName.length() > 0){
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}		
	}

	/**
	 * Matches loader replies to loadingFileName; only LOADED changes cacheMap, while CANCELLED and
	 * ERROR keep the current map and just clear the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)){
					loadedFileName = fileName;
					// The map in the reply replaces the whole current map, so the listener wiring
					// on the old map is lost and is set again just below.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app343892.extra.AUDIO_CACHE");
					
					// A pending load of this file is no longer needed
					if(pendingFileName != null && fileName.equals(pendingFileName)){
						pendingFileName = "";
					}
					// Listen for changes
					cacheMap.setListener(new CacheStore.CacheListener() {
						@Override
						public void onCacheItemChanged(String mediaSource, CacheItemType type) {
							sendStatusBroadcast(mediaSource, type);
							if(listener != null){
								listener.onCacheItemChanged(mediaSource, type);
							}
						}
					});
					
					// Rebroadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					
					// Loading state is cleared only after the LOADED rebroadcast has gone out.
					loading = false;
					loadingFileName = "";
				}
			} else if("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)){
					// The map stays as it was; only the CANCELLED rebroadcast and the cleared
					// loading state follow.
					sendCancelledBroadcast(fileName);
					loading = false;
					loadingFileName = "";
				}
			}else if("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.ERROR".equals(action)){
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)){
					sendErrorBroadcast();
					loading = false;
					loadingFileName = "";
				}
			}
		}		
	}

	// Service overrides
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// A null map or the shared EMPTY map is swapped for a new AudioCacheMap before the
		// listener is set on it.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
			cacheMap = new AudioCacheMap();
		}
		// Each item change first goes out as a STATUS_CHANGE broadcast, then to the optional
		// external listener.
		cacheMap.setListener(new CacheStore.CacheListener() {
			@Override
			public void onCacheItemChanged(String mediaSource, CacheItemType type) {
				sendStatusBroadcast(mediaSource, type);
				if(listener != null){
					listener.onCacheItemChanged(mediaSource, type);
				}
			}
		});

    	// Each receiver is registered only when its field is null, so running this again on the
    	// same instance does not register it twice.
    	if(downloaderReceiver == null){
    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev137436.app343892.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if(downloaderReceiver != null){
    			registerAppReceiver(downloaderReceiver, filter);
    		}
    	}
   
    	if(saverReceiver == null){
    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev137436.app343892.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if(saverReceiver != null){
    			registerAppReceiver(saverReceiver, filter);
    			// The saving state starts empty, so no saver reply is matched until saveCache sets
    			// a name.
    			saving = false;
    			savingFileName = "";
    		}
    	}
    	
    	if(loaderReceiver == null){
    		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.mivorio.dev137436.app343892.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if(loaderReceiver != null){
    			registerAppReceiver(loaderReceiver, filter);
    			loading = false;
    			loadingFileName = "";
    		}
    	}    	
	}

	/**
	 * From API 33 on, a receiver registered at runtime is given RECEIVER_NOT_EXPORTED, so only the
	 * app's own broadcasts reach it; earlier versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
    	// Receivers are unregistered and the saving state is cleared before the final save, so
    	// saveCache does not skip a name that was still marked as saving, and its reply never
    	// reaches this instance.
    	if(downloaderReceiver != null){
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if(saverReceiver != null){
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFileName = "";
    	}
    	if(loaderReceiver != null){
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFileName = "";
    	} 
		
    	// Save the current list to disk
    	saveCache(loadedFileName);
    	
    	// The listener is detached before the map is dropped; after this every CacheStore method
    	// returns its empty default.
    	if(cacheMap != null){
    		cacheMap.setListener(null);
    	}
    	cacheMap = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
		// back to a fixed default file name when FILENAME is missing or empty.
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev137436.app343892.AudioCache.action.START")){
		} else if (action.equals("com.mivorio.dev137436.app343892.AudioCache.action.SAVE_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				fileName = "com.mivorio.dev137436.app343892_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.mivorio.dev137436.app343892.AudioCache.action.LOAD_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FILENAME");
			if(fileName == null || fileName.length() == 0){
				fileName = "com.mivorio.dev137436.app343892_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mivorio.dev137436.app343892.AudioCache.action.SET_ITEM")){
			
		} else if (action.equals("com.mivorio.dev137436.app343892.AudioCache.action.DOWNLOAD")){
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", false);
			// The boolean result of download is not passed back to the caller here.
			download(fromUri, overwrite, autoplay);
			
		} else if (action.equals("com.mivorio.dev137436.app343892.AudioCache.action.DELETE")){
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343892.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
		// request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	// Local methods
	@Override
	public final CacheItem getItem(String key) {
    	// Same pattern in every delegate: forward to cacheMap, or return an empty default once
    	// onDestroy has cleared it.
    	if(cacheMap != null){        		
    		return cacheMap.getItem(key);
    	}
        return CacheItem.empty();				
	}
	
	@Override
	public final String getCurrentKey() {
    	if(cacheMap != null){        		
    		return cacheMap.getCurrentKey();
    	}
        return "";				
	}

	@Override
	public final void setListener(CacheStore.CacheListener l) {
		// Only one external listener is kept; a new call replaces the old one, and null stops
		// forwarding.
		listener = l;
	}

	@Override
	public final void putInt(final String key, final int value) {
    	if(cacheMap != null){        		
    		cacheMap.putInt(key, value);
    	}
	}

	@Override
	public final void putIntWithType(final String key, final int value, final CacheItemType type) {
    	if(cacheMap != null){        		
    		cacheMap.putIntWithType(key, value, type);
    	}
	}

	@Override
	public final void putWithType(final String key, final CacheItemType value) {
    	if(cacheMap != null){        		
    		cacheMap.putWithType(key, value);
    	}
	}

	@Override
	public final void putString(String key, String value) {
    	if(cacheMap != null){        		
    		cacheMap.putString(key, value);
    	}
	}

	@Override
	public final void putBoolean(String key, boolean value) {
    	if(cacheMap != null){        		
    		cacheMap.putBoolean(key, value);
    	}
	}

    // Asks FileDownloader to download the file; completion is reported via a broadcast
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay){
    	// Returns false without changes for no map or a null or empty URI.
    	if(cacheMap == null || fromUri == null || fromUri.length() <= 0){
    		return false;
    	} else if(!overwrite && cacheMap.contains(fromUri)){
        	// Check if the file exists
    		String toPath = cacheMap.getString(fromUri);
    		File existing = new File(toPath);
    		if(existing.exists()){
    			cacheMap.putWithType(fromUri, CacheItemType.READY);
    			// already exists
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.ALREADY_IN_CACHE");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", fromUri);
    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", toPath);
    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", autoplay);
    			sendBroadcast(broadcastIntent);
    			return true;
    		}
    	}
    	
    	// Check for valid networks

    	if (!NetworkUtils.isNetworkAvailable()) {        		
    		// Network is checked before this path touches the map, so a false here leaves the
    		// entry as it was.
    		return false;
    	}
    	
    	// First, we reserve a location in the directory
    	cacheMap.putWithType(fromUri, CacheItemType.QUEUED);
    	File mediaSourceDirectory = new File(cacheMap.getCurrentKey());
    	mediaSourceDirectory.mkdirs();
    	String toPath = cacheMap.getUrl(fromUri);
    	cacheMap.putString(fromUri, toPath);
    	
    	final Intent downloadIntent = new Intent(this, FileDownloader.class);
    	downloadIntent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", fromUri);
    	// Reads back the path just stored, so the downloader writes where the map says the file
    	// lives.
    	downloadIntent.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", cacheMap.getString(fromUri));
    	downloadIntent.putExtra("com.mivorio.dev137436.app343892.extra.ACCEPT_HEADER", "audio/*");
    	downloadIntent.putExtra("com.mivorio.dev137436.app343892.extra.AUTOPLAY", autoplay);
    	// The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
    	// whether the existing-file shortcut above is skipped.
    	downloadIntent.putExtra("com.mivorio.dev137436.app343892.extra.OVERWRITE", false);
    	
    	final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    	unacceptableMimeTypes.add("text/html");
    	
    	downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app343892.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    	startService(downloadIntent);
    	// True means only that the downloader was started; the outcome comes later through
    	// FileDownloaderReceiver.
    	return true;
    }
    
    final void sendErrorBroadcast() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is empty here, so receivers of this broadcast cannot tell which file
		// failed.
		broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	final void sendCancelledBroadcast(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
	
	final void sendStatusBroadcast(String uri, CacheItemType type) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS holds the enum constant's name, for example READY, which receivers can turn back
		// with CacheItemType.valueOf.
		broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.STATUS", type.name());
		broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILE", uri);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean contains(String key){
    	if(cacheMap != null){        		
    		return cacheMap.contains(key);
    	}
        return false;		
	}

	@Override
	public final boolean remove(String key){
    	if(cacheMap != null){        		
    		return cacheMap.remove(key);
    	}
        return false;		
	}

	@Override
	public final CacheItemType getType(String key){
    	if(cacheMap != null){        		
    		return cacheMap.getType(key);
    	}
        return CacheItemType.NONE;		
	}

	@Override
	public final String getString(String key){
    	if(cacheMap != null){        		
    		return cacheMap.getString(key);
    	}
        return "";		
	}

	@Override
	public final String getPath(String key){
    	if(cacheMap != null){        		
    		return cacheMap.getPath(key);
    	}
        return "";		
	}

	@Override
	public final String getUrl(String key){
    	if(cacheMap != null){        		
    		return cacheMap.getUrl(key);
    	}
        return "";		
	}

    /**
     * Skipped for a null or empty name, a null map, or a save of the same name already in flight.
     * A different name starts another save, and savingFileName then tracks only the newest one, so
     * replies for the earlier save are ignored.
     */
    final void saveCache(String fileName){
		if(fileName != null && fileName.length() > 0){
			if(cacheMap != null){
				if(!fileName.equals(savingFileName)){
					// set up the saver
					final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					// The whole map goes into the intent as a parcel; the cast needs cacheMap to
					// be an AudioCacheMap.
					saveIntent.putExtra("com.mivorio.dev137436.app343892.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
					saveIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
					
					saving = true;
					savingFileName = fileName;
					startService(saveIntent);
				}
			}
		}
    }
    
    /**
     * Example: while "a.dat" is being saved, loadCache("a.dat") only records it as pending; the
     * SAVED reply then clears the saving state and calls loadCache("a.dat") again, which starts
     * the loader.
     */
    final void loadCache(String fileName){
		if(fileName != null && fileName.length() > 0){
			if(cacheMap != null){
				// A load of the file already being loaded is skipped until its reply clears
				// loadingFileName. A load of the file being saved waits as pending for the save's
				// reply.
				if(fileName.equals(savingFileName)){
					pendingFileName = fileName;
				} else if(!fileName.equals(loadingFileName)){
					// set up the loader
					final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
					loadIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILENAME", fileName);
					
					loading = true;
					loadingFileName = fileName;
					startService(loadIntent);
					
					// A pending load of this file is now under way
					if(fileName.equals(pendingFileName)){
						pendingFileName = "";
					}
				}
			}
		}
    }
    
    public final boolean deleteItem(String key) {
    	// Returns false and changes nothing when there is no map, the key is null or empty, no
    	// network is available, or the key is not in the map. True means the reset or deletion was
    	// started; the deletion result arrives later as a DELETED or ERROR broadcast.
    	if(cacheMap == null || key == null || key.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !cacheMap.contains(key)){
    		return false;
    	}
    	// The item's string is the local path that download stored for this key.
    	final String localPath = cacheMap.getString(key);
    	// A null or empty path deletes nothing but still returns true.
    	if(localPath != null && localPath.length() > 0){
        	final File existing = new File(localPath);
        	// An existing file is deleted by a DeleteFileTask, and the callback updates the map
        	// and sends a DELETED or ERROR broadcast.
        	if(existing.exists()){
	    		new DeleteFileTask(new DeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
			    		if(result){
			    			// After a successful delete the item stays in the map, with its
			    			// boolean false and its type READY, so it can be downloaded again.
			    			cacheMap.putBoolean(key, false);
			    			cacheMap.putWithType(key, CacheItemType.READY);
			    			
			    			// Rebroadcast
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.DELETED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FROM_URI", key);
			    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.TO_PATH", localPath);
			    			sendBroadcast(broadcastIntent);
			    		} else {
			    			// Error Callback
			    			
			    			String errorMessage = getString(R.string.unable_to_delete_file, localPath);
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev137436.app343892.AudioCache.broadcast.ERROR");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Unlike the downloader error relay, this ERROR broadcast carries the
			    			// text in ERROR_MESSAGE and the key in FILE.
			    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.ERROR_MESSAGE", errorMessage);
			    			broadcastIntent.putExtra("com.mivorio.dev137436.app343892.extra.FILE", key);
			    			sendBroadcast(broadcastIntent);
			    		}
					}
	    		}).execute(localPath);
        	} else {
    			// With no file on disk, the item is reset at once with the same boolean and type
    			// as after a delete, but no DELETED broadcast is sent.
    			cacheMap.putBoolean(key, false);
    			cacheMap.putWithType(key, CacheItemType.READY);
        	}
    	}
    	return true;
    }
}
