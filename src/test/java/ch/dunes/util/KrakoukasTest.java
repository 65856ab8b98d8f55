/*
 * Tests that Krakoukas packs a date and twelve integers into a key string bound to a validator
 * word, and that unkrakoukas gives the values back. The same test checks that a key is refused
 * when read with another validator or with one character changed. A second test checks that
 * packing is refused for a date in the past.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class KrakoukasTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Builds a 15-slot array with the date in slot 0 and integers in slots 1 to 12, for example
     * 301 in slot 3 and 2 in slot 4; slots 13 and 14 stay null.
     */
    private static Object[] values(Date date) {
        Object[] values = new Object[15];
        values[0] = date;
        for (int i = 1; i <= 12; i++) {
            values[i] = i == 4 ? 2 : 100 * i + 1;
        }
        return values;
    }

    @Test
    void keyDecodesWithItsValidator() throws Exception {
        Date expiry = new Date(System.currentTimeMillis() + 30 * DAY);
        String key = Krakoukas.krakoukas(values(expiry), "dunes");

        Object[] decoded = Krakoukas.unkrakoukas(key, "dunes");
        long decodedDate = ((Date) decoded[0]).getTime();
        // The decoded date must be later than the expiry but no more than one day later, so the
        // expiry itself would fail.
        assertTrue(decodedDate > expiry.getTime() && decodedDate <= expiry.getTime() + DAY, decoded[0].toString());
        for (int i = 1; i <= 12; i++) {
            // Decoded numbers come back as Long, so each Integer is widened before comparing.
            assertEquals(((Integer) values(expiry)[i]).longValue(), decoded[i]);
        }

        assertThrows(InvalidKeyException.class, () -> Krakoukas.unkrakoukas(key, "other"));
        char c = key.charAt(7);
        // Moves the eighth character to the next base-36 digit in upper case, for example '7' to
        // '8' or 'A' to 'B'; 'Z' has no next digit, so it becomes 'Y'.
        String altered = key.substring(0, 7) + (c == 'Z' ? 'Y' : Character.toUpperCase(Character.forDigit(Character.digit(c, 36) + 1, 36))) + key.substring(8);
        assertThrows(InvalidKeyException.class, () -> Krakoukas.unkrakoukas(altered, "dunes"));
    }

    @Test
    void pastDateIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> Krakoukas.krakoukas(values(new Date(System.currentTimeMillis() - DAY)), "dunes"));
    }
}
