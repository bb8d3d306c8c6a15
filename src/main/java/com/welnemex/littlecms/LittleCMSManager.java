package com.welnemex.littlecms;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the app's ICC profiles: copies them out of the assets into a directory Little CMS can open
 * them from, and lists the profiles found there.
 */
public class LittleCMSManager {

    /**
     * Created eagerly. All callers share this one instance, so its synchronized loadAssets copies
     * for only one caller at a time.
     */
    private static final LittleCMSManager instance = new LittleCMSManager();

    public static LittleCMSManager getInstance() {
        return instance;
    }

    private static boolean isIccFile(String name) {
        // Case-insensitive, so .ICC and .Icm count too.
        String lower = name.toLowerCase();
        return lower.endsWith(".icc") || lower.endsWith(".icm");
    }

    /**
     * Copies every .icc/.icm file at the top of the assets into baseDir, leaving files already
     * there as they are.
     */
    public synchronized void loadAssets(AssetManager assets, File baseDir) throws IOException {
        // "" lists only the top of the assets; subfolders are not visited.
        String[] names = assets.list("");
        if (names == null) {
            return;
        }
        for (String name : names) {
            File target = new File(baseDir, name);
            // An existing file is never overwritten, even when its asset has changed.
            if (!isIccFile(name) || target.exists()) {
                continue;
            }
            // Both streams are closed even when a write fails. The IOException then ends the loop,
            // so the assets after it are not copied.
            try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * @return the profiles in baseDir that Little CMS can open, by file name.
     */
    public List<IccProfile> iccProfiles(File baseDir) {
        List<IccProfile> profiles = new ArrayList<>();
        // listFiles returns null when baseDir is not a readable directory, and an empty list is
        // returned then.
        File[] files = baseDir.listFiles((dir, name) -> isIccFile(name));
        if (files == null) {
            return profiles;
        }
        // Files are sorted by path name, so the order does not depend on the file system.
        Arrays.sort(files);
        for (File file : files) {
            IccProfile profile = IccProfile.fromPath(file.getPath());
            if (profile != null) {
                profiles.add(profile);
            }
        }
        return profiles;
    }
}
