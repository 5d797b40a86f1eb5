// Stand-in for Crashlytics' Crashlytics kit: no crash reports are sent.
package com.crashlytics.android;

public class Crashlytics {
}
