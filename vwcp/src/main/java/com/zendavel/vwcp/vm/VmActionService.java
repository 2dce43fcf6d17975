/*
 * Declares no methods; VmActionServiceImpl in this package implements it.
 */
package com.zendavel.vwcp.vm;

public interface VmActionService {
}
