/*
 * Holds the names of two custom permissions under the app's package as string constants.
 */
package com.talvevia.kia.ao2014;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.talvevia.kia.ao2014.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.talvevia.kia.ao2014.permission.UA_DATA";
    }
}
