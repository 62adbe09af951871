package at.draverel.esl.wireless;

/**
 * How the access point received a label's reply.
 */
public class RxMetrics {

    private final int rssi;

    private final int lqi;

    public RxMetrics(int rssi, int lqi) {
        this.rssi = rssi;
        this.lqi = lqi;
    }

    public int getRssi() {
        return rssi;
    }

    public int getLqi() {
        return lqi;
    }
}
