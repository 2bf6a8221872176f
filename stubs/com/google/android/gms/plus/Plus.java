// Stand-in for Google Play services' Plus (a sign-in service's profile API): its API name, the
// profile scope and the people API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
}
