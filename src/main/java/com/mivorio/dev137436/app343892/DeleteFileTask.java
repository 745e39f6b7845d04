package com.mivorio.dev137436.app343892;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback, on the main
 * thread, whether every one of them is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleteResult(result);
		}
	}

	public interface DeleteCallback {
		public void onDeleteResult(boolean result);
	}
}
