package com.welnemex.spectro.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for IntentLauncherModule: the camera capture intent and turning a returned uri into a
 * file path.
 */
public class FileUtils {
  /**
   * getUriForFile throws IllegalArgumentException unless a provider with this authority is
   * declared and its paths cover the cache's camera folder.
   */
  private static final String FILE_PROVIDER_AUTHORITY = "com.welnemex.sw.files";

  /**
   * Makes an empty image file in the cache's camera folder and starts the camera with a FileProvider
   * uri to it as EXTRA_OUTPUT; the result arrives in onActivityResult with requestCode.
   *
   * @return the file the camera writes the picture into
   */
  public static File openCameraIntent(Activity activity, int requestCode) throws IOException {
    final File picturesDir = new File(activity.getCacheDir(), "camera");
    // isDirectory is checked first because mkdirs also returns false when the folder already
    // exists.
    if (!picturesDir.isDirectory() && !picturesDir.mkdirs()) {
      throw new IOException("cannot make the folder for camera pictures");
    }

    // createTempFile adds random characters, so two captures in the same millisecond still get
    // different files. The file exists, empty, before the camera runs.
    final File imageFile = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", picturesDir);
    final Uri imageUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, imageFile);

    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    // Without the write grant the camera app cannot fill the uri.
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivityForResult(intent, requestCode);

    return imageFile;
  }

  /**
   * @return the file path of a file uri, or of a content uri: the MediaStore data column when the
   * provider has one, otherwise a copy of the content in the cache folder.
   */
  public static String getPath(Context context, Uri uri) {
    // File uris carry their path directly; no resolver is needed.
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }

    try (Cursor cursor = context.getContentResolver().query(
        uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        final int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        // getColumnIndex gives -1 for a missing column; a null value also falls through to the
        // copy.
        if (column >= 0 && cursor.getString(column) != null) {
          return cursor.getString(column);
        }
      }
    } catch (IllegalArgumentException e) {
      // the provider has no data column; the content is copied below
    }

    final File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "-" + uri.getLastPathSegment());
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // No stream means no copy; null is returned instead of a path.
      if (in == null) {
        return null;
      }
      try (OutputStream out = new FileOutputStream(copy)) {
        byte[] buffer = new byte[4 * 1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
          out.write(buffer, 0, length);
        }
      }
    } catch (IOException e) {
      // Any read or write failure gives null instead of a path.
      return null;
    }
    return copy.getPath();
  }
}
