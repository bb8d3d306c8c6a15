/*
 * Retrofit converter that parses an OkHttp response body stream into a protobuf lite message with
 * the given parser, and passes the extension registry along when one is supplied.
 */
package com.welnemex.util.converters;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ProtoResponseBodyConverter<T extends MessageLite> implements Converter<ResponseBody, T> {

    private final Parser parser;
    private final ExtensionRegistryLite extensionRegistry;

    ProtoResponseBodyConverter(Parser parser, ExtensionRegistryLite extensionRegistry) {
        this.parser = parser;
        this.extensionRegistry = extensionRegistry;
    }

    /**
     * The result is cast unchecked to T, so the parser must produce the message type this
     * converter serves; malformed bytes surface as an unchecked RuntimeException, and the body is
     * closed on every path.
     */
    @Override public T convert(ResponseBody value) throws IOException {
        try {
            return extensionRegistry == null
                    ? (T) parser.parseFrom(value.byteStream())
                    : (T) parser.parseFrom(value.byteStream(), extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        } finally {
            value.close();
        }
    }
}
