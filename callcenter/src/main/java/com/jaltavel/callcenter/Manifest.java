/*
 * Defines the SIP permission name strings as constants for use in code.
 */
package com.jaltavel.callcenter;

public final class Manifest {
    public final static class permission {
        public static final String USE_SIP = "android.permission.USE_SIP";
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
    }
}
