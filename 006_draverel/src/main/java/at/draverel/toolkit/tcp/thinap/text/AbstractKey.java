package at.draverel.toolkit.tcp.thinap.text;

/**
 * A header a text packet must carry. Each packet class numbers its keys in declaration order.
 */
public abstract class AbstractKey {

    private final String key;

    final int idx;

    protected AbstractKey(String key) {
        this.key = key;
        this.idx = getNextIdx();
    }

    public String getKey() {
        return key;
    }

    public abstract int getNextIdx();
}
