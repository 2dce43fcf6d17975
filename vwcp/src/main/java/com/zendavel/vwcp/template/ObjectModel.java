package com.zendavel.vwcp.template;

/**
 * Base of the plug-in's data models: each answers the Data Service's property queries and keeps a cache it can drop.
 */
public abstract class ObjectModel {

	/**
	 * Returns the value of one named property; each subclass decides which names it knows.
	 */
	public abstract Object getProperty(String property);

	public abstract void clearCache();
}
