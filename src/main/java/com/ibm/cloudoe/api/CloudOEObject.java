/*
 * Base for API objects that carry a guid and a set of icons. Every icon lives in one map keyed by
 * the SMALL, MEDIUM, LARGE and FEATURED constants of IIconsInterface. Each put and return pair
 * reads and writes that same map, so setIcons changes what all of them see.
 */
package com.ibm.cloudoe.api;

import java.util.HashMap;
import java.util.Map;

public abstract class CloudOEObject implements IIconsInterface
{
    protected Map<String, String> icons = new HashMap<String, String>();
    protected String guid;

    @Override
    public Map<String, String> getIcons()
    {
        return icons;
    }

    @Override
    public void setIcons(Map<String, String> icons)
    {
        // Keeps the caller's map itself rather than a copy, so later puts write into that map;
        // passing null makes every return and put method throw NullPointerException.
        this.icons = icons;
    }

    @Override
    public String returnSmallIcon()
    {
        return icons.get(SMALL);
    }

    @Override
    public void putSmallIcon(String icon)
    {
        icons.put(SMALL, icon);
    }

    @Override
    public String returnMediumIcon()
    {
        return icons.get(MEDIUM);
    }

    @Override
    public void putMediumIcon(String icon)
    {
        icons.put(MEDIUM, icon);
    }

    @Override
    public String returnLargeIcon()
    {
        return icons.get(LARGE);
    }

    @Override
    public void putLargeIcon(String icon)
    {
        icons.put(LARGE, icon);
    }

    @Override
    public String returnFeaturedIcon()
    {
        return icons.get(FEATURED);
    }

    @Override
    public void putFeaturedIcon(String icon)
    {
        icons.put(FEATURED, icon);
    }
    
    public String getGuid() {
        return guid;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }

}
