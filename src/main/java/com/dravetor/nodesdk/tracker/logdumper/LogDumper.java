/*
 * Lets a subclass's doDump run on the caller's thread or on a new single-thread executor. Both
 * async methods copy the caller's MDC requestId into the worker thread, so its log lines carry the
 * same id. Each shuts its executor down right after submitting; shutdown lets the one queued task
 * finish and then ends the thread.
 */
package com.dravetor.nodesdk.tracker.logdumper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.MDC;

public abstract class LogDumper<T> {

	//正式log dump过程
	public abstract void doDump();

	public Future doDumpAsync() {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		final String requestId = MDC.get("requestId");
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				MDC.put("requestId", requestId);
				doDump();
			}
		};

		// The Future's get returns null once doDump ends, since a Runnable has no result.
		Future future = executorService.submit(runner);
		// The thread ends once the dump is done.
		executorService.shutdown();
		return future;
	}

	public void doDumpAsyncWiithCallback(FutureCallback<Boolean> callback) {
		ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
		final String requestId = MDC.get("requestId");
		Callable<Boolean> logDumpCallable = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				MDC.put("requestId", requestId);
				try {
					doDump();
				}
				catch (Throwable e) {
					// The callback gets false only when doDump throws; both dumpers here catch
					// Exception inside doDump, so for them false means an Error escaped.
					return false;
				}
				return true;
			}
		};
		ListenableFuture<Boolean> listenableFuture = service.submit(logDumpCallable);
		Futures.addCallback(listenableFuture, callback);
		service.shutdown();
	}
}
