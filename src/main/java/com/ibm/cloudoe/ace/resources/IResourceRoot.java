/*
 * Entry point that resolves the resource root for a user name, for one GUID, or for several GUIDs
 * at once.
 */
package com.ibm.cloudoe.ace.resources;

import java.util.List;

/**
 * 
 * Abstraction over file-system for hierarchical resource storage.
 * 
 */

public interface IResourceRoot {

    public IUserResourceRoot        getUserResourceRoot(String username);
    
    public IGuidResourceRoot        getGuidResourceRoot(String guid);
    
    public IGuidResourceRoot[]      getGuidResourceRoots(List<String> applicationGuids);
}
