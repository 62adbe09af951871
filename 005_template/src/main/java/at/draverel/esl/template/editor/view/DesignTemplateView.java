/*
 * Builds the design-mode editor on top of the base template view. Six toggle buttons, each
 * mirrored by an Insert menu item, pick a field or shape type to place on the canvas. Choosing one
 * asks the controller for an insert undoable and puts the canvas into an insert mode. When the
 * canvas reports the drawn shape, that undoable gets its bounds, is performed and handed to the
 * controller, and the new field takes focus. Other canvas and options events go to the controller
 * or to the canvas's shared view state (scale, viewport offset, focused element), followed by a
 * redraw. The design view can be switched on and off at runtime, which adds or removes its tab and
 * makes the XSL view read-only or editable.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.controller.event.DragAndDropEvent;
import at.draverel.esl.template.editor.controller.event.EnableDesignViewEvent;
import at.draverel.esl.template.editor.controller.undoredo.AbstractDesignUndoable;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.gui.event.CanvasFocusEvent;
import at.draverel.toolkit.gui.event.ElementDoubleClickEvent;
import at.draverel.toolkit.gui.event.ElementFocusChangedEvent;
import at.draverel.toolkit.gui.event.Event;
import at.draverel.toolkit.gui.event.FinishedInsertingElementEvent;
import at.draverel.toolkit.gui.event.FinishedResizingEvent;
import at.draverel.toolkit.gui.event.FocusElementEvent;
import at.draverel.toolkit.gui.event.MoveElementEvent;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.gui.event.ScaleEvent;
import at.draverel.toolkit.gui.event.ShowEditOptionDialogEvent;
import at.draverel.toolkit.gui.event.StartingToResizeEvent;
import at.draverel.toolkit.gui.event.TranslateViewportEvent;
import at.draverel.toolkit.gui.options.OptionsTable;

import java.awt.Graphics2D;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class DesignTemplateView extends DefaultTemplateView {

    /**
     * Width and height in pixels to which every tool icon is scaled.
     */
    private static final int DEFAULT_ICON_SIZE = 16;
    private Menu insertMenu;
    private DesignView designView;
    /**
     * Undoable made by the most recently chosen insert tool. It takes effect only when the canvas
     * sends FinishedInsertingElementEvent, and that event is ignored while this is null.
     */
    private AbstractDesignUndoable currentInsertUndoable = null;
    /**
     * The order of this list sets the order of the toolbar buttons and the Insert menu entries.
     */
    private List<DesignButton> buttons;

    public DesignTemplateView(DesignTemplateController templateController, DesignTemplateModel templateModel) throws InitializationException {
        super(templateController, templateModel);
        buttons = new ArrayList<DesignButton>();
        buttons.add(new DesignButton("Barcode", "Barcode", new AddBarcodeActionListener()));
        buttons.add(new DesignButton("Image", "Image", new AddImageActionListener()));
        buttons.add(new DesignButton("Text", "Text", new AddTextFieldActionListener()));
        buttons.add(new DesignButton("Line", "Line", new AddLineActionListener()));
        buttons.add(new DesignButton("Rectangle", "Rectangle", new AddRectActionListener()));
        buttons.add(new DesignButton("Ellipse", "Ellipse", new AddEllipseActionListener()));
        insertMenu = new Menu("Insert");
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // The custom group lets an already selected tool be switched off again. A plain
        // ButtonGroup would keep it selected.
        ButtonGroup group = new DesignButtonGroup();
        for (DesignButton button : buttons) {
            insertMenu.add(button.getMenuItem());
            toolBar.add(button.getButton());
            group.add(button.getButton());
        }
        // This view is passed both as the event dispatcher and as the owning template view.
        designView = new DesignView(toolBar, undoRedoKeyListener, this, templateViewJFrame, this, templateModel);
        mainViewArea.addView(designView);
        editMenu.add(insertMenu);
        // The XSL view is read-only while the design view is on. The EnableDesignViewEvent handler
        // flips this when the state changes.
        if (templateModel.isDesignViewEnabled()) {
            xslView.setEditable(false);
        } else {
            disableDesignView();
            insertMenu.setEnabled(false);
            // Without its tab, the design view stays hidden until an EnableDesignViewEvent adds it
            // back.
            mainViewArea.removeView(designView);
            mainViewArea.getComponent().repaint();
        }
    }

    /**
     * Scales the whole icon, by source rectangle (0,0,width,height) onto target
     * (0,0,requestedWidth,requestedHeight), into a new ARGB image. The aspect ratio is not kept,
     * so a 32x24 icon becomes 16x16. A null icon throws IllegalArgumentException.
     */
    public BufferedImage resize(ImageIcon originalImage, int requestedWidth, int requestedHeight) {
        if (originalImage == null) {
            throw new IllegalArgumentException("Image was null");
        }
        int width = originalImage.getIconWidth();
        int height = originalImage.getIconHeight();
        BufferedImage resizedImage = new BufferedImage(requestedWidth, requestedHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resizedImage.createGraphics();
        graphics.drawImage(originalImage.getImage(), 0, 0, requestedWidth, requestedHeight, 0, 0, width, height, null);
        // Releases the graphics context once drawing is done.
        graphics.dispose();
        return resizedImage;
    }

    /**
     * Pairs a toggle button with an Insert menu item. The menu item only flips the button's
     * selection, so the button's item listener is the one place where a tool's action runs. Both
     * start disabled until updateButtons() enables them.
     */
    private class DesignButton {

        private final JToggleButton button;
        private final MenuItem menuItem;

        public DesignButton(String iconName, String title, ActionListener action) {
            this.button = new JToggleButton(title, new ImageIcon(resize(IconUtils.loadImageIcon(iconName), DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE)));
            this.button.addItemListener(new ToggleButtonItemListener(action));
            // Not focusable, so clicking a tool leaves keyboard focus on whatever component held
            // it.
            this.button.setFocusable(false);
            this.button.setEnabled(false);
            this.menuItem = new MenuItem(title);
            this.menuItem.addActionListener(new DesignButtonMenuItemActionListener(button));
            this.menuItem.setEnabled(false);
        }

        public JToggleButton getButton() {
            return this.button;
        }

        public MenuItem getMenuItem() {
            return this.menuItem;
        }

        public void setEnabled(boolean enabled) {
            this.button.setEnabled(enabled);
            this.menuItem.setEnabled(enabled);
        }
    }

    /**
     * ButtonGroup normally ignores a request to deselect its selected button. Here such a request
     * clears the selection, so the button fires DESELECTED, which ends the canvas insert mode.
     */
    private class DesignButtonGroup extends ButtonGroup {


        @Override
        public void setSelected(ButtonModel model, boolean selected) {
            if (selected) {
                super.setSelected(model, selected);
            } else {
                clearSelection();
            }
        }
    }

    /**
     * Turns toggle state into tool actions. SELECTED runs the wrapped listener with an ActionEvent
     * carrying the item event's source and id, and any other change cancels the canvas insert
     * mode.
     */
    private class ToggleButtonItemListener implements ItemListener {

        private ActionListener actionListener;

        public ToggleButtonItemListener(ActionListener actionListener) {
            this.actionListener = actionListener;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                actionListener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), ""));
            } else {
                designView.getCanvas().cancelInsertMode();
            }
        }
    }

    /**
     * Choosing the same menu entry twice turns the tool on and then off again, just like clicking
     * the button.
     */
    private class DesignButtonMenuItemActionListener implements ActionListener {

        private final JToggleButton button;

        public DesignButtonMenuItemActionListener(JToggleButton button) {
            this.button = button;
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            button.setSelected(!button.isSelected());
        }
    }

    /**
     * A line is defined by two points, so this tool alone uses two-point insert mode.
     */
    private class AddLineActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The undoable is only prepared here and gets its bounds when the canvas finishes the
            // insert.
            currentInsertUndoable = ((DesignTemplateController) templateController).createLineUndoable();
            designView.getCanvas().activateTwoPointInsertMode();
        }
    }

    /**
     * Rectangle, ellipse, barcode, image and text tools all use rectangle insert mode, and the
     * drawn box becomes the field's bounds.
     */
    private class AddRectActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            currentInsertUndoable = ((DesignTemplateController) templateController).createRectUndoable();
            designView.getCanvas().activateRectangleInsertMode();
        }
    }

    private class AddEllipseActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            currentInsertUndoable = ((DesignTemplateController) templateController).createEllipseUndoable();
            designView.getCanvas().activateRectangleInsertMode();
        }
    }

    private class AddBarcodeActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            currentInsertUndoable = ((DesignTemplateController) templateController).createBarcodeUndoable();
            designView.getCanvas().activateRectangleInsertMode();
        }
    }

    private class AddImageActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            currentInsertUndoable = ((DesignTemplateController) templateController).createImageFieldUndoable();
            designView.getCanvas().activateRectangleInsertMode();
        }
    }

    private class AddTextFieldActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            currentInsertUndoable = ((DesignTemplateController) templateController).createTextFieldUndoable();
            designView.getCanvas().activateRectangleInsertMode();
        }
    }

    /**
     * Redraws the canvas from the model. It then updates the buttons for the focused field's type,
     * but only if a template is loaded, and rebuilds the properties of the focused element.
     */
    @Override
    protected void updateContent() {
        super.updateContent();
        updateCanvas();
        if (((DesignTemplateModel)templateModel).getTemplate() != null) {
            updateButtons(((DesignTemplateModel)templateModel).getFieldType(designView.getCanvas().getViewState().getElementFocused()));
        }
        updateProperties(designView.getCanvas().getViewState().getElementFocused());
    }

    private void updateCanvas() {
        designView.getCanvas().refreshCanvas((DesignTemplateModel)templateModel);
        designView.getComponent().repaint();
    }

    /**
     * Shows the focused field's options, or the template-level options when the id is negative or
     * the template has no fields. An option edit sets ignoreChanges, which skips one rebuild of
     * the options table. The flag is reset on every call, so only that single refresh is skipped.
     */
    private void updateProperties(int fieldId) {
        if (!ignoreChanges && ((DesignTemplateModel)templateModel).getTemplate() != null) {
            designView.getOptionsPanel().clearElements();
            if (fieldId >= 0 && ((DesignTemplateModel)templateModel).getTemplate().getFieldIds().size() != 0) {
                designView.update(((DesignTemplateModel)templateModel).getTemplate().getFieldOptions(fieldId), fieldId);
            } else {
                designView.update(((DesignTemplateModel)templateModel).getTemplate().getTemplateOptions(), fieldId);
            }
        }
        ignoreChanges = false;
    }

    /**
     * Set when an OptionChangeEvent is handled and cleared by the next updateProperties call.
     */
    private boolean ignoreChanges = false;

    /**
     * Each event type is handled here first, and every event is then passed on to the base view.
     */
    @Override
    public void onEvent(Event event) {
        if (event instanceof StartingToResizeEvent) {
            // A negative id means no element, so the controller is skipped, but user editing is
            // still marked.
            if (((StartingToResizeEvent)event).getFieldId() >= 0) {
                ((DesignTemplateController)templateController).startingToResizeElement(((StartingToResizeEvent)event).getFieldId());
            }
            designView.getCanvas().getViewState().setUserEditing(true);
        } else if(event instanceof FinishedResizingEvent) {
            ((DesignTemplateController)templateController).finishedResizingElement();
            designView.getCanvas().getViewState().setUserEditing(false);
            updateContent();
        } else if (event instanceof ScaleEvent) {
            // Adds the relative change to the scale, so a scale of 1.0 with a relative scale of
            // 0.1 becomes 1.1.
            designView.getCanvas().getViewState().setScale(designView.getCanvas().getViewState().getScale() + ((ScaleEvent)event).getRelativeScale());
            updateContent();
        } else if(event instanceof TranslateViewportEvent) {
            // Shifts the viewport by relative amounts, so viewX 20 with relativeX -5 becomes 15.
            designView.getCanvas().getViewState().setViewX(designView.getCanvas().getViewState().getViewX() + ((TranslateViewportEvent)event).getRelativeX());
            designView.getCanvas().getViewState().setViewY(designView.getCanvas().getViewState().getViewY() + ((TranslateViewportEvent)event).getRelativeY());
            updateContent();
        } else if(event instanceof ElementFocusChangedEvent) {
            updateCanvas();
            updateProperties(designView.getCanvas().getViewState().getElementFocused());
            updateButtons(((DesignTemplateModel)templateModel).getFieldType(designView.getCanvas().getViewState().getElementFocused()));
        } else if(event instanceof FocusElementEvent) {
            FocusElementEvent focusEvent = ((FocusElementEvent)event);
            // Stores the focus and then dispatches ElementFocusChangedEvent, so the branch above
            // redraws the canvas, properties and buttons.
            designView.getCanvas().getViewState().setElementFocused(focusEvent.getFieldId());
            dispatchEvent(new ElementFocusChangedEvent());
            if (focusEvent.isActivateView()) {
                mainViewArea.viewActivated(designView);
            }
        } else if (event instanceof EnableDesignViewEvent) {
            EnableDesignViewEvent enableDesignViewEvent = ((EnableDesignViewEvent)event);
            // Acts only when the requested state differs from the model's, so a repeated event
            // changes nothing.
            if (enableDesignViewEvent.isEnabled() && !((DesignTemplateModel)templateModel).isDesignViewEnabled()) {
                mainViewArea.addView(designView);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                enableDesignView();
                xslView.setEditable(false);
                mainViewArea.getComponent().repaint();
                // The model is refreshed only when an XSL file name is set.
                if (templateModel.hasXSLFileName()) {
                    templateModel.refresh();
                }
            } else if (!enableDesignViewEvent.isEnabled() && ((DesignTemplateModel)templateModel).isDesignViewEnabled()) {
                disableDesignView();
                // The active view moves to the XSL view before the design tab is removed.
                if (mainViewArea.getActivatedComponent().equals(designView)) {
                    mainViewArea.viewActivated(xslView);
                }
                xslView.setEditable(true);
                mainViewArea.removeView(designView);
                mainViewArea.getComponent().repaint();
                templateModel.refresh();
            }
        } else if (event instanceof FinishedInsertingElementEvent) {
            // A finished insert with no chosen tool is ignored.
            if (currentInsertUndoable != null) {
                FinishedInsertingElementEvent insertEvent = ((FinishedInsertingElementEvent) event);
                // The drawn shape becomes the field bounds before perform. The field id used for
                // focus below is read after perform.
                currentInsertUndoable.setFieldBounds(insertEvent.getShape());
                currentInsertUndoable.perform();
                ((DesignTemplateController)templateController).finishedInsertingElement(currentInsertUndoable);
                designView.getCanvas().getViewState().setElementFocused(currentInsertUndoable.getFieldId());
                designView.getCanvas().getViewState().setUserEditing(false);
                // The selected tool fires DESELECTED, which cancels insert mode, so each insert
                // places one element.
                deselectToggleButtons();
                dispatchEvent(new ElementFocusChangedEvent());
            }
        } else if (event instanceof ShowEditOptionDialogEvent) {
            // handled by the base view only
        } else if (event instanceof OptionChangeEvent) {
            OptionChangeEvent optionChangeEvent = ((OptionChangeEvent) event);
            // Set before the controller call, so the properties refresh that follows is skipped.
            ignoreChanges = true;
            if (optionChangeEvent.isRootTag()) {
                ((DesignTemplateController)templateController).rootOptionChanged(optionChangeEvent.getOptionPath(), optionChangeEvent.getValue());
            } else {
                ((DesignTemplateController)templateController).optionChanged(optionChangeEvent.getFieldId(), optionChangeEvent.getOptionPath(), optionChangeEvent.getValue());
            }
        } else if (event instanceof CanvasFocusEvent) {
            // Clicking the canvas abandons any cell edit pending in the options table.
            designView.getOptionsPanel().cancelEdit();
        } else if (event instanceof ElementDoubleClickEvent) {
            ((DesignTemplateController) templateController).handleDoubleClickOnField(designView.getCanvas().getViewState().getElementFocused());
        } else if (event instanceof DragAndDropEvent) {
            DragAndDropEvent dragAndDropEvent = ((DragAndDropEvent)event);
            ((DesignTemplateController)templateController).handleDragAndDrop(dragAndDropEvent.getFiles());
        } else if (event instanceof MoveElementEvent) {
            MoveElementEvent moveEvent = ((MoveElementEvent) event);
            ((DesignTemplateController)templateController).moveField(moveEvent.getFieldId(), moveEvent.getDirection());
        }
        super.onEvent(event);
    }

    private void updateButtons(FieldType fieldType) {
    }

    /**
     * Handles observer notifications. "Disable Design" turns the design view off through a
     * dispatched event, and "Refresh Design" rebuilds the properties and canvas. Every
     * notification then rechecks the tool buttons and reaches the base view.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (arg!= null && arg.toString().equals("Disable Design")) {
            dispatchEvent(new EnableDesignViewEvent(false));
        } else if (arg != null && arg.toString().equals("Refresh Design")) {
            updateProperties(designView.getCanvas().getViewState().getElementFocused());
            updateCanvas();
        }
        updateButtons();
        super.update(observable, arg);
    }

    /**
     * Tools are enabled only while the XSL document is not empty.
     */
    private void updateButtons() {
        for (DesignButton button : buttons) {
            button.setEnabled(!templateModel.xslDocumentIsEmpty());
        }
    }

    /**
     * Guarded by the model flag, so calling this while already enabled changes nothing.
     */
    private void enableDesignView() {
        if (!((DesignTemplateModel)templateModel).isDesignViewEnabled()) {
            designView.activate();
            mainViewArea.viewUpdated(designView);
            insertMenu.setEnabled(true);
            ((DesignTemplateModel)templateModel).setDesignViewEnabled(true);
        }
    }

    private void disableDesignView() {
        if (((DesignTemplateModel)templateModel).isDesignViewEnabled()) {
            // If the design view is active, focus moves to the XSL view before the design view is
            // deactivated.
            if (mainViewArea.getActivatedComponent().equals(designView.getComponent())) {
                mainViewArea.viewActivated(xslView);
            }
            insertMenu.setEnabled(false);
            designView.deactivate();
            mainViewArea.viewUpdated(designView);
            ((DesignTemplateModel)templateModel).setDesignViewEnabled(false);
        }
    }

    /**
     * Clears the toggle state of every tool, and only a tool that was selected fires DESELECTED.
     */
    private void deselectToggleButtons() {
        for (DesignButton button : buttons) {
            button.getButton().setSelected(false);
        }
    }

    /**
     * Exposes the properties table of the options panel.
     */
    public OptionsTable getOptionsTable() {
        return designView.getOptionsPanel().getTable();
    }
}
