package at.draverel.esl.admin.platform.config;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.info.Info;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the running program is: its version info, service port and the versions of the platform
 * software below it. With extended info the kernel version is read from
 * the running system; the boot loader, boot script and busybox versions stay undefined where the
 * platform does not report them.
 */
public class RuntimeConfiguration {

    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(.*)");

    private final Info info;
    private final int port;
    private final Version kernelVersion;

    public RuntimeConfiguration(Info info, int port, boolean simulated, boolean parseExtendedInfo) throws InitializationException {
        if (info == null) {
            throw new InitializationException("No version info");
        }
        this.info = info;
        this.port = port;
        this.kernelVersion = parseExtendedInfo ? parseVersion(System.getProperty("os.version", "")) : Version.UNDEFINED;
    }

    static Version parseVersion(String text) {
        Matcher matcher = VERSION_PATTERN.matcher(text.trim());
        if (!matcher.matches()) {
            return Version.UNDEFINED;
        }
        String patch = matcher.group(3);
        String build = matcher.group(4).replaceFirst("^[-.]", "");
        return new Version((byte) Integer.parseInt(matcher.group(1)), (byte) Integer.parseInt(matcher.group(2)),
                (byte) (patch != null ? Integer.parseInt(patch) : 0), build);
    }

    public Info getInfo() {
        return info;
    }

    public int getPort() {
        return port;
    }

    public Version getKernelVersion() {
        return kernelVersion;
    }

    public Version getBootLoaderVersion() {
        return Version.UNDEFINED;
    }

    public Version getBootScriptVersion() {
        return Version.UNDEFINED;
    }

    public Version getBusyboxVersion() {
        return Version.UNDEFINED;
    }
}
