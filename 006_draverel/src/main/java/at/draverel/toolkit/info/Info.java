/*
 * Loads release information from the /info.xml resource found through a given class. The root
 * element's version attribute is parsed into a Version, and the build attribute is added to it as
 * a number. A missing resource raises InitializationException, and a version or build that does
 * not parse raises SerializeException.
 */
package at.draverel.toolkit.info;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.w3c.dom.Element;

/**
 * Release information of the programs, read from the resource /info.xml shipped with them:
 * {@code <info version="1.0.0" build="1"/>}.
 */
public class Info {

    static final String RESOURCE = "/info.xml";

    private final Version version;

    public Info(Version version) {
        this.version = version;
    }

    /**
     * Reads the info resource through the class loader of the given class.
     */
    public static Info load(Class<?> clazz) throws IOException, URISyntaxException, SerializeException,
            InitializationException {
        // The try-with-resources block closes the stream on every path out.
        try (InputStream inputStream = clazz.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (inputStream == null) {
                throw new InitializationException("Resource %s not found", RESOURCE);
            }
            Element root = new XMLToolkit().getDocumentRootFromInputStream(inputStream);
            // A missing attribute reads as an empty string, which is why an empty build counts as
            // 0.
            String build = root.getAttribute("build");
            try {
                Version version = Version.fromString(root.getAttribute("version"));
                return new Info(new Version(version, build.isEmpty() ? 0 : Integer.parseInt(build)));
            } catch (IllegalArgumentException exc) {
                throw new SerializeException(exc);
            }
        }
    }

    public Version getVersion() {
        return version;
    }
}
