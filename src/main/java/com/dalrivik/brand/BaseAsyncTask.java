/*
 * Adds cancellation helpers to AsyncTask; every public entry point goes through handle, which
 * interrupts a task only while its status is RUNNING.
 */
package com.dalrivik.brand;

import android.os.AsyncTask;

/**
 * 基础任务通用处理
 * 
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	/**
	 * 取消任务
	 */
	public void cancelTask() {
		handle(this);
	}

	/**
	 * 取消任务的相应处理
	 */
	private static void handle(AsyncTask<?, ?, ?> task) {
		// Null, pending and finished tasks are skipped, so calling these helpers repeatedly is
		// harmless.
		if (task != null && task.getStatus() == Status.RUNNING) {
			task.cancel(true);
		}
	}

	/**
	 * 取消多个任务
	 * 
	 * @param tasks
	 */
	public static void cancelTask(AsyncTask<?, ?, ?>... tasks) {
		for (AsyncTask<?, ?, ?> task : tasks) {
			handle(task);
		}
	}

	/**
	 * 取消一个任务
	 * 
	 * @param task
	 */
	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		handle(task);
	}
}
