/*
 * Pairs a name filter with an output location and extracts zip entries to it. An empty filter
 * marks the target as a directory that receives every entry under its own path. A non-empty filter
 * sends each entry whose name contains it to the one target file. find picks the node for an
 * entry, toTask wraps extraction for ZipFileDownloadTask, and extractEntry copies the bytes while
 * reporting percent deltas.
 */
package com.welnemex.util.zip;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileNode
{
    private final String nameFilter;
    private final File target;
    private final boolean targetIsDirectory;

    public ZipFileNode(String nameFilter, File target)
    {
        this.nameFilter = nameFilter;
        this.target = target;
        targetIsDirectory = TextUtils.isEmpty(nameFilter);
    }

    /**
     * One node with an empty filter, so every entry is extracted under target.
     */
    public static final List<ZipFileNode> all(File target)
    {
        return new ArrayList<ZipFileNode>(){{
            add(new ZipFileNode("", target));
        }};
    }

    /**
     * Returns the first node, in list order, whose filter is a substring of the entry name; an
     * empty filter matches any name. Null means the entry is skipped.
     */
    public static ZipFileNode find(List<ZipFileNode> nodes, ZipEntry entry)
    {
        Optional<ZipFileNode> match = nodes.stream().filter(node -> entry.getName().contains(node.nameFilter)).findFirst();
        if (match.isPresent())
        {
            return match.get();
        }

        if (nodes.size() == 1 && TextUtils.isEmpty(nodes.get(0).nameFilter))
        {

            return nodes.get(0);
        }

        return null;
    }

    Runnable toTask(ZipFile zipFile, ZipEntry zipEntry, ProgressListener listener)
    {
        return () -> extractEntry(zipFile, zipEntry, listener);
    }

    private File resolveTarget(ZipEntry entry)
    {
        if (!targetIsDirectory)
        {
            return target;
        }

        return new File(target, entry.getName());
    }

    void extractEntry(ZipFile zipFile, ZipEntry entry, ProgressListener listener)
    {

        // Percent is measured against the size of all entries, not just this one, so deltas from
        // all entries together reach about 100 once every entry is extracted. Example: in a
        // 1000-byte archive, a 250-byte entry reports up to 25.
        long totalSize = 0;
        for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry ze = (ZipEntry) e.nextElement();
            totalSize += ze.getSize();
        }

        try (InputStream is = zipFile.getInputStream(entry))
        {
            File output = resolveTarget(entry);
            //skip entries whose names point outside the target directory
            if (targetIsDirectory && !output.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator))
            {
                Log.e("Variable-SDK", "ignored zip entry outside target directory");
                return;
            }
            // A folder entry is made as a folder, and a file's folders are made before the file
            if (entry.isDirectory())
            {
                if (targetIsDirectory) output.mkdirs();
                return;
            }
            output.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(output))
            {
                byte[] buffer = new byte[8096];
                int byteCount;

                long total = 0;
                int lastPublished = 0;
                while ((byteCount = is.read(buffer)) > 0)
                {
                    out.write(buffer, 0, byteCount);
                    total += byteCount;

                    if (listener != null)
                    {
                        double preciseProgress = (((double)total / totalSize) * 100);
                        int normalizedProgress = (int) Math.round(preciseProgress);

                        if (normalizedProgress != lastPublished)
                        {
                            // Only the change since the last report is sent, so the caller can sum
                            // reports from entries running in parallel; lastPublished starts at 0,
                            // so nothing is sent until a whole percent is reached.
                            listener.onProgress(normalizedProgress - lastPublished);
                            lastPublished = normalizedProgress;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            //just let it ignore an error file, and move onto the next
            Log.e("Variable-SDK", "ignored decompression error", e);
        }
    }
}
