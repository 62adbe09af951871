/*
 * Pairs an LED type with an evaluation that yields a LedStatus.
 */
package at.draverel.toolkit.appliance.led;

public interface LedCondition {

    LedStatus.LedType geLedType();

    LedStatus evaluate();

}
