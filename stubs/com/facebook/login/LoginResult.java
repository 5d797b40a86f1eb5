// Stand-in for the Facebook Android SDK's LoginResult.
package com.facebook.login;

public class LoginResult {
}
