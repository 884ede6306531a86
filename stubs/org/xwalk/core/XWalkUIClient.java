/*
 * Stand-in for the Crosswalk web renderer's UI client (not served, not rebuilt).
 */
package org.xwalk.core;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }
}
