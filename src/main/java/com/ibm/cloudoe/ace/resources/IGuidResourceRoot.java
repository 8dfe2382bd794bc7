/*
 * Resources stored under one GUID: the root can be checked, created and deleted, resolves named
 * files and folders, views itself as a folder, and reads, writes or updates its metadata.
 */
package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.IConfiguration;

public interface IGuidResourceRoot {

    public boolean          delete();
    public boolean          exists();
    public boolean          resourceExists(String path);
    
    public boolean          create();

    public IFolder          getFolder(String name);
    public IFile            getFile(String name);
    public IFolder          asFolder();
    public IResource[]      members();
    
    public IConfiguration   getMetadata();
    public IConfiguration   getMetadataForWrite();
    public IConfiguration   updateMetadata(IMetadataUpdater updater);
}
