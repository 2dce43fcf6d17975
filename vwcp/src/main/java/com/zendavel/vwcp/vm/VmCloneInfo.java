/*
 * Public-field data holder with no behaviour, carrying a UI resource reference, a new VM name, and
 * a datastore name and reference value.
 */
package com.zendavel.vwcp.vm;

public class VmCloneInfo {
	public Object uiResourceRef;
	public String newVmName;
	public String dsName;
	public String dsMorValue;
}
