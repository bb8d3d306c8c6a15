/*
 * Stand-in for the server's product database build: writes a package's products as a product
 * realm file in the Realm stand-in's format.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.List;

final class ProductRealmFile {

    static byte[] build(long packageId, List<JsonObject> products) {
        throw new StubServer.RequestError(503, "product database build not available yet");
    }
}
