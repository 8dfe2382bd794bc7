package com.ibm.cloudoe.ace.resources;

import java.io.InputStream;

/**
 * File resource whose contents are read and written as streams.
 */
public interface IFile extends IResource {

    /**
     * Interface to implement if you wish to manually update the contents of a file.
     *
     */
    interface IFileUpdater {

        /**
         * Takes the current contents as a stream and returns the stream to store in their place.
         */
        public InputStream updateContents(InputStream is);
    }

    /**
     * Get the file contents
     * 
     * @return
     */
    InputStream  getContents();
    
    /**
     * Set the file contents
     * 
     * @param contents
     */
    void          setContents(InputStream contents);
    
    /**
     * Update the file contents based on the IFileUpdater
     * 
     * @param updater
     */
    void          updateContents(IFileUpdater updater);
    
    /**
     * Create the file from the given contents
     * @param contents
     */
    void          create(InputStream contents);
}
