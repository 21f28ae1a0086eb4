package com.valtenor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service locator for all inner service classes
 *
 */
final class ServiceLocator {

  /**
   * Keyed by Class, holding at most one cached instance per class.
   */
  private Map<Object, Object> instances;

  private ServiceLocator() {

    instances = new ConcurrentHashMap<Object, Object>();

  }

  static final class InstanceHolder {
    /**
     * Holder idiom: the locator is built on first access to InstanceHolder. JVM class
     * initialisation makes that creation happen once.
     */
    static final ServiceLocator INSTANCE = new ServiceLocator();
  }

  @SuppressWarnings("unchecked")
  public final <T> T getInstance(Class<T> clazz) {
    T _instance = (T) instances.get(clazz);

    // Instantiate the class if not already instantiated
    if (_instance == null) {

      try {

        // Needs an accessible no-arg constructor. On failure the trace is printed and null is
        // returned. Nothing is cached, so the next call tries again.
        _instance = clazz.newInstance();
        instances.put(clazz, _instance);

      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }

    }

    return _instance;
  }

  /**
   * Creates the location client, whose static checks (LocationManagerClient.isAuthorized) need
   * one to exist.
   */
  public final void initialize() {
    this.getLocationManagerClient();
  }

  public final BCBeaconManager getBeaconManager() {
    return this.getInstance(BCBeaconManager.class);
  }

  public final BCSiteManager getSiteManager() {
    return this.getInstance(BCSiteManager.class);
  }

  public final IdentityProvider getIdentityProvider() {
    return this.getInstance(IdentityProvider.class);
  }

  public final LocationManagerClient getLocationManagerClient() {
    return this.getInstance(LocationManagerClient.class);
  }

  public final RestClientHolder getApiClient() {
    RestClientHolder client = this.getInstance(RestClientHolder.class);

        // The base URL is recomputed from SdkOptions on every call, so switching the stage flag
        // takes effect on the next getApiClient(). The system property valtenor.api.url, when set,
        // points the SDK at another server (the cloud stand-in in tests and in the README start).
        String baseUrl = System.getProperty("valtenor.api.url", this.getSdkConfig().isUseStageApi()
                ? "https://stage.api.valtenor.com" : "https://api.valtenor.com");
        client.setBaseUrl(baseUrl);

    return client;
  }

  public final UploadManager getTaskExecutor() {
    return this.getInstance(UploadManager.class);
  }

  public final BeaconApiClient getBeaconApiClient() {
    return this.getInstance(BeaconApiClient.class);
  }

  public final BCAccountManager getAccountManager() {
    return this.getInstance(BCAccountManager.class);
  }

  public final SdkOptions getSdkConfig() {
    return this.getInstance(SdkOptions.class);
  }

  public final BeaconSightingCache getBeaconSightingCache() {
    return this.getInstance(BeaconSightingCache.class);
  }

  public final BCBeaconRegionManager getBeaconRegionManager() {
    return this.getInstance(BCBeaconRegionManager.class);
  }

}
