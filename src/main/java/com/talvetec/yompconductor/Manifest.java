/*
 * Holds the full name of the app's C2D_MESSAGE custom permission as a constant under
 * Manifest.permission.
 */
package com.talvetec.yompconductor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talvetec.yompconductor.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
