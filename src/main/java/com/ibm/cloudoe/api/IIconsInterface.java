/*
 * Declares access to icons held by size; SMALL, MEDIUM, LARGE and FEATURED are the map keys that
 * implementations such as CloudOEObject use in the map getIcons returns.
 */
package com.ibm.cloudoe.api;

import java.util.Map;

public interface IIconsInterface {
    
    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";
    public static final String FEATURED = "featured";

    public Map<String,String> getIcons();

    public void setIcons(Map<String,String> icons);

    public String returnSmallIcon();

    public void putSmallIcon(String icon);

    public String returnMediumIcon();

    public void putMediumIcon(String icon);

    public String returnLargeIcon();

    public void putLargeIcon(String icon);

    public String returnFeaturedIcon();

    public void putFeaturedIcon(String icon);

}
