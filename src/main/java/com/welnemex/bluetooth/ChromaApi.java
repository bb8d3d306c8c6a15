/*
 * Declares the Retrofit endpoints for checking and downloading model packages, fetching alignment
 * JSON and fetching a device's calibration protobuf, plus static helpers that build a new
 * OkHttpClient and Retrofit instance for every request. The package and alignment calls use the
 * package host, which a system property can override, while the device call uses a separate
 * calibration host. Each client attaches a HeaderInterceptor bound to one device serial, which
 * stamps every request with app, OS, SDK and configuration details. The device call reads
 * AuthConfig.authToken when the call is built, so the token must be set first.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;
import com.welnemex.util.Version;
import com.welnemex.util.converters.ProtobufConverterFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ChromaApi {

    String PACKAGE_BASE_URL = "https://sdk-pkg-dl.example";
    String CDN_BASE_URL = "http://cdn.example";
    // System properties that point the package host and the calibration host at another server,
    // e.g. a local test server.
    String PACKAGE_HOST_PROPERTY = "com.welnemex.bluetooth.package_host";
    String CALIBRATION_HOST_PROPERTY = "com.welnemex.bluetooth.calibration_host";


    @Streaming
    @GET("spectro_one/model_packages_v2/zips/tflite/{file}.zip")
    Call<ResponseBody> downloadModelPackage(@Path("file") String file);

    /**
     * A HEAD request carries no body, so Retrofit requires Void here; isRemoteNewer uses it to
     * read Last-Modified without downloading the zip.
     */
    @HEAD("spectro_one/model_packages_v2/zips/tflite/{file}.zip")
    Call<Void> checkModelPackage(@Path("file") String file);

    @GET("muse_alignment_ann/{batch}.json")
    Call<JsonObject> getAlignmentData(@Path("batch") String batch);

    @retrofit2.http.Headers("Content-Type: application/x-protobuf")
    @GET("b2/ext_api/v1/chroma_device")
    Call<ChromaDevice> getChromaDevice(@Header("VI-Auth-Token") String auth, @Query("serial") String serial);



    /**
     * Process-wide mutable token, read by createChromaDeviceCall at the moment each call is built.
     */
    final class AuthConfig {
        public static String authToken;
    }


  /**
   * Compares the server's Last-Modified with a local epoch-millisecond time; a network failure, a
   * missing header or an unparsable date all give false. For example, a remote time one second
   * past lastModified gives true, and an equal time gives false.
   */
  static boolean isRemoteNewer(String serial, long lastModified) {
      Headers headers = fetchHeaders(serial);
      if (headers == null) return false;
      Date fetchedDate = headers.getDate("Last-Modified");
      if (fetchedDate == null) return false;
      return fetchedDate.getTime() > lastModified;
  }

    /**
     * execute throws only for transport failures, so headers come back whatever the HTTP status;
     * an IOException gives null, which isRemoteNewer reads as not newer.
     */
    static Headers fetchHeaders(String serial) {
        try {
           return new Retrofit.Builder()
                   .baseUrl(ChromaApi.getBaseUrl())
                   .client(new OkHttpClient.Builder()
                           .readTimeout(60, TimeUnit.SECONDS)
                           .writeTimeout(60, TimeUnit.SECONDS)
                           .connectTimeout(10, TimeUnit.MINUTES)
                           .addInterceptor(new ChromaApi.HeaderInterceptor(serial))
                           .build())
                   .build()
                   .create(ChromaApi.class)
                   .checkModelPackage(serial)
                   .execute()
                   .headers();
        } catch (IOException e) {
           return null;
        }

    }

    /**
     * Runs synchronously, so it must not run on Android's main thread. A 2xx response becomes a
     * ChromaModuleInfo, 404 means the serial has no calibration, and any other status is reported
     * with code 9004; only IOException is caught and turned into NetworkException.
     */
    static ChromaModuleInfo fetchChromaDevice(String serial) throws VariableException {
        try {
            Response<ChromaDevice> response = ChromaApi.createChromaDeviceCall(serial).execute();
            if (response.isSuccessful()) {
                ChromaDevice deviceProtobuf =
                        Objects.requireNonNull(response.body(), "response is missing chroma device protobuf");
                return new ChromaModuleInfo(deviceProtobuf);
            }
            if (response.code() == 404) {
                throw new CalibrationException(serial);
            } else {
                throw new VariableException(9004, "access revoked");
            }
        } catch (IOException e) {
            throw new NetworkException(9014, "Device calibration fetch from web failed", e);
        }

    }

    /**
     * Builds the download call without executing it; no converter factory is needed because
     * Retrofit hands back ResponseBody unchanged.
     */
    static Call<ResponseBody> createModelPackageCall(String serial) {
        return new Retrofit.Builder()
                .baseUrl(ChromaApi.getBaseUrl())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .addInterceptor(new ChromaApi.HeaderInterceptor(serial))
                        .build())
                .build()
                .create(ChromaApi.class)
                .downloadModelPackage(serial);
    }

    /**
     * Unlike the package calls, this one uses the calibration host, a 60-second connect timeout
     * and a protobuf converter for the response body.
     */
    static Call<ChromaDevice> createChromaDeviceCall(String serial) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(CALIBRATION_HOST_PROPERTY, "https://device-calibration.example/"))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .addInterceptor(new ChromaApi.HeaderInterceptor(serial))
                        .build())
                .addConverterFactory(ProtobufConverterFactory.create())
                .build()
                .create(ChromaApi.class)
                .getChromaDevice(AuthConfig.authToken, serial);
    }

    /**
     * OkHttp returns null for a string it cannot parse as an http or https URL, and requireNonNull
     * then throws NullPointerException instead of handing null to Retrofit.
     */
    static HttpUrl getBaseUrl() {
       return Objects.requireNonNull(HttpUrl.get(URI.create(System.getProperty(PACKAGE_HOST_PROPERTY, ChromaApi.PACKAGE_BASE_URL))));
    }


    /**
     * Each failure maps to ALIGNMENT_DOWNLOAD_FAILED with its own message: a non-2xx status, an
     * empty body, or an IOException.
     */
    static AlignmentUnification fetchAlignment(String batch, String chromaDeviceSerial) throws VariableException {
        try {
             Response<JsonObject> response = new Retrofit.Builder()
                        .baseUrl(new URL(System.getProperty(PACKAGE_HOST_PROPERTY, ChromaApi.PACKAGE_BASE_URL)))
                        .client(new OkHttpClient.Builder()
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .connectTimeout(60, TimeUnit.SECONDS)
                                .addInterceptor(new ChromaApi.HeaderInterceptor(chromaDeviceSerial))
                                .build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(ChromaApi.class)
                        .getAlignmentData(batch)
                        .execute();
                if (response.isSuccessful()) {
                    if (response.body() == null) {
                        throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "unexpected response body");
                    }
                    JsonObject json =
                            Objects.requireNonNull(response.body(), "align response does not contain a JSON object");
                    return new AlignmentUnification(batch, json);
                }
                throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "non 200 response");
        } catch (IOException e) {
            throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "network failure", e);
        }
    }

    /**
     * One instance is tied to a single device serial and is added to every client built above.
     */
    class HeaderInterceptor implements Interceptor {

        final String deviceSerial;

        public HeaderInterceptor(String serial) {
            this.deviceSerial = serial;
        }

        /**
         * Falls back to placeholder text when the context is null or the package lookup fails.
         */
        private static String getAppName(Context c) {
            if (c == null) {
                return "Unknown App (Context is null)";
            }
            PackageManager pm = c.getPackageManager();
            ApplicationInfo packageInfo = null;
            try {
                packageInfo = pm.getApplicationInfo(c.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            final CharSequence applicationName = packageInfo != null
                    ? pm.getApplicationLabel(packageInfo)
                    : null;

            if (applicationName != null) {
                return applicationName.toString();
            } else {
                return "Unknown App";
            }
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // Requires the configuration to hold a non-null application context, since its methods
            // are called on it directly here.
            final Context applicationContext = Variable.instance().getConfiguration().getApplicationContext();

            String appVersion = "";
            try {
                appVersion = applicationContext.getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            Configuration configuration = Variable.instance().getConfiguration();

            // header replaces any existing value of the same name. OkHttp rejects null header
            // values, so the serial and platform key must be non-null; the package and
            // subscription IDs are turned into text by concatenation.
            Request.Builder request = chain.request().newBuilder()
                    .header("x-app-id", applicationContext.getPackageName())
                    .header("x-app-name", getAppName(applicationContext))
                    .header("x-app-version", appVersion)
                    .header("x-device-model", Build.MANUFACTURER + " " + Build.MODEL)
                    .header("x-os", "android")
                    .header("x-os-version", String.valueOf(Build.VERSION.SDK_INT))
                    .header("x-sdk-version", Version.SDK.getVersion())
                    .header("x-device_serial", this.deviceSerial)
                    .header("x-platform-id", configuration.getPlatformKey())
                    .header("x-package-id", configuration.getPackageId() + "")
                    .header("x-subscription-id", configuration.getSubscriptionID() + "");

            if (configuration.getDeveloperToken() != null) {
                request.header("x-vrbl-sdk-key", configuration.getDeveloperToken());
            }

            return chain.proceed(request.build());
        }
    }

}
