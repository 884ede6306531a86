/*
 * Stand-in for the Crosswalk web renderer's command line (not served, not rebuilt): it only keeps
 * the switches it is given.
 */
package org.chromium.base;

public class CommandLine {

    private static String[] switches;

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = args.clone();
    }
}
