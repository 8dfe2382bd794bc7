/*
 * Callback that changes a metadata IConfiguration in place when handed it.
 */
package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.IConfiguration;

public interface IMetadataUpdater {

	public void update(IConfiguration metadata);
}
