/*
 * Builds a JpdPropagateKeysRequest for the REST layer from a body that is a bare JSON array of key
 * objects. isReadable accepts the type whatever the media type is, and readFrom parses the array
 * with the shared mapper and wraps it as the request's key list.
 */
package org.jalrenor.mc.jpd.internal;

import com.fasterxml.jackson.core.json.JsonReadFeature;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;

import org.jalrenor.mc.common.util.ObjectMappers;

@Provider
public class PropagateKeysReader implements MessageBodyReader<JpdPropagateKeysRequest> {
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == JpdPropagateKeysRequest.class;
    }

    @Override
    public JpdPropagateKeysRequest readFrom(Class<JpdPropagateKeysRequest> type,
                                            Type genericType,
                                            Annotation[] annotations,
                                            MediaType mediaType,
                                            MultivaluedMap<String, String> multivaluedMap,
                                            InputStream inputStream) throws IOException, WebApplicationException {

        // The body must be a top-level array, not an object with a keys field. Raw control
        // characters, such as unescaped line breaks inside string values, are accepted instead of
        // rejected.
        JpdPropagateKeysRequest.PropagateKeyRequest[] keys = ObjectMappers.objectMapper()
                .readerFor(JpdPropagateKeysRequest.PropagateKeyRequest[].class)
                .with(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
                .readValue(inputStream);
        // Arrays.asList gives a fixed-size list backed by the parsed array.
        return new JpdPropagateKeysRequest(Arrays.asList(keys));
    }
}
