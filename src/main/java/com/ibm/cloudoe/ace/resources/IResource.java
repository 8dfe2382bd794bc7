/*
 * Common view of a stored file or folder: its name, absolute path, existence check, deletion and
 * renaming.
 */
package com.ibm.cloudoe.ace.resources;

public interface IResource {
    
    static final public String  metadataFolderName = ".metadataFolder";
    
    public boolean      isFolder();
    
    public String       getAbsolutePath();
    
    public boolean      delete();
    public boolean      exists();
    public String       getName();
    
    public boolean      rename(String new_name);
}
