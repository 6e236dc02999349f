package com.tellanor.droid;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name string, prefixed with the app package com.tellanor.droid.
         */
        public static final String C2D_MESSAGE="com.tellanor.droid.permission.C2D_MESSAGE";
    }
}
