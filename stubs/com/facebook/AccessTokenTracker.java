// Stand-in for the Facebook SDK's AccessTokenTracker (a sign-in service); the app only names the
// type.
package com.facebook;

public abstract class AccessTokenTracker {
}
