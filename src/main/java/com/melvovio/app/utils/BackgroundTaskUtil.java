/*
 * Runs TaskCallback work through AsyncTask: preTask and an optional non-cancelable progress dialog
 * first, performTask on a background thread, then postTask, or cancelTask if the task was
 * cancelled. Serial starts register each task in a static id-to-task map, so a new start with the
 * same id can cancel the old one and isTaskRunning can report it; the parallel runTask path skips
 * the map. Observed tasks attach a BackgroundObserver to a lifecycle owner, so a result that
 * arrives while the owner is paused is held and handed over on resume. Every map access goes
 * through class-level synchronized methods.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.melvovio.app.utils.localization.LocalizationUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BackgroundTaskUtil {

    /**
     * Null until the first registered start, and set back to null whenever the last entry is
     * removed, so every reader checks for null first. Holds at most one task per id; a later start
     * overwrites the entry.
     */
    private static HashMap<String, BackgroundTask> tasks;

    public static class BackgroundObserver implements LifecycleObserver {

        private BackgroundTask task;

        /**
         * addObserver replays the owner's current state, so an owner that is already resumed calls
         * addListener at once; the task has no pending result yet, so that call just returns.
         */
        public BackgroundObserver(LifecycleOwner lifecycleOwner, BackgroundTask task) {
            this.task = task;
            lifecycleOwner.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void addListener() {
            task.deliverDeferredResult();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void removeListener() {
            task.markDeferred();
        }
    }

    private static class BackgroundTask extends AsyncTask<Object, Object, Object> {

        private ProgressDialog progressDialog;
        private BackgroundObserver observer;
        private boolean showProgress;
        private String progressMessage;
        private String taskId;
        private WeakReference<TaskCallback> callbackRef;
        private boolean deferResult;
        private Object pendingResult;

        /**
         * Reports a cancel with no result: the registry entry is dropped only if it still points
         * at this task, then cancelTask gets null.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppConfig.DebugLog.e("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);
            removeTaskIfCurrent(taskId, this);
            // When the callback is gone the method returns here, so the observer is not detached;
            // the progress dialog is still dismissed.
            if (callbackRef.get() == null) {
                AppConfig.DebugLog.e("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
                dismissProgress();
                return;
            }
            callbackRef.get().cancelTask(taskId, null);
            if (observer != null) {
                observer.removeListener();
            }
            dismissProgress();
        }

        /**
         * Clearing the field makes a second call do nothing; onPostExecute can run twice for one
         * task when a held result is delivered on resume, and both runs reach here.
         */
        private void dismissProgress() {
            if (showProgress && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once cancel has been
         * requested; s is whatever doInBackground returned, null if the callback was already gone.
         */
        @Override
        protected void onCancelled(Object s) {
            AppConfig.DebugLog.e("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);
            removeTaskIfCurrent(taskId, this);
            if (callbackRef.get() == null) {
                AppConfig.DebugLog.e("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
                dismissProgress();
                return;
            }
            // Unlike onPostExecute, this path ignores deferResult, so a cancel while the owner is
            // paused reaches the callback at once.
            callbackRef.get().cancelTask(taskId, s);
            if (observer != null) {
                observer.removeListener();
            }
            dismissProgress();
        }


        /**
         * Only this constructor creates an observer, and markDeferred is only reached through it,
         * so tasks built with the other constructor deliver their result as soon as they finish.
         */
        public BackgroundTask(LifecycleOwner lifecycleOwner, TaskCallback callback, String taskId, boolean showProgress, String progressMessage) {
            observer = new BackgroundObserver(lifecycleOwner, this);
            // Held weakly, so the task does not keep the callback reachable; each step reads it
            // again and skips the callback call if it has been collected.
            this.callbackRef = new WeakReference<>(callback);
            this.taskId = taskId;
            this.showProgress = showProgress;
            this.progressMessage = progressMessage;
        }

        public BackgroundTask(TaskCallback callback, String taskId, boolean showProgress, String progressMessage) {
            this.callbackRef = new WeakReference<>(callback);
            this.taskId = taskId;
            this.showProgress = showProgress;
            this.progressMessage = progressMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppConfig.DebugLog.e("BackgroundTask", "Performing preTask() task of Id : " + taskId);
            // Without a callback there is no context for the dialog, so neither the dialog nor
            // preTask happens, though doInBackground still runs and checks again.
            if(callbackRef.get() == null) {
                AppConfig.DebugLog.e("BackgroundTask", "Performing preTask() failed for Id : " + taskId);
                return;
            }
            if (showProgress) {
                // The dialog cannot be cancelled by the user; only dismissProgress closes it.
                progressDialog = new ProgressDialog(callbackRef.get().getContext());
                progressDialog.setMessage(progressMessage);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            callbackRef.get().preTask(taskId);
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            AppConfig.DebugLog.e("BackgroundTask", "Performing postTask() task of Id : " + taskId);
            // The id is freed before delivery, so a start with the same id from inside postTask
            // is not cancelled by this finished task.
            removeTaskIfCurrent(taskId, this);
            if (callbackRef != null && callbackRef.get() != null) {
                // With the owner paused the result is stored for deliverDeferredResult; the dialog
                // is still dismissed below, so it closes even though postTask has not run yet.
                if (deferResult) {
                    pendingResult = object;
                } else {
                    callbackRef.get().postTask(taskId, object);
                    if (observer != null) {
                        // This only sets deferResult again; with pendingResult empty, a later
                        // resume clears the flag and returns.
                        observer.removeListener();
                    }
                }
                dismissProgress();
            } else {
                AppConfig.DebugLog.e("BackgroundTask", "Performing postTask() failed for Id : " + taskId);
                dismissProgress();
            }
        }

        public void markDeferred() {
            this.deferResult = true;
        }

        /**
         * A null result is treated as no result, so a task that returned null gets no postTask
         * after resume.
         */
        public void deliverDeferredResult() {
            // Example: the owner pauses, so the flag is true; the task finishes with R, which is
            // stored; on resume the flag is cleared here, onPostExecute(R) calls postTask(R),
            // removeListener sets the flag again and pendingResult is cleared. Clearing the flag
            // first matters, or onPostExecute would just store R again.
            this.deferResult = false;
            if (this.pendingResult == null) return;
            // Calls onPostExecute again, which finds this task already gone from the registry for
            // the id.
            onPostExecute(this.pendingResult);
            this.pendingResult = null;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            AppConfig.DebugLog.e("BackgroundTask", "Performing performTask() task of Id : " + taskId);
            if(callbackRef.get() == null) {
                AppConfig.DebugLog.e("BackgroundTask", "Performing performTask() failed for Id : " + taskId);
                return null;
            }
            // The start methods pass params as one Object, so objects holds exactly that one
            // element, even when params is null.
            return callbackRef.get().performTask(taskId, objects[0]);
        }
    }

    /**
     * Drops the entry for the id whichever task it points at, unlike removeTaskIfCurrent.
     */
    static void removeTask(String taskId) {
        removeTaskFromMap(taskId);
    }

    /**
     * Example: task A for id "load" is cancelled when B starts under "load"; B is stored first,
     * and when A's onCancelled later runs, tasks.get("load") is B, so B stays registered.
     */
    private static synchronized void removeTaskIfCurrent(String taskId, BackgroundTask task) {
        if (tasks != null && tasks.get(taskId) == task) {
            removeTaskFromMap(taskId);
        }
    }

    /**
     * Method useful to execute tasks in background.
     * The task is kept in memory by its id; a running task with the same id
     * started by the same callback is cancelled first.
     */
    private static synchronized void startTaskInternal(TaskCallback callback,
                                                       String taskId,
                                                       Object params,
                                                       boolean showProgress,
                                                       String message) {
        AppConfig.DebugLog.e("BackgroundTask", "Performing task for Id : " + taskId);
        if (tasks == null) {
            tasks = new HashMap<>();
        } else {
            //cancel existing task if exists and add a new one
            cancelTaskFor(taskId, callback);
        }
        BackgroundTask task = new BackgroundTask(callback, taskId, showProgress, message);
        tasks.put(taskId, task);
        // execute uses AsyncTask's serial executor, so these tasks run one after another with
        // other execute calls, not in parallel.
        task.execute(params);
    }

    public static void runTask(TaskCallback callback, String taskId, Object params) {
        // Goes through startTask, not the registry: the task runs on the thread pool, cannot be
        // cancelled by id and is never reported by isTaskRunning.
        startTask(callback, taskId, params, false, "");
    }

    public static void runTaskWithProgress(TaskCallback callback, String taskId, Object params) {
        startTaskInternal(callback, taskId, params, true, LocalizationUtil.getStringFromDb("general_alert_message_loading"));
    }

    public static void runTaskWithMessage(TaskCallback callback, String taskId, Object params, String message) {
        startTaskInternal(callback, taskId, params, true, message);
    }

    public static void runTaskNoProgress(TaskCallback callback, String taskId, Object params) {
        startTaskInternal(callback, taskId, params, false, "");
    }

    private static synchronized void startTask(TaskCallback callback,
                                               String taskId,
                                               Object params,
                                               boolean showProgress,
                                               String message) {
        AppConfig.DebugLog.e("BackgroundTask", "Performing parallel task for Id : " + taskId);
        BackgroundTask task = new BackgroundTask(callback, taskId, showProgress, message);
        // Nothing is put in the map, so several tasks with the same id can run at once.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Method useful to execute tasks in background.
     * The task is bound to the given lifecycle owner: while the owner is paused
     * the result is held back and delivered again on resume.
     * A running task with the same id is cancelled first.
     */
    private static synchronized void startObservedTask(LifecycleOwner lifecycleOwner,
                                                       TaskCallback callback,
                                                       String taskId,
                                                       Object params,
                                                       boolean showProgress,
                                                       String message) {
        AppConfig.DebugLog.e("BackgroundTask", "Performing task for Id : " + taskId);
        if (tasks == null) {
            tasks = new HashMap<>();
        } else {
            //cancel existing task if exists and add a new one
            cancelTask3(taskId);
        }
        BackgroundTask task = new BackgroundTask(lifecycleOwner, callback, taskId, showProgress, message);
        tasks.put(taskId, task);
        task.execute(params);
    }

    public static void runTaskObserved(LifecycleOwner lifecycleOwner, TaskCallback callback, String taskId, Object params) {
        startObservedTask(lifecycleOwner, callback, taskId, params, false, "");
    }

    public static void runTaskObservedWithProgress(LifecycleOwner lifecycleOwner, TaskCallback callback, String taskId, Object params) {
        startObservedTask(lifecycleOwner, callback, taskId, params, true, LocalizationUtil.getStringFromDb("general_alert_message_loading"));
    }

    public static void runTaskObservedWithMessage(LifecycleOwner lifecycleOwner, TaskCallback callback, String taskId, Object params, String message) {
        startObservedTask(lifecycleOwner, callback, taskId, params, true, message);
    }

    /**
     * Cancellation takes effect later: the entry stays in the map until onCancelled runs on the
     * main thread, so isTaskRunning still returns true for the id in between.
     */
    public static synchronized void cancelTask3(String taskId) {
        AppConfig.DebugLog.e("BackgroundTask", "Stopping task for Id : " + taskId);
        if (tasks == null) {
            AppConfig.DebugLog.e("BackgroundTask", "Stopping task failed : Task not found) for Id : " + taskId);
            return;
        }
        BackgroundTask task = tasks.get(taskId);
        if (task != null) {
            // Interrupting cancel; the callback's cancelTask then runs on the main thread instead
            // of postTask.
            task.cancel(true);
        } else {
            AppConfig.DebugLog.e("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + taskId);
        }
    }

    public static synchronized void cancelTaskFor(String taskId, TaskCallback callback) {
        AppConfig.DebugLog.e("BackgroundTask", "Stopping task for Id : " + taskId);
        if (tasks == null) {
            AppConfig.DebugLog.e("BackgroundTask", "Stopping task failed : Task not found) for Id : " + taskId);
            return;
        }
        BackgroundTask task = tasks.get(taskId);
        // Cancels when the stored callback is the same instance, compared by identity, or can no
        // longer be reached.
        if (task != null && (task.callbackRef == null ||
                task.callbackRef.get() == null ||
                task.callbackRef.get() == callback))// comparing weak reference to original caller
        {
            task.cancel(true);
        } else {
            AppConfig.DebugLog.e("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + taskId);
        }
    }

    /**
     * True from a registered start until onPostExecute or onCancelled removes the entry, including
     * while a cancel is still pending.
     */
    public static synchronized boolean isTaskRunning(String taskId) {
        if (tasks == null) {
            return false;
        }
        return tasks.containsKey(taskId);
    }

    private static synchronized void removeTaskFromMap(String taskId) {
        if (tasks == null)
            return;
        // The emptied map is dropped, so the next registered start builds a fresh one.
        synchronized (tasks) {
            AppConfig.DebugLog.e("BackgroundTask", "Removing task from memory of Id : " + taskId);
            tasks.remove(taskId);
            if (tasks.isEmpty())
                tasks = null;
        }
    }

    /**
     * preTask runs on the thread that starts the task, performTask on a background thread, and
     * postTask and cancelTask on the main thread; getContext is only used to build the progress
     * dialog.
     */
    public interface TaskCallback {
        void preTask(String taskId);

        Object performTask(String taskId, Object param);

        void postTask(String taskId, Object result);

        void cancelTask(String taskId, Object s);

        Context getContext();
    }
}
