/*
 * Pins three rules in Utils: the user name pattern, the four-character password minimum, and how
 * numberOfDaysFromToday counts whole days up to a server-style UTC timestamp.
 */
package com.garvelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Rules that sign-up, login and the subscription status screens rest on.
 */
public class UtilsTest {

    @Test
    public void userNameIsOneToSixteenLettersDigitsDotsOrUnderscores() {
        assertTrue(Utils.isUserNameValid("john.doe_1"));
        assertTrue(Utils.isUserNameValid("QL4d56d6"));
        assertFalse(Utils.isUserNameValid("john doe"));
        assertFalse(Utils.isUserNameValid("john@mail.example"));
        // Seventeen characters, one over the limit.
        assertFalse(Utils.isUserNameValid("abcdefghijklmnopq"));
    }

    @Test
    public void passwordNeedsFourCharacters() {
        assertFalse(Utils.isPasswordValid("abc"));
        assertTrue(Utils.isPasswordValid("abcd"));
    }

    @Test
    public void daysUntilExpiryCountStartedDays() {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = 60L * 60 * 1000;
        // 9 days and 12 hours ahead is expected to give 10, so a started day counts as a whole
        // one. The formatter writes the zone name, here UTC.
        assertEquals(10, Utils.numberOfDaysFromToday(server.format(new Date(System.currentTimeMillis() + 9 * 24 * hour + 12 * hour))));
        // A date two days past gives zero or less; only the sign is pinned.
        assertTrue(Utils.numberOfDaysFromToday(server.format(new Date(System.currentTimeMillis() - 2 * 24 * hour))) <= 0);
    }
}
