/*
 * Value object for one LED: which LED, its state and its blink interval, set only by the
 * constructors. equals and hashCode both use all three fields, so statuses that differ only in
 * interval are unequal. LedProcessBuilder reads the unchanged LED's state and interval from these
 * objects.
 */
package at.draverel.toolkit.appliance.led;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LedStatus {

    public LedStatus(LedType ledType, LedState ledState, LedBlinkingInterval ledBlinkingInterval){
        this.ledType = ledType;
        this.ledState = ledState;
        this.ledBlinkingInterval = ledBlinkingInterval;
    }

    /**
     * Defaults the interval to OFF, which toString then leaves out.
     */
    public LedStatus(LedType ledType, LedState ledState){
        this(ledType, ledState, LedBlinkingInterval.OFF);
    }

    public LedType getLedType() {
        return this.ledType;
    }

    public LedState getLedState() {
        return this.ledState;
    }

    public LedBlinkingInterval getLedBlinkingInterval() {
        return ledBlinkingInterval;
    }

    @Override
    public int hashCode(){
        // Uses the same three fields as equals, so equal statuses always get equal hash codes.
        return new HashCodeBuilder(13, 37).append(this.ledType).append(this.ledState).append(this.ledBlinkingInterval).toHashCode();
    }

    @Override
    public boolean equals(Object object){

        if(object == null)
            return false;

        if(!(object instanceof LedStatus))
            return false;

        if(object == this)
            return true;

        LedStatus rhs = (LedStatus) object;

        return new EqualsBuilder().append(this.ledType, rhs.ledType).append(this.ledState, rhs.ledState).append(this.ledBlinkingInterval, rhs.ledBlinkingInterval).isEquals();
    }

    @Override
    public String toString(){
        // The interval appears only when it is not OFF: "TOP, BLINKING, FAST" versus "BOTTOM, ON".
        return String.format("%s, %s%s", this.ledType, this.ledState, this.ledBlinkingInterval == LedBlinkingInterval.OFF ? "" : ", " + this.ledBlinkingInterval);
    }

    public static enum LedType {

        TOP,

        BOTTOM
    }

    public static enum LedState {

        ON,

        OFF,

        BLINKING
    }

    private LedType ledType;

    private LedState ledState;

    private LedBlinkingInterval ledBlinkingInterval;
}
