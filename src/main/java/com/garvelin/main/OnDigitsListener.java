/*
 * Declares an empty listener interface that has no methods to implement.
 */
package com.garvelin.main;

public interface OnDigitsListener{
}
