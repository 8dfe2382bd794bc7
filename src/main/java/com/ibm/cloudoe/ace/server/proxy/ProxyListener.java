/*
 * Base for hooks registered per resource type and HTTP method. By default the hooks leave maps
 * unchanged and grant no privilege.
 */
package com.ibm.cloudoe.ace.server.proxy;

import com.ibm.cloudoe.ace.server.ACENGServlet;

import java.util.Map;

public abstract class ProxyListener {
	
	public void handleIncoming(Map<String, Object> map, ACENGServlet.ProxyContext context) {
		
	}
	
	public void handleOutgoing(Map<String, Object> map, ACENGServlet.ProxyContext context) {
		
	}
	
	public boolean checkIsPriviledged(ACENGServlet.ProxyContext context) {
		return false;
	}
}
