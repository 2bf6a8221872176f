package net;

/** The application's client of the app's web services; the calls themselves go through util.Utils. */
public class ApiClient {
}
