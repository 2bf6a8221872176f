// Stand-in for the Facebook SDK's HttpMethod (a sign-in service's Graph API).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
