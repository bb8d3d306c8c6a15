/*
 * Stand-in for the model package CDN and the device calibration service, as routes of StubServer
 * (base URL = StubServer.url()):
 *   GET|HEAD pkg/spectro_one/model_packages_v2/zips/tflite/<serial>.zip
 *            a spectro's model package: the files of the folder
 *            stubs/data/server/spectro_one/model_packages_v2/zips/tflite/<serial>/ zipped,
 *            Last-Modified = the newest file's time
 *   GET      pkg/muse_alignment_ann/<batch>.json   the alignment data file of a batch
 *   GET      calibration/b2/ext_api/v1/chroma_device?serial=<serial>
 *            a ColorMuse's calibration: the protobuf ChromaDevice built from
 *            stubs/data/server/chroma_device/<serial>.json; 403 without a VI-Auth-Token header,
 *            404 for a serial without a file
 * register() also points ChromaApi's host settings (system properties) at the server.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ChromaRoutes {

    private static final String PACKAGES = "spectro_one/model_packages_v2/zips/tflite/";
    /** ChromaApi.PACKAGE_HOST_PROPERTY and ChromaApi.CALIBRATION_HOST_PROPERTY */
    private static final String PACKAGE_HOST_PROPERTY = "com.welnemex.bluetooth.package_host";
    private static final String CALIBRATION_HOST_PROPERTY = "com.welnemex.bluetooth.calibration_host";

    public static void register(StubServer stub) {
        stub.route("/pkg/" + PACKAGES, ChromaRoutes::servePackage);
        stub.route("/pkg/muse_alignment_ann/", exchange -> StubServer.file(exchange,
                new File(StubServer.DATA, path(exchange, "/pkg/")), "application/json"));
        stub.route("/calibration/b2/ext_api/v1/chroma_device", ChromaRoutes::serveChromaDevice);
        System.setProperty(PACKAGE_HOST_PROPERTY, stub.url() + "pkg/");
        System.setProperty(CALIBRATION_HOST_PROPERTY, stub.url() + "calibration/");
    }

    /** The request path below prefix, refusing any step out of the data folder. */
    private static String path(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        if (path.contains("..")) throw new StubServer.RequestError(400, "bad path: " + path);
        return path;
    }

    private static void servePackage(HttpExchange exchange) throws IOException {
        String name = path(exchange, "/pkg/" + PACKAGES);
        File folder = new File(StubServer.DATA, PACKAGES + name.replaceFirst("\\.zip$", ""));
        File[] files = folder.listFiles(File::isFile);
        if (!name.endsWith(".zip") || files == null) throw new StubServer.RequestError(404, "no such package: " + name);
        Arrays.sort(files);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        long lastModified = 0;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
                lastModified = Math.max(lastModified, file.lastModified());
            }
        }
        StubServer.send(exchange, 200, "application/zip", zip.toByteArray(), lastModified);
    }

    private static void serveChromaDevice(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("VI-Auth-Token");
        if (token == null || token.isEmpty()) throw new StubServer.RequestError(403, "missing VI-Auth-Token");
        String query = exchange.getRequestURI().getQuery();
        String serial = query == null || !query.startsWith("serial=") ? "" : query.substring("serial=".length());
        File file = new File(StubServer.DATA, "chroma_device/" + serial + ".json");
        if (serial.isEmpty() || serial.contains("/") || !file.isFile()) {
            throw new StubServer.RequestError(404, "no calibration for serial " + serial);
        }
        JsonObject device;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            device = JsonParser.parseReader(reader).getAsJsonObject();
        }
        StubServer.send(exchange, 200, "application/x-protobuf", chromaDevice(device).toByteArray(), 0);
    }

    /** The message from its JSON form: field names as in the proto; the *_json and *_data fields may hold JSON. */
    static ChromaDevice chromaDevice(JsonObject json) {
        ChromaDevice.Builder device = ChromaDevice.newBuilder()
                .setSerial(json.get("serial").getAsString())
                .setChromaModel(json.get("chroma_model").getAsString())
                .setUpdatedAt(json.get("updated_at").getAsInt());
        for (JsonElement element : json.getAsJsonArray("calibrations")) {
            JsonObject calibration = element.getAsJsonObject();
            JsonObject batch = calibration.getAsJsonObject("batch");
            ChromaDevice.ChromaBatch.Builder batchMessage = ChromaDevice.ChromaBatch.newBuilder()
                    .setBatchNumber(batch.get("batch_number").getAsInt());
            for (JsonElement method : batch.getAsJsonArray("adjustment_methods")) {
                JsonObject adjustment = method.getAsJsonObject();
                batchMessage.addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                        .setAdjustmentMethodData(text(adjustment.get("adjustment_method_data")))
                        .setAdjustmentMethodType(adjustment.get("adjustment_method_type").getAsString())
                        .setPhysicalTextureType(adjustment.get("physical_texture_type").getAsString())
                        .setPriority(adjustment.get("priority").getAsInt())
                        .setDesc(adjustment.get("desc").getAsString()));
            }
            device.addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                    .setDataJson(text(calibration.get("data_json")))
                    .setPriority(calibration.get("priority").getAsInt())
                    .setCalColorSetName(calibration.get("cal_color_set_name").getAsString())
                    .setCalColorSetReferenceDataJson(text(calibration.get("cal_color_set_reference_data_json")))
                    .setBatch(batchMessage));
        }
        return device.build();
    }

    private static String text(JsonElement value) {
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
