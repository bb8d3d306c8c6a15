/*
 * Lets Retrofit read and write protobuf-lite messages as HTTP bodies. Both converter methods
 * accept only a plain Class that implements MessageLite. For responses, the message class's parser
 * is fetched once, when Retrofit asks for the converter, and handed to ProtoResponseBodyConverter.
 * Requests need no parser and get a new ProtoRequestBodyConverter.
 */
package com.welnemex.util.converters;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands Retrofit the protobuf converters of this package for protobuf-lite message types; other
 * types are left to the next factory.
 */
public final class ProtobufConverterFactory extends Converter.Factory {

    public static ProtobufConverterFactory create() {
        return new ProtobufConverterFactory();
    }

    private ProtobufConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // A parameterized or generic type is not a Class, so it is declined here, just as a class
        // that is not a MessageLite is. Returning null makes Retrofit try the next factory.
        if (!(type instanceof Class<?>) || !MessageLite.class.isAssignableFrom((Class<?>) type)) {
            return null;
        }
        // The reflective lookup runs once for each message type, when Retrofit builds the service
        // method, not once for each response.
        try {
            // Generated lite messages expose their parser through a static parser() method.
            Parser<?> parser = (Parser<?>) ((Class<?>) type).getDeclaredMethod("parser").invoke(null);
            return new ProtoResponseBodyConverter<>(parser, null);
        } catch (ReflectiveOperationException e) {
            // A MessageLite class without a static parser() method cannot be read here, so the
            // failure is raised while the converter is being built rather than on the first
            // response.
            throw new IllegalArgumentException("Found a protobuf message but " + type + " had no parser() method", e);
        }
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Uses the same check as the response side, so both directions accept the same set of
        // types.
        if (!(type instanceof Class<?>) || !MessageLite.class.isAssignableFrom((Class<?>) type)) {
            return null;
        }
        // Writing a message needs only the message instance itself, so no per-type lookup is made.
        return new ProtoRequestBodyConverter<>();
    }
}
