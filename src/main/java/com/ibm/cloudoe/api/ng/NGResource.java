/*
 * Wraps one JSON resource of the form {"metadata":…, "entity":…}, keeping the two halves as
 * mutable maps. Setters write each change both into `entity` and into `setValues`, so `setValues`
 * holds only the fields changed since the last `clearSetValues`. A resource built with no JSON has
 * null `meta` and `entity`, so setters only record `setValues` and `isCreated` is false.
 * Subclasses use `fromClient` to follow links to related resources.
 */
package com.ibm.cloudoe.api.ng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract  class NGResource {

	protected Map<String,Object> meta;
	protected Map<String,Object> entity;
	/**
	 * Fields changed since the last clear, keyed like `entity`.
	 */
	protected Map<String,Object> setValues;
	protected NGClient fromClient;

  protected NGResource(Map<String,Object> json, NGClient fromClient) {

		setJson(json,fromClient);
  }
	
	protected NGResource() {
		setValues = new HashMap<>();
	}
	

	/**
	 * Walks a dotted path through nested maps, e.g. "entity.name" reads json.get("entity") and
	 * then "name" from it; any missing or non-map step yields null.
	 */
	public static Object getField(String field, Map<String,Object> json) {
		String[] segments = field.split("\\."); 
		for (int i=0;i<segments.length-1;i++) {
			if (json == null) {
				return null;
			}
			Object object = json.get(segments[i]);
			if (object instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>) object;
				json = map;
			} else {
				json = null;
			}
		}
		return json != null ? json.get(segments[segments.length-1]) : null;
	}

	/**
	 * Keeps references to the nested maps without copying, so later setter changes also appear in
	 * the map that was passed in.
	 */
	void setJson(Map<String,Object> json, NGClient fromClient) {
	    meta = (Map<String,Object>) json.get("metadata");
	    entity = (Map<String,Object>) json.get("entity");
	    
			setValues = new HashMap<>();
			this.fromClient = fromClient;
	}

	/**
	 * The new outer map shares `meta` and `entity` with this object.
	 */
	public Map<String, Object> asJSON() {
		HashMap<String,Object> map = new HashMap<>();
		map.put("metadata",meta);
		map.put("entity", entity);
		return map;
	}


  public boolean isCreated() {
		return meta != null;
	}
  
  public String getGuid() {
    return (String)meta.get("guid");
  }

  public String getName() {
    return (String)entity.get("name");
  }
  
  /**
   * Only an `Integer` is returned as is; any other type, a `Long` included, gives 0.
   */
  protected int getInt(Object value){
  	if(Integer.class.isInstance(value)){
  		return (Integer)value;
  	}else{
  		return 0;
  	}
  }
  
  protected boolean getBoolean(Object value){
  	if(Boolean.class.isInstance(value)){
  		return (Boolean)value;
  	}else{
  		return false;
  	}
  }

  /**
   * Expects "yyyy-MM-dd HH:mm:ss Z" text; null or unparseable values give null.
   */
  protected Date getDate(Object value) {
  	Date date = null;
		if(value != null) {
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
						      .parse(value.toString());
			} catch (ParseException e) {	}	
		}
  	return date;
  }
  
  public Date getCreatedDate() {
  	return getDate(meta.get("created_at"));
  }
  
  public Date getUpdatedDate() {
  	return getDate(meta.get("updated_at"));
  }
  
  protected void setObject(String key, Object value){
  	setValues.put(key, value);
  	if (entity != null) {
  		entity.put(key, value);
  	}
  }
  
  protected void set(String key, int intValue){
  	Integer value = intValue;
  	setValues.put(key, value);
  	if (entity != null) {
  		entity.put(key, value);
  	}
  }
  
  protected void set(String key, String value){
  	setValues.put(key, value);
  	if (entity != null) {
  		entity.put(key, value);
  	}
  }
  
  protected void set(String key, boolean value){
  	Boolean bvalue = value;
  	setValues.put(key, bvalue);
  	if (entity != null) {
  		entity.put(key, bvalue);
  	}
  }
  

  /**
   * Reads one key from a nested map in `entity`; returns null when that entry is absent or not a
   * map.
   */
  protected Object getValue(String key1, String key2){
    Object object = entity.get(key1);
    if(object instanceof Map<?,?>){
    	Map<String,Object> map = (Map<String,Object>)object;
  	  return map.get(key2);
    }
  	return null;
  }
  

	protected void setValue(String key1, String key2, Object value){
  	// Copies the existing nested map into `setValues` first, so a changed sub-key is merged with
  	// the others and not recorded alone.
  	if (!setValues.containsKey(key1) && entity != null && entity.containsKey(key1)) {
  		setValues.put(key1, entity.get(key1));
  	}
  	@SuppressWarnings("unchecked")
		Map<Object,Object> map = (Map<Object, Object>) setValues.get(key1);
  	if (map == null) {
  		map = new HashMap<>();
  		setValues.put(key1, map);
  	}
  	map.put(key2, value);
  	if (entity != null) {
  		// Both maps then hold the same nested map object.
  		entity.put(key1, map);
  	}
  }
  
  public Map<String,Object> getSetValues() {
  	return setValues;
  }
  
  void clearSetValues() {
	  setValues.clear();
  }
  
  public Map<String, Object> getEntity() {
  	return entity;
  }

  abstract String getResourceType();
  abstract String[] getRequiredFields();


  public void doDelete() {
  	//Override if additional delete code is needed
  }

  /**
   * Replaces all state with empty maps, so later getters such as `getGuid` return null rather than
   * stored values.
   */
  public void wasDeleted() {
    entity = new HashMap<>();
    meta = new HashMap<>();
    setValues = new HashMap<>();
  }

}
