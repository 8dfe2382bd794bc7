/*
 * Single shared entry point to resource storage. Its constructor asks ACEConfiguration for the
 * IResourceRoot implementation configured under resourceRootImpl, and user and GUID lookups are
 * passed straight to that root. getMetadata resolves the .metadataFolder folder of the fixed user
 * metadata@metadata, creates it when absent and caches it, so later calls return the same folder.
 */
package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;

import java.util.List;

/**
 * 
 * 
 * RESOURCE LAYOUT:
 * 
 *   GUID/<resources> (GUID=org/space/application)
 *   USERNAME/<resources>
 *   
 *   GUID/.metadataFolder/<resources>
 *   .metadataFolder/GUID/<resources>
 *   .metadataFolder/USERNAME/<resources>
 * 
 */
public class ResourceManager {

	/*
	 * singleton class
	 */
    static final ResourceManager theResourceManager = new ResourceManager();

    public static ResourceManager getInstance() {
        return theResourceManager;
    }
    
    IResourceRoot       resourceRoot;
    IFolder             metadataFolder;
    
    public ResourceManager() {
    	resourceRoot = ACEConfiguration.getInstance().getValueAsInstance("resourceRootImpl", IResourceRoot.class);
    }
    
    static final String METADATA_USERNAME = "metadata@metadata";
    
    
    public IUserResourceRoot getUserResourceRoot(String userID) {
        return resourceRoot.getUserResourceRoot(userID);
    }
    
    public IGuidResourceRoot getGuidResourceRoot(String guid) {
        return resourceRoot.getGuidResourceRoot(guid);
    }
    
    /**
     * An empty list is refused with IllegalArgumentException before the root is asked; a null list
     * fails with NullPointerException at isEmpty.
     */
    public IGuidResourceRoot[] getGuidResourceRoots(List<String> guids) {
        if (guids.isEmpty())
            throw new IllegalArgumentException("empty guid list");
        
        return resourceRoot.getGuidResourceRoots(guids);
    }
    
    public IFolder getMetadata() {
        if (metadataFolder==null) {
            IUserResourceRoot   userResourceRoot = resourceRoot.getUserResourceRoot(METADATA_USERNAME);
            IFolder             folder = userResourceRoot.getFolder(IResource.metadataFolderName);
            
            if (!folder.exists())
                folder.create();
            
            // Cached only after the existence check and create, so later calls skip both lookups.
            metadataFolder = folder;
        }
        
        return metadataFolder;
    }

}
