/*
 * Process-wide holder, as a single enum constant, of the logged-in user's name, session, password
 * and account flags. Setting the user or the session also pushes the value into ApiWrapper's
 * static fields and into the shared TCPClient, so both network paths use the same credentials.
 * Setting the user additionally replaces the user_name entry in the ACRA error reporter's custom
 * data. The password and the two flags are kept only here.
 */
package com.syvavex.base.httpserver;

import com.syvavex.base.model.TCPClient;

import org.acra.ErrorReporter;

public enum HTTPClient {
    INSTANCE;
    private String user = null;
    private String session = null;
    private String passwd = null;
    private boolean registrationComplete;
    private boolean emailConfirmed;
    public HTTPUserInfo currentUserInfo = new HTTPUserInfo();

    public static HTTPClient getInstance(){
        return INSTANCE;
    }
    public void setSession(String session) {
        this.session = session;
        ApiWrapper.setSession(session);
        TCPClient.getSharedClient().setSession(session);
    }

    public void setUser(String user) {
        this.user = user;
        ApiWrapper.setUser(user);
        TCPClient.getSharedClient().setUser(user);
        ErrorReporter rep = ErrorReporter.getInstance();
        // Removing first keeps a single user_name entry, and the new value is attached to later
        // crash reports.
        rep.removeCustomData("user_name");
        rep.putCustomData("user_name", this.user);
    }

    public void setPassword(String passwd) {
        this.passwd = passwd;
    }

    public String getSession() {
        return session;
    }

    public String getUser() {
        return user;
    }

    public String getPassword(){
        return passwd;
    }

    public boolean isRegistrationComplete() {
        return registrationComplete;
    }

    public void setRegistrationComplete(boolean registrationComplete) {
        this.registrationComplete = registrationComplete;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }
}
