/*
 * Resources owned by one user: path checks, named folders and members.
 */
package com.ibm.cloudoe.ace.resources;

public interface IUserResourceRoot {

    public boolean          resourceExists(String path);
    public IFolder          getFolder(String name);
    public IResource[]      members();
}
