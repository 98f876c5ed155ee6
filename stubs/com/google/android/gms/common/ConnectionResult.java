/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves here.
 * GoogleApiClient of stubs/ never fails to connect, so nothing makes one.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
