/*
 * Converts between a label id plus PIN and an 11-character Base58 text code whose last character
 * is a checksum over the first ten. fromBase58 checks the length, then the checksum, then the
 * decoding and the leading byte, and only then splits out the PIN and the address. toBase58 and
 * toBase58Alternative build the same byte order in reverse and differ only in the leading byte,
 * and fromBase58 accepts either one.
 */
package at.draverel.esl.core.security;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.Base58;
import at.draverel.toolkit.xml.SerializeException;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class RegistrationCode {

    public static final int LENGTH = 11;

    public static final int LENGHT_WITHOUT_CHECKSUM = LENGTH -1;

    /**
     * Leading byte written by toBase58; fromBase58 accepts this value or PADDING_ALTERNATE.
     */
    private static final byte[] PADDING = new byte[]
            {
                    2
            };

    private static final byte[] PADDING_ALTERNATE = new byte[]
            {
                    3
            };

    private final LabelId labelId;

    private final Pin pin;

    public static RegistrationCode fromBase58(String encodedWithChecksum) throws SerializeException {
        // The length check comes first so that the substring and charAt below always find ten
        // characters plus a checksum character.
        if (encodedWithChecksum.length() != LENGTH)
            throw new SerializeException("Invalid registration code length");

        String encoded = encodedWithChecksum.substring(0, LENGTH-1);
        char checksum = encodedWithChecksum.charAt(LENGTH-1);

        // The checksum is compared on the ten-character text before any decoding happens.
        if (Base58.calculateCheckSum(encoded) != checksum)
            throw new SerializeException("Invalid checksum");

        byte[] decoded = Base58.decode(encoded);
        if (decoded == null) {
            throw new SerializeException("Registration code contains illegal characters");
        }
        // Layout: padding byte, 3-byte PIN, 4-byte label address
        byte padding = decoded[0];
        if (padding != PADDING[0] && padding != PADDING_ALTERNATE[0])
            throw new SerializeException("Not a valid registration code (wrong padding");

        // Bytes 1 to 3 become the PIN and bytes 4 to 7 the address; toBase58 must keep this order.
        Pin pin = Pin.fromBytes(Arrays.copyOfRange(decoded, 1, 4));
        LabelId labelId = new LabelId(Address.fromByteArray(Arrays.copyOfRange(decoded, 4, 8)));
        labelId.validate();

        return new RegistrationCode(labelId, pin);
    }

    /**
     * Stores both values as given without checks; RegistrationCodeCsvImport passes a null PIN for
     * plain label ids.
     */
    public RegistrationCode(LabelId labelId, Pin pin) {
        this.labelId = labelId;
        this.pin = pin;
    }

    public LabelId getLabelId() {
        return labelId;
    }

    public Pin getPin() {
        return pin;
    }

    public String toBase58() {
        byte[] input = ArrayUtils.addAll(pin.toBytes(), labelId.toAddress().toByteArray());
        input = ArrayUtils.addAll(PADDING, input);

        return Base58.encodeWithChecksum(input);
    }

    public String toBase58Alternative() {
        byte[] input = ArrayUtils.addAll(pin.toBytes(), labelId.toAddress().toByteArray());
        input = ArrayUtils.addAll(PADDING_ALTERNATE, input);

        return Base58.encodeWithChecksum(input);
    }

    public String toString() {
        return toBase58();
    }
}
