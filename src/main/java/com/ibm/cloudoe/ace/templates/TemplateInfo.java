/*
 * Holds the description of one app template as a mutable bean that Jackson fills from JSON, with
 * nested static types for the source location, per-key localized text, the runtime and the
 * services an app needs. Getters and setters only store and return references, with no validation
 * or copying, so arrays, lists and maps handed in or out stay shared with the caller. Several
 * fields carry defaults (empty description, version "0.0", empty arrays, visible to users) that
 * remain until a setter replaces them. toString gathers most of the fields into one line for
 * logging.
 */
package com.ibm.cloudoe.ace.templates;

import com.ibm.cloudoe.api.CloudOERating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Any JSON property with no matching setter or field is skipped instead of failing the whole read,
 * so extra keys in template data do not break loading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateInfo {
	
	String name;         
	String id;  
	
	/**
	 * Starts as an empty string, so getDescription returns "" rather than null until
	 * setDescription is called, and then returns null if null is passed.
	 */
	String description="";   // short description of the application
	String descriptionURL; 
	/**
	 * Reports "0.0" when the input gives no version.
	 */
	String version="0.0"; 
	String smallIcon;      
	String featuredIcon;
	String icon;        
	String largeIcon;
	String marqueeIcon;
	String headingIcon;
	boolean isFeatured;    
	/**
	 * Stays false unless the input sets it through setDoesNotSupportURL.
	 */
	boolean doesNotSupportURL=false;
	
	// These are included for composite apps
	String primaryMemberApplication;
	/**
	 * memberApps, sharedServices and services start as zero-length arrays, so loops over them run
	 * zero times instead of throwing; passing null to their setters removes that guarantee.
	 */
	String[] memberApps=new String[0];
	TemplateService[] sharedServices=new TemplateService[0];
	
	CloudOERating rating;
	
	String dependsOn;
	
	String buildSystem;
	String executableFile;
	String startCommand;
	String stack;
	/**
	 * Each tag key maps to a list of values; unlike the arrays it has no default and is null until
	 * setTags runs.
	 */
	Map<String,List<String>> tags;

	String[] system_tags;
	TemplateService[] services=new TemplateService[0];
	/**
	 * Stays 0 when no value is supplied, because primitives have no null.
	 */
	int defaultMemory;
	List<String> categories;
		String buildpack;
		String docURL;
		String instructions;
		String runtime_id;
		String runtime_template_id;
        /**
         * Exposed through isService() and setService(), so Jackson's bean naming treats it as the
         * property "service".
         */
        boolean isService;

		TemplateSourceRef source;
		
		Map<String,Object> metadata;
		
		/**
		 * setTags sits among the fields, while its getter getTags appears further down with the
		 * other accessors.
		 */
		public void setTags(Map<String,List<String>> tags) { this.tags=tags; }
		
	Map<String,Object> envVars;
	
	String type;
	
	/**
	 * Points to where the template's code lives: the kind of source control, a URL and a path
	 * inside it; all three stay null until set.
	 */
	public static class TemplateSourceRef
	{
		private String scmType;
		private String url;
		private String appPath;
		
		public String getUrl() {return url;}
		public void setUrl(String url) {this.url = url;}
		
		public String getAppPath() {return appPath;}
		public void setAppPath(String appPath) {this.appPath = appPath;}
		public String getScmType() {
			return scmType;
		}
		public void setScmType(String scmType) {
			this.scmType = scmType;
		}
		
		
	}
	
	/**
	 * Holds localized text for the template as a map from a string key to LanguageEntityValues;
	 * the map is null until setI18n is called.
	 */
	public static class ExtraEntity 
	{	
		private Map<String,LanguageEntityValues> i18n;

		public Map<String, LanguageEntityValues> getI18n() {
			return i18n;
		}

		public void setI18n(Map<String, LanguageEntityValues> languageEntity) {
			this.i18n = languageEntity;
		}	
	}
	
	public static class LanguageEntityValues
	{
		/**
		 * All three strings start empty, so a partly filled entry never returns null from its
		 * getters unless null is set explicitly.
		 */
		private String name = "";
		private String description = "";
		private String instructions="";
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getInstructions() {
			return instructions;
		}
		public void setInstructions(String  instructions) {
			this.instructions = instructions;
		}
		
	}
	
	/**
	 * extra and runtime have no default and stay null unless the input supplies them.
	 */
	ExtraEntity extra;
	
	Runtime runtime;
	
	/**
	 * Defaults to true, so a template counts as visible unless setUserVisible(false) is called;
	 * the isUserVisible()/setUserVisible pair names the bean property "userVisible".
	 */
	boolean isUserVisible=true;
	
	/**
	 * Runtime data attached to a template; description starts as "" while the other fields start
	 * as null.
	 */
	public static class Runtime
	{
		private String name;
		private String description="";
		private String smallIcon;      
		private String featuredIcon;
		private String icon;        
		private String largeIcon;
		private String docURL;
		/**
		 * Unlike the other Runtime fields it is package-private, so classes in this package can
		 * read or write it directly as well as through the accessors.
		 */
		String[] system_tags;
		
        public String[] getSystem_tags() {
			return system_tags;
		}

		public void setSystem_tags(String[] system_tags) {
			this.system_tags = system_tags;
		}

		public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getSmallIcon() {
			return smallIcon;
		}

		public void setSmallIcon(String smallIcon) {
			this.smallIcon = smallIcon;
		}

		public String getFeaturedIcon() {
			return featuredIcon;
		}

		public void setFeaturedIcon(String featuredIcon) {
			this.featuredIcon = featuredIcon;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getLargeIcon() {
			return largeIcon;
		}

		public void setLargeIcon(String largeIcon) {
			this.largeIcon = largeIcon;
		}
		
		public String getDocURL() {
			return docURL;
		}

		public void setDocURL(String docURL) {
			this.docURL = docURL;
		}

	}

	public String getName() {
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}

	

	public void setDescription(String description){
		this.description=description;
	}

	
	public ExtraEntity getExtra() {
		return extra;
	}
	
	public void setExtra(ExtraEntity extra) {
		this.extra = extra;
	}

	public void setVersion(String version){
		this.version = version;
	}

	public void setServices(TemplateService[] services){
		this.services = services;
	}
	
	public void setUserVisible(boolean userVisible){
		isUserVisible = userVisible;
	}
	
	public String getDescription(){
		return description;
	}

    public String getVersion(){
		return version;
	}
    
    public TemplateService[] getServices(){
		return services;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public int getDefaultMemory(){
    	return defaultMemory;
    }
    public void setDefaultMemory(int defaultMemory){
		this.defaultMemory = defaultMemory;		
	}
    public String getIcon() {
		return icon;
	}
    public void setIcon(String icon) {
		this.icon = icon;
	}
    public String getSmallIcon() {
		return smallIcon;
	}
    public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}
    public String getLargeIcon() {
		return largeIcon;
	}
    public void setLargeIcon(String largeIcon) {
		this.largeIcon = largeIcon;
	}

    public String getDescriptionURL() {
        return descriptionURL;
    }

    public void setDescriptionURL(String descriptionURL) {
        this.descriptionURL = descriptionURL;
    }

    public String getBuildSystem(){
    	return this.buildSystem;
    }
    public void setBuildSystem(String buildSystem){
    	this.buildSystem = buildSystem;
    }
    public String getExecutableFile(){
    	return this.executableFile;
    }
    public void setExecutableFile(String executableFile){
    	this.executableFile = executableFile;
    }
    public String getStartCommand(){
    	return this.startCommand;
    }
    public void setStack(String stack) {
    	this.stack = stack;
    }
    public String getStack(){
    	return stack;
    }
    
    public Map<String,List<String>> getTags(){
    	return tags;
    }
    
    public void setStartCommand(String startCommand){
    	this.startCommand = startCommand;
    }
	public String getFeaturedIcon() { return featuredIcon; }

	public void setFeaturedIcon(String featuredIcon) { this.featuredIcon = featuredIcon; }
	
	/**
	 * Jackson derives the property name "featured" from the isFeatured()/setFeatured pair, not
	 * "isFeatured".
	 */
	public boolean isFeatured() { return isFeatured; }

	public void setFeatured(boolean isFeatured) { this.isFeatured = isFeatured; }
	
	public List<String> getCategories() { return categories; }
	
	public void setCategories(List<String> categories) { this.categories = categories; }
	
	public boolean isDoesNotSupportURL() { return doesNotSupportURL; }
	public void setDoesNotSupportURL(boolean doesNotSupportURL) { this.doesNotSupportURL = doesNotSupportURL; }

	/**
	 * Returns the stored array itself, so a caller writing into it changes this template as well.
	 */
	public String[] getMemberApps() {
		return memberApps;
	}

	public void setMemberApps(String[] memberApps) {
		this.memberApps = memberApps;
	}

	public TemplateService[] getSharedServices() {
		return sharedServices;
	}

	public void setSharedServices(TemplateService[] sharedServices) {
		this.sharedServices = sharedServices;
	}
	
	public String getPrimaryMemberApplication() {
		return primaryMemberApplication;
	}
	
	public void setPrimaryMemberApplication(String primaryMemberApplication) {
		this.primaryMemberApplication = primaryMemberApplication;
	}
	
	public CloudOERating getRating() {
		return rating;
	}
	
	public void setRating(CloudOERating rating) {
		this.rating = rating;
	}
	
	public String getDependsOn() {
		return dependsOn;
	}
	
	public void setDependsOn(String dependsOn) {
		this.dependsOn = dependsOn;
	}
	/**
	 * The only accessor of isService is this getter and setService.
	 */
	public boolean isService(){
		return this.isService;
	}
	public boolean isUserVisible(){
		return this.isUserVisible;
	}
	public void setService(boolean isService) {
		this.isService = isService;
	}

	public TemplateSourceRef getSource() {
		return source;
	}

	public void setSource(TemplateSourceRef source) {
		this.source = source;
	}
	
	public String getBuildpack() {
		return buildpack;
	}
	
	public void setBuildpack(String buildpack) {
		this.buildpack = buildpack;
	}
	
	public String getDocURL() {
		return docURL;
	}
	
	public void setDocURL(String docURL) {
		this.docURL = docURL;
	}

	public Map<String,Object> getEnvVars() {
		return envVars;
	}
	
	public void setEnvVars( Map<String,Object> envVars ) {
		this.envVars = envVars;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType( String type ) {
		this.type = type;
	}

	/**
	 * Arrays are printed with Arrays.toString, so the default memberApps shows as "[]", {"a","b"}
	 * shows as "[a, b]", and an array set to null shows as "null". source has no toString of its
	 * own and prints as a class name and hash. marqueeIcon, headingIcon, system_tags,
	 * instructions, runtime_id, runtime_template_id, metadata, extra, runtime and isUserVisible
	 * are left out of the result.
	 */
	@Override
	public String toString() {
		return "TemplateInfo [name=" + name + ", id=" + id + ", description=" + description + ", descriptionURL="
				+ descriptionURL + ", version=" + version + ", smallIcon=" + smallIcon + ", featuredIcon="
				+ featuredIcon + ", icon=" + icon + ", largeIcon=" + largeIcon + ", isFeatured=" + isFeatured
				+ ", doesNotSupportURL=" + doesNotSupportURL + ", primaryMemberApplication="
				+ primaryMemberApplication + ", memberApps=" + Arrays.toString(memberApps) + ", sharedServices="
				+ Arrays.toString(sharedServices) + ", rating=" + rating + ", dependsOn=" + dependsOn + ", buildSystem="
				+ buildSystem + ", executableFile=" + executableFile + ", startCommand=" + startCommand + ", tags="
				+ tags + ", stack=" + stack + ", services=" + Arrays.toString(services) + ", defaultMemory="
				+ defaultMemory + ", categories=" + categories + ", buildpack=" + buildpack + ", docURL=" + docURL
				+ ", isService=" + isService + ", source=" + source + ", envVars=" + envVars + ", type=" + type + "]";
	}

	/**
	 * One service a template asks for, with its name, allowed choices, plan, instance name and a
	 * flag for one instance per space.
	 */
	public static class TemplateService
	{
		String name;         
		/**
		 * Starts as an empty ArrayList, so getChoices returns a list that can be read and added to
		 * until setChoices replaces it.
		 */
		List<String> choices= new ArrayList<>();
		String plan;
		String instanceName;
		/**
		 * False unless the input sets it.
		 */
		boolean singleInstancePerSpace;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public List<String> getChoices() {
			return choices;
		}
		public void setChoices(List<String> choices) {
			this.choices = choices;
		}
		
		public String getInstanceName() {
			return instanceName;
		}
		public void setInstanceName(String instanceName) {
			this.instanceName = instanceName;
		}
		
		public boolean isSingleInstancePerSpace() {
			return singleInstancePerSpace;
		}
		public void setSingleInstancePerSpace(boolean singleInstancePerSpace) {
			this.singleInstancePerSpace = singleInstancePerSpace;
		}
		
		/**
		 * Prints only name, choices and plan; instanceName and singleInstancePerSpace are not
		 * shown.
		 */
		@Override
		public String toString() {
			return "TemplateService [name=" + name + ", choices=" + choices + ", plan=" + plan + "]";
		}
		public String getPlan() {
			return plan;
		}
		public void setPlan(String plan) {
			this.plan = plan;
		}
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Runtime getRuntime() {
		return runtime;
	}
	
	public void setRuntime(Runtime runtime) {
		this.runtime = runtime;
	}

    /**
     * The top-level system_tags has no default and stays null until set, the same as the Runtime
     * field of that name.
     */
    public String[] getSystem_tags() {
        return system_tags;
    }

    public void setSystem_tags(String[] system_tags) {
        this.system_tags = system_tags;
    }

	public String getMarqueeIcon() {
		return marqueeIcon;
	}

	public void setMarqueeIcon(String marqueeIcon) {
		this.marqueeIcon = marqueeIcon;
	}
	
	public String getHeadingIcon() {
		return headingIcon;
	}

	public void setHeadingIcon(String headingIcon) {
		this.headingIcon = headingIcon;
	}

	public String getRuntime_id() {
		return runtime_id;
	}

	public void setRuntime_id(String runtime_id) {
		this.runtime_id = runtime_id;
	}

	public String getRuntime_template_id() {
		return runtime_template_id;
	}

	public void setRuntime_template_id(String runtime_template_id) {
		this.runtime_template_id = runtime_template_id;
	}

	
	/**
	 * Holds arbitrary extra data as a map from string key to any object; it is null until
	 * setMetadata is called and is not included in toString.
	 */
	public Map<String,Object> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String,Object> metadata) {
		this.metadata = metadata;
	}

}
