/*
 * Abstract base for the template editor's main view. On construction it observes the template
 * model and registers itself as a listener on its own event dispatcher. It collects Shutdownable
 * parts, and shutdown stops them all before ending the process. Subclasses supply the window, the
 * active text area and undo manager, and the save and confirm dialogs.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.controller.TemplateController;
import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.event.EventListener;
import at.draverel.toolkit.log.ESLLogger;

import java.util.HashSet;
import java.util.Observer;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.undo.UndoManager;

public abstract class TemplateView  extends EventDispatcher implements Observer, EventListener, Shutdownable {

    static ESLLogger logger = ESLLogger.getLogger(TemplateView.class);

    protected TemplateController templateController;
    protected AbstractTemplateModel templateModel;
    /**
     * A set, so the same object registered twice is stopped once; the order in which parts are
     * stopped is not fixed.
     */
    private Set<Shutdownable> shutdownables = new HashSet<Shutdownable>();

    public TemplateView(TemplateController templateController, AbstractTemplateModel templateModel) {
        this.templateController = templateController;
        this.templateModel = templateModel;
        this.templateModel.addObserver(this);
        registerEventListener(this);
    }

    public void registerShutdownable(Shutdownable shutdownable) {
        shutdownables.add(shutdownable);
    }

    @Override
    public void shutdown() {
        logger.info("Shutdown Examplecorp Template Editor");
        for(Shutdownable shutdownable : shutdownables) {
            shutdownable.shutdown();
        }
        // Ends the JVM with status 0 once every registered part has been told to shut down, so no
        // code after this call runs.
        System.exit(0);
    }

    public abstract void show();
    public abstract JTextArea getCurrentTextArea();
    public abstract UndoManager getCurrentlyActiveUndoManager();
    public abstract String showSaveAsDialog();
    public abstract String showSaveDialog(String message);
    public abstract int showConfirmDialog(String message);
}
