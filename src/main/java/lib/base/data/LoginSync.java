package lib.base.data;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.ixrivik.objects.PreferenceIxrivikManager;

/** Brings the signed-in user's favourites from the server, off the main thread. */
public class LoginSync {
    private final Context context;

    public LoginSync(Context context, int appId) {
        this.context = context.getApplicationContext();
    }

    /** Completes the source with whether the favourites could be read. */
    public void sync(final TaskCompletionSource<Boolean> source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreferenceIxrivikManager pmm = new PreferenceIxrivikManager(context);
                String favorites = pmm.verifyFavoritesInServer(context);
                pmm.setFavoritesFromServer(favorites);
                source.trySetResult(!favorites.isEmpty());
            }
        }).start();
    }
}
