package com.ibm.cloudoe.ace.rest.util;

import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

/**
 * Reads and writes application/json entities for Wink, on the shared Jackson mapper.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class WinkJsonProvider extends JacksonJsonProvider {

	public WinkJsonProvider() {
		super(ObjectMapperFactory.getMapper());
	}
}
