package com.valtenor.sdk;

/**
 * Results of the account requests of BCAccountManager.
 */
public interface BCAccountManagerCallback {
    void onDidVerifyApp(BCApp app);
    void onDidLogInPerson(BCPerson person);
    void onDidFailWithError(BCError error);
    void onDidLogOff();
}
