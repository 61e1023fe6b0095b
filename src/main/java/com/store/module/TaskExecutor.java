/*
 * Runs URL fetches on the cached thread pool of a lazily created singleton, using threads from a
 * NamedThreadFactory. fetchUrl reports onError at once on the caller's thread when there is no
 * network; otherwise it submits a UrlFetchTask that calls back from a pool thread.
 */
package com.store.module;

import android.content.Context;

import com.store.util.NetworkUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskExecutor {

	private static TaskExecutor instance;
	private ThreadFactory threadFactory  = new NamedThreadFactory(this);
	private ExecutorService executor = Executors.newCachedThreadPool(threadFactory);

	public interface Callback {
		public void onSuccess(String body);
		public void onError();
	}

	private TaskExecutor() {}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	public void fetchUrl(Context context, String url, Callback callback) {
		if (!NetworkUtils.isConnected(context)) {
            if (callback != null) {
				callback.onError();
			}
			return;
		}

		executor.submit(new UrlFetchTask(this, url, callback));
	}

}
