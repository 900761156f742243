/*
 * One shared list, kept sorted, feeds a single daemon worker that the first scheduleTasks call
 * starts. The worker waits on the manager's monitor in next(), takes the head task, fetches the
 * whole body into memory, writes it to the task's file and then tells the task's callback on the
 * worker thread. Tasks are matched by URL only among those still queued, and resetTaskPriority and
 * removeTask find them the same way.
 */
package io.dcloud.streamdownload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.LogUtils;

/**
 * The download queue: one background thread downloads the queued tasks over HTTP, the lowest
 * priority value first (the current page is 1, a former app is pushed back to 200).
 */
public class DownloadTaskListManager {
    private static final Comparator<DownloadTaskInfo> BY_PRIORITY = new Comparator<DownloadTaskInfo>() {
        @Override
        public int compare(DownloadTaskInfo a, DownloadTaskInfo b) {
            return Integer.compare(a.priority, b.priority);
        }
    };
    private static DownloadTaskListManager sInstance;
    private final List<DownloadTaskInfo> mTasks = new ArrayList<>();
    private Thread mWorker;

    /**
     * flag and appid are handed back unchanged; priority is read only when the list is sorted.
     */
    public static class DownloadTaskInfo {
        public String url;
        public String filePath;
        public int priority;
        public DownloadTaskCallback callback;
        public String flag;
        public String appid;
        /** Adds a time point for the appid when the download ends. */
        public boolean needPoint;
    }

    public static synchronized DownloadTaskListManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadTaskListManager();
        }
        return sInstance;
    }

    public void scheduleTask(Context context, DownloadTaskInfo task) {
        scheduleTasks(context, Collections.singletonList(task));
    }

    /** Queues the tasks whose URL is not queued yet. */
    public synchronized void scheduleTasks(Context context, List<DownloadTaskInfo> tasks) {
        for (DownloadTaskInfo task : tasks) {
            // A URL the worker has already taken off the list is no longer found, so it can be
            // queued again while it downloads.
            if (find(task.url) == null) {
                mTasks.add(task);
            }
        }
        // Collections.sort is stable, so tasks with equal priority keep their arrival order.
        Collections.sort(mTasks, BY_PRIORITY);
        if (mWorker == null) {
            mWorker = new Thread(this::work, "stream-download");
            mWorker.setDaemon(true);
            mWorker.start();
        }
        // notifyAll wakes the worker if it is waiting in next() on an empty list.
        notifyAll();
    }

    /** Gives the queued tasks with these URLs the tasks' priorities. */
    public synchronized void resetTaskPriority(List<DownloadTaskInfo> tasks) {
        for (DownloadTaskInfo task : tasks) {
            DownloadTaskInfo queued = find(task.url);
            if (queued != null) {
                // Only tasks still queued change; a download already running is not affected.
                queued.priority = task.priority;
            }
        }
        Collections.sort(mTasks, BY_PRIORITY);
    }

    /** Drops the queued tasks with these URLs. */
    public synchronized void removeTask(List<DownloadTaskInfo> tasks) {
        for (DownloadTaskInfo task : tasks) {
            // When the URL is not queued, find gives null, and remove(null) changes nothing.
            mTasks.remove(find(task.url));
        }
    }

    private DownloadTaskInfo find(String url) {
        for (DownloadTaskInfo task : mTasks) {
            if (task.url.equals(url)) {
                return task;
            }
        }
        return null;
    }

    private synchronized DownloadTaskInfo next() throws InterruptedException {
        while (mTasks.isEmpty()) {
            wait();
        }
        return mTasks.remove(0);
    }

    private void work() {
        while (true) {
            DownloadTaskInfo task;
            try {
                task = next();
            } catch (InterruptedException e) {
                return;
            }
            int result = DownloadTaskCallback.RESULT_DONE;
            int errorCode = DownloadTaskCallback.ERROR_NONE;
            try {
                download(task.url, new File(task.filePath));
            } catch (IOException e) {
                LogUtils.debugDownloadMsg("download failed " + task.url + " " + e);
                // Any IOException, from the request or from writing the file, deletes the file so
                // no partial copy is left, and it is reported as a network error.
                new File(task.filePath).delete();
                result = DownloadTaskCallback.RESULT_FAILED;
                errorCode = DownloadTaskCallback.ERROR_NETWORK;
            }
            // The time point is taken whether the download succeeded or failed.
            if (task.needPoint) {
                TestUtil.PointTimeExt.point(task.appid);
            }
            try {
                task.callback.onDownloadFinish(task.url, task.filePath, task.flag, result, errorCode);
            } catch (RuntimeException e) {
                LogUtils.debugDownloadMsg("download callback failed " + task.url + " " + e);
            }
        }
    }

    private static void download(String url, File file) throws IOException {
        // The whole body is in memory before the file is opened, so a failed request never creates
        // or truncates the file.
        byte[] body = NetTool.httpGetBytes(url, false);
        if (body == null) {
            throw new IOException("no 200 answer");
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
    }
}
