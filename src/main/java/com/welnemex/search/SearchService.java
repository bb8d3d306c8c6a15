package com.welnemex.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.val;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Retrofit interface for the search service. The static helpers build their own Retrofit client
 * for zip downloads.
 */
interface SearchService {

    /**
     * Serves the status of the environment in which the search service is running
     *
     * @return server status
     */
    @GET("status")
    Call<JsonObject> getStatus();

    /**
     * Returns a streaming Retrofit call that downloads the given file relative to the base URL.
     *
     * @param file eg. "vp-dbs-0.zip"
     * @return the download call
     */
    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadZip(@Path("file") String file);


    /**
     * This method builds a Retrofit call for downloading the .zip file.
     * <p>
     * This accomplishes the following:
     * 1/ accepts and extracts the filename to append to the configuration
     * 2/ generates valid basepaths for handling the zip download
     *
     * @param url   either the full URL of a .zip file or its base directory
     * @param packageId the package id used to build the default file name
     * @return the call
     */
    static Call<ResponseBody> generateZipDownloadCall(HttpUrl url, long packageId) {
        // The URL is split into a slash-ending base and a file name, because Retrofit resolves
        // @Path relative to the base URL.
        HttpUrl finalBaseUrl;
        String finalFileName;

        String urlString = url.toString();

        if (urlString.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // We have the full path: base + filename
            // Find the last slash to separate the filename
            int lastSlashIndex = urlString.lastIndexOf('/');

            // Ensure there is a path component before the filename
            // The protocol (e.g., "https://") ensures indexOf('/') will be > 6
            // (e.g., "https://a.zip" -> lastSlashIndex is 7)
            if (lastSlashIndex == -1 || lastSlashIndex < 7) {
                throw new IllegalArgumentException("Invalid full URL format (must be a valid path to a .zip file): " + urlString);
            }

            String basePathString = urlString.substring(0, lastSlashIndex + 1);
            finalFileName = urlString.substring(lastSlashIndex + 1);
            finalBaseUrl = HttpUrl.parse(basePathString);

            if (finalBaseUrl == null) {
                throw new IllegalArgumentException("Could not parse base URL from full .zip URL: " + basePathString);
            }
            Log.d("Variable-SDK", "generateZipDownloadCall: Using full path. Base: " + finalBaseUrl + ", File: " + finalFileName);

        } else {
            // It's just the base directory. We need to construct the filename.
            finalBaseUrl = url;
            // Hardcode the default filename pattern
            finalFileName = String.format(Locale.US, "vp-dbs-%d.zip", packageId);

            // !! IMPORTANT !!
            // Retrofit *requires* a baseUrl to end with a slash if it's going to append
            // a relative path. If our config gives us a base with *no* file and *no*
            // trailing slash, relative file resolution will fail.
            if (!url.toString().endsWith("/")) {
                // This handles the case where the user provides a base dir *without* a trailing slash.
                // If they *do* provide a file, our first check handles it.
                finalBaseUrl = HttpUrl.parse(url.toString() + "/");
                // Reaching this needs the original URL to have parsed but its slash-suffixed form
                // not to.
                if (finalBaseUrl == null) {
                    // This should be impossible if the original 'url' was valid
                    throw new IllegalArgumentException("Could not append slash to base URL: " + url);
                }
            }
            Log.d("Variable-SDK", "generateZipDownloadCall: Using base directory. Base: " + finalBaseUrl + ", Constructed File: " + finalFileName);
        }

        // The connect timeout is minutes while read and write are seconds. Any change should keep
        // large downloads in mind.
        val client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.MINUTES)
                .build();

        val retro = new Retrofit.Builder()
                .baseUrl(finalBaseUrl) // Set the corrected base URL
                .client(client)
                .build();

        // A new client and service are built on every call. None is cached.
        SearchService searchService = retro.create(SearchService.class);

        // Pass the corrected file name to the service method
        return searchService.downloadZip(finalFileName);
    }

    /**
     * Uses generateZipDownloadCall to find the Last-Modified header from a list of base URLs
     * and stores it in the default shared preferences.
     *
     * @param context Application context
     * @param urls    The dynamic list of potential base URLs
     * @param packageId The package ID (to generate the filename if needed)
     * @return Date of last modification, or null if not found
     */
    static Date fetchLastModified(Context context, List<HttpUrl> urls, long packageId) {
        // Loop over the list of base URLs provided
        for (val baseUrl : urls) {

            // Create a mutable builder from the passed-in base URL
            val builder = baseUrl.newBuilder();
            // Only IOException is caught here. The IllegalArgumentException from
            // generateZipDownloadCall ends the whole loop.
            try {
                // Check if the base URL provided *is* the zip file.
                // If it is, we shouldn't add the path segment.
                if (!baseUrl.toString().endsWith(".zip")) {
                    // This is the logic for a base *directory* (e.g.,
                    // "https://.../Drawings/") so we append the
                    // dynamic filename.
                    String fileName = String.format(Locale.US, "vp-dbs-%d.zip", packageId);
                    // addPathSegment encodes the name and appends it after the last segment. A
                    // base without a trailing slash still gives ".../base/vp-dbs-N.zip".
                    builder.addPathSegment(fileName);
                }

                // Build the new HttpUrl using the builder.
                // This will correctly handle:
                // 1. "https://.../store/" -> "https://.../store/vp-dbs-X.zip"
                // 2. "https://.../file.zip" -> "https://.../file.zip"
                val fetchUrl = builder.build();

                // Generate the Retrofit call for this specific URL, splitting base path and file name.
                val call = generateZipDownloadCall(fetchUrl, packageId);

                // Execute the call; only the headers are used, so the streamed body is closed to
                // release its connection.
                val response = call.execute();
                if (response.body() != null) response.body().close();

                // Extract the header
                val date = response.headers()
                        .getDate("Last-Modified");

                // If we found a date, we're done.
                if (date != null) {
                    // The key is the package id followed by "last_product_update", for
                    // example "42last_product_update". It is written asynchronously by apply.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putLong(packageId + "last_product_update", date.getTime())
                            .apply();
                    // The first URL with a Last-Modified header wins. The response body is not
                    // read, only closed.
                    return date;
                }

            } catch (IOException e) {
                // Log warning and continue to the next URL in the list
                Log.w("Variable-SDK", "error fetching headers from " + builder.build().toString(), e);
            }
        }

        // If we've tried all URLs and found nothing, return null.
        return null;
    }

    /**
     * Performs a search request.
     *
     * @param sessionToken the session token
     * @param cas_sub_id   the subscription id
     * @param request      the search request body
     * @return the search response
     */
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("search2")
    Call<JsonObject> search(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id, @Body Map<String, Object> request);

    /**
     * The remaining calls send the session token and subscription id as headers. The JSON is sent
     * as UTF-8.
     */
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("products")
    Call<JsonArray> fetchProducts(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id, @Body HashMap<String, Object> request);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("product")
    Call<JsonObject> fetchProduct(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id, @Body HashMap<String, String> request);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("count")
    Call<JsonObject> getCount(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("filters3")
    Call<JsonObject> fetchFilters(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id, @Body Map<String, Object> request);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("filters3/inspirations")
    Call<JsonObject> fetchInspirationFilters(@Header("Session-Token") String sessionToken, @Header("Cas-Sub-Id") long cas_sub_id, @Body Map<String, Object> request);
}
