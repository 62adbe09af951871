package at.draverel.esl.core.labeltype;

import at.draverel.toolkit.firmware.LabelLookupTable;

/**
 * The lookup tables of the label firmware for values sent in 5 bits: each covers 1 to 8 times one
 * of four step sizes.
 */
public enum LabelLookupTables {

    /**
     * Page display time in minutes: 1-8 minutes, 10-80 minutes, 1-8 hours, 10-80 hours.
     */
    SWITCH_PAGE_TIMEOUT(new LabelLookupTable(1, 10, 60, 600)),

    /**
     * LED flashing time in seconds: 1-8 seconds, 10-80 seconds, 1-8 minutes, 10-80 minutes.
     */
    BASIC_LED_DURATION(new LabelLookupTable(1, 10, 60, 600));

    private final LabelLookupTable lookupTable;

    private LabelLookupTables(LabelLookupTable lookupTable) {
        this.lookupTable = lookupTable;
    }

    public LabelLookupTable getLookupTable() {
        return lookupTable;
    }
}
