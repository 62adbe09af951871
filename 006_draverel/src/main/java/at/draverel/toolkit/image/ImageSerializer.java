/*
 * Converts images to and from base64 text of an image file: writing always produces PNG, while
 * reading accepts any format ImageIO has a reader for. Every failure, including bad base64, comes
 * out as a SerializeException.
 */
package at.draverel.toolkit.image;

import at.draverel.toolkit.xml.SerializeException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Images as base64 text of their PNG file (or of any file format ImageIO reads).
 */
public class ImageSerializer {

    private ImageSerializer() {
    }

    public static String toBase64String(BufferedImage image) throws SerializeException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // ImageIO.write returns false rather than throwing when no writer takes the image.
            if (!ImageIO.write(image, "png", outputStream)) {
                throw new SerializeException("No PNG writer for the image");
            }
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException exc) {
            throw new SerializeException(exc);
        }
    }

    public static BufferedImage fromBase64String(String data) throws SerializeException {
        try {
            // The MIME decoder skips line breaks in the text, and trim drops surrounding white
            // space first.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.trim())));
            // ImageIO.read returns null when no reader recognises the bytes.
            if (image == null) {
                throw new SerializeException("The data is no image of a known format");
            }
            return image;
        } catch (IOException | IllegalArgumentException exc) {
            throw new SerializeException(exc);
        }
    }
}
