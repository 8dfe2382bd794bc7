package com.ibm.cloudoe.ace.rest.util;

import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads application/json arrays, such as ACEClient's String[] search results: Wink matches an
 * array type only to a reader declared for arrays, so WinkJsonProvider cannot serve them. Wink
 * loads it from META-INF/wink-application.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class WinkJsonArrayProvider implements MessageBodyReader<Object[]> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return type.isArray();
	}

	@Override
	public Object[] readFrom(Class<Object[]> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		return ObjectMapperFactory.getMapper().readValue(entityStream, type);
	}
}
