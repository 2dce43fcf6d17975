package com.zendavel.vwcp.db;

/**
 * Recognises a version-3 database file; DatabaseCtrl.getInstance hands it on to DatabaseCtrlV4, which reads and
 * writes it.
 */
public class DatabaseCtrlV3 extends DatabaseCtrlV1
{
}
