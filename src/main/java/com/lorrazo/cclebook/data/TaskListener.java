/*
 * Callbacks that NetWorkTask and Task invoke on the UI thread: start, finish with a result or an
 * Error, cancellation, page progress, and cached data shown before the network result.
 */
package com.lorrazo.cclebook.data;

public interface TaskListener {
	abstract void taskStarted(TaskType taskType);

	abstract void taskFinished(TaskType taskType, Object result);

	abstract void taskIsCanceled(TaskType taskType);

	abstract void taskProgress(TaskType taskType, int maxPages, int curPages);
	abstract void taskShowCache(TaskType taskType, Object result);
}
