/*
 * Stand-in for the Ping++ payment SDK's log switch (not served; a payment service is not rebuilt).
 */
package com.pingplusplus.android;

public class PingppLog {

    public static boolean DEBUG = false;
}
