/*
 * Posts a remote session key to the SDK auth endpoint with app and device headers and returns the
 * JSON reply. A new Retrofit client is built for each call, and the request runs synchronously on
 * the calling thread. A non-2xx reply becomes a NetworkException carrying the server's message. An
 * I/O failure becomes a NetworkException with code 9004.
 */
package com.welnemex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.util.Version;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit generates the implementation at runtime through retrofit.create, so every header value
 * is supplied per call.
 */
interface AuthService {

    /**
     * The relative path is resolved against the base URL given to the builder, so a base URL
     * without a trailing slash would lose its last path segment.
     */
    @POST("sdk/auth")
    Call<JsonObject> postAuth(
            @Header("CAST") String cast,
            @Header("x-app-id") String appId,
            @Header("x-app-name") String appName,
            @Header("x-os") String os,
            @Header("x-device-model") String deviceName,
            @Header("x-os-version") String osVersion,
            @Header("x-app-version") String appVersion,
            @Header("x-sdk-version") String sdkVersion,
            @Body JsonObject body);

    static JsonObject requestAuthToken(Context context, HttpUrl baseUrl, String cast, String remoteSessionKey) throws NetworkException {
        // Each call gets its own OkHttp client with 30-second read, write and connect timeouts;
        // nothing is shared or reused between calls.
        final Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        final JsonObject request = new JsonObject();
        request.addProperty("token", remoteSessionKey);
        // If the package lookup fails, the version header is sent with this initial value.
        String version = "";
        try {
            version= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        try {
            // execute() blocks until a reply arrives or a timeout fires.
            final Response<JsonObject> response = retrofit.create(AuthService.class).postAuth(
                    cast, context.getPackageName(),  context.getApplicationInfo().name, "android",
                    Build.MANUFACTURER + " " + Build.MODEL, String.valueOf(android.os.Build.VERSION.SDK_INT),
                    version, Version.SDK.getVersion(), request).execute();


            if (!response.isSuccessful()) {
                // The error body is decoded with the same Gson converter, and its "message" field
                // becomes the exception text, with code -1.
                final JsonObject error =
                        (JsonObject) retrofit.responseBodyConverter(JsonObject.class, new Annotation[0])
                                .convert(response.errorBody());

                throw new NetworkException(-1, error.get("message").getAsString());
            }
            return response.body();
        } catch (IOException e) {
            throw new NetworkException(9004, " network failure", e);
        }
    }
}
