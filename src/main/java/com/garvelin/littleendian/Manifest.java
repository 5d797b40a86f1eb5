package com.garvelin.littleendian;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public final static class permission {
        /**
         * Permission names kept as string constants for reference in code.
         */
        public final static String C2D_MESSAGE = "com.garvelin.permission.C2D_MESSAGE";
    }
}
