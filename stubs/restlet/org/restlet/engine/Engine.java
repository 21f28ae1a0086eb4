// Stand-in for Restlet's org.restlet.engine.Engine: keeps the list of registered client connectors.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.engine.connector.HttpClientHelper;

public final class Engine {

    private static final Engine INSTANCE = new Engine();

    private final List<HttpClientHelper> registeredClients = new CopyOnWriteArrayList<>();

    public static Engine getInstance() {
        return INSTANCE;
    }

    public List<HttpClientHelper> getRegisteredClients() {
        return registeredClients;
    }
}
