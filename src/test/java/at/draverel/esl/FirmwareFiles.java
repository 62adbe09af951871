/*
 * Builds a firmware update document for the web service tests. A zero-filled image with two info
 * bytes set is wrapped in Firmware, signed by FirmwareXMLSerializer with an RSA key read from a
 * class path resource, and written out as UTF-8 XML. deleteUploaded removes what an upload leaves
 * in the working directory.
 */
package at.draverel.esl;

import at.draverel.toolkit.FirmwareImage;
import at.draverel.toolkit.firmware.Firmware;
import at.draverel.toolkit.firmware.FirmwareXMLSerializer;
import at.draverel.toolkit.http.XMLContentProducerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Firmware files signed with the test half of the project's key pair.
 */
final class FirmwareFiles {

    private static final int SIZE = 29696;

    private FirmwareFiles() {
    }

    static byte[] signedFirmwareXml() throws Exception {
        byte[] image = new byte[SIZE];
        image[SIZE - 3] = 1; // info block version
        image[SIZE - 4] = 0x56; // version 2.2.6
        String xml = XMLContentProducerFactory.newInstance().toString(new FirmwareXMLSerializer().toXML(new Firmware(new FirmwareImage(image)), privateKey()));
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static PrivateKey privateKey() throws Exception {
        try (InputStream in = FirmwareFiles.class.getResourceAsStream("/firmware/licence.private.pem")) {
            // The header and footer lines and all whitespace are stripped so that only the base64
            // body remains. That body is decoded as a PKCS#8 RSA private key.
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    /**
     * The web service keeps an uploaded firmware in firmware/fw_upload.xml of the working directory.
     */
    static void deleteUploaded() {
        File uploaded = new File("firmware/fw_upload.xml");
        uploaded.delete();
        // File.delete removes a directory only when it is empty, so the folder stays if anything
        // else is in it.
        uploaded.getParentFile().delete();
    }
}
