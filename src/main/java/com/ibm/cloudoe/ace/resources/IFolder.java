/*
 * A stored folder that lists its members, creates itself, resolves named child files and folders,
 * and exposes its metadata configuration.
 */
package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.IConfiguration;

public interface IFolder extends IResource {
    
    public IResource[]  				members();
    
    public boolean                      create();
    
    public IFile                        getFile(String name);
    public IFolder                      getFolder(String name);
    
    public IConfiguration				getMetadata();
}
