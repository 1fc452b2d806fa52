/*
 * Constant strings for two SIP permission names, grouped under Manifest.permission.
 */
package com.jaltavel.contactcenter;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String USE_SIP="android.permission.USE_SIP";
        public static final java.lang.String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
    }

}
