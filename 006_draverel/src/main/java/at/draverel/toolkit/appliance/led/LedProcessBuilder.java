/*
 * Builds ProcessBuilder objects that run LED control executables under /bin/esl/, each named for
 * the states of both the top and bottom LED. getLedProcessBuilder changes one LED, keeps the other
 * at the state in its current status, and passes blink intervals as extra arguments through
 * LedCommand. isRestartable separates the four fixed on/off paths from every other command.
 */
package at.draverel.toolkit.appliance.led;

public class LedProcessBuilder {

    private static final String LED_CONTROL_EXECUTABLES_DIRECTORY = "/bin/esl/";
    /**
     * Placeholders are filled with the lowercase LedState name, so TOP ON with BOTTOM BLINKING
     * becomes /bin/esl/top_on_bottom_blinking.
     */
    private static final String EXECUTABLE_TEMPLATE = LED_CONTROL_EXECUTABLES_DIRECTORY + "top_###top###_bottom_###bottom###";

    private static final String TOP_ON_BOTTOM_ON = EXECUTABLE_TEMPLATE.replace("###top###", "on").replaceAll("###bottom###", "on");
    private static final String TOP_ON_BOTTOM_OFF = EXECUTABLE_TEMPLATE.replace("###top###", "on").replaceAll("###bottom###", "off");

    private static final String TOP_OFF_BOTTOM_ON = EXECUTABLE_TEMPLATE.replace("###top###", "off").replaceAll("###bottom###", "on");
    private static final String TOP_OFF_BOTTOM_OFF = EXECUTABLE_TEMPLATE.replace("###top###", "off").replaceAll("###bottom###", "off");

    /**
     * Only newLedStatus's type picks the changed LED; for TOP, bottomLedStatus supplies the other
     * state and topLedStatus is not read, and the reverse holds for BOTTOM.
     */
    public static ProcessBuilder getLedProcessBuilder(LedStatus topLedStatus, LedStatus bottomLedStatus, LedStatus newLedStatus) {

        LedStatus.LedType ledType = newLedStatus.getLedType();
        LedStatus.LedState ledState = newLedStatus.getLedState();
        LedBlinkingInterval ledBlinkingInterval = newLedStatus.getLedBlinkingInterval();

        LedCommand ledCommand = new LedCommand();

        if (ledType == LedStatus.LedType.TOP) {

            ledCommand.addArgument(EXECUTABLE_TEMPLATE.replace("###top###", ledState.toString().toLowerCase()).replace("###bottom###", bottomLedStatus.getLedState().toString().toLowerCase()));

            // Intervals follow the path, top before bottom: new TOP BLINKING FAST with bottom
            // BLINKING SLOW gives top_blinking_bottom_blinking, then 200, then 2000.
            if (ledState == LedStatus.LedState.BLINKING) {
                ledCommand.addArgument(ledBlinkingInterval.getBlinkingInterval());
            }
            if (bottomLedStatus.getLedState() == LedStatus.LedState.BLINKING) {
                ledCommand.addArgument(bottomLedStatus.getLedBlinkingInterval().getBlinkingInterval());
            }
        }
        // TOP and BOTTOM exclude each other, so only one of the two branches adds arguments.
        if (ledType == LedStatus.LedType.BOTTOM) {

            ledCommand.addArgument(EXECUTABLE_TEMPLATE.replace("###top###", topLedStatus.getLedState().toString().toLowerCase()).replace("###bottom###", ledState.toString().toLowerCase()));

            if (topLedStatus.getLedState() == LedStatus.LedState.BLINKING) {
                ledCommand.addArgument(topLedStatus.getLedBlinkingInterval().getBlinkingInterval());
            }
            if (ledState == LedStatus.LedState.BLINKING) {
                ledCommand.addArgument(ledBlinkingInterval.getBlinkingInterval());
            }
        }

        return new ProcessBuilder(ledCommand.getCommand());
    }

    public static ProcessBuilder getLedProcessBuilderTurnOffAll() {
        return new ProcessBuilder(TOP_OFF_BOTTOM_OFF);
    }

    public static ProcessBuilder getLedProcessBuilderTurnOnAll() {
        return new ProcessBuilder(TOP_ON_BOTTOM_ON);
    }

    /**
     * Compares case-insensitively and returns false only for the four fixed on/off paths, so any
     * path naming a blinking state counts as restartable.
     */
    public static boolean isRestartable(String command) {
        return !(command.equalsIgnoreCase(TOP_ON_BOTTOM_ON) || command.equalsIgnoreCase(TOP_ON_BOTTOM_OFF) || command.equalsIgnoreCase(TOP_OFF_BOTTOM_ON) || command.equalsIgnoreCase(TOP_OFF_BOTTOM_OFF));
    }
}
