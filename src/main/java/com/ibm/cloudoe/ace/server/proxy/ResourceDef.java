/*
 * Describes one resource type: whether its entries carry metadata, which fields refer to other
 * types, per-method privilege flags and per-method listeners. Fields are resolved through the
 * shared registry in CFResourceUtils. Request and response maps are handed to every listener
 * registered for the context's method, in the order they were added.
 */
package com.ibm.cloudoe.ace.server.proxy;

import com.ibm.cloudoe.ace.server.ACENGServlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceDef {

	public String type;
	public boolean hasMetadata;
	/**
	 * A fixed flag for a method overrides the listeners' answer in isPriviledged, even when the
	 * flag is false.
	 */
	HashMap<String, Boolean> isPriviledged = new HashMap<String, Boolean>();
	Map<String, List<ProxyListener>> listeners = new HashMap<String, List<ProxyListener>>();

	public static class ResourceField {
		public String name;
		public String refType;

		public ResourceField(String name, String refType) {
			this.name = name;
			this.refType = refType;
		}
	}
	public ResourceField[] fields;

	public ResourceDef(String type, boolean hasMetadata, ResourceField[] fields) {
		this.type = type;
		this.hasMetadata = hasMetadata;
		this.fields = fields;
	}

	public ResourceField getResourceField(String fieldName) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].name.equals(fieldName)) {
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * Reads the registry directly, so the registry must already be built. A field name not in the
	 * list yields null.
	 */
	public ResourceDef getResourceDef(String fieldName) {
		ResourceField resourceField = getResourceField(fieldName);
		if (resourceField != null) {
			ResourceDef resourceDef = CFResourceUtils.resources.get(resourceField.refType);
			return resourceDef;
		}
		return null;
	}

	/**
	 * Only types with metadata accept it, and only on PUT or POST. Method names are compared
	 * case-sensitively.
	 */
	public boolean handlesIncomingMetadata(String method) {
		if (hasMetadata) {
			if (method.equals("PUT") || method.equals("POST")) {
				return true;
			}
		}
		return false;
	}

	public void addListener(String method, ProxyListener listener) {
		List<ProxyListener> list = listeners.get(method);
		if (list == null) {
			list = new ArrayList<ProxyListener>();
			listeners.put(method, list);
		}

		list.add(listener);
	}
	
	public boolean hasListener(String method) {
		List<ProxyListener> list = listeners.get(method);
		return list != null && list.size() > 0;
	}

	/**
	 * Without a fixed flag, returns true as soon as one listener grants privilege. With no flag
	 * and no granting listener, it returns false.
	 */
	public boolean isPriviledged(ACENGServlet.ProxyContext context) {
		String method = context.getMethod();
		if (isPriviledged.containsKey(method)) {
			return isPriviledged.get(method);
		}

		List<ProxyListener> list = listeners.get(context.getMethod());
		if (list != null) {
			for (ProxyListener proxyListener : list) {
				if (proxyListener.checkIsPriviledged(context)) {
					return true;
				}
			}
		}

		return false;
	}

	public void handleIncoming(Map<String, Object> map, ACENGServlet.ProxyContext context) {
		List<ProxyListener> list = listeners.get(context.getMethod());
		if (list != null) {
			for (ProxyListener proxyListener : list) {
				proxyListener.handleIncoming(map, context);
			}
		}
	}
	
	public void handleOutgoing(Map<String, Object> map, ACENGServlet.ProxyContext context) {
		List<ProxyListener> list = listeners.get(context.getMethod());
		if (list != null) {
			for (ProxyListener proxyListener : list) {
				proxyListener.handleOutgoing(map, context);
			}
		}
	}

	public void setIsPriviledged(String method, boolean priviledged) {
		isPriviledged.put(method, priviledged);
	}
}
