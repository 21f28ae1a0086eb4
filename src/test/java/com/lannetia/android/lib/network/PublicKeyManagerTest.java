/*
 * Checks that PublicKeyManager accepts a chain only when its leaf carries the pinned public key.
 * The pin is the hex form of the server certificate's encoded key, and both certificates come from
 * test resources.
 */
package com.lannetia.android.lib.network;

import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class PublicKeyManagerTest {

    /**
     * Reads a PEM or DER certificate from the /certs/ folder on the test classpath.
     */
    private static X509Certificate load(String name) throws Exception {
        try (InputStream in = PublicKeyManagerTest.class.getResourceAsStream("/certs/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void acceptsOnlyTheServerWhoseKeyIsPinned() throws Exception {
        X509Certificate server = load("server.pem");
        X509Certificate other = load("other.pem");
        StringBuilder hex = new StringBuilder();
        // Each key byte becomes two uppercase hex digits; for example, byte 10 gives "0A" and byte
        // -1 gives "FF".
        for (byte b : server.getPublicKey().getEncoded()) {
            hex.append(String.format("%02X", b));
        }
        PublicKeyManager manager = new PublicKeyManager(hex.toString());

        // This call passes as long as it throws nothing.
        manager.checkServerTrusted(new X509Certificate[] { server }, "ECDHE_ECDSA");
        assertThrows(CertificateException.class,
                () -> manager.checkServerTrusted(new X509Certificate[] { other }, "ECDHE_ECDSA"));
        // The pinned certificate appears, but not first in the chain, and the chain is still
        // refused.
        assertThrows(CertificateException.class,
                () -> manager.checkServerTrusted(new X509Certificate[] { other, server }, "ECDHE_ECDSA"));
    }
}
