// Stand-in for Restlet's org.restlet.engine.util.Base64: Base64 text of bytes, and back.
package org.restlet.engine.util;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] bytes, boolean newlines) {
        return android.util.Base64.encodeToString(bytes,
                newlines ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
