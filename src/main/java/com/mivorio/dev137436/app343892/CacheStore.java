/*
 * Declares a string-keyed store that holds ints, strings, booleans and typed entries, and reports
 * each changed entry to a listener by its key and CacheItemType.
 */
package com.mivorio.dev137436.app343892;

public interface CacheStore {
	public void setListener(CacheStore.CacheListener listener);
	public boolean contains(String key);
	public boolean remove(String key);
	public CacheItem getItem(String key);
	public String getCurrentKey();
	public CacheItem.CacheItemType getType(String key);
	public void putWithType(String key, CacheItem.CacheItemType type);
	public String getPath(String key);
	public String getUrl(String key);
	public String getString(String key);
	public void putInt(String key, int value);
	public void putIntWithType(String key, int value, CacheItem.CacheItemType type);
	public void putString(String key, String value);
	public void putBoolean(String key, boolean value);
	
	/**
	 * Implementations call this with just the key and type, so a listener that needs the value
	 * reads it back through getItem or the typed getters.
	 */
	public interface CacheListener {
		public void onCacheItemChanged(String key, CacheItem.CacheItemType type);
	}
}
