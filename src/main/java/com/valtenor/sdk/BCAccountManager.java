package com.valtenor.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object originated from {@link ServiceLocator} for retrieving and
 * manipulating basic app information.
 * <p>
 * You can use this class to query and save ValteNor
 * user name and password. It can also be used to verify the App Token with
 * ValteNor server.
 */
public class BCAccountManager {

    protected static final String TAG = "BCAccountManager";

    /**
     * Return the singleton instance of {@link BCAccountManager} in this
     * service locator.
     */
    public static BCAccountManager getInstance() {
        return ServiceLocator.InstanceHolder.INSTANCE.getAccountManager();
    }

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback;
    private String mAppToken;
    private String mUserName;
    private String mPassword;
    private BCAccountManagerCallback mVerifyCredentialsCallback;

    private BCPerson mLoggedInPerson;
    BCApp mVerifiedApp;
    ValteNorSDK.BCAppTokenVerificationStatus mAppTokenStatus;
    private volatile List<BCPlatformType> mPlatformTypes;
    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;
    private volatile List<BCTargetSpeed> mTargetSpeeds;
    private volatile List<BCSiteAccessType> mSiteAccessTypes;
    private volatile List<BCBeaconMode> mBeaconModes;

    /**
     * @return the app token used for verifying the apps with ValteNor server
     */
    public String getAppToken() {
        return this.mAppToken;
    }

    /**
     * Set the app token for verifying the app with ValteNor server
     *
     * @param appToken the app token string
     */
    public void setAppToken(final String appToken) {
        this.mAppToken = appToken;
    }

    /**
     * @return The user name saved to this object.
     */
    public String getUserName() {
        return this.mUserName;
    }

    /**
     * Set the user name for log in to ValteNor server later.
     *
     * @param userName string for user name
     */
    public void setUserName(final String userName) {
        this.mUserName = userName;
    }

    /**
     * @return The password string saved to this object.
     */
    public String getPassword() {
        return this.mPassword;
    }

    /**
     * Set the password for log in to ValteNor server later.
     *
     * @param password string for password
     */
    public void setPassword(final String password) {
        this.mPassword = password;
    }

    /**
     * @return the logged in person to your developer dashboard.
     */
    public BCPerson getLoggedInPerson() {
        return this.mLoggedInPerson;
    }

    private void setLoggedInPerson(final BCPerson loggedInPerson) {
        this.mLoggedInPerson = loggedInPerson;
    }

    /**
     * Get the cached {@link BCApp} object after you verify the app
     * with ValteNor service.
     *
     * @return the BCApp object was verified from the app token saved to this
     * object
     */
    public BCApp getVerifiedApp() {
        return this.mVerifiedApp;
    }

    private void setVerifiedApp(final BCApp verifiedApp) {
        this.mVerifiedApp = verifiedApp;
    }

    /**
     * Get the verification status of app (token).
     *
     * @return the BCAppTokenVerificationStatus of the app
     */
    public ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
        return this.mAppTokenStatus;
    }

    private void setAppTokenStatus(final ValteNorSDK.BCAppTokenVerificationStatus appTokenStatus) {
        this.mAppTokenStatus = appTokenStatus;
    }

    /**
     * Get the array of {@link BCPlatformType} objects in your developer dashboard.
     *
     * @return the array of BCPlatformType objects in your developer dashboard.
     */
    public synchronized List<BCPlatformType> getPlatformTypes() {
        return this.mPlatformTypes;
    }

    private synchronized void setPlatformTypes(final List<BCPlatformType> platformTypes) {
        this.mPlatformTypes = platformTypes;
    }

    /**
     * Get the array of {@link BCBeaconLoudness} objects in your developer dashboard.
     *
     * @return the array of BCBeaconLoudness objects in your developer dashboard.
     */
    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return this.mBeaconLoudnesses;
    }

    private synchronized void setBeaconLoudnesses(final List<BCBeaconLoudness> beaconLoudnesses) {
        this.mBeaconLoudnesses = beaconLoudnesses;
    }

    /**
     * Get the array of {@link BCTargetSpeed} objects in your developer dashboard.
     *
     * @return the array of BCTargetSpeed objects in your developer dashboard.
     */
    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return this.mTargetSpeeds;
    }

    private synchronized void setTargetSpeeds(final List<BCTargetSpeed> targetSpeeds) {
        this.mTargetSpeeds = targetSpeeds;
    }

    /**
     * Get the array of {@link BCSiteAccessType} objects in your developer dashboard.
     *
     * @return the array of BCSiteAccessType objects in your developer dashboard.
     */
    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return this.mSiteAccessTypes;
    }

    private synchronized void setSiteAccessTypes(final List<BCSiteAccessType> siteAccessTypes) {
        this.mSiteAccessTypes = siteAccessTypes;
    }

    /**
     * Get the array of {@link BCBeaconMode} objects in your developer dashboard.
     *
     * @return the array of BCBeaconMode objects in your developer dashboard.
     */
    public synchronized List<BCBeaconMode> getBeaconModes() {
        return this.mBeaconModes;
    }

    private synchronized void setBeaconModes(final List<BCBeaconMode> beaconModes) {
        this.mBeaconModes = beaconModes;
    }

    public BCAccountManager() {

        this.mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {

            @Override
            public void onDidEnterBackground() {
            }

            @Override
            public void onDidEnterForeground() {
            }

            @Override
            public void onDidEnterASite() {
            }

            @Override
            public void onDidExitAllSites() {
            }

            @Override
            public void onScanStart(String scanClientID, long timestamp) {
            }

            @Override
            public void onScanStop(String scanClientID, long timestamp) {
            }

            @Override
            public void onScanResult(String scanClientID) {
            }

            @Override
            public void onDidStartService() {
                if (BCAccountManager.this.mVerifyCredentialsCallback != null) {
                    doOperationForVerifyingCredentials(BCAccountManager.this.mVerifyCredentialsCallback);
                }
            }

            @Override
            public void onDidFailWithError(BCError error) {
            }
        };
    }

    /**
     * Check if the user is logged in.
     *
     * This method only returns true when an user logged in successfully, in
     * other words, authenticated with the server.
     *
     * @return true if one {@link BCPerson} is logged in
     */
    public boolean isLoggedIn() {
        return this.mLoggedInPerson != null;
    }

    /**
     * Request the server to check if the user name and password is valid.
     *
     * @param callback the callback receives results of the verification
     */
    public void verifyCredentials(BCAccountManagerCallback callback) {
        if (ValteNorSDKService.getServiceContext() == null) {
            this.mVerifyCredentialsCallback = callback;
            ValteNorSDKService.registerValteNorSDKServiceCallback(this.mValteNorSDKServiceCallback);
        } else {
            doOperationForVerifyingCredentials(callback);
        }
    }

    /**
     * Verify with ValteNor server if the app (token) is valid.
     * <p>
     * This method can be called to retrieve detailed result for the app token verification.
     *
     * @param appToken  the app token string for verifying the app
     * @param callback the object receives results of the verification
     */
    public void verifyAppWithToken(String appToken, final BCAccountManagerCallback callback) {
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        operation.setIdentifier("apps/" + appToken);
        operation.setResultHandler(new BCAccountManagerHelper(this, callback));
    }

    /**
     * Unauthenticate the logged in user from the server.
     *
     * @param callback the callback notified once the user is logged off
     */
    public void logOff(BCAccountManagerCallback callback) {
        this.mLoggedInPerson = null;

        ServiceLocator.InstanceHolder.INSTANCE.getApiClient().clearHeaders();

        if (callback != null)
            callback.onDidLogOff();

    }

    /**
     * Request the server for all the lookup data, which includes
     * {@link BCPlatformType}, {@link BCBeaconLoudness},
     * {@link BCTargetSpeed}, {@link BCSiteAccessType}
     * and {@link BCBeaconMode}.
     * <p>
     * This is called automatically after {@link BCAccountManager#verifyCredentials(BCAccountManagerCallback)}
     * returns successfully. Developers could also manually call this method
     * whenever some of the lookup objects change.
     */
    public void reloadLookupModels() {
        loadPlatformTypes();
        loadBeaconLoudnesses();
        loadTargetSpeeds();
        loadSiteAccessTypes();
        loadBeaconModes();
    }


    /**
     * Request {@link BCPlatformType} objects from the server.
     */
    public void loadPlatformTypes() {
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        operation.setIdentifier("platformtypes");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                List<BCPlatformType> obj = result.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
                setPlatformTypes(obj);
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    /**
     * Request {@link BCBeaconLoudness} objects from the server.
     */
    public void loadBeaconLoudnesses() {

        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        operation.setIdentifier("beaconloudnesses");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                List<BCBeaconLoudness> obj = result.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
                setBeaconLoudnesses(obj);
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    /**
     * Request {@link BCTargetSpeed} objects from the server
     */
    public void loadTargetSpeeds() {

        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        operation.setIdentifier("targetspeeds");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                List<BCTargetSpeed> obj = result.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
                setTargetSpeeds(obj);
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    /**
     * Request {@link BCSiteAccessType} objects from the server.
     */
    public void loadSiteAccessTypes() {

        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        operation.setIdentifier("siteaccesstypes");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                List<BCSiteAccessType> obj = result.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(obj);
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    /**
     * Request the {@link BCBeaconMode} objects from the server
     */
    public void loadBeaconModes() {

        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        operation.setIdentifier("beaconmodes");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                List<BCBeaconMode> obj = result.getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(obj);
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    public void loadBeaconWithBeaconID(final String beaconID, int version) {
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        operation.setIdentifier("beacons/" + beaconID);

        Map<String, String> args = new HashMap<String, String>();
        String versionString = String.valueOf(version);
        args.put("version", versionString);
        operation.params = args;

        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {
            }
        });
    }

    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback callback) {
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        operation.setIdentifier("account/verifycredentials");
        operation.setResultHandler(new OperationCallback() {

            @Override
            public void onSuccess(Bundle result) {
                BCPerson person = result.getParcelable("ValteNorSDK_PERSON");
                mLoggedInPerson = person;
                reloadLookupModels();

                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }

            }

            @Override
            public void onResult(Bundle result) {
            }

            @Override
            public void onFailure(BCError error) {

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }

            }
        });
    }

}
