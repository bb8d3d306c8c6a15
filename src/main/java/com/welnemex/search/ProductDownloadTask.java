/*
 * Downloads one product package's zipped Realm file, trying a list of URLs in order until one
 * succeeds. The work runs on a dedicated thread. Progress and error callbacks are passed to
 * ThreadMarshaller.dispatch, while onComplete is called directly on the download thread. cancel
 * may come from any thread: it sets a volatile flag, which the download loop checks, and cancels
 * the current ZipFileDownloadTask. After a success or a reported failure, the package's Realm is
 * checked and, on success, the server's last-modified date is stored in the default shared
 * preferences.
 */
package com.welnemex.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import okhttp3.HttpUrl;

class ProductDownloadTask implements CancelableTask {

    private final ProductManager.DownloadListener listener;
    private final OnErrorListener errorListener;
    private final List<HttpUrl> urls;
    private final long packageId;
    /**
     * Held weakly. The context is read again at each use and passed on as returned.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Both fields are volatile because the download thread writes downloadTask while cancel and
     * isRunning may run on other threads.
     */
    private volatile boolean cancelled = false;
    private volatile ZipFileDownloadTask downloadTask;

    ProductDownloadTask(List<HttpUrl> urls, final long packageId,
                        ProductManager.DownloadListener listener, OnErrorListener errorListener) {
        Context context = Variable.instance().getConfiguration().getApplicationContext();
        this.contextRef = new WeakReference<>(context);
        this.urls = urls;
        this.packageId = packageId;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    private static Runnable buildErrorReporter(final OnErrorListener errorListener,
                                               final Throwable throwable) {
        // Errors are wrapped as a NETWORK_FAILURE NetworkException. Nothing is reported without an
        // error listener.
        return () -> {
            if (errorListener != null) {
                errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE,
                        "failed downloading products", throwable));
            }
        };
    }

    private Runnable createDownloadRunner() {
        return () -> {
            // join blocks the "Download Manager" thread until the whole URL loop has ended.
            CompletableFuture.runAsync(downloadAll()).join();
        };
    }

    @Override
    public void cancel() {
        // The flag also stops a download that starts after this call and the tries of later URLs.
        cancelled = true;
        if (downloadTask == null) {
            return;
        }
        downloadTask.cancel();
    }

    @Override
    public boolean isRunning() {
        // Before the first download task exists, the task counts as running unless it was
        // cancelled.
        if (downloadTask == null) {
            return !cancelled;
        }
        return downloadTask.isRunning();
    }

    private static List<ZipFileNode> buildZipNodes(final long packageId) {
        List<ZipFileNode> nodes = new ArrayList<>();

        // A single node pairs ".realm" with this package's Realm file.
        nodes.add(new ZipFileNode(".realm", RealmManager.realmFile(packageId)));

        return nodes;
    }

    // Tries each URL in turn until one download succeeds
    private Runnable downloadAll() {
        return () -> {
            // With an empty URL list nothing is downloaded and neither listener is called.
            for (HttpUrl url : urls) {
                try {
                    downloadTask = new ZipFileDownloadTask(contextRef.get(),
                            SearchService.generateZipDownloadCall(url, packageId),
                            buildZipNodes(packageId),
                            progress -> ThreadMarshaller.dispatch(() -> {
                                if (listener != null) {
                                    listener.onProgress(progress);
                                }
                    }));
                    // cancel may have run before downloadTask was assigned. This check passes that
                    // cancellation on to the new task.
                    if (cancelled) {
                        downloadTask.cancel();
                    }
                    downloadTask.download();
                    // Success finishes once and the break skips the remaining URLs. Only
                    // IOException moves the loop on, and any other exception leaves the loop.
                    onDownloadFinished(false);
                    break;
                } catch (IOException ex) {
                    Log.e("Palette-SDK", "network request failed", ex);
                    // Errors are reported when the last URL fails or the download was cancelled;
                    // other failures just move on to the next URL.
                    if (cancelled || url == urls.get(urls.size() - 1)) {
                        ThreadMarshaller.dispatch(buildErrorReporter(errorListener, ex));
                        onDownloadFinished(true);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Returns this task so the caller can cancel or poll it.
     */
    CancelableTask start() {
        new Thread(createDownloadRunner(), "Download Manager").start();
        return this;
    }

    private void onDownloadFinished(boolean hasError) {
        // Runs after both success and a reported failure, before the date is fetched.
        RealmManager.openAndCheckRealm(packageId, true);
        Date lastModified = SearchService.fetchLastModified(contextRef.get(), urls, packageId);

        // Without a last-modified date from the server no download date is remembered, and the
        // completion callback is still reached.
        if (!hasError && lastModified != null) {
            // Remember when this package was last downloaded
            PreferenceManager.getDefaultSharedPreferences(contextRef.get())
                    .edit()
                    .putLong(packageId + "last_product_download", lastModified.getTime())
                    .apply();
        }

        if (listener != null) {
            // onComplete receives true only when no error was reported.
            System.gc();
            listener.onComplete(!hasError);
        }
    }
}
