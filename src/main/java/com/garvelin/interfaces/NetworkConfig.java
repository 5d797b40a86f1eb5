/*
 * Describes one server environment, a domain plus API, socket and web base URLs, and adds each
 * instance to a static map keyed by name as soon as it is constructed. Callers fetch a config by
 * name or find one by domain and TLS flag, where the TLS flag comes from the API URL scheme.
 */
package com.garvelin.interfaces;

import java.util.HashMap;
import java.util.Locale;

public class NetworkConfig
{
	/**
	 * A later config with the same name replaces the earlier one in this map.
	 */
	private static HashMap<String, NetworkConfig> CONFIGS = new HashMap<String, NetworkConfig>();
	private static void registerConfig(NetworkConfig config) { CONFIGS.put(config.name, config); }
	public static NetworkConfig getInstance(String name) { return CONFIGS.get(name); }
	/**
	 * Linear scan that returns the first match in the map's iteration order, or null if none
	 * matches.
	 */
	public static NetworkConfig lookup(String domain, boolean tls)
	{
		for(NetworkConfig cfg : CONFIGS.values())
			if (cfg.getDomain().equals(domain) && cfg.isTLS() == tls)
				return cfg;
		
		return null;
	}
	
    private String domain, web, api, socket;
    private String name;
    private boolean tls;

    public NetworkConfig(String name, String domain, String api, String socket, String web)
    {
    	this.name = name;
        this.domain = domain;
        this.tls = api.toLowerCase(Locale.US).startsWith("https://");
        this.api = api;
        this.socket = socket;
        this.web = web;
        
        // Registration happens inside the constructor, so simply creating a config makes it
        // visible to getInstance and lookup.
        registerConfig(this);
    }
    
    public String getName() { return name; }

    public String getDomain()
    {
        return domain;
    }
    
    public boolean isTLS()
    {
    	return tls;
    }
    
    public String getWebBaseUrl()
    {
        return web;
    }

    public String getApiBaseUrl()
    {
    	return api;
    }
    
    public String getSocketUrl()
    {
    	return socket;
    }
    
    public String toString()
    {
    	return "NetworkConfig [Domain=" + domain + ", Name=" + name + "]";
    }
}
