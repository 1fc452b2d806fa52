// Stands in for xUtils 2 (com.lidroid.xutils.http.HttpHandler): one file download over HttpURLConnection.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads url into a file on its own thread. With autoResume a partial file is continued with a
 * "Range: bytes=N-" request: a 206 reply is appended, a 200 reply rewrites the file, a 416 reply
 * (nothing left past N) counts as done. Another status fails with that status as code. The callback
 * hears onStart, onLoading (at most once a second, and at the end), then exactly one of
 * onSuccess, onFailure or onCancelled, all on the main thread. pause() and cancel() both stop the
 * transfer and keep what was written, so a later download with autoResume continues it.
 */
public class HttpHandler<T> implements Runnable {
	private static final int TIMEOUT_MS = 15000;
	private static final long LOADING_RATE_MS = 1000;

	private final String url;
	private final File target;
	private final boolean autoResume;
	private final RequestCallBack<T> callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean finished = new AtomicBoolean(false);
	private volatile boolean cancelled = false;

	public HttpHandler(String url, String target, boolean autoResume, RequestCallBack<T> callBack) {
		this.url = url;
		this.target = new File(target);
		this.autoResume = autoResume;
		this.callBack = callBack;
	}

	/** Starts the transfer on a background thread. */
	public void start() {
		Thread thread = new Thread(this, "xUtils download");
		thread.setDaemon(true);
		thread.start();
	}

	public void pause() {
		cancel();
	}

	public void cancel() {
		cancelled = true;
		if (finished.compareAndSet(false, true) && callBack != null) {
			Runnable onCancelled = new Runnable() {
				@Override
				public void run() {
					callBack.onCancelled();
				}
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				onCancelled.run();
			} else {
				mainHandler.post(onCancelled);
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void run() {
		post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					callBack.onStart();
				}
			}
		});
		HttpURLConnection connection = null;
		try {
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			long existing = autoResume && target.isFile() ? target.length() : 0;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (existing > 0) {
				connection.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			int status = connection.getResponseCode();
			if (status == 416 && existing > 0) {
				// Nothing left to fetch: the partial file is already whole.
				succeed();
				return;
			}
			if (status < 200 || status >= 300) {
				fail(new HttpException(status, connection.getResponseMessage()));
				return;
			}
			boolean append = status == HttpURLConnection.HTTP_PARTIAL && existing > 0;
			long current = append ? existing : 0;
			long length = connection.getContentLengthLong();
			final long total = length < 0 ? -1 : current + length;

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (cancelled) {
						return;
					}
					out.write(buffer, 0, n);
					current += n;
					long now = SystemClock.uptimeMillis();
					if (lastReport == 0 || now - lastReport >= LOADING_RATE_MS) {
						lastReport = now;
						loading(total, current);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				return;
			}
			loading(total, current);
			succeed();
		} catch (IOException | RuntimeException e) {
			if (!cancelled) {
				fail(new HttpException(e.getMessage(), e));
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void loading(final long total, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					callBack.onLoading(total, current, false);
				}
			}
		});
	}

	private void succeed() {
		@SuppressWarnings("unchecked")
		final ResponseInfo<T> info = new ResponseInfo<T>((T) target);
		finish(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void fail(final HttpException error) {
		finish(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}

	/** Posts the one final callback, unless cancel() already reported onCancelled. */
	private void finish(Runnable runnable) {
		if (finished.compareAndSet(false, true)) {
			post(runnable);
		}
	}

	private void post(Runnable runnable) {
		if (callBack != null) {
			mainHandler.post(runnable);
		}
	}
}
