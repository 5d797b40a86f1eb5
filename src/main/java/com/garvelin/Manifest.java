package com.garvelin;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name tied to delivery of C2D messages to this package.
         */
        public static final String C2D_MESSAGE = "com.garvelin.permission.C2D_MESSAGE";
    }
}
