package com.jaltavel.contactcenter.task;

import com.jaltavel.contactcenter.constant.Constant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs short jobs off the main thread on one shared pool of Constant.THREAD_POOL_SIZE threads.
 */
public class CcTask {
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(
			Constant.THREAD_POOL_SIZE, new ThreadFactory() {
				private int mCount = 0;

				@Override
				public synchronized Thread newThread(Runnable r) {
					// mCount is only touched inside this synchronized method, so thread names stay
					// unique.
					Thread t = new Thread(r, "CcTask-" + (++mCount));
					// The pool never keeps the process alive on its own.
					t.setDaemon(true);
					return t;
				}
			});

	public static void execute(Runnable runnable) {
		// Jobs beyond the pool size wait in an unbounded queue.
		mExecutor.execute(runnable);
	}
}
