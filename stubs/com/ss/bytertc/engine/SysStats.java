// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine;

/**
 * This stub has no fields, unlike the SDK class, which carries CPU and memory usage figures.
 */
public class SysStats {
}
