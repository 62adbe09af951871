/*
 * Builds a firmware image with a known info block at its end and serializes it to XML signed with
 * a private key from a test resource. It then loads the written file through FirmwareLoader. A
 * correctly signed file must come back with the same version, build, device type and image. The
 * same file with one character changed, or one signed with a freshly generated key, must be
 * refused with SerializeException. The Bouncy Castle provider is registered once before any test
 * runs.
 */
package at.draverel.esl.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.toolkit.FirmwareImage;
import at.draverel.toolkit.firmware.Firmware;
import at.draverel.toolkit.firmware.FirmwareXMLSerializer;
import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.xml.SerializeException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmware files signed with the test half of the project's key pair load; others are refused.
 */
class FirmwareLoaderTest {

    /**
     * Image length; the info fields below sit at offsets counted back from its end.
     */
    private static final int SIZE = 29696;

    @BeforeAll
    static void addProvider() {
        // as the access point programs do at start
        Security.addProvider(new BouncyCastleProvider());
    }

    private static Key testPrivateKey() throws Exception {
        try (InputStream in = FirmwareLoaderTest.class.getResourceAsStream("/firmware/licence.private.pem")) {
            // Strips the PEM header and footer lines and all whitespace, leaving only the Base64
            // body, which is then decoded as a PKCS#8 RSA private key.
            String pem = new String(in.readAllBytes()).replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    private static Firmware firmware() throws Exception {
        byte[] image = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Filler bytes: the product is cut to its low eight bits, so index 9 gives 279 - 256 =
            // 23.
            image[i] = (byte) (i * 31);
        }
        image[SIZE - 3] = 1; // info block version
        image[SIZE - 4] = 0x56; // version 2.2.6
        image[SIZE - 5] = 7; // device type
        // The build is stored low byte first: 0x01 * 256 + 0x2A = 256 + 42 = 298.
        image[SIZE - 15] = 0x2A; // build 298
        image[SIZE - 14] = 0x01;
        return new Firmware(new FirmwareImage(image));
    }

    private static Path write(Path directory, Firmware firmware, Key key) throws Exception {
        String xml = XMLContentProducerFactory.newInstance().toString(new FirmwareXMLSerializer().toXML(firmware, key));
        // Always the same file name, so a second write in one directory replaces the first.
        return Files.writeString(directory.resolve("firmware.xml"), xml);
    }

    @Test
    void loadsSignedFirmware(@TempDir Path directory) throws Exception {
        Firmware original = firmware();
        Firmware loaded = new FirmwareLoader().loadFirmware(write(directory, original, testPrivateKey()).toFile());
        assertEquals("2.2.6", loaded.getVersion().getVersionString());
        assertEquals(298, loaded.getVersion().getBuild());
        assertEquals(7, loaded.getDeviceType());
        assertEquals(original.getFirmwareImage(), loaded.getFirmwareImage());
    }

    @Test
    void refusesTamperedOrForeignFirmware(@TempDir Path directory) throws Exception {
        Path file = write(directory, firmware(), testPrivateKey());
        String xml = Files.readString(file);
        int middle = xml.length() / 2;
        // Replaces the middle character with 'A', or with 'B' if it already is 'A', so the file
        // really differs.
        char changed = xml.charAt(middle) == 'A' ? 'B' : 'A';
        Files.writeString(file, xml.substring(0, middle) + changed + xml.substring(middle + 1));
        FirmwareLoader loader = new FirmwareLoader();
        assertThrows(SerializeException.class, () -> loader.loadFirmware(file.toFile()));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Overwrites the tampered file, whose refusal was already checked; the key only has to
        // differ from the test key.
        Path foreign = write(directory, firmware(), generator.generateKeyPair().getPrivate());
        assertThrows(SerializeException.class, () -> loader.loadFirmware(foreign.toFile()));
    }
}
