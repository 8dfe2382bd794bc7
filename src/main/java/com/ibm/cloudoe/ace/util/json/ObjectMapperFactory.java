/*
 * Hands every caller the same Jackson ObjectMapper, built once when the class loads.
 */
package com.ibm.cloudoe.ace.util.json;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperFactory {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }
}
