/*
 * Owns the shared Restlet ClientResource and the API base URL used by request tasks. The first
 * credential call builds the shared resource from the current baseUrl, so setBaseUrl has to come
 * before it. Each credential call writes an Authorization header into the resource's request
 * attributes while holding the write lock. getResource hands every caller a new ClientResource
 * built from the shared one while holding the read lock, so it never sees a resource that is half
 * configured. The base URL has its own read/write lock pair, separate from the resource lock.
 */
package com.valtenor.sdk;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.HttpClientHelper;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.resource.ClientResource;
import org.restlet.util.Series;

class RestClientHolder {

    /**
     * Static, so every RestClientHolder shares one resource, while each instance has its own
     * locks.
     */
    private static ClientResource resource;


    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private final ReentrantReadWriteLock headersLock = new ReentrantReadWriteLock();
    private final Lock headersWriteLock;

    private String baseUrl;
    private final ReentrantReadWriteLock baseUrlLock;
    private final Lock baseUrlReadLock;
    private final Lock baseUrlWriteLock;


    RestClientHolder() {
        headersLock.readLock();
        headersWriteLock = headersLock.writeLock();
        baseUrlLock = new ReentrantReadWriteLock();
        baseUrlReadLock = baseUrlLock.readLock();
        baseUrlWriteLock = baseUrlLock.writeLock();
    }


    /**
     * Returns null until a credential call has created the shared resource. Otherwise it returns a
     * new ClientResource constructed from it.
     */
    public final ClientResource getResource() {

        readLock.lock();
        try {
            if (resource == null) {
                return null;
            }

            return new ClientResource(resource);
        } finally {

            readLock.unlock();
        }
    }

    private void touchHeadersLock(String appId) {
        headersWriteLock.lock();
        headersWriteLock.unlock();
    }

    public final String getBaseUrl() {
        baseUrlReadLock.lock();
        try {
            // Null until setBaseUrl is called.
            return baseUrl;
        } finally {
            baseUrlReadLock.unlock();
        }
    }

    public final void setBaseUrl(String baseUrl) {
        baseUrlWriteLock.lock();
        try {
            this.baseUrl = baseUrl;
        } finally {
            baseUrlWriteLock.unlock();
        }
    }

    /**
     * The app ID alone, Base64-encoded, becomes the Authorization value.
     */
    public final void setCredentials(String appId) {
        touchHeadersLock(appId);
        applyAuthorization(appId);
    }

    /**
     * The Authorization value is the Base64 of "appID:userName:password", joined with colons.
     */
    public final void setCredentialsWithUserName(String appID, String userName, String password) {


        touchHeadersLock(appID);
        applyAuthorization(appID + ":" + userName + ":" + password);
    }

    /**
     * Call this only after a credential call has created the shared resource, because it reads
     * that resource's request attributes directly. If no header series exists yet, there is
     * nothing to clear.
     */
    public final void clearHeaders() {
        writeLock.lock();
        try {

            Series<Header> httpHeaders = (Series<Header>)resource.getRequestAttributes().get("org.restlet.http.headers");
            if (httpHeaders != null) {
                httpHeaders.clear();
            }
        } finally {

            writeLock.unlock();
        }
    }

    /**
     * The write lock covers creating the resource as well as changing its header, so a concurrent
     * getResource waits until both are done.
     */
    private void applyAuthorization(String authorizationString) {
        writeLock.lock();
        try {
            if (resource == null) {

                // Puts an HttpClientHelper at the front of the Restlet engine's registered client
                // list before the first resource is built.
                Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));


                resource = new ClientResource(baseUrl);
                Client secureClient = new Client(Protocol.HTTPS);
                resource.setNext(secureClient);
            }
            // The header series is created once and stored under the Restlet headers attribute.
            // Later calls find it, and set replaces the Authorization entry instead of adding
            // another one.
            Series<Header> httpHeaders = (Series<Header>)resource.getRequestAttributes().get("org.restlet.http.headers");
            if (httpHeaders == null) {
                httpHeaders = new Series<>(Header.class);
                resource.getRequestAttributes().put("org.restlet.http.headers", httpHeaders);
            }

            // getBytes uses the platform's default charset.
            byte[] userAndPass = authorizationString.getBytes();

            // The false argument asks Restlet's Base64 for output without line breaks, so the
            // header stays on one line.
            httpHeaders.set("Authorization", "ValteNor " + Base64.encode(userAndPass, false));
        } finally {

            writeLock.unlock();
        }
    }
}
