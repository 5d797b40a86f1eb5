/*
 * Lets a component receive window focus changes, in the shape of Activity.onWindowFocusChanged.
 */
package com.garvelin.interfaces;

public interface IOnFocusListenable
{
    void onWindowFocusChanged(boolean hasFocus);
}
