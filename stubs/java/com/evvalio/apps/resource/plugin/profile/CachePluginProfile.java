package com.evvalio.apps.resource.plugin.profile;

/**
 * Stand-in of the host platform: the plug-in declaration of a cache, passed to the cache's
 * constructor. The stand-in's declarations carry no settings.
 */
public class CachePluginProfile {

	public CachePluginProfile() {
	}
}
