package com.talvevia.kia.ao2014;

import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.stub.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in game server on a free port of 127.0.0.1 for each test and points the app's
 * server setting at it.
 */
public class GameServerRule extends ExternalResource {

    public GameServer server;

    @Override
    protected void before() throws Throwable {
        server = new GameServer(0, GameServer.DATA_FILE);
        server.start();
        System.setProperty(Services.SERVER_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(Services.SERVER_PROPERTY);
        server.stop();
    }

    /** Form parameters as the app's tasks build them: name, value, name, value... */
    public static List<NameValuePair> params(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }
}
