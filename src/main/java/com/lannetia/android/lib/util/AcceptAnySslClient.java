/*
 * Registers an https scheme on port 443 on the given DefaultHttpClient, whose sockets come from a
 * TLS context with a trust manager that accepts any chain and whose host name check allows every
 * name; the same client is returned.
 */
package com.lannetia.android.lib.util;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes a DefaultHttpClient accept any server certificate and host name over https. Only for
 * servers whose certificate cannot be verified; the connection is then open to interception.
 */
public class AcceptAnySslClient {

	/**
	 * The client passed in is changed in place and returned; the checked exceptions come from
	 * building the SSLContext and the socket factory.
	 */
	public static DefaultHttpClient getAcceptAnySslClient(DefaultHttpClient client) throws NoSuchAlgorithmException, KeyManagementException,
			UnrecoverableKeyException, KeyStoreException {
		// Both check methods return without throwing, which the handshake takes as acceptance of
		// the chain.
		TrustManager acceptAny = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};

		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source leave those to the provider's defaults; only
		// the trust manager is replaced.
		context.init(null, new TrustManager[] { acceptAny }, null);

		SSLSocketFactory socketFactory = new SSLSocketFactory(context.getSocketFactory());
		socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		// Registering under "https" replaces any scheme of that name already held, so every https
		// request of this client uses this factory.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

		return client;
	}
}
