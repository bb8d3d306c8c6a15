/*
 * Supplies priority tables, keyed by a model and batch string, that rank color-match entries for a
 * search. A downloaded copy in the app's files directory is preferred over the asset bundled with
 * the app. An empty map is used when neither can be loaded. The loaded map is held in a volatile
 * static cache that both caller threads and the updater thread read and clear. refresh starts a
 * background thread that sends a HEAD request for the remote file and compares its Last-Modified
 * date with the one saved in shared preferences. When the remote file is newer it downloads the
 * file, saves the date and reloads the cache.
 */
package com.welnemex.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.color.BatchedLabColor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;

public class PriorityMatrixLoader {

	public static final Integer PRIORITY_NONE = -100;
	public static final Integer PRIORITY_EXCLUDED = -200;
	private static final String LOCAL_FILE_NAME = "match_priority_matrix_updated.json";
	public static final String MATRIX_HOST_PROPERTY = "com.welnemex.search.matrix_host";
	/**
	 * Null means the next getMatrix loads from disk. The empty fallback is never stored here, so
	 * each call retries loading until a file can be read.
	 */
	private static volatile Map<String, PriorityTable> cachedMatrix = null;

	/**
	 * Returns null when no table exists for the name.
	 */
	public static PriorityTable getConfig(Context context, String name) {
		return getMatrix(context).get(name);
	}

	private static Map<String, PriorityTable> loadBundledMatrix(Context context) throws IOException {
		try (InputStream stream = context.getAssets().open("match_priority_matrix.json")) {
			return parseMatrix(readStream(stream));
		}
	}

	private static Map<String, PriorityTable> loadUpdatedMatrix(Context context) throws IOException {
		File localFile = new File(context.getFilesDir(), LOCAL_FILE_NAME);
		// A missing file gives null, not an exception, so resolveMatrix falls through to the
		// bundled asset.
		if (!localFile.exists()) return null;

		try (InputStream stream = context.openFileInput(LOCAL_FILE_NAME)) {
			return parseMatrix(readStream(stream));
		}
	}

	private static Map<String, PriorityTable> resolveMatrix(Context context) {
		Map<String, PriorityTable> updated = loadUpdatedMatrixSafe(context);
		if (updated != null) {
			cachedMatrix = updated;
			Log.d("Palette-SDK", "Using updated priority matrix from local storage");
			return updated;
		}

		Map<String, PriorityTable> bundled = loadBundledMatrixSafe(context);
		if (bundled != null) {
			cachedMatrix = bundled;
			Log.d("Palette-SDK", "Using bundled priority matrix from assets");
			return bundled;
		}

		Log.w("Palette-SDK", "No priority matrix available, using empty fallback");
		return Collections.emptyMap();
	}

	private static Map<String, PriorityTable> getMatrix(Context context) {
		if (cachedMatrix != null) return cachedMatrix;
		return resolveMatrix(context);
	}

	private static void checkForUpdate(Context context) {
		MatrixApi api = createApi();
		Date remoteLastModified = fetchLastModified(api);
		// Null covers a failed or unsuccessful HEAD request, a missing header and an unparseable
		// date. In each of these cases no download is tried.
		if (remoteLastModified == null) return;

		// With no date saved yet the stored value is 0, so on the first check any valid remote
		// date counts as newer.
		if (!isRemoteNewer(context, remoteLastModified)) {
			Log.d("Palette-SDK", "Local priority matrix is already up to date");
			return;
		}

		downloadMatrix(context, api, remoteLastModified);
	}

	public static void refresh(Context context) {
		// Clearing the cache first means calls made before the update finishes reload from the
		// file on disk.
		cachedMatrix = null;
		startBackgroundUpdate(context);
	}

	private static void startBackgroundUpdate(Context context) {
		Thread updater = new Thread(() -> {
			try {
				checkForUpdate(context);
				// Repopulates the cache, which downloadMatrix clears after a successful save.
				getMatrix(context);
			} catch (Exception e) {
				Log.d("Palette-SDK", "Background update check failed (this is normal): " + e.getMessage());
			}
		}, "PriorityMatrixUpdater");
		updater.start();
	}

	private static Map<String, PriorityTable> loadBundledMatrixSafe(Context context) {
		try {
			return loadBundledMatrix(context);
		} catch (Exception e) {
			Log.e("Palette-SDK", "Critical: Failed to load bundled assets", e);
			return null;
		}
	}

	private static Map<String, PriorityTable> loadUpdatedMatrixSafe(Context context) {
		try {
			return loadUpdatedMatrix(context);
		} catch (Exception e) {
			Log.d("Palette-SDK", "Updated file not available: " + e.getMessage());
			return null;
		}
	}


	/**
	 * Returns null when the matrix has no table for the search's key, and an empty list when a
	 * table exists but no entry matches. An entry with a null inputModel matches any model.
	 * Otherwise its inputModel must equal getModelID, which is "adjusted" for a record with a null
	 * model.
	 */
	public static List<PriorityEntry> findPriorityEntries(Context context, ProductSearch productSearch, BatchedLabColor batchedLabColor) {
		String key = buildMatrixKey(productSearch);
		Map<String, PriorityTable> matrix = PriorityMatrixLoader.getMatrix(context);

		PriorityTable priorityTable = matrix.get(key);
		if (priorityTable == null) {
			return null;
		} else {
			return priorityTable.getPriorities().stream()
					.filter(entry -> entry.inputBatch.equals(batchedLabColor.getBatch())
							&& (entry.inputModel == null || entry.inputModel.equals(batchedLabColor.getModelID())))
					.collect(Collectors.toList());
		}
	}

	private static Map<String, PriorityTable> parseMatrix(String jsonString) {
		try {
			Gson gson = new Gson();
			JsonObject root = gson.fromJson(jsonString, JsonObject.class);

			// Two layouts are accepted. The first is a root with a "v1" object whose members are
			// tables: non-object members are ignored, and a member that fails to parse is logged
			// and skipped without losing the others. The second is a root that is itself the map
			// of tables.
			if (root.has("v1")) {
				JsonObject v1Object = root.getAsJsonObject("v1");
				Map<String, PriorityTable> result = new HashMap<>();

				for (Map.Entry<String, JsonElement> entry : v1Object.entrySet()) {
					String key = entry.getKey();
					if (entry.getValue().isJsonObject()) {
						try {
							result.put(key, gson.fromJson(entry.getValue(), PriorityTable.class));
						} catch (Exception e) {
							Log.d("Palette-SDK", "Skipping invalid config entry: " + key, e);
						}
					}
				}
				return result;
			} else {
				return gson.fromJson(jsonString,
						new TypeToken<Map<String, PriorityTable>>(){}.getType());
			}
		} catch (Exception e) {
			Log.w("Palette-SDK", "Failed to parse priority matrix JSON", e);
			// A parse failure yields null, so resolveMatrix falls through from a corrupt downloaded
			// file to the bundled one.
			return null;
		}
	}

	/**
	 * Worked example: native model "M" with batch "B1" gives "M_B1". A null or empty batch gives
	 * "M". A native model of "adjusted" gives "adjusted" whatever the batch. A search term that is
	 * not an instrument descriptor gives "".
	 */
	public static String buildMatrixKey(ProductSearch productSearch) {
		ColorSearchTerm term = productSearch.getColorSearchTerm();
		if (!(term instanceof ColorInstrumentSearchDescriptor)) return "";

		String nativeModel = ((ColorInstrumentSearchDescriptor) term).getNativeModel();
		String batch = productSearch.getMeasurementConditionBatch();
		if ("adjusted".equals(nativeModel)) return nativeModel;
		if (batch == null || "".equals(batch)) return nativeModel;
		return nativeModel + "_" + batch;
	}

	private static void saveLastModified(Context context, Date lastModified) {
		SharedPreferences prefs = context.getSharedPreferences("match_priority_matrix", Context.MODE_PRIVATE);
		// Stored in epoch milliseconds under the same preferences file and key that isRemoteNewer
		// reads.
		prefs.edit().putLong("last_modified", lastModified.getTime()).apply();
	}

	private static String readStream(InputStream stream) throws IOException {
		// Reads until the end, since one read call may deliver only part of the content.
		java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = stream.read(buffer)) != -1) content.write(buffer, 0, count);
		return new String(content.toByteArray(), StandardCharsets.UTF_8);
	}

	private static MatrixApi createApi() {
		// Reads and connects each time out after 10 seconds.
		return new Retrofit.Builder()
				.client(new OkHttpClient.Builder()
						.readTimeout(10, TimeUnit.SECONDS)
						.connectTimeout(10, TimeUnit.SECONDS)
						.build())
				// The system property points the matrix download at another host, e.g. a local test server.
				.baseUrl(System.getProperty(MATRIX_HOST_PROPERTY, "https://cdn.palette-data.example/"))
				.addConverterFactory(GsonConverterFactory.create())
				.build()
				.create(MatrixApi.class);
	}

	private static Date fetchLastModified(MatrixApi api) {
		try {
			Call<Void> call = api.fetchMatrixHeaders();
			Response<Void> response = call.execute();
			if (!response.isSuccessful()) {
				Log.d("Palette-SDK", "Remote file headers unavailable: " + response.code());
				return null;
			}
			String lastModifiedHeader = response.headers().get("Last-Modified");
			if (lastModifiedHeader == null) {
				Log.d("Palette-SDK", "Remote file missing Last-Modified header");
				return null;
			}
			return parseHttpDate(lastModifiedHeader);
		} catch (Exception e) {
			Log.d("Palette-SDK", "Could not check remote file date: " + e.getMessage());
			return null;
		}
	}

	private static Date parseHttpDate(String dateStr) {
		try {
			// Parses the RFC 1123 form used by HTTP dates. Locale.US keeps day and month names
			// parseable in any device locale. A new formatter is built on each call because
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			return format.parse(dateStr);
		} catch (ParseException e) {
			Log.d("Palette-SDK", "Invalid date format: " + dateStr);
			return null;
		}
	}

	private static boolean isRemoteNewer(Context context, Date remoteDate) {
		SharedPreferences prefs = context.getSharedPreferences("match_priority_matrix", Context.MODE_PRIVATE);
		long localTimestamp = prefs.getLong("last_modified", 0);
		return remoteDate.getTime() > localTimestamp;
	}

	private static void downloadMatrix(Context context, MatrixApi api, Date remoteDate) {
		try {
			Log.i("Palette-SDK", "Downloading updated priority matrix");
			Call<ResponseBody> call = api.downloadMatrixFile();
			Response<ResponseBody> response = call.execute();

			if (response.isSuccessful() && response.body() != null) {
				// The file is saved before the date. If saving throws, the old date is kept, so
				// the next check downloads again.
				saveMatrixFile(context, response.body());
				saveLastModified(context, remoteDate);

				cachedMatrix = null; // Clear cache to force reload of updated file

				Log.i("Palette-SDK", "Successfully updated local priority matrix");
			} else {
				Log.e("Palette-SDK", "Download failed: " + response.code());
			}
		} catch (Exception e) {
			Log.e("Palette-SDK", "Failed to download/save priority matrix", e);
		}
	}

	private static void saveMatrixFile(Context context, ResponseBody body) throws IOException {
		// Written beside the matrix and renamed over it, so a reader never parses a partly written
		// file.
		File written = new File(context.getFilesDir(), LOCAL_FILE_NAME + ".part");
		try (java.io.FileOutputStream output = new java.io.FileOutputStream(written)) {
			// Reads the whole response body into memory before writing it.
			output.write(body.bytes());
		}
		// A failed rename throws, and downloadMatrix catches it before the date is saved.
		if (!written.renameTo(new File(context.getFilesDir(), LOCAL_FILE_NAME))) throw new IOException("failed to replace " + LOCAL_FILE_NAME);
	}

	/**
	 * GET and HEAD share one path. The HEAD request fetches only the Last-Modified header, without
	 * the body.
	 */
	interface MatrixApi {
		@GET("s3/data-bucket.example/matching-service/match_priority_matrix.json")
		Call<ResponseBody> downloadMatrixFile();

		@HEAD("s3/data-bucket.example/matching-service/match_priority_matrix.json")
		Call<Void> fetchMatrixHeaders();
	}
}
