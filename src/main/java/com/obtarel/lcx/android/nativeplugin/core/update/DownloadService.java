package com.obtarel.lcx.android.nativeplugin.core.update;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued file downloads one after another on a background thread.
 */
public class DownloadService extends Service {
    /**
     * What of ServiceHandler; it asks it to start the next queued thread.
     */
    public static final int DOWNLOAD_NEXT_WORK = 967;
    public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
    public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
    public static final int MESSAGE_CONNECTING_STARTED = 0x3E8;
    public static final int MESSAGE_DOWNLOAD_STARTED = 0x3E9;
    public static final int MESSAGE_UPDATE_PROGRESS = 0x3EA;
    public static final int MESSAGE_ENCOUNTERED_ERROR = 0x3EB;
    public static final String KEY_TASK_ID = "key_id";

    private volatile DownloaderThread downloaderThread;
    private DownloaderCache cache;
    public Handler activityHandler;
    private LCXUpdater.ProcessChangeListener mProcessChangeListener;
    /**
     * Threads waiting to run, in request order. downloaderThread is the one started most recently.
     */
    private ConcurrentLinkedQueue<DownloaderThread> taskThreads;

    /**
     * Only posts a request. ServiceHandler decides whether a thread is actually started. The
     * message names the thread that has just finished, which may still be alive for a moment.
     */
    private void doNextTask() {
        if (taskThreads.size() > 0) {
            mServiceHandler.obtainMessage(DOWNLOAD_NEXT_WORK, downloaderThread).sendToTarget();
        }
    }

    private ServiceHandler mServiceHandler;

    public DownloadService() {
        // Handler() binds to the looper of the constructing thread, so progress messages are
        // handled on that thread, not on the service thread.
        this.activityHandler = new ActivityHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        downloaderThread = null;
        taskThreads = new ConcurrentLinkedQueue<DownloaderThread>();
        cache = new DownloaderCache(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceHandler.getLooper().quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Queues a download for the url and path passed in the intent extras.
        mProcessChangeListener = LCXUpdater.getProcessChangeListener();
        // If we get killed, after returning from here, restart
        if (intent == null) {
            // A null intent queues no download.
            return Service.START_REDELIVER_INTENT;
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = DOWNLOAD_NEXT_WORK;
        Bundle bun = intent.getExtras();
        if (bun != null) {
            msg.setData(bun);

            String downloadUrl = msg.getData().getString(KEY_DOWNLOAD_URL);
            String downloadPath = msg.getData().getString(KEY_DOWNLOAD_PATH);
            // One thread is built per start request and given the startId. stopSelf is later
            // called with that thread's threadID.
            DownloaderThread downloaderThread = new DownloaderThread(msg.arg1, activityHandler, downloadUrl, downloadPath);

            // Drop the file of an earlier unfinished task unless the same url is requested again
            if (cache.getUTaskUrl() != null && downloadUrl != null && downloadUrl.equals(cache.getUTaskUrl())) {
                // Same URL as the unfinished task: the partial file and the recorded URL and path
                // are kept, and only the flag is cleared.
                cache.setUnfinishedTaskFlag(false);
            } else if (cache.getUTaskUrl() != null && cache.getUTaskSPath() != null) {
                cache.setUnfinishedTaskFlag(false);
                new File(cache.getUTaskSPath()).delete();
                cache.setUTaskUrl(null);
                cache.setUTaskSPath(null);
            }

            // Queued only now, so that it cannot start writing a file that is dropped above. This
            // only posts the message. The thread starts on the service looper once no other
            // download is alive.
            taskThreads.add(downloaderThread);
            mServiceHandler.sendMessage(msg);

        }


        return Service.START_REDELIVER_INTENT;
    }

    // Handler that receives download progress from the downloader threads
    private final class ActivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_DOWNLOAD_STARTED:

                    // Once the download starts show a progress notification.
                    if (msg.obj instanceof String) {
                        // Here arg1 and arg2 are handed to onProcessChange as (arg2, arg1).
                        int sizeDone = msg.arg1;
                        int size = msg.arg2;
                        NotificationHelper.getInstance().showNotification(DownloadService.this, NotificationHelper.NOTIFICATION_ID);

                        if(mProcessChangeListener == null){
                            mProcessChangeListener = LCXUpdater.getProcessChangeListener();
                        }
                        if(mProcessChangeListener != null  ){
                            mProcessChangeListener.onProcessChange(size, sizeDone);
                        }
                    }
                    break;
                case MESSAGE_UPDATE_PROGRESS:

                    int sizeDone = msg.arg1;
                    int size = msg.arg2;
                    NotificationHelper.getInstance().updateProcess(DownloadService.this, NotificationHelper.NOTIFICATION_ID, sizeDone, size);
                    // With done equal to total the notification is cancelled and the current
                    // thread is asked to stop. A 0/0 report also does this, although completion
                    // below needs a nonzero total.
                    if (sizeDone == size) {
                        NotificationHelper.getInstance().cancel(NotificationHelper.NOTIFICATION_ID);
                        if(downloaderThread != null) {
                            downloaderThread.stopRequest();
                        }

                    }
                    if(mProcessChangeListener == null){
                        mProcessChangeListener = LCXUpdater.getProcessChangeListener();
                    }
                    if(mProcessChangeListener != null  ){
                       mProcessChangeListener.onProcessChange(size, sizeDone);
                    }

                    // 如果大小不为 0 且完成大小等于文件大小，表示下载完成
                    if (size != 0 && sizeDone == size) {
                        // Clears the flag only when the finished download is the one recorded as
                        // unfinished.
                        if (cache.getUnfinishedTaskFlag() && cache.getUTaskUrl().equals(downloaderThread.getDownloadUrl())) {
                            cache.setUnfinishedTaskFlag(false);
                        }

                        // stopSelf(int) stops the service only when the id matches the latest
                        // startId. With newer requests queued the service stays alive for them.
                        stopSelf(downloaderThread.threadID);
                        doNextTask();
                    }

                    break;
                case MESSAGE_ENCOUNTERED_ERROR:

                    // Report the error and remember the task as unfinished.
                    String errorMsg = "MESSAGE_ENCOUNTERED_ERROR.";
                    if (msg.obj instanceof String) {
                        errorMsg = errorMsg + " errorMsg: " + msg.obj;
                    }
                    if(mProcessChangeListener == null){
                        mProcessChangeListener = LCXUpdater.getProcessChangeListener();
                    }
                    if(mProcessChangeListener != null  ){
                        mProcessChangeListener.onError(errorMsg);
                    }
                    // Recording the failed URL and path lets the next onStartCommand either keep
                    // the file (same URL) or delete it (other URL).
                    cache.setUnfinishedTaskFlag(true);
                    cache.setUTaskUrl(downloaderThread.getDownloadUrl());
                    cache.setUTaskSPath(downloaderThread.getSPath());

                    // After a failure the queue still moves on to the next task.
                    stopSelf(downloaderThread.threadID);
                    doNextTask();
                    break;

                default:
                    break;

            }

        }

    }


    // Service 在 UI 线程中执行，所以耗时的下载逻辑要另起线程。
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_NEXT_WORK:
                    // Only one download runs at a time. While one is alive the message is ignored,
                    // and doNextTask posts again after its completion or error, naming it as done.
                    // A thread is polled out of the queue so it is started only once.
                    if (downloaderThread == null || !downloaderThread.isAlive() || downloaderThread == msg.obj) {
                        downloaderThread = taskThreads.poll();
                        if (downloaderThread != null) {
                            downloaderThread.start();
                        }
                    }
            }

        }
    }
}
