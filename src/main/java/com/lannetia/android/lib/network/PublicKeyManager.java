package com.lannetia.android.lib.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a server only when the public key of its certificate (the first
 * one of the chain) is the given one: the hex form of the DER encoded key.
 */
public class PublicKeyManager implements X509TrustManager {

	private final String publicKey;

	public PublicKeyManager(String publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("checkServerTrusted: no server certificate");
		}

		byte[] encoded = chain[0].getPublicKey().getEncoded();
		StringBuilder hex = new StringBuilder(encoded.length * 2);
		for (byte b : encoded) {
			hex.append(String.format("%02x", b & 0xff));
		}

		if (!hex.toString().equalsIgnoreCase(publicKey)) {
			throw new CertificateException("checkServerTrusted: unexpected public key");
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("checkClientTrusted: client certificates are not trusted");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
