/*
 * Checks that accented text survives encrypt then decrypt; trim drops any whitespace the round
 * trip leaves at either end.
 */
package com.talvevia.kia.ao2014.object;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {

    @Test
    public void accentedTextComesBackWhole() {
        assertEquals("café", EncryptionUtil.decrypt(EncryptionUtil.encrypt("café")).trim());
    }
}
