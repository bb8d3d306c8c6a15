/*
 * Finds the calibration model record for an instrument serial. It prefers the copy stored in the
 * device Realm and goes to the remote API only when that copy is missing, out of date, or lacks
 * its files on disk. loadOrDownloadModel blocks, then writes the refreshed record back to Realm,
 * and loadOrDownloadModelAsync runs it off the calling thread. fetchCachedModelAsync finds a
 * device record instead: it returns the stored copy when there is one, and otherwise fetches it
 * and saves it together with its alignment data.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorScan;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.DownloadErrors;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class ColorScanUtility {

    @WorkerThread
    static ChromaModuleInfo loadOrDownloadModel(Context ctx, String serialNumber, ProgressListener progressListener) throws VariableException {
        // Runs before the Realm lookup and the disk check below, so both of them see the cache as
        // it is after migration.
        SpectroModel.migrateCacheModels(ctx, serialNumber);

        ChromaModuleInfo cachedModel = null;
        // Starts true so that a failed Realm lookup or a missing record both lead to a download.
        boolean requiresUpdate=true;
        try (Realm localRealm = Realm.getInstance(RealmManager.getDeviceRealmConfig())){
             cachedModel = localRealm.where(ChromaModuleInfo.class).equalTo("serialNumber", serialNumber).findFirst();
            if (cachedModel != null) {
                 // A detached copy is needed because the record is still read, and possibly
                 // modified and saved, after this Realm closes at the end of the try block.
                 cachedModel = localRealm.copyFromRealm(cachedModel);
                 // The stored timestamp is the write time in milliseconds set further down, and it
                 // is compared against the remote copy to decide whether to download.
                 requiresUpdate = ChromaApi.isRemoteNewer(serialNumber, cachedModel.realmGet$timestamp());
            }
        } catch (Exception e) {
            // Errors here are only logged, and requiresUpdate keeps whatever value it had, so a
            // failed lookup still falls through to a download.
            e.printStackTrace();
        }

        // Disk-presence verification: if Realm says we don't need an update but the
        // model files are not actually present on disk, force a refresh.
        if (!requiresUpdate && cachedModel != null && !SpectroModel.hasAllModelFiles(ctx, serialNumber, cachedModel)) {
            Log.w("Variable-SDK", "Model files missing from disk for " + serialNumber + " - forcing re-download");
            requiresUpdate = true;
        }

        if (requiresUpdate) {
            try {
                SpectroModel.downloadModels(ctx, serialNumber, progress -> {
                    if (progressListener != null) {
                        progressListener.onProgress(progress);
                    }
                });
            } catch (IOException e) {
                // The typed exceptions are only raised when nothing was cached. With a cached
                // model, or for any other download error, the generic VariableException with code
                // -1 is thrown, so a failed refresh does not fall back to the older cached record.
                if(cachedModel == null){
                    if(DownloadErrors.remoteFileMissing.equals(e)){
                        throw new CalibrationException(serialNumber);
                    }else if(DownloadErrors.decompressFailure.equals(e) ||
                            DownloadErrors.downloadFailure.equals(e)){
                        throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "failed to fetch calibration", e);
                    }
                }
                throw new VariableException(-1, "Unknown Error", e);
            }
        }else{
            // Reached only when the cached record is current and its files exist on disk, so
            // nothing is read or written.
            return cachedModel;
        }

        // The download is expected to have placed info_v2.json in the serial's model directory; a
        // missing or unreadable file surfaces as a NetworkException.
        File info = new File(SpectroModel.modelDir(ctx, serialNumber),  "info_v2.json");

        JsonObject infoJson;
        try (FileReader fr = new FileReader(info)){
            infoJson = JsonParser.parseReader(fr).getAsJsonObject();
        }catch (IOException e){
            throw new NetworkException(VariableException.NETWORK_FAILURE, "failure to parse json info", e);
        }
        if(cachedModel == null){
            cachedModel = new ChromaModuleInfo();
        }
         // UV computations are added before the JSON is serialized, so the stored rawJson bytes
         // include them.
         SpectroInfo.addUvComputations(infoJson);
        cachedModel.realmSet$rawJson(infoJson.toString().getBytes());
        cachedModel.realmSet$serialNumber(serialNumber);
        // This is the timestamp that isRemoteNewer compares against on the next call for this
        // serial.
        cachedModel.realmSet$timestamp(new Date().getTime());
        if(infoJson.has("native_batch")){
            cachedModel.realmSet$batch(infoJson.get("native_batch").getAsString());
        }
        if(infoJson.has("model_number")){
            cachedModel.realmSet$model(infoJson.get("model_number").getAsString());
        }

        try (Realm masterRealm = Realm.getInstance(RealmManager.getDeviceRealmConfig())) {
            // The lambda below needs an effectively final reference to the record.
            ChromaModuleInfo finalCachedModel = cachedModel;
            // insertOrUpdate either adds the record or updates the stored one, inside a
            // transaction of its own.
            masterRealm.executeTransaction(realm -> realm.insertOrUpdate(finalCachedModel));
        }
        return cachedModel;
    }


    public static CompletableFuture<ChromaModuleInfo> loadOrDownloadModelAsync(Context ctx, String serialNumber, ProgressListener progressListener){
        // supplyAsync without an executor runs on the common fork-join pool, which keeps this
        // blocking work off the caller's thread. A VariableException is rethrown unchecked, so the
        // future completes exceptionally with it as the cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadOrDownloadModel(ctx, serialNumber, progressListener);
            } catch (VariableException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static CompletableFuture<ChromaModuleInfo> fetchCachedModelAsync(String serialNumber){
        return CompletableFuture.supplyAsync(() -> {
            RealmConfiguration config = RealmManager.getDeviceRealmConfig();
            ChromaModuleInfo cached = null;
            try (Realm masterRealm = Realm.getInstance(config)){
                cached = masterRealm.where(ChromaModuleInfo.class).equalTo("serialNumber", serialNumber).findFirst();
                if(cached != null){
                    // Detached copy so the object stays usable after the Realm instance closes.
                    cached = masterRealm.copyFromRealm(cached);
                    // For a cached device the alignment is fetched again on every call. If that
                    // fetch throws a VariableException, the error is only logged and the cached
                    // device is still returned.
                    AlignmentUnification fetchedAlignment = ChromaApi.fetchAlignment(cached.getBatch(), cached.getSerial());
                    masterRealm.executeTransaction(realm -> realm.insertOrUpdate(fetchedAlignment));
                }
            }catch (VariableException e){
                e.printStackTrace();
            }finally {
                // a locally cached device is returned whatever happened above
                if(cached != null){
                    return cached;
                }
            }

            ChromaModuleInfo result;
            try {
                // Reached only when nothing is stored for this serial; a failure here fails the
                // future.
                result = ChromaApi.fetchChromaDevice(serialNumber);
            } catch (VariableException e) {
                e.printStackTrace();
                throw new CompletionException(e);
            }

            try (Realm localRealm = Realm.getInstance(config)){
                AlignmentUnification fetchedAlignment = ChromaApi.fetchAlignment(result.getBatch(), result.getSerial());
                // The device and its alignment are written in one transaction, so either both are
                // stored or neither is.
                localRealm.executeTransaction(realm -> {
                    realm.insertOrUpdate(result);
                    realm.insertOrUpdate(fetchedAlignment);
                });
                return result;
            } catch (VariableException e) {
                e.printStackTrace();
                // When the alignment fetch fails, a previously stored alignment is looked up
                // instead. Without one the future fails; with one, the fetched device is returned
                // without being written to Realm.
                try(Realm localRealm = Realm.getInstance(config)) {
                    AlignmentUnification fetchedAlignment = localRealm.where(AlignmentUnification.class).equalTo("serial", result.getBatch()).findFirst();
                    if (fetchedAlignment == null) {
                        throw new CompletionException(e);
                    }
                }
                return result;
            }
        });
    }


    /**
     * Callback that receives the recomputed scan once a recalculation finishes.
     */
    public interface OnReCalculationCompleteListener {
        void onRecalculationComplete(ColorScan newColorScan);
    }

}
