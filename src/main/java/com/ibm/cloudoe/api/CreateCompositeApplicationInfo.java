/*
 * Holds a space guid, the guids of member applications, the guid of the primary member and a
 * description. The accessors use underscore names such as getMember_guids and getSpace_guid, so a
 * bean-based JSON mapper reads and writes keys like member_guids, primaryMember_guid and
 * space_guid instead of the field names.
 */
package com.ibm.cloudoe.api;

public class CreateCompositeApplicationInfo {
    String   spaceGuid;
    String[] memberGuids;
    String   primaryMemberGuid;
    String   description;

    public String[] getMember_guids() {
        return memberGuids;
    }

    public void setMember_guids(String[] memberGuids) {
        this.memberGuids = memberGuids;
    }

    public String getPrimaryMember_guid() {
        return primaryMemberGuid;
    }

    public void setPrimaryMember_guid(String primaryMember) {
        this.primaryMemberGuid = primaryMember;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpace_guid()
    {
        return spaceGuid;
    }

    public void setSpace_guid(String spaceGuid)
    {
        this.spaceGuid = spaceGuid;
    }
}
