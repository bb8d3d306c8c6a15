/*
 * Lets JavaScript launch Android activities and receive their results: a camera capture that
 * yields a file URI, a share chooser for a copied cache file, and arbitrary intents built from an
 * options map. Each launch stores its promise in one shared field, and the module registers as an
 * activity event listener so onActivityResult, routed by request code, can settle it; a second
 * request started before the first returns replaces the stored promise. The capture path also
 * keeps its target file in mImageLocation between launch and result.
 */
package com.welnemex.spectro.intent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat.IntentBuilder;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class IntentLauncherModule extends ReactContextBaseJavaModule implements
        ActivityEventListener {
  private static final String ATTR_ACTION = "action";
  private static final String ATTR_DATA = "data";
  private static final String ATTR_FLAGS = "flags";
  private static final String ATTR_CATEGORY = "category";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_CLASS_NAME = "className";
  private static final String ATTR_PACKAGE_NAME = "packageName";
  private static final String TAG_EXTRA = "extra";
  /**
   * Request codes route results in onActivityResult; startActivity reuses the share code, so its
   * results take the share branch.
   */
  public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 111;
  private static final int SHARE_REQUEST_CODE = 12;
  private static final int REQUEST_CAMERA_ACCESS = 13;

  /**
   * Promise of the request awaiting an activity result; set to null once settled.
   */
  Promise promise;
  /**
   * File the camera was asked to write to, kept from askUserForPhotoSource until the capture
   * result arrives.
   */
  File mImageLocation;

  public IntentLauncherModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  @Override
  public String getName() {
    return "IntentLauncher";
  }

  /**
   * Compares canonical paths, which resolve .. segments and symbolic links: for a cache at /c,
   * /c/pdf passes, /c/../files fails, and /c2 fails because the base must be followed by a
   * separator; an IOException during resolution counts as outside.
   */
  private static boolean isWithinDirectory(final File base, final File file) {
    try {
      final String basePath = base.getCanonicalPath();
      final String path = file.getCanonicalPath();
      return path.equals(basePath) || path.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Copies through a 4 KiB buffer, writing only the bytes each read returned so a short final read
   * is not padded; dst is created or truncated, and both streams close even when a read or write
   * throws.
   */
  public static void copyContents(final File src, final File dst) throws IOException {
    try (final FileInputStream in = new FileInputStream(src);
         final FileOutputStream out = new FileOutputStream(dst)) {
          byte[] buffer = new byte[4 * 1024];
          int length;

          while((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
          }
       }
  }

  @ReactMethod
  public void askUserForPhotoSource(final ReadableMap options, Promise promise) {
    final Activity activity = this.getCurrentActivity();

    if (activity == null) {
      promise.reject(new Exception("activity is null"));

      return;
    }

    final boolean hasCameraPermission = activity.checkPermission(
        Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) ==
      PackageManager.PERMISSION_GRANTED;

    // Only a granted camera permission opens the camera; otherwise the system permission prompt is
    // shown and the call rejects at once.
    if (hasCameraPermission) {
      try {
        mImageLocation = FileUtils.openCameraIntent(this.getCurrentActivity(),
            CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

        // The promise is stored only after the camera intent started without error, so an
        // IOException rejects directly and leaves any earlier stored promise in place.
        this.promise = promise;
      } catch (IOException e) {
        promise.reject(e);
      }
    } else {
      // ask for permissions
      ActivityCompat.requestPermissions(
          this.getCurrentActivity(),
          new String[] { Manifest.permission.CAMERA },
          REQUEST_CAMERA_ACCESS
      );
      // nothing takes the permission result, so the call ends here; JavaScript asks again once it is granted
      promise.reject(new Exception("camera permission not granted"));
    }
  }

  @ReactMethod
  public void share(final ReadableMap config, final Promise promise) {
    final File sourceFile = new File(config.getString("file_path"));
    final File fileToShare;

    // A path that does not exist is retried as a file of the same name in the cache directory;
    // /tmp/a/report.pdf becomes report.pdf inside the cache.
    if (sourceFile.exists()) {
      fileToShare = sourceFile;
    } else {
      fileToShare = new File(getReactApplicationContext().getCacheDir(), sourceFile.getName());
    }

    Log.d("Variable-SDK", "source_file: " + fileToShare.getPath());

    final String shareType = config.getString("share_type");
    final File cacheDir = getReactApplicationContext().getCacheDir();
    final File targetDir = new File(cacheDir, shareType);

    // share_type becomes a subfolder of the cache, so a value such as ../files that escapes it is
    // rejected before anything is created or copied.
    if (!isWithinDirectory(cacheDir, targetDir)) {
      promise.reject(new IllegalArgumentException(
          "share_type must name a folder inside the cache directory"));
      return;
    }

    targetDir.mkdirs();

    // The millisecond prefix keeps repeated shares of the same file apart, giving names like
    // 1234-report.pdf inside the share_type folder.
    final File targetFile = new File(
            targetDir,
            String.format("%s-%s", System.currentTimeMillis(), fileToShare.getName()));

    try {
      copyContents(fileToShare, targetFile);
    } catch (IOException e) {
      promise.reject(e);
      return;
    }

    // The source is removed after the copy, whichever of the two locations it came from, so only
    // the cache copy remains to be shared.
    fileToShare.delete();

    final String chooserText = config.getString("dialog_text");
    final String targetFileProviderName = String.format("%s.files", "com.welnemex.sw");
    // The URI comes from the FileProvider with authority com.welnemex.sw.files, and the read-grant
    // flag lets the receiving app open it without file permissions of its own.
    final Uri uri =
      FileProvider.getUriForFile(getReactApplicationContext(), targetFileProviderName,
          targetFile);
    final Intent shareIntent = IntentBuilder.from(this.getCurrentActivity())
      .setStream(uri).getIntent()
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    if (config.hasKey("mime_type")) {
      final String mimeType = config.getString("mime_type");

      shareIntent.setType(mimeType);
    }

    final Intent chooser = Intent.createChooser(shareIntent, chooserText);
    // The chooser's result reaches the share branch of onActivityResult, which settles this
    // promise.
    this.promise = promise;

    getReactApplicationContext().startActivityForResult(chooser, SHARE_REQUEST_CODE, null);
  }

  @ReactMethod
  public void startActivity(ReadableMap options, Promise promise) {
    this.promise = promise;

    final Intent intent = new Intent();

    if (options.hasKey(ATTR_CLASS_NAME)) {

      final ComponentName componentName;
      // With packageName the component may belong to another app; without it the class is resolved
      // within this app's package.
      if (options.hasKey(ATTR_PACKAGE_NAME)) {
        componentName = new ComponentName(
            options.getString(ATTR_PACKAGE_NAME),
            options.getString(ATTR_CLASS_NAME));
      } else {
        componentName = new ComponentName(
            getReactApplicationContext(),
            options.getString(ATTR_CLASS_NAME));
      }

      intent.setComponent(componentName);
    }

    if (options.hasKey(ATTR_ACTION)) {
      String strAction = options.getString(ATTR_ACTION);

      intent.setAction(strAction);
    }

    if (options.hasKey(ATTR_DATA)) {
      Uri uriData = Uri.parse(options.getString(ATTR_DATA));

      intent.setData(uriData);
    }

    if (options.hasKey(ATTR_TYPE)) {
      String strType = options.getString(ATTR_TYPE);

      intent.setType(strType);
    }

    // extras
    if (options.hasKey(TAG_EXTRA)) {
      final Bundle extras = Arguments.toBundle(options.getMap(TAG_EXTRA));

      // STREAM workaround
      if (extras.containsKey(Intent.EXTRA_STREAM)) {
        // Arguments.toBundle keeps the stream value as a string, but EXTRA_STREAM is read as a Uri
        // parcelable, so it is parsed and put back under the same key.
        final String streamStr = extras.getString(Intent.EXTRA_STREAM);
        extras.remove(Intent.EXTRA_STREAM);
        extras.putParcelable(Intent.EXTRA_STREAM, Uri.parse(streamStr));
      }

      intent.putExtras(extras);
    }

    if (options.hasKey(ATTR_FLAGS)) {
      int flags = options.getInt(ATTR_FLAGS);

      intent.addFlags(flags);
    }

    if (options.hasKey(ATTR_CATEGORY)) {
      String category = options.getString(ATTR_CATEGORY);

      intent.addCategory(category);
    }

    try {
      // Only ActivityNotFoundException is caught here, and it rejects and clears the promise
      // stored at the start of the method.
      getReactApplicationContext().startActivityForResult(intent, SHARE_REQUEST_CODE, null);
    } catch (ActivityNotFoundException e) {
      this.promise.reject(e);

      this.promise = null;
    }
  }


  @Override
  public void onActivityResult(
      Activity activity,
      int requestCode, int resultCode, Intent data) {

    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
      // A cancelled capture resolves rather than rejects, with an empty uri string telling
      // JavaScript no photo was taken.
      if (resultCode == Activity.RESULT_CANCELED) {
        WritableMap result = Arguments.createMap();
        result.putString("uri", "");

        this.promise.resolve(result);
        this.promise = null;
        this.mImageLocation = null;
        return;
      } else if (resultCode != Activity.RESULT_OK) {
        this.promise = null;
        return;
      }

      if (this.mImageLocation == null) {
        this.mImageLocation = null;
        this.promise.reject("0001", "file system error");
        this.promise = null;

        new AlertDialog.Builder(activity)
            .setTitle("File Error")
            .setMessage("We encountered an unknown error with your file system. Please try again later.")
            .show();

        return;
      }

      // When the target file is still empty but the result carries a Uri, the empty file is
      // deleted and the file path resolved from that Uri is reported instead.
      if (this.mImageLocation.length() == 0 && data != null && data.getData() != null) {
        this.mImageLocation.delete();

        final File file = new File(FileUtils.getPath(
            getReactApplicationContext(), Objects.requireNonNull(data.getData())));

        this.mImageLocation = file;
      }

      // everything is ok
      final WritableMap result = Arguments.createMap();
      result.putString("uri", Uri.fromFile(this.mImageLocation).toString());
      this.mImageLocation = null;
      this.promise.resolve(result);
      this.promise = null;
      return;
    } else if (requestCode == SHARE_REQUEST_CODE) {
      final WritableMap result = Arguments.createMap();

      try {
        // resultCode, data and extra are added only when the activity returned an Intent; with no
        // Intent the promise resolves with an empty map.
        if (data != null) {
          result.putInt("resultCode", resultCode);

          final Uri dataUri = data.getData();
          if (dataUri != null){
            result.putString("data", dataUri.toString());
          }

          final Bundle extras = data.getExtras();
          if (extras != null) {
            result.putMap("extra", Arguments.fromBundle(extras));
          }
        }
      } catch (BadParcelableException e) {
        // extras that cannot be unparcelled are left out of the result
      } finally {
        if (this.promise != null) {
          this.promise.resolve(result);
        }
      }
    }

    // Reached after the share branch and for any request code other than capture, clearing the
    // stored promise in both cases.
    this.promise = null;
  }
}
