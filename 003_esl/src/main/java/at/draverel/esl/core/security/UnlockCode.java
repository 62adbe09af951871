/*
 * Converts between a label id plus PUK and a 30-character Base58 text code whose last character is
 * a checksum over the first 29. fromBase58 checks the length, the checksum, the decoding and the
 * single fixed leading byte in that order, then splits out the PUK and the address. toBase58
 * writes the leading byte, the PUK and the address in the same order.
 */
package at.draverel.esl.core.security;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.Base58;
import at.draverel.toolkit.xml.SerializeException;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class UnlockCode {

    public static final int LENGTH = 30;

    public static final int LENGTH_WITHOUT_CHECKSUM = LENGTH -1;

    private static final byte[] PADDING = new byte[]
            {
                    127
            };

    private final LabelId labelId;

    private final Puk puk;

    public static UnlockCode fromBase58(String encodedWithChecksum) throws SerializeException {
        if (encodedWithChecksum.length() != LENGTH)
            throw new SerializeException("Invalid unlock code length");

        // The length check above guarantees 29 characters here and a checksum character at index
        // 29.
        String encoded = encodedWithChecksum.substring(0, LENGTH_WITHOUT_CHECKSUM);
        char checksum = encodedWithChecksum.charAt(LENGTH-1);

        if (Base58.calculateCheckSum(encoded) != checksum)
            throw new SerializeException("Invalid checksum");

        byte[] decoded = Base58.decode(encoded);

        if (decoded == null) {
            throw new SerializeException("Unlock code contains illegal characters");
        }

        // Layout: padding byte, 16-byte PUK, 4-byte label address
        byte padding = decoded[0];
        if (padding != PADDING[0])
            throw new SerializeException("Not a valid unlock code (wrong padding");

        // Bytes 1 to 16 become the PUK and bytes 17 to 20 the address, matching the order in which
        // toBase58 concatenates them.
        Puk puk = Puk.fromBytes(Arrays.copyOfRange(decoded, 1, 17));
        LabelId labelId = new LabelId(Address.fromByteArray(Arrays.copyOfRange(decoded, 17, 21)));
        labelId.validate();

        return new UnlockCode(labelId, puk);
    }

    public UnlockCode(LabelId labelId, Puk puk) {
        this.labelId = labelId;
        this.puk = puk;
    }

    public LabelId getLabelId() {
        return labelId;
    }

    public Puk getPuk() {
        return puk;
    }

    public String toBase58() {
        // The PUK bytes come first, then the address, and the padding byte is prepended
        // afterwards.
        byte[] input = ArrayUtils.addAll(puk.toBytes(), labelId.toAddress().toByteArray());
        input = ArrayUtils.addAll(PADDING, input);

        return Base58.encodeWithChecksum(input);
    }

    public String toString() {
        return toBase58();
    }
}
