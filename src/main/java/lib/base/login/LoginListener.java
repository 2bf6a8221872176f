package lib.base.login;

/** A sign-in screen told when the sign-in has succeeded, to finish the work that follows it. */
public interface LoginListener {
    void onLoginSucceeded();
}
