/*
 * Fixed blink intervals; for a blinking LED, LedProcessBuilder appends the interval's number after
 * the control executable's path.
 */
package at.draverel.toolkit.appliance.led;

public enum LedBlinkingInterval {

    OFF(-1),

    SLOW(2000),

    FAST(200);

    private LedBlinkingInterval(long blinkingInterval){
        this.blinkingInterval = blinkingInterval;
    }

    public long getBlinkingInterval(){
        return this.blinkingInterval;
    }

    private final long blinkingInterval;
}
