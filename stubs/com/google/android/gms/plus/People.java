// Stand-in for Google Play services' People API (a sign-in service's profile API): it knows the
// profile of the Google account signed in through the stand-in GoogleSignInApi.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {

    public static class LoadPeopleResult {
        private final PersonBuffer buffer;

        LoadPeopleResult(PersonBuffer buffer) {
            this.buffer = buffer;
        }

        public PersonBuffer getPersonBuffer() {
            return buffer;
        }
    }

    /** The people with these ids that the signed-in account lets the app see: itself. */
    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        List<Person> found = new ArrayList<>();
        Person me = getCurrentPerson(client);
        for (String id : personIds)
            if (me != null && me.getId().equals(id)) found.add(me);
        return new PendingResult<>(new LoadPeopleResult(new PersonBuffer(found)));
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        GoogleSignInAccount account = GoogleSignInApi.getSignedInAccount();
        return account == null ? null : new Person(account);
    }
}
