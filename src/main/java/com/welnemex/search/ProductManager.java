package com.welnemex.search;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welnemex.RealmManager;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;

import java.io.File;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Keeps one product package's database current: tells whether the downloaded copy is missing or
 * older than the server's, and downloads it from the mirror URLs.
 */
public class ProductManager {

    private final Context context;
    private final long packageId;
    private final List<HttpUrl> urls;

    public interface DownloadListener {
        void onProgress(int progress);

        void onComplete(boolean success);
    }

    public ProductManager(Context context, long packageId, List<HttpUrl> urls) {
        // The application context is kept, so the manager does not hold on to an Activity or other
        // short-lived context.
        this.context = context.getApplicationContext();
        this.packageId = packageId;
        this.urls = urls;
    }

    /**
     * A download is required when the package's realm file or its download date is missing, or
     * when the server's copy was modified after that date. Offline (no date from any mirror) an
     * existing download counts as current. Runs before the SDK instance exists, so the realm file
     * is found through the context given here.
     */
    public boolean isDownloadRequired() {
        final File realm = new File(context.getFilesDir(), RealmManager.realmFileName(packageId));
        // The key is the package id followed by the text, e.g. "42last_product_download". The
        // stored millisecond time is compared with Date.getTime, and -1 means no download was ever
        // recorded.
        final String downloadKey = packageId + "last_product_download";
        final long downloadedAt = PreferenceManager.getDefaultSharedPreferences(context).getLong(downloadKey, -1);
        // Nothing remote is asked when there is no local copy or no recorded download.
        if (!realm.exists() || downloadedAt < 0) {
            return true;
        }
        final Date remote = SearchService.fetchLastModified(context, urls, packageId);
        // A null date, meaning no mirror answered, keeps the existing copy. Only a strictly newer
        // date requires a download.
        return remote != null && remote.getTime() > downloadedAt;
    }

    public CancelableTask download(DownloadListener listener, OnErrorListener errorListener) {
        // Every call starts a new task. Cancel a download through the task it returns.
        return new ProductDownloadTask(urls, packageId, listener, errorListener).start();
    }
}
