/*
 * A single-use AsyncTask, since an AsyncTask can be executed only once: make a new task for each
 * delete.
 */
package com.lanrovo.latifa.one;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given, off the main thread, and tells the callback on the
 * main thread whether it did.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onComplete(boolean success) ;
	}

	private final Callback callback ;

	FileDeleteTask(Callback callback) {
		this.callback = callback ;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a call with no paths throws ArrayIndexOutOfBoundsException.
		return new File(paths[0]).delete() ;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success) ;
	}

}
