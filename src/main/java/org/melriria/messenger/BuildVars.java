/*
 * Holds the LOGS_ENABLED switch that FileLog.d checks before writing debug lines.
 */
package org.melriria.messenger;

/** Build-wide switches. */
public class BuildVars {

    public static boolean LOGS_ENABLED = true;
}
