/*
 * Downloads a zip archive through a Retrofit call and extracts chosen entries with ZipFileNode.
 * download() runs the call on the calling thread and copies the body to a randomly named file in
 * the app's files directory, reporting progress from 0 to 33. It then extracts matching entries in
 * parallel, raising progress toward 100, and deletes the zip. Progress goes through
 * ThreadMarshaller, and failures are mapped to the shared DownloadErrors exceptions. cancel() only
 * stops the copy loop, and isRunning reports the inverse of that flag.
 */
package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ZipFileDownloadTask implements CancelableTask
{

    private final Context context;
    private final Call call;
    private final List nodes;
    private final ProgressListener listener;
    private volatile boolean cancelled = false;

    public ZipFileDownloadTask(Context context, Call<ResponseBody> call, List<ZipFileNode> nodes, @Nullable ProgressListener listener)
    {
        this.context = context;
        this.call = call;
        this.nodes = nodes;
        this.listener = listener;
    }

    /**
     * Builds one task per entry that has a matching node, runs them on a parallel stream and waits
     * for all of them; entries with no node are skipped. An IOException from opening the archive
     * becomes decompressFailure, and the zip is deleted whatever happens.
     */
    private void extractEntries(File source, List nodes) throws IOException
    {
        List<Runnable> tasks = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(source))
        {
            ProgressListener localListener = null;
            if (listener != null)
            {
                //progress is kept in hundredths of a percent; the download accounted for the first 33
                AtomicInteger total = new AtomicInteger(Math.round(100 * 100 * 0.33F));
                // The total is atomic because the parallel entry tasks all add to it from
                // different threads.
                localListener = rounded -> {
                    // Each entry reports percent deltas; 0.67 scales them into the remaining 67
                    // percent, so a finished extraction ends at 100. Example: a 10 percent step adds
                    // 670, and 3300 + 670 gives 39.
                    int newValue = total.addAndGet(Math.round(rounded * 100 * 0.67F)) / 100;
                    ThreadMarshaller.dispatch(() -> listener.onProgress(newValue)); //scale the extraction share of the percent and add it on top of the 33 from the download
                };
            }

            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                ZipFileNode node = ZipFileNode.find(nodes, entry);
                if (node == null)
                {
                    continue;
                }
                tasks.add(node.toTask(zipFile, entry, localListener));
            }

            // Progress callbacks from here go through ThreadMarshaller, as the download's do.
            tasks.parallelStream().forEach(Runnable::run);
        }
        catch (IOException e)
        {
            throw DownloadErrors.decompressFailure;
        }
        finally
        {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public void download() throws IOException {
        Response downloadResponse = null;
        try {
            // execute() is synchronous, so the request runs on whatever thread called download().
            downloadResponse = call.execute();
            if (!downloadResponse.isSuccessful())
            {
                throw new IOException("download failed");
            }
        }
        catch (IOException e)
        {
            // A null response means execute() itself threw, which is read as the server not being
            // reached; a non-success status maps to remoteFileMissing.
            if (downloadResponse == null)
            {
                throw DownloadErrors.serverUnreachable;
            }
            else if (!downloadResponse.isSuccessful())
            {
                throw DownloadErrors.remoteFileMissing;
            }

        }

        ResponseBody body = (ResponseBody) downloadResponse.body();
        try
        {
            if (body == null)
            {
                throw new IOException("download failed");
            }

            // Extraction starts only after the whole body is on disk; a cancelled copy throws from
            // saveBody, so nothing is extracted.
            File downloaded = saveBody(context, body);

            extractEntries(downloaded, nodes);
        }
        finally
        {
            if (body != null)
            {
                body.close();
            }
        }

    }

    /**
     * Reports true until cancel() is called, including after download() has finished.
     */
    @Override
    public boolean isRunning() {
        return !cancelled;
    }

    private File saveBody(Context context, ResponseBody body) throws IOException
    {
        File base = context.getFilesDir();
        File outputFile = new File(base, UUID.randomUUID() + ".zip");

        try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(outputFile))
        {
            // Download progress fills 0 to 33: e.g. 500 of 1000 bytes is 50 percent, and round(50
            // * 0.33) gives 17.
            long fileSize = body.contentLength();

            byte[] data = new byte[8096];
            int count;
            long total = 0;

            // Starts at -1 so the first value, even 0, is published; after that a value goes out
            // only when the scaled number changes, which limits posts to the main thread.
            int lastPublished = -1;

            // Cancelling stops the copy; the partial file is then deleted and not extracted.
            while ((count = is.read(data)) != -1 && !cancelled)
            {

                os.write(data, 0, count);

                if (listener != null)
                {
                    total += count;

                    double preciseProgress = (((double)total / fileSize) * 100);
                    int publishedProgress = (int) Math.round(preciseProgress);
                    int normalizedProgress = Math.round(publishedProgress * 0.33F);

                    if (normalizedProgress != lastPublished)
                    {
                        ThreadMarshaller.dispatch(() -> listener.onProgress(normalizedProgress));
                        lastPublished = normalizedProgress;
                    }
                }
            }
            os.flush();
        }
        catch (IOException e)
        {
            // Read or write errors become downloadFailure; the cancellation exception below is
            // thrown outside this block and keeps its own message.
            throw DownloadErrors.downloadFailure;
        }

        if (cancelled)
        {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
            throw new IOException("download cancelled");
        }
        return outputFile;
    }
}
