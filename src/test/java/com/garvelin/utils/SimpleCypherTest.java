package com.garvelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The stored password is encrypted under the installation id and only that id gives it back.
 */
public class SimpleCypherTest {

    @Test
    public void roundTripWithSameKey() throws Exception {
        String stored = SimpleCypher.encrypt("9774d56d682e549c", "s3cret pass");
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", SimpleCypher.decrypt("9774d56d682e549c", stored));
    }

    @Test
    public void wrongKeyFails() throws Exception {
        String stored = SimpleCypher.encrypt("9774d56d682e549c", "s3cret pass");
        try {
            String clear = SimpleCypher.decrypt("0000000000000000", stored);
            fail("decrypted with the wrong key: " + clear);
        } catch (Exception expected) {
            // ApplicationSessionStore.getPassword logs this and returns null
        }
    }
}
