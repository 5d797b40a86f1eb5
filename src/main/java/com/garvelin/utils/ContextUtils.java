/*
 * Static helpers that answer device and environment questions through one stored application
 * Context: foreground state, accounts, telephony, country and language, screen size, network,
 * clipboard, unit conversion and relative-time strings. setApplicationContext must run before any
 * method that calls into that context, and it also switches the two shared date formats to UTC.
 * parseTime, getSharedTime, getBetterTime and getCurrentUTCTime share those formats under one
 * lock. The detected country code and the debug operator override are kept in DeviceStore.
 */
package com.garvelin.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.garvelin.framework.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ContextUtils {

    /**
     * Process-wide context set through setApplicationContext; methods that call into it throw a
     * NullPointerException while it is still null.
     */
    private static Context applicationContext;
    /**
     * Guards both SimpleDateFormat instances, which keep mutable parse state and cannot be shared
     * across threads without a lock.
     */
    private static final Object dateFormatLock = new Object();
    /**
     * Primary format with a trailing zone name; both formats use UTC only after initDateTimeFormat
     * runs, and the JVM default zone before that.
     */
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
    /**
     * Fallback format with no zone field, for timestamps whose zone text was stripped.
     */
    private static final SimpleDateFormat mPreHCDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    public static void setApplicationContext(Context context) {
        applicationContext = context;
        // Doing the UTC setup here means a single call prepares both the context and the date
        // formats.
        initDateTimeFormat();
    }

    // INTERNAL
    // Application context must be set through 'setApplicationContext' before
    // using this method or this class.
    private static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isAppForground() {

        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Processes are matched by this app's uid, so any of the app's processes at foreground
            // importance makes the result true.
            if (info.uid == getApplicationContext().getApplicationInfo().uid) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Turns a server timestamp into locale-aware relative text; empty or unparseable input gives
     * an empty string, not an exception.
     */
    @SuppressWarnings("deprecation")
    public static String getSharedTime(String aTime) {
        if (Utils.isNullOrEmpty(aTime)) {
            return new String();
        }
        Date dTime = parseTime(aTime);
        if (dTime == null) {
            return new String();
        }
        // Formats against the current time using the context's locale; the true argument asks for
        // the preposition form when an absolute date is returned.
        String ret = DateUtils.getRelativeTimeSpanString(getApplicationContext(), dTime.getTime(), true).toString();
        return ret;
    }

    static Date parseTime(String aTime) {
        synchronized (dateFormatLock) {
            Date result = null;
            try {
                // First attempt expects a zone suffix such as UTC, read by the format's z field.
                result = mDateFormat.parse(aTime);
            } catch (ParseException pe) {
                try {
                    // On failure, a literal UTC is removed and the text is reparsed without a
                    // zone, so it is read in the fallback format's zone; text that still fails
                    // gives null.
                    String hcTime = aTime.replace("UTC", "").trim();
                    result = mPreHCDateFormat.parse(hcTime);
                } catch (ParseException e) {
                    result = null;
                }
            }
            return result;
        }
    }

    public static String getPrimaryEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            // Returns the first matching account in AccountManager order, so which address counts
            // as primary depends on that order.
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;

                // attempt to return the account found on the device
                return possibleEmail;
            }
        }

        // No email address on device - return null.
        return null;
    }

    public static ArrayList<String> getDeviceEmailAccounts() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        ArrayList<String> emails = new ArrayList<String>();
        for (Account account : accounts) {
            // Only account names shaped like an email address are collected; an empty list means
            // none matched.
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails;
    }

    public static String getTelephoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr == null) {
            return null;
        } else {
            // getLine1Number may give null or empty text; only an all-digit number is returned, so
            // one with a leading '+', spaces or dashes yields null.
            String telephoneNumber = tMgr.getLine1Number();

            // Validate.
            if (Utils.isNullOrEmpty(telephoneNumber) || !telephoneNumber.matches("[0-9]+")) {
                return null;
            }

            return telephoneNumber;
        }
    }

    public static String getSimOperator() {
        // A non-empty debug operator value stored in DeviceStore overrides the SIM value.
        String simOperator = DeviceStore.getDebugMCCMNC();
        if (!Utils.isNullOrEmpty(simOperator)) {
            return simOperator;
        } else {
            TelephonyManager tMgr = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr == null) {
                return null;
            } else {
                // CDMA phones get null instead of the SIM operator string.
                if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    return null;
                } else {
                    return tMgr.getSimOperator();
                }
            }
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An integer value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(Context context, int dp) {
        // Uses the given context, or the stored one when it is null; if its Resources are null it
        // sleeps 500 ms once and reads them again. The value is scaled by display density and
        // rounded, so at density 1.5, 3 dp is 4.5 and rounds to 5.
        Resources r = null;
        if (context == null) {
            if ((r = getApplicationContext().getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    // An interrupt is logged, and the finally block still rereads the resources.
                    Logger.logException(ie);
                } finally {
                    r = getApplicationContext().getResources();
                }
            }
        } else {
            if ((r = context.getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logger.logException(ie);
                } finally {
                    r = context.getResources();
                }
            }
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));

    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert
     *                into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device
     * density
     */
    public static float convertDpToPixel(Context context, float dp) {
        // Same resource lookup as the int overload but unrounded, so 3 dp at density 1.5 stays
        // 4.5.
        Resources r = null;
        if (context == null) {
            if ((r = getApplicationContext().getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logger.logException(ie);
                } finally {
                    r = getApplicationContext().getResources();
                }
            }
        } else {
            if ((r = context.getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logger.logException(ie);
                } finally {
                    r = context.getResources();
                }
            }
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

    }

    /**
     * This method converts sp unit to equivalent pixels, depending on device density.
     *
     * @param sp      A value in sp (scale independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A integer value to represent px equivalent to sp depending on device density
     */
    public static int convertSpToPixel(Context context, int sp) {
        // Same lookup as the dp methods, but COMPLEX_UNIT_SP scales by scaledDensity, which
        // includes the user's font size setting; with scaledDensity 2.3, 10 sp rounds to 23 px.
        Resources r = null;
        if (context == null) {
            if ((r = getApplicationContext().getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logger.logException(ie);
                } finally {
                    r = getApplicationContext().getResources();
                }
            }
        } else {
            if ((r = context.getResources()) == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logger.logException(ie);
                } finally {
                    r = context.getResources();
                }
            }
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics()));

    }

    public static String getCountryCode() {
        // A cached DeviceStore value that passes validation is returned at once, and nothing is
        // written back.
        String result = DeviceStore.getCountryCode();
        boolean success = !Utils.isNullOrEmpty(result) && Utils.isValidCountryCode(result);
        if (!success) {
            try {
                // 1. Try telephony manager.
                TelephonyManager tm = (TelephonyManager) getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {
                    // Tries the SIM's country, then the network's; each must be non-empty and pass
                    // Utils.isValidCountryCode before it is returned.
                    result = tm.getSimCountryIso().toUpperCase();
                    success = !Utils.isNullOrEmpty(result) && Utils.isValidCountryCode(result);
                    if (success) {
                        Logger.i(ContextUtils.class.getSimpleName(),
                                "Used TelephonyManager.getSimCountryIso(): Country code is " + result);
                        return result;
                    }

                    result = tm.getNetworkCountryIso().toUpperCase();
                    success = !Utils.isNullOrEmpty(result) && Utils.isValidCountryCode(result);
                    if (success) {
                        Logger.i(ContextUtils.class.getSimpleName(),
                                "Used TelephonyManager.getNetworkCountryIso(): Country code is " + result);
                        return result;
                    }
                }

                // 2. Try locale country.
                result = getApplicationContext().getResources().getConfiguration().locale.getCountry().toUpperCase();
                // The app's resource locale is validated the same way; it can differ from the JVM
                // default used next.
                success = !Utils.isNullOrEmpty(result) && Utils.isValidCountryCode(result);
                if (success) {
                    Logger.i(ContextUtils.class.getSimpleName(),
                            "Used locale.getCountry(): Country code is " + result);
                    return result;
                } else {
                    // 3. Try locale country from default.
                    result = Locale.getDefault().getCountry().toUpperCase();
                    // The JVM default country is kept without validation and may be empty.
                    Logger.i(ContextUtils.class.getSimpleName(),
                            "Used Locale.getDefault(): Country code is " + result);
                }
            } finally {
                // Caches whatever value was reached, including the unvalidated fallback, and still
                // runs if a lookup throws; later calls reuse it only if it passes validation.
                DeviceStore.setCountryCode(result);
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static void copyContent(String aContent) {
        try {
            // Get clipboard service using appropriate versions of the Android API.
            if (Utils.hasHoneycomb()) {
                // When Utils.hasHoneycomb() is true, the content ClipboardManager is used;
                // otherwise the older text-only android.text.ClipboardManager.
                ClipboardManager newClipboardManager = (ClipboardManager) getApplicationContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                newClipboardManager.setPrimaryClip(ClipData.newPlainText(null, aContent));
            } else {
                android.text.ClipboardManager oldClipboard = (android.text.ClipboardManager) getApplicationContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                oldClipboard.setText(aContent);
            }

            // Inform the user that they've copied text with a toast.
            final Toast toast = Toast.makeText(getApplicationContext(),
                    getApplicationContext().getResources().getString(R.string.clipboard, aContent), Toast.LENGTH_SHORT);
            // The toast text is R.string.clipboard formatted with the copied content, shown
            // through the application context.
            toast.show();
        } catch (IllegalStateException e) {
            // Clipboard access may fail. Catch failure here.
            Log.w("ContextUtils", "IllegalStateException raised when accessing clipboard.");
        }
    }

    public static String getLocale() {
        // Language comes from the app's resource configuration, then the JVM default, then "en".
        String locale = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if (Utils.isNullOrEmpty(locale)) {
            locale = Locale.getDefault().getLanguage();
        }
        if (Utils.isNullOrEmpty(locale)) {
            locale = "en";
        }

        // Chinese gets a script suffix from the country: CN gives "zh-Hans", and any other
        // country, such as TW, gives "zh-Hant".
        if (locale.equalsIgnoreCase("zh")) {
            // Account for Chinese simplified vs. Chinese traditional.
            String country = getApplicationContext().getResources().getConfiguration().locale.getCountry();
            if (country.equalsIgnoreCase("cn")) {
                locale = locale + "-Hans";
            } else {
                locale = locale + "-Hant";
            }
        }
        return locale;
    }

    public static int DisplayType() {
        DisplayMetrics m = getApplicationContext().getResources().getDisplayMetrics();
        // Returns the density in dpi, for example 320 on an xhdpi screen, not a type code.
        return m.densityDpi;
    }

    public static String getBetterTime(String aDate) {
        if (Utils.isNullOrEmpty(aDate)) {
            return new String();
        }
        // Unparseable text becomes a null Date, which the Date overload turns into an empty
        // string.
        Date dTime = parseTime(aDate);
        return getBetterTime(dTime);
    }

    public static String getBetterTime(Date date) {
        if (date == null) {
            return new String();
        }
        long timeAsLong = date.getTime();
        try {
            // At second resolution the platform gives text such as "5 mins ago", which the checks
            // below shorten.
            CharSequence betterTimeChar = DateUtils.getRelativeTimeSpanString(timeAsLong, System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            if (betterTimeChar == null) {
                return new String();
            }
            String pastTime = betterTimeChar.toString();
            String time = pastTime;
            // Shortens English unit phrases: "5 mins ago" becomes "5m" and "1 hour ago" becomes
            // "1h".
            if (pastTime.contains(" sec ago") || pastTime.contains(" secs ago")) {
                time = pastTime.replaceAll(" secs? ago", "s");
            }
            if (pastTime.contains(" min ago") || pastTime.contains(" mins ago")) {
                time = pastTime.replaceAll(" mins? ago", "m");
            }
            if (pastTime.contains(" hour ago") || pastTime.contains(" hours ago")) {
                time = pastTime.replaceAll(" hours? ago", "h");
            }
            // Day spans are reformatted at week resolution and returned as the platform gives
            // them, with no shortening.
            if (pastTime.contains(" day ago") || pastTime.contains(" days ago")) {
                betterTimeChar = DateUtils.getRelativeTimeSpanString(timeAsLong, System.currentTimeMillis(),
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                if (betterTimeChar == null) {
                    return new String();
                }
                pastTime = betterTimeChar.toString();
                time = pastTime;

                // If time gets to 'in xyz' format, happens in future past epoch,
                // then just replace it with 0s.
            }
            if (pastTime.startsWith("in ")) {
                time = "0s";
            }
            return time;
        } catch (NullPointerException e) {
            // A NullPointerException raised while formatting also yields an empty string.
            return new String();
        }

    }

    public static void initDateTimeFormat() {
        synchronized (dateFormatLock) {
            // From here on both formats parse and print in UTC; setApplicationContext calls this.
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            mPreHCDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    public static String getCurrentUTCTime() {
        synchronized (dateFormatLock) {
            // Prints in the primary pattern, so parseTime can read the result back directly.
            return mDateFormat.format(new Date());
        }
    }

    @SuppressLint("NewApi")
    public static int getScreenWidth() {
        int x = 0;
        WindowManager manager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // API 13 and up read the size through Display.getSize; older releases use getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = manager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            x = size.x;
        } else {
            Display display = manager.getDefaultDisplay();
            x = display.getWidth();// deprecated
        }
        return x;
    }

    @SuppressLint("NewApi")
    public static int getScreenHeight() {
        int y = 0;
        WindowManager manager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);

        // Same version split as getScreenWidth, reading the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = manager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            y = size.y;
        } else {
            Display display = manager.getDefaultDisplay();
            y = display.getHeight();// deprecated
        }
        return y;
    }

    public static String getDeviceId() {
        return Utils.getDeviceId(applicationContext);
    }

    public static String getQuickLoginUserName() {
        // Builds "QL" plus the six characters at indexes 6 to 11 of the device id, an
        // eight-character name; an id shorter than 12 characters throws
        // StringIndexOutOfBoundsException.
        return "QL" + Utils.getDeviceId(applicationContext).substring(6, 12);
    }

    public static boolean isNetworkConnect() {
        ConnectivityManager connManager = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only the mobile network, so a connection over Wi-Fi alone returns false here;
        // isWifiConnect covers that case.
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without mobile radio report no network info.
        return mobile != null && mobile.isConnected();
    }

    public static boolean isWifiConnect() {
        ConnectivityManager connManager = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // False when the device reports no Wi-Fi info or Wi-Fi is not connected.
        return mWifi != null && mWifi.isConnected();
    }

}
