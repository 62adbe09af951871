/*
 * Checks that registration and unlock codes turn into Base58 text of a fixed length and back
 * without losing the label id or the secret bytes, and that damaged text is refused with
 * SerializeException. All cases share one label id, and re-encoding a decoded code must give the
 * same text again.
 */
package at.draverel.esl.core.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.esl.core.LabelId;
import at.draverel.toolkit.xml.SerializeException;

import org.junit.jupiter.api.Test;

class CodesTest {

    /**
     * Built once for the class; the helper below lets a static initializer use a parser that
     * throws a checked exception.
     */
    private static final LabelId LABEL = fromString("B3012345");

    /**
     * Rethrows SerializeException unchecked, because a static field initializer may not throw a
     * checked exception.
     */
    private static LabelId fromString(String text) {
        try {
            return LabelId.fromString(text);
        } catch (SerializeException exc) {
            throw new IllegalStateException(exc);
        }
    }

    @Test
    void registrationCodeRoundTripsInBothForms() throws Exception {
        // The second pin byte, 0xA2, is above 0x7F and so is negative as a Java byte.
        RegistrationCode code = new RegistrationCode(LABEL, Pin.fromBytes(new byte[] { 1, (byte) 0xA2, 3 }));
        // Both text forms must have the same fixed length and decode to the same label and pin.
        for (String text : new String[] { code.toBase58(), code.toBase58Alternative() }) {
            assertEquals(RegistrationCode.LENGTH, text.length());
            RegistrationCode read = RegistrationCode.fromBase58(text);
            assertEquals(LABEL, read.getLabelId());
            assertArrayEquals(code.getPin().toBytes(), read.getPin().toBytes());
        }
        assertEquals(code.toBase58(), RegistrationCode.fromBase58(code.toBase58()).toBase58());
    }

    @Test
    void unlockCodeRoundTrips() throws Exception {
        // Fills sixteen bytes with 0xF0 minus 7 per index: index 0 gives 0xF0 and index 15 gives
        // 240 - 105 = 135, or 0x87, so every byte is negative as a Java byte.
        byte[] puk = new byte[16];
        for (int i = 0; i < puk.length; i++) {
            puk[i] = (byte) (0xF0 - i * 7);
        }
        String text = new UnlockCode(LABEL, Puk.fromBytes(puk)).toBase58();
        assertEquals(UnlockCode.LENGTH, text.length());
        UnlockCode read = UnlockCode.fromBase58(text);
        assertEquals(LABEL, read.getLabelId());
        assertArrayEquals(puk, read.getPuk().toBytes());
        assertEquals(text, read.toBase58());
    }

    @Test
    void damagedCodesAreRefused() throws Exception {
        String text = new RegistrationCode(LABEL, Pin.fromBytes(new byte[] { 7, 8, 9 })).toBase58();
        // Picks whichever of 'x' and 'y' differs from the character at index 3, so the typo always
        // changes the text.
        char changed = text.charAt(3) == 'x' ? 'y' : 'x';
        String typo = text.substring(0, 3) + changed + text.substring(4);
        String swapped = text.substring(0, 2) + text.charAt(3) + text.charAt(2) + text.substring(4);
        assertThrows(SerializeException.class, () -> RegistrationCode.fromBase58(typo));
        // Equal characters would make the swapped text the same as the original, which must
        // decode.
        if (text.charAt(2) != text.charAt(3)) {
            assertThrows(SerializeException.class, () -> RegistrationCode.fromBase58(swapped));
        }
        assertThrows(SerializeException.class, () -> RegistrationCode.fromBase58(text.substring(1)));
        assertThrows(SerializeException.class, () -> RegistrationCode.fromBase58("0" + text.substring(1)));
        // a label id of no known label type
        String unknownType = new RegistrationCode(new LabelId(fromString("01000000").toAddress()),
                Pin.fromBytes(new byte[] { 7, 8, 9 })).toBase58();
        assertThrows(SerializeException.class, () -> RegistrationCode.fromBase58(unknownType));
    }
}
