/*
 * Handles download requests one after another on the IntentService worker thread, and each
 * request's extras ride along on every broadcast so receivers can match them. onHandleIntent
 * announces the start and runs download, which checks overwrite, HTTP status and refused MIME
 * types before copy streams the body with throttled PROGRESS broadcasts. The cancelled flag is set
 * by onDestroy on the main thread and polled in the copy loop. An IOException seen after the flag
 * is set becomes CANCELLED instead of ERROR.
 */
package com.lanrovo.latifa.one;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, one intent at a time. It broadcasts
 * (locally) DOWNLOADING, PROGRESS as it goes, then DOWNLOADED, ERROR with an ERROR_MESSAGE, or
 * CANCELLED when the service ends first. Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService {

	static final String BROADCAST_BASE = "com.lanrovo.latifa.one.FileDownloader.broadcast." ;
	static final String EXTRA_BASE = "com.lanrovo.latifa.one.extra." ;

	/** Least time between two PROGRESS broadcasts (msecs). */
	private static final long PROGRESS_INTERVAL = 500 ;

	/**
	 * Volatile because onDestroy sets it on the main thread while the worker reads it.
	 */
	private volatile boolean cancelled ;

	public FileDownloader() {
		super("FileDownloader") ;
	}

	@Override
	public void onDestroy() {
		// Set before the IntentService stops its worker, so a running copy notices it after its
		// next read.
		cancelled = true ;
		super.onDestroy() ;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		send(reply(request, "DOWNLOADING")) ;
		String error ;
		try {
			error = download(request, new File(request.getStringExtra(EXTRA_BASE + "TO_PATH"))) ;
		} catch (IOException e) {
			// A failure counts as cancellation only once the flag is set; the copy loop throws
			// InterruptedIOException for that case.
			if (cancelled) {
				send(reply(request, "CANCELLED")) ;
				return ;
			}
			// Any other IO failure becomes an ERROR whose message carries the exception text.
			error = getString(R.string.download_failed_reason, e.toString()) ;
		}
		if (error == null) {
			send(reply(request, "DOWNLOADED")) ;
		} else {
			send(reply(request, "ERROR").putExtra(EXTRA_BASE + "ERROR_MESSAGE", error)) ;
		}
	}

	/**
	 * Returns null once the file is written, else why it is not.
	 */
	private String download(Intent request, File file) throws IOException {
		// Unless OVERWRITE is true, an existing file is kept and the request ends as ERROR with
		// file_exists, before any network work.
		if (!request.getBooleanExtra(EXTRA_BASE + "OVERWRITE", false) && file.exists()) {
			return getString(R.string.file_exists, file.getPath()) ;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_BASE + "FROM_URI")).openConnection() ;
		try {
			String accept = request.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER") ;
			if (accept != null) {
				connection.setRequestProperty("Accept", accept) ;
			}
			// getResponseCode sends the request; any code other than 200, such as 206 or 404, ends
			// as an ERROR with the code and message.
			int code = connection.getResponseCode() ;
			if (code != HttpURLConnection.HTTP_OK) {
				return getString(R.string.download_http_error, code, connection.getResponseMessage()) ;
			}
			String type = connection.getContentType() ;
			List<String> refused = request.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES") ;
			if (type != null && refused != null &&
					refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				return getString(R.string.download_refused, type) ;
			}
			copy(request, connection, file) ;
			return null ;
		} finally {
			// Disconnect runs on every exit, including the early error returns.
			connection.disconnect() ;
		}
	}

	/**
	 * Writes the body to the file. A copy that fails or is cancelled deletes what it wrote.
	 */
	private void copy(Intent request, HttpURLConnection connection, File file) throws IOException {
		// This is -1 when the server sends no length, and it is passed on in TOTAL_BYTES
		// unchanged.
		long total = connection.getContentLength() ;
		InputStream in = connection.getInputStream() ;
		OutputStream out = new FileOutputStream(file) ;
		boolean complete = false ;
		try {
			byte[] buffer = new byte[8192] ;
			long bytes = 0 ;
			long reported = 0 ;
			for (int count ; (count = in.read(buffer)) >= 0 ; ) {
				// Checked after each read, so a cancel takes effect within one buffer, apart from
				// time spent blocked in read.
				if (cancelled) {
					throw new InterruptedIOException("cancelled") ;
				}
				out.write(buffer, 0, count) ;
				bytes += count ;
				// reported starts at 0, so the first chunk is reported; after that there is at
				// most one PROGRESS per 500 ms, and the last chunk may go unreported before
				// DOWNLOADED.
				if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL) {
					reported = SystemClock.uptimeMillis() ;
					send(reply(request, "PROGRESS")
							.putExtra(EXTRA_BASE + "PROGRESS_BYTES", bytes)
							.putExtra(EXTRA_BASE + "TOTAL_BYTES", total)) ;
				}
			}
			complete = true ;
		} finally {
			out.close() ;
			in.close() ;
			// When the loop did not finish, the partly written file is deleted after both streams
			// are closed.
			if (!complete) {
				file.delete() ;
			}
		}
	}

	private static Intent reply(Intent request, String what) {
		Intent broadcast = new Intent(BROADCAST_BASE + what) ;
		broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;
		// Copies the request's extras, so receivers see FROM_URI, TO_PATH and any other extras
		// that were sent.
		broadcast.putExtras(request) ;
		return broadcast ;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast) ;
	}

}
