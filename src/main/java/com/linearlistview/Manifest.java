/*
 * Declares one string constant naming a permission, nested under a permission class.
 */
package com.linearlistview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garvelin.permission.C2D_MESSAGE";
    }
}
