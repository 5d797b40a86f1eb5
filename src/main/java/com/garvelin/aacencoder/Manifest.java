package com.garvelin.aacencoder;

public final class Manifest {
    public static final class permission {
        /**
         * Identical to the value in the com.garvelin Manifest class.
         */
        public static final String C2D_MESSAGE = "com.garvelin.permission.C2D_MESSAGE";
    }
}
