package com.ibm.cloudoe.ace.resources;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;

import java.io.File;
import java.util.List;

/**
 * ACE's resource store on the file system, under the folder named by the configuration key
 * resourceRootDir: GUID/ and USERNAME/ folders, each with its metadata in .metadataFolder.
 */
public class FileResourceRoot implements IResourceRoot {

    private final File baseDir = new File(ACEConfiguration.getInstance().getStringValue("resourceRootDir"));

    @Override
    public IUserResourceRoot getUserResourceRoot(String username) {
        return new FileResource(new File(baseDir, username));
    }

    /**
     * A resource without a guid (an error answer, say) has a root that never exists.
     */
    @Override
    public IGuidResourceRoot getGuidResourceRoot(String guid) {
        return new FileResource(new File(baseDir, String.valueOf(guid)));
    }

    @Override
    public IGuidResourceRoot[] getGuidResourceRoots(List<String> applicationGuids) {
        IGuidResourceRoot[] roots = new IGuidResourceRoot[applicationGuids.size()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = getGuidResourceRoot(applicationGuids.get(i));
        }
        return roots;
    }
}
