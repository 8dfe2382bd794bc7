package com.ibm.cloudoe.api;

/**
 * F_ constants are field keys and T_ constants are type values. Both are stored in indexed
 * documents and matched in queries, so changing one stops matches against data written with the
 * old string. The names do not always equal the values: F_ASSET_GUID is "guid", F_SPACE_GUID is
 * "space" and F_ORGANIZATION_GUID is "org".
 */
public interface ISearchConstants {

	// Field names used in both document and query. For Applications and Service
	// Instances
	// Field names used in ATOM mapping
	/** Asset type field name */
	public static final String F_ASSET_TYPE = "asset-type";

	/** Category field name */
	public static final String F_CATEGORY = "category";

	/** Description field name */
	public static final String F_DESCRIPTION = "description";

	/** Framework field name */
	public static final String F_FRAMEWORK = "framework";

	/** Unique id field name */
	public static final String F_ID = "id";

	/** Is service field name */
	public static final String F_IS_SERVICE = "is_service";

	/** Label field name */
	public static final String F_LABEL = "label";

	/** Members field name */
	public static final String F_MEMBERS = "members";

	/** Name field name */
	public static final String F_NAME = "name";

	/** Parent field name */
	public static final String F_PARENT = "parent";

	/** Plan field name */
	public static final String F_PLAN = "plan";

	/** Provider (Service Instance) field name */
	public static final String F_PROVIDER = "provider";

	/** Runtime field name */
	public static final String F_RUNTIME = "runtime";

	/** Shared-services (Service Instance) field name */
	public static final String F_SHARED_SERVICES = "shared-services";

	/** Services (Application) field name */
	public static final String F_SERVICES = "services";

	/** Tier field name */
	public static final String F_TIER = "tier";

	/** Type field name */
	public static final String F_TYPE = "type";

	/** Vendor field name */
	public static final String F_VENDOR = "vendor";

	/** Version field name */
	public static final String F_VERSION = "version";

	/** Asset guid field name */
	public static final String F_ASSET_GUID = "guid";

	/** Space guid field name */
	public static final String F_SPACE_GUID = "space";

	/** Organization guid field name */
	public static final String F_ORGANIZATION_GUID = "org";

	/** String used to represent anything of type application */
	public static final String T_APPLICATION = "application";

	/** String used to represent anything of type service instance */
	public static final String T_SERVICE_INSTANCE = "service-instance";

	/** String used to represent anything of type service offering */
	public static final String T_SERVICE_OFFERING = "service-offering";

	/** String used to represent anything of type template */
	public static final String T_TEMPLATE = "template";

}
