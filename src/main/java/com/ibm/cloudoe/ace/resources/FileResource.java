/*
 * Maps the resource-store interfaces onto java.io.File. One FileResource wraps a path and serves
 * as file, folder, GUID root or user root, and whether it is a folder depends on what is on disk,
 * not on which getter produced it. Children are wrapped on demand, and the metadata folder is left
 * out of member listings. Metadata is a JSON file inside that folder. It is read into a new
 * FileMetadata on each request and written back only by save(), so updateMetadata loads, applies
 * the updater, then saves.
 */
package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.configuration.JsonConfiguration;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A file or folder of the file system resource store. A folder keeps its metadata as JSON in
 * .metadataFolder/metadata.json; a folder is also what a GUID or user resource root is.
 */
public class FileResource implements IFolder, IFile, IGuidResourceRoot, IUserResourceRoot {

    /**
     * Name of the JSON file inside the metadata folder that holds a folder's metadata.
     */
    private static final String METADATA_FILE = "metadata.json";

    private final File file;

    public FileResource(File file) {
        this.file = file;
    }

    /**
     * Metadata read from, and saved to, one JSON file.
     */
    static class FileMetadata extends JsonConfiguration {
        private final File metadataFile;

        FileMetadata(File metadataFile) {
            this.metadataFile = metadataFile;
            // A missing file leaves the configuration empty, so a folder that has never saved
            // metadata reads as having none.
            if (metadataFile.exists()) {
                try {
                    loadConfig(new FileInputStream(metadataFile));
                } catch (IOException e) {
                    throw new CloudServerException(e, LocalizedMessage.ERROR_LOADING_METADATA);
                }
            }
        }

        @Override
        public void save() {
            try {
                // Creates the metadata folder on first save; without it the FileOutputStream would
                // fail for a folder that had no metadata yet.
                metadataFile.getParentFile().mkdirs();
                saveConfig(new FileOutputStream(metadataFile));
            } catch (IOException e) {
                throw new CloudServerException(e, LocalizedMessage.ERROR_SAVING_METADATA);
            }
        }
    }

    @Override
    public boolean isFolder() {
        return file.isDirectory();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public boolean delete() {
        // Removes a folder with all its content and reports failure as false instead of throwing.
        return FileUtils.deleteQuietly(file);
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean rename(String new_name) {
        // The new name stays in the same parent folder, and a failed rename answers false.
        return file.renameTo(new File(file.getParentFile(), new_name));
    }

    @Override
    public IResource[] members() {
        List<IResource> members = new ArrayList<IResource>();
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a read error, which yields an empty array here.
        if (children != null) {
            for (File child : children) {
                if (!metadataFolderName.equals(child.getName())) {
                    members.add(new FileResource(child));
                }
            }
        }
        return members.toArray(new IResource[members.size()]);
    }

    @Override
    public boolean create() {
        return file.mkdirs();
    }

    @Override
    public IFile getFile(String name) {
        // getFile and getFolder build the same kind of object, and nothing on disk is created
        // until create is called.
        return new FileResource(new File(file, name));
    }

    @Override
    public IFolder getFolder(String name) {
        return new FileResource(new File(file, name));
    }

    @Override
    public boolean resourceExists(String path) {
        return new File(file, path).exists();
    }

    @Override
    public IFolder asFolder() {
        return this;
    }

    @Override
    public IConfiguration getMetadata() {
        // Each call builds a fresh FileMetadata from disk, so changes made to one copy are not
        // seen by another until it is saved and read again.
        return new FileMetadata(new File(new File(file, metadataFolderName), METADATA_FILE));
    }

    @Override
    public IConfiguration getMetadataForWrite() {
        return getMetadata();
    }

    @Override
    public IConfiguration updateMetadata(IMetadataUpdater updater) {
        IConfiguration metadata = getMetadataForWrite();
        updater.update(metadata);
        metadata.save();
        return metadata;
    }

    @Override
    public InputStream getContents() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new CloudServerException(e, LocalizedMessage.RESOURCE_DOES_NOT_EXIST);
        }
    }

    @Override
    public void setContents(InputStream contents) {
        // Both the caller's stream and the file are closed afterwards, and the file is
        // overwritten, not appended to.
        try (InputStream in = contents; OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new CloudServerException(e, LocalizedMessage.ERROR_SAVING_METADATA);
        }
    }

    @Override
    public void updateContents(IFileUpdater updater) {
        byte[] current;
        // The whole content is read into memory first because setContents truncates this same file
        // before writing.
        try (InputStream in = getContents()) {
            current = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new CloudServerException(e, LocalizedMessage.RESOURCE_DOES_NOT_EXIST);
        }
        setContents(updater.updateContents(new java.io.ByteArrayInputStream(current)));
    }

    @Override
    public void create(InputStream contents) {
        // Creates missing parent folders so a file can be created inside a new folder.
        file.getParentFile().mkdirs();
        setContents(contents);
    }
}
