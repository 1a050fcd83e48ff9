/*
 * Checks under Robolectric that AesStringCipher and CommonUtils encrypt and decrypt strings both
 * ways. It also checks how the join, split and fill helpers of CommonUtils answer empty, null, bad
 * and over-long input.
 */
package com.valtetor.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtetor.library.crypto.AesStringCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilsTest {

    @Test
    public void aesStringCipherRoundTripsAndRefusesAWrongPassword() throws Exception {
        String encrypted = AesStringCipher.encrypt("secret", "5|3|0");
        // The encrypted text has three parts separated by ']'.
        assertEquals(3, encrypted.split("]").length);
        // Encrypting the same text twice must give different results, yet each result decrypts
        // back.
        assertNotEquals(encrypted, AesStringCipher.encrypt("secret", "5|3|0"));
        assertEquals("5|3|0", AesStringCipher.decrypt("secret", encrypted));
        AesStringCipher cipher = new AesStringCipher("secret");
        String first = cipher.encrypt(42);
        assertNotEquals(first, cipher.encrypt(42));
        assertEquals("42", AesStringCipher.decrypt("secret", first));
        // A wrong password passes if decrypt either gives another text or throws
        // BadPaddingException; any other exception fails the test.
        try {
            assertNotEquals("5|3|0", AesStringCipher.decrypt("other", encrypted));
        } catch (javax.crypto.BadPaddingException expected) {
            // the usual answer to a wrong password
        }
    }

    @Test
    public void legacyEncryptionGivesTheSameResultForTheSamePassword() throws Exception {
        String once = CommonUtils.encrypt("key", "sp13");
        // Unlike AesStringCipher, CommonUtils.encrypt gives the same output for the same key and
        // text.
        assertEquals(once, CommonUtils.encrypt("key", "sp13"));
        assertNotEquals(once, CommonUtils.encrypt("other key", "sp13"));
        assertEquals("sp13", CommonUtils.decrypt("key", once));
        assertNull(CommonUtils.encrypt("key", null));
    }

    @Test
    public void joinSplitAndFillHandleTheirEdgeCases() {
        assertEquals("1|2|3", CommonUtils.joinInts(new int[]{1, 2, 3}));
        assertEquals("", CommonUtils.joinInts(new int[0]));
        assertNull(CommonUtils.joinInts(null));
        assertEquals("true,false", CommonUtils.joinBooleans(new boolean[]{true, false}, ','));

        assertArrayEquals(new int[]{1, 2, 3}, CommonUtils.splitInts("1|2|3"));
        // Empty text and a non-number both give null, not an empty or partial array.
        assertNull(CommonUtils.splitInts(""));
        assertNull(CommonUtils.splitInts("1|x"));

        int[] ints = new int[3];
        assertTrue(CommonUtils.fillInts("4|5", ints));
        // When there are fewer values than slots, the remaining slots keep what they held.
        assertArrayEquals(new int[]{4, 5, 0}, ints);
        assertFalse(CommonUtils.fillInts("4|y", ints));
        assertFalse(CommonUtils.fillInts(null, ints));

        boolean[] flags = {false, true, false};
        // Parsing ignores case, and the third flag keeps its false.
        assertTrue(CommonUtils.fillBooleans("TRUE|false", flags));
        assertArrayEquals(new boolean[]{true, false, false}, flags);
        // A null text fills nothing and still reports success, while a null array or more values
        // than slots report failure.
        assertTrue(CommonUtils.fillBooleans(null, flags));
        assertFalse(CommonUtils.fillBooleans("true", null));
        assertFalse(CommonUtils.fillBooleans("true|true|true|true", flags));
    }
}
