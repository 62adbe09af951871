/*
 * Lays out the design tab: a toolbar across the top and, below it, a horizontal split between the
 * scrolled template canvas and a tabbed Properties panel backed by an options view. The options
 * view and its cell editors share the canvas's view state, which also drives the conversion from
 * mouse positions to template coordinates. activate and deactivate enable or disable the split and
 * the properties panel and switch the tab title.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.common.CoordinatesMouseListener;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.view.components.TemplateCanvas;
import at.draverel.esl.template.editor.view.components.celleditor.OptionsTableCellEditorFactory;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.AbstractView;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.View;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.options.OptionsView;
import at.draverel.toolkit.tree.TreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class DesignView extends AbstractView implements View, Observer, Zoomable {

    /**
     * getTitle returns this title or the deactivated one, depending on the last call to activate
     * or deactivate.
     */
    private static final String TITLE_ACTIVATED = "Design";
    private static final String TITLE_DEACTIVATED = "Design (deactivated)";

    private TemplateCanvas canvas;
    private OptionsView optionsPanel;
    private JSplitPane splitPane;
    private JTabbedPane propertiesPane = new JTabbedPane();
    private JPanel panel = new JPanel(new BorderLayout());
    private String title = TITLE_ACTIVATED;

    public DesignView(JToolBar toolBar, UndoRedoKeyListener keyListener, EventDispatcher eventDispatcher, JFrame parentFrame, DesignTemplateView templateView, DesignTemplateModel templateModel) throws InitializationException {
        canvas = new TemplateCanvas(keyListener, eventDispatcher, parentFrame);
        canvas.getPanel().addMouseMotionListener(new CoordinatesMouseListener(templateView, this));
        panel.add(toolBar, BorderLayout.PAGE_START);
        // The options view and its cell editor factory get the canvas's view state, so properties
        // refer to the same focused element as the canvas.
        optionsPanel = new OptionsView("Properties", new OptionsTableCellEditorFactory(templateView, canvas.getViewState(), templateModel), eventDispatcher, canvas.getViewState());
        propertiesPane.addTab(optionsPanel.getTitle(), optionsPanel.getPanel());
        JScrollPane scrollPane = new JScrollPane(canvas.getComponent());
        // Minimum widths keep at least 300 px for the canvas and 100 px for the properties when
        // the divider is dragged.
        scrollPane.setMinimumSize(new Dimension(300, scrollPane.getHeight()));
        propertiesPane.setMinimumSize(new Dimension(100, propertiesPane.getHeight()));
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, propertiesPane);
        // On resize, 70% of any extra width goes to the canvas side.
        splitPane.setResizeWeight(.7);
        splitPane.setDividerLocation(300);
        panel.add(splitPane, BorderLayout.CENTER);
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    public Component getComponent() {
        return panel;
    }

    public String getTitle() {
        return title;
    }

    public TemplateCanvas getCanvas() {
        return canvas;
    }

    public OptionsView getOptionsPanel() {
        return optionsPanel;
    }

    /**
     * Reloads the options tree and copies the options view's current title onto the first and only
     * properties tab.
     */
    public void update(TreeNode<DisplayableOption, String> fieldOptions, int fieldId) {
        optionsPanel.update(fieldOptions);
        propertiesPane.setTitleAt(0, optionsPanel.getTitle());
    }

    public void activate() {
        splitPane.setEnabled(true);
        propertiesPane.setEnabled(true);
        this.title = TITLE_ACTIVATED;
    }

    public void deactivate() {
        splitPane.setEnabled(false);
        propertiesPane.setEnabled(false);
        this.title = TITLE_DEACTIVATED;
    }

    /**
     * Reverses the viewport transform by subtracting the offset, dividing by the scale and
     * rounding. A mouse x of 250 with viewX 50 and scale 2 gives 100, and 105 with viewX 0 and
     * scale 2 gives 52.5, rounded to 53.
     */
    @Override
    public int getXCoordinate(int mouseXCoordinate) {
        return Math.round((mouseXCoordinate - canvas.getViewState().getViewX()) / canvas.getViewState().getScale());
    }

    /**
     * Same conversion for the vertical axis, using viewY and the shared scale.
     */
    @Override
    public int getYCoordinate(int mouseYCoordinate) {
        return Math.round((mouseYCoordinate - canvas.getViewState().getViewY()) / canvas.getViewState().getScale());
    }
}
