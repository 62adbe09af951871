package at.draverel.toolkit.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Steps a two-panel wizard forward, back and forward to Finish; needs a display (Xvfb in CI).
 */
class WizardDialogTest {

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private class Step implements WizardPanel {
        private final String id;
        private int shown;

        Step(String id) {
            this.id = id;
        }

        @Override
        public String getIdentifier() {
            return id;
        }

        @Override
        public JPanel getPanel() {
            return new JPanel();
        }

        @Override
        public boolean canProceed() {
            return true;
        }

        @Override
        public void wizardWillBeShown(Map<String, Object> data, ValidationListener listener, WizardDialog wizard) {
            shown++;
            events.add("show " + id + " " + new TreeMap<>(data));
            // the user's clicks: on the second panel first Previous, then Finish
            boolean back = id.equals("second") && shown == 1;
            whenShowing(wizard, back ? wizard::forcePrevious : wizard::forceProceed);
        }

        @Override
        public Map<String, Object> proceed(Map<String, Object> data) {
            Map<String, Object> result = new HashMap<>();
            result.put(id, shown);
            return result;
        }

        @Override
        public void onCancel() {
            events.add("cancel " + id);
        }

        @Override
        public Map<String, Object> onPrevious(Map<String, Object> data) {
            events.add("previous " + id);
            return Collections.emptyMap();
        }

        @Override
        public boolean canPrevious() {
            return true;
        }
    }

    /** Acts once the modal dialog is on screen, as a user would. */
    private static void whenShowing(WizardDialog wizard, Runnable action) {
        Timer timer = new Timer(10, null);
        timer.addActionListener(event -> {
            if (wizard.isShowing()) {
                timer.stop();
                action.run();
            }
        });
        timer.start();
    }

    @Test
    @Timeout(60)
    void stepsThroughToFinish() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        WizardModel model = new WizardModel();
        model.addWizard(new Step("first"));
        model.addWizard(new Step("second"));

        // modal: returns when Finish hides the dialog
        WizardDialog dialog = new WizardDialog(null, "Import", model);
        dialog.dispose();

        assertEquals(List.of("show first {}", "show second {first=1}", "previous second", "show first {first=1}",
                "show second {first=2}"), events);
        assertEquals(Map.of("first", 2, "second", 2), dialog.getData());
    }
}
