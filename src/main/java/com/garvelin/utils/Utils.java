package com.garvelin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers that need no stored context: string checks, input validation, and a few
 * device lookups that take their context as an argument.
 */
public class Utils {

    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A whole user name: 1 to 16 ASCII letters, digits, '.' or '_'. The same rule HomeFragment
     * uses to tell a user-name search from a keyword.
     */
    private static final Pattern USER_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9._]{1,16}$");

    /**
     * Shortest accepted password, the same 4 characters LoginFragment checks before logging in.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;

    /**
     * Server time stamps are "yyyy-MM-dd HH:mm:ss" in UTC (see Message); local ones use the same
     * form so that they sort as text with the server's and can be sent back as sync cursors.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a string.
     */
    public static boolean isStringEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isStringEqualIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * True when s equals one of the candidates. A null s matches nothing.
     */
    public static boolean isStringOneOf(String s, String... candidates) {
        if (s == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (s.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims s, giving an empty string for null, so callers can use length() at once.
     */
    public static String safetrim(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isUserNameValid(String userName) {
        return userName != null && USER_NAME_PATTERN.matcher(userName).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * True for an upper-case ISO 3166 two-letter code such as "US". "us" is not accepted, which
     * is why ContextUtils.getCountryCode upper-cases before checking.
     */
    public static boolean isValidCountryCode(String countryCode) {
        return countryCode != null && Arrays.asList(Locale.getISOCountries()).contains(countryCode);
    }

    /**
     * The country's name in the device language, e.g. "JP" gives "Japan" in English. An unknown
     * code comes back as given.
     */
    public static String getLocalizedCountry(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }

    /**
     * Now, in UTC, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Whole days from now to the given server time, counting a started day as one: an expiry
     * 30 hours away gives 2, one already past gives 0 or less. A date that cannot be parsed gives
     * 0, which callers show as expired.
     */
    public static int numberOfDaysFromToday(String date) {
        Date then = ContextUtils.parseTime(date);
        if (then == null) {
            return 0;
        }
        long diff = then.getTime() - System.currentTimeMillis();
        if (diff > 0) {
            return (int) ((diff + DAY_IN_MILLIS - 1) / DAY_IN_MILLIS);
        }
        return (int) (diff / DAY_IN_MILLIS);
    }

    /**
     * A distance in metres as shown under a post: "850 m" below a kilometre, "1.2 km" above.
     */
    public static String getBetterDistance(int meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * dp to whole pixels at the screen's density, for views that have no context yet.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A builder for url, ready for more query parameters. With keepQuery false the url's own
     * query is dropped. Gives null for an empty url.
     */
    public static Uri.Builder getBuilderFromString(String url, boolean keepQuery) {
        if (isNullOrEmpty(url)) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (!keepQuery) {
            builder.clearQuery();
        }
        return builder;
    }

    /**
     * The distinct query parameter names of uri, in the order they first appear.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }

    /**
     * Keeps the digits of a phone number and a leading '+', so "+1 (555) 010-9999" gives
     * "+15550109999". Null stays null.
     */
    public static String sanitizePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every email address in the device's contacts, comma separated. Empty, never null, when
     * there are none.
     */
    public static String getContactEmails(Context context) {
        return joinContactData(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS, false);
    }

    /**
     * Every phone number in the device's contacts, sanitized and comma separated. Empty, never
     * null, when there are none.
     */
    public static String getContactMSISDNs(Context context) {
        return joinContactData(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER, true);
    }

    private static String joinContactData(Context context, Uri uri, String column, boolean phone) {
        Set<String> values = new LinkedHashSet<String>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, new String[] { column }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String value = c.getString(0);
                    if (phone) {
                        value = sanitizePhoneNumber(value);
                    }
                    if (!isNullOrEmpty(value)) {
                        values.add(value);
                    }
                }
            } finally {
                c.close();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * The phone's IMEI when the platform gives it out, else this install's id (Installation.id(),
     * the Android id or a stored random UUID), so the result is never empty once Installation
     * has its context.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                // Newer platforms refuse the IMEI to ordinary apps.
                Logger.w(Utils.class.getSimpleName(), "Device id not available: " + e);
            }
        }
        if (isNullOrEmpty(deviceId)) {
            deviceId = Installation.id();
        }
        return deviceId;
    }
}
