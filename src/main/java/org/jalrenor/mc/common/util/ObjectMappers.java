package org.jalrenor.mc.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import lombok.experimental.UtilityClass;

@UtilityClass
public class ObjectMappers {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The one shared mapper (also the one Jersey uses): unknown properties are ignored, nulls are
     * written (the default inclusion). Constructor parameter names
     * let Jackson use the request types' single-argument creators.
     */
    public static ObjectMapper objectMapper() {
        return OBJECT_MAPPER;
    }
}
