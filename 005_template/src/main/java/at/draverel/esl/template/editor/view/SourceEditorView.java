/*
 * Shows one template source, picked by an identifier, in a syntax-highlighted XML editor inside a
 * panel, and keeps it in step with the template model in both directions. When the model reports a
 * change for that identifier, the text is reloaded on the event thread with change tracking
 * switched off. A user edit stamps a time, notifies the modification listener once and detaches
 * the document listener. A background timer then pushes the source to the model about 1.5 seconds
 * later and reattaches the listener. Undoable edits reach the chosen undo manager only while the
 * view is editable, visible and not reloading. The ignoreChanges flag and the lastKeyPressed stamp
 * are the state these paths share, and close stops the timer and the model observation.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.common.TemplateLanguageSupport;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.gui.AbstractView;
import at.draverel.toolkit.gui.View;
import at.draverel.toolkit.log.ESLLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.undo.UndoManager;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.RUndoManager;

public class SourceEditorView extends AbstractView implements View, Observer {

    static ESLLogger logger = ESLLogger.getLogger(SourceEditorView.class);

    /**
     * Milliseconds that must pass after the first pending edit before the timer thread pushes the
     * source; with the 100 ms poll the push lands between just over 1500 and about 1600 ms after
     * that edit.
     */
    private static final long DEFAULT_KEY_PRESSED_TIMEOUT = 1500;
    private JPanel panel;
    private final AbstractTemplateModel model;
    /**
     * True while the document is being replaced from code, and from construction until the first
     * deferred load finishes, so neither the document listener nor the undo forwarding reacts to
     * text set by the program.
     */
    private boolean ignoreChanges = true;
    private final Object identifier;
    private final UndoManager undoManager;
    private String fileName;
    private final boolean editable;
    /**
     * Time of the first edit not yet pushed, 0 when nothing is pending; written on the event
     * thread and read and cleared by the timer thread, hence volatile.
     */
    private volatile long lastKeyPressed = 0;
    private KeyPressTimer keyPressedTimer;
    private String title;
    /**
     * Either "*" or empty; getTitle appends it.
     */
    private String modified = "";
    private final UndoRedoKeyListener keyListener;
    private final TextModificationListener modificationListener;
    private RSyntaxTextArea textArea;
    /**
     * The undo manager the text area builds for itself, captured through the createUndoManager
     * override below.
     */
    private RUndoManager textAreaUndoManager;
    private DocumentListener documentListener;

    public SourceEditorView(DefaultTemplateView templateView, UndoRedoKeyListener keyListener,
                             AbstractTemplateModel templateModel, final Object identifier,
                             UndoManager undoManager, final String title, final boolean editable,
                             final boolean notifyOnInitialization, final TextModificationListener listener,
                             final String xsdContent, final boolean autoCompleteEnabled,
                             final boolean codeFoldingEnabled) {
        this.keyListener = keyListener;
        this.model = templateModel;
        this.identifier = identifier;
        this.title = title;
        this.editable = editable;
        this.modificationListener = listener;
        // Each view starts its own polling thread here; it runs until close shuts it down.
        this.keyPressedTimer = new KeyPressTimer();
        new Thread(keyPressedTimer).start();
        this.panel = new JPanel(new BorderLayout());
        textArea = new RSyntaxTextArea(20, 60) {
            @Override
            protected RUndoManager createUndoManager() {
                // Keeps the manager the text area makes, so the constructor can fall back on it
                // and getUndoManager can return it.
                return textAreaUndoManager = super.createUndoManager();
            }
        };
        ToolTipManager.sharedInstance().registerComponent(textArea);
        LanguageSupportFactory.get().register(textArea);
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        textArea.setCodeFoldingEnabled(codeFoldingEnabled);
        textArea.setAutoIndentEnabled(true);
        textArea.setCloseMarkupTags(true);
        textArea.setHighlightCurrentLine(true);

        TemplateLanguageSupport support = new TemplateLanguageSupport();
        support.setAutoCompleteEnabled(autoCompleteEnabled);
        support.install(textArea);
        try {
            // An IOException while reading the theme is logged at debug level and the editor keeps
            // its default colours.
            Theme theme = Theme.load(Theme.class.getResourceAsStream("/eclipse.xml"));
            theme.apply(textArea);
        }catch(IOException exc) {
            logger.debug("Could not find specified theme for editor");
        }
        // The XML parser of the served language support checks well-formedness only; the schema
        // check of xsdContent runs in the model, whose errors the problems list shows.
        textArea.setAntiAliasingEnabled(true);
        textArea.setEditable(editable);
        RTextScrollPane scrollPane = new RTextScrollPane(textArea);
        scrollPane.setFoldIndicatorEnabled(true);
        panel.add(scrollPane, BorderLayout.CENTER);
        // Schedules the first load on the event thread; ignoreChanges stays true until that run
        // completes, so the initial text is neither undoable nor reported as a user edit.
        updateTextArea(notifyOnInitialization);
        model.setSourceCode(this, identifier);
        final DefaultCaret caret = (DefaultCaret)textArea.getCaret();
        // With this policy the caret follows document changes made on the event thread and stays
        // put for changes made from other threads.
        caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
        textArea.addKeyListener(keyListener);

        // Inserts and removals count as edits; attribute-only changes reported through
        // changedUpdate are ignored.
        documentListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent event) {
                documentChanged();
            }
            @Override
            public void insertUpdate(DocumentEvent event) {
                documentChanged();
            }
            @Override
            public void changedUpdate(DocumentEvent event) {}
        };
        textArea.getDocument().addDocumentListener(documentListener);
        // A manager passed in wins; otherwise edits go to the text area's own manager.
        this.undoManager = undoManager != null ? undoManager : textAreaUndoManager;
        // Detaches the chosen manager from the document in case it listens there directly, so
        // edits reach it only through the filtering listener added next.
        textArea.getDocument().removeUndoableEditListener(this.undoManager);
        textArea.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // Edits made while hidden, in a view built read-only, or during a reload are
                // dropped, so replacing the text from the model never becomes an undo step.
                if (editable && panel.isVisible() && !ignoreChanges) {
                    // An RUndoManager is fed through its own listener method, while a plain
                    // UndoManager just records the edit with addEdit.
                    if(SourceEditorView.this.undoManager instanceof RUndoManager) {
                        ((RUndoManager) SourceEditorView.this.undoManager).undoableEditHappened(e);
                    } else {
                        SourceEditorView.this.undoManager.addEdit(e.getEdit());
                    }
                    // Asks the enclosing template view to refresh, with null arguments.
                    templateView.update(null, null);
                }
            }
        });
        // Observation starts last, once the listeners and the undo routing are in place.
        model.addObserver(this);
    }

    /**
     * Acts only on the first edit after an idle period: it notifies the listener once, stamps the
     * time and detaches itself, so further typing fires nothing until the timer pushes and
     * reattaches the listener. Example: edits at 0, 400 and 900 ms give one notification and one
     * push just after 1500 ms, by which point the document holds all three edits.
     */
    private void documentChanged() {
        if(!ignoreChanges && lastKeyPressed == 0) {
            if(modificationListener != null) {
                modificationListener.notifyTextModified(this);
            }
            lastKeyPressed = System.currentTimeMillis();
            textArea.getDocument().removeDocumentListener(documentListener);
        }
    }

    /**
     * Replaces the document with the model's text for this identifier on the event thread.
     * Tracking is switched off before scheduling and switched back on at the end of the deferred
     * run, even if loading throws; at that point the stamp is cleared and the listener reattached,
     * which cancels any push still pending. With notifyModel set, the model is told once the new
     * text is in place.
     */
    private void updateTextArea(final boolean notifyModel) {
        ignoreChanges = true;
        lastKeyPressed = 0;
        textArea.getDocument().removeDocumentListener(documentListener);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    text = model.getSourceString(identifier);
                    if(text != null) {
                        // Each run of four spaces in a line's leading indentation becomes one
                        // tab: 8 leading spaces become two tabs, and 6 become one tab and two spaces.
                        text = leadingSpacesToTabs(text);
                    }
                    // The folds are read before the text is cleared and applied again after
                    // insertion, so the fold state from before the reload carries over.
                    List<Fold> folds = getFolds();
                    // If the model returns null, the document is left empty and no folds are set.
                    textArea.getDocument().remove(0, textArea.getDocument().getLength());
                    if(text != null) {
                        textArea.getDocument().insertString(0, text, null);
                        textArea.getFoldManager().setFolds(folds);
                        textArea.repaint();
                    }
                    if(notifyModel) {
                        model.sourceCodeUpdated(SourceEditorView.this, identifier);
                    }
                }catch(Exception exc) {
                    logger.debug(exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
                ignoreChanges = false;
                lastKeyPressed = 0;
                textArea.getDocument().addDocumentListener(documentListener);
            }
        });
    }


    /**
     * Each pass turns the first four spaces after a line's leading tabs into one more tab, and the
     * loop repeats until a pass changes nothing. Example: eight spaces become a tab and four
     * spaces, then two tabs, and a third pass ends the loop; two leftover spaces stay as they are.
     */
    private static String leadingSpacesToTabs(String text) {
        String previous;
        do {
            previous = text;
            text = text.replaceAll("(?m)^(\t*)    ", "$1\t");
        } while (!text.equals(previous));
        return text;
    }

    /**
     * Copies the current fold list so it can be applied again after the document is replaced.
     */
    protected List<Fold> getFolds() {
        List<Fold> foldList = new ArrayList<Fold>();
        for(int index = 0 ; index < textArea.getFoldManager().getFoldCount() ; index++) {
            Fold fold = textArea.getFoldManager().getFold(index);
            foldList.add(fold);
        }
        return foldList;
    }

    public Component getComponent() {
        return panel;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        // Example: title "Source", file "dir/a.xsl" and modified "*" give "Source (a.xsl)*";
        // without a file name the title is returned alone, without the marker.
        return fileName != null ? title + " (" + new File(fileName).getName() +")" + modified : title;
    }

    public String getSourceString() {
        try {
            return textArea.getDocument().getText(0, textArea.getDocument().getLength());
        } catch (BadLocationException exc) {
            // On failure the exception is logged and the caller gets an empty string rather than
            // null.
            logger.logException(exc);
            return "";
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only an argument equal to this view's identifier triggers a reload, which also notifies
        // the model afterwards; any other argument, including null, is ignored.
        if (arg != null && arg.equals(identifier)) {
            updateTextArea(true);
        }
    }

    public Document getDocument() {
        return textArea.getDocument();
    }

    public void goTo(int lineNumber, int columnNumber) {
        if(lineNumber > 0 && columnNumber > 0) {
            Element root = textArea.getDocument().getDefaultRootElement();
            if(root.getElement(lineNumber - 1) != null) {
                textArea.setCaretPosition(root.getElement(lineNumber - 1).getStartOffset());
                textArea.moveCaretPosition(root.getElement(lineNumber - 1).getStartOffset() + columnNumber - 1);
                textArea.getCaret().setSelectionVisible(true);
            }
        }
    }

    /**
     * Synchronous counterpart of updateTextArea for a string supplied by the caller. It runs on
     * the caller's thread, also turns CRLF into LF, leaves the document listener as it is and does
     * not notify the model. ignoreChanges keeps the replacement out of the undo history and away
     * from documentChanged, and the cleared stamp cancels any pending push.
     */
    public void updateDocument(String stringFromDOMSource) {
        ignoreChanges = true;
        lastKeyPressed = 0;
        try {
            if(stringFromDOMSource != null) {
                stringFromDOMSource = leadingSpacesToTabs(stringFromDOMSource).replaceAll("\r\n", "\n");
            }
            List<Fold> folds = getFolds();
            getDocument().remove(0, getDocument().getLength());
            getDocument().insertString(0, stringFromDOMSource, null);
            textArea.getFoldManager().setFolds(folds);
            textArea.repaint();
        }catch(Exception exc) {
            logger.warn(exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
        }
        ignoreChanges = false;
        lastKeyPressed = 0;
    }

    /**
     * Only the text area changes; the undo filter keeps checking the editable flag fixed at
     * construction.
     */
    public void setEditable(boolean editable) {
        textArea.setEditable(editable);

    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * shutdown only sets a flag, so the timer thread ends on its own once any pending push is
     * done; the document listener stays attached.
     */
    public void close() {
        getComponent().setVisible(false);
        textArea.removeKeyListener(keyListener);
        keyPressedTimer.shutdown();
        model.deleteObserver(this);
    }

    /**
     * Polls every 100 ms. Once a change has been idle past the timeout it pushes the source to the
     * model from this background thread, clears the stamp and attaches the document listener
     * again. After shutdown it ends once a pending change has been pushed.
     */
    private class KeyPressTimer implements Shutdownable, Runnable {

        /**
         * Poll interval in milliseconds.
         */
        private long timeout = 100;
        private volatile boolean shutdownRequested = false;

        @Override
        public void run() {
            while(!shutdownRequested || lastKeyPressed > 0) {
                // The stamp belongs to the first edit of a burst, not the latest keystroke, so a
                // push comes after a fixed delay even while typing continues.
                if(lastKeyPressed > 0 && System.currentTimeMillis() - lastKeyPressed > DEFAULT_KEY_PRESSED_TIMEOUT) {
                    model.sourceCodeUpdated(SourceEditorView.this, identifier);
                    lastKeyPressed = 0;
                    // Reattaching here, on the timer thread, re-arms documentChanged for the next
                    // edit.
                    textArea.getDocument().addDocumentListener(documentListener);
                }
                try {
                    // An interrupt only cuts this sleep short; the loop condition alone decides
                    // when the thread ends.
                    Thread.sleep(timeout);
                } catch (InterruptedException exc) {

                }
            }
        }

        @Override
        public void shutdown() {
            // The flag is volatile, so the polling thread sees the request on its next check.
            shutdownRequested = true;
        }
    }

    public void setModified(boolean xslModified) {
        if(xslModified) {
            this.modified = "*";
        } else {
            this.modified = "";
        }
    }

    public RSyntaxTextArea getTextArea() {
        return textArea;
    }

    /**
     * Returns the text area's own manager; when a manager was passed to the constructor, edits are
     * routed to that one instead.
     */
    public UndoManager getUndoManager() {
        return textAreaUndoManager;
    }

    public void print() throws PrinterException {
        getTextArea().print();
    }

}
