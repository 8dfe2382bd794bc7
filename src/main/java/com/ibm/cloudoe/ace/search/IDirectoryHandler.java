package com.ibm.cloudoe.ace.search;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * Handle directory management.
 */
public interface IDirectoryHandler {

	public static final String SEARCH_DIRECTORY_HANDLER = "searchDirectoryHandler"; //$NON-NLS-1$

	Directory getUserDirectory(String userId);

	Directory getSystemDirectory(String systemName);

	/**
	 * Takes the directory name to set up before the user and system directories are looked up.
	 */
	void initialize(String directoryName);

	/**
	 * Returns an executor that hands this directory to each callback passed to its execute method.
	 * The callback does its work inside execute, and any IOException propagates to the caller.
	 */
	IDirectoryExecutor with(Directory directory);

	/**
	 * Class containing the callback, where the actual work happens.
	 */
	public static interface IDirectoryCallback {

		/**
		 * Called back with the directory to work in.
		 * 
		 * @throws IOException
		 */
		public void doInDirectoryWithoutResult(Directory directory) throws IOException;

	}

	/**
	 * Performs the work.
	 */
	public static interface IDirectoryExecutor {

		/**
		 * Take the callback and execute it.
		 * 
		 * @param callback
		 * @throws IOException
		 */
		public void execute(IDirectoryCallback callback) throws IOException;

	}

}
