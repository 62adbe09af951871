/*
 * A modal Swing dialog that edits a template's label settings: label id, label type, page,
 * external id, tags and environment key/value entries. The constructor fills three tabs from the
 * TemplateModel's current values and then shows the dialog; because the dialog is modal, the
 * constructor returns only after it closes. The label id text and the type combo box are kept in
 * step: editing the id selects the matching type, and picking a type rewrites the first two hex
 * characters of the id. A shared flag stops each of these updates from triggering the other. The
 * model is written only when Save passes validation, which is followed by settingsChanged and
 * closing the dialog.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.core.labeltype.DefaultLabelTypeMapping;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.gui.editor.LabelIdEditor;
import at.draverel.esl.gui.editor.LongEditor;
import at.draverel.esl.gui.editor.StringEditor;
import at.draverel.esl.gui.editor.TagEditor;
import at.draverel.esl.template.editor.model.EnvironmentEntryTableModel;
import at.draverel.esl.template.editor.model.TemplateModel;
import at.draverel.toolkit.gui.SpringUtilities;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LabelSettingsView {

    /**
     * Used only to log a failed label id parse when a type change rewrites the id.
     */
    static ESLLogger logger = ESLLogger.getLogger(LabelSettingsView.class);

    private final TemplateModel templateModel;
    private JPanel generalPanel;
    private JComboBox pageList;
    private LongEditor longEditor;
    private JComboBox typeList;
    /**
     * Holds one key per code-to-type mapping entry. DisplayLabelType keeps Object identity
     * equality, so two codes that map to the same LabelType still produce two keys and two combo
     * items.
     */
    private final Map<DisplayLabelType, LabelId> typeMap = new HashMap<DisplayLabelType, LabelId>();
    private JDialog dialog;
    private LabelIdEditor labelEditor;
    /**
     * Re-entrancy guard shared by typeChanged and labelContentChanged. Rewriting the id fires
     * document events, and selecting a type fires item events, so without this flag the two
     * handlers would call each other back.
     */
    private boolean labelChangesInProgress = false;
    private DefaultListModel listModel;
    private JList labelTagList;
    private TagEditor labelTagEditor;
    private StringEditor environmentKeyEditor;
    private StringEditor environmentValueEditor;
    private EnvironmentEntryTableModel environmentTableModel;
    private JTable environmentTable;

    public LabelSettingsView(TemplateModel templateModel, JFrame parentFrame) {
        dialog = new JDialog(parentFrame, "Label Record Settings", true);
        dialog.setLayout(new BorderLayout());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Must run before createTypeList, because the combo box items are taken from the keys of
        // typeMap.
        initTypeMap();
        this.templateModel = templateModel;

        JTabbedPane mainPanel = new JTabbedPane();
        generalPanel = new JPanel(new SpringLayout());

        generalPanel.add(new JLabel("Label ID:"));
        labelEditor = new LabelIdEditor();
        // The id is set before the document listener is attached, so loading the initial value
        // does not run labelContentChanged.
        labelEditor.setLabelId(templateModel.getLabelId());
        ((JTextField) labelEditor.getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Every text change comes here, including changes made by
                // changeLabelIdFromLabelType; the guard flag ignores those.
                labelContentChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                labelContentChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                labelContentChanged();
            }
        });
        generalPanel.add(labelEditor.getEditorComponent());

        generalPanel.add(new JLabel("Label Type:"));
        createTypeList();
        LabelId labelId = templateModel.getLabelId();
        LabelType labelType = labelId.getLabelType();
        // Selects the item whose type matches the stored id. If several items match, the last one
        // in map iteration order wins. If none matches, the combo keeps its default first item.
        for (DisplayLabelType type : typeMap.keySet()) {
            if (type.getLabelType().equals(labelType)) {
                typeList.setSelectedItem(type);
            }
        }
        // The listener is attached only after the initial selection is made, so that selection
        // does not rewrite the loaded label id.
        addChangeListener();

        generalPanel.add(new JLabel("Page Number:"));
        createPageList();
        // A page that is not among the valid pages in the list is rejected by the non-editable
        // combo, which then keeps its previous selection.
        pageList.setSelectedItem(templateModel.getPage());

        generalPanel.add(new JLabel("External ID:"));
        longEditor = new LongEditor();
        longEditor.setCanBeNull(false);
        longEditor.setValue(templateModel.getExternalId());
        generalPanel.add(longEditor.getEditorComponent());

        // The panel is laid out as 4 rows of label/editor pairs. createTypeList and createPageList
        // add their combos to the panel themselves, so they must be called right after their
        // labels are added, or the grid pairs would shift.
        SpringUtilities.makeCompactGrid(generalPanel, 4, 2, 5, 5, 3, 5);

        JPanel generalMainPanel = new JPanel(new BorderLayout());
        generalMainPanel.add(generalPanel, BorderLayout.NORTH);

        mainPanel.addTab("General", generalMainPanel);

        JPanel labelTagsPanel = new JPanel(new BorderLayout());
        JPanel labelTagsTopPanel = new JPanel(new FlowLayout());

        listModel = new DefaultListModel();
        // Tags are copied into the list model. Adding and removing works only on this copy until
        // Save writes it back.
        for (String tag : templateModel.getLabelTags()) {
            listModel.addElement(tag);
        }
        labelTagList = new JList(listModel);
        labelTagsPanel.add(new JScrollPane(labelTagList), BorderLayout.CENTER);

        // Its text field also has an action listener, so pressing Enter in it adds the tag the
        // same way the + button does.
        labelTagEditor = new TagEditor();
        ((JTextField) labelTagEditor.getEditorComponent()).setColumns(19);
        ((JTextField) labelTagEditor.getEditorComponent()).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onAddLabelTagButton();
            }
        });
        labelTagsTopPanel.add(new JLabel("Tag: "));
        labelTagsTopPanel.add(labelTagEditor.getEditorComponent());

        JButton addLabelTagButton = new JButton("+");
        addLabelTagButton.setMargin(new Insets(0, 4, 0, 4));
        addLabelTagButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onAddLabelTagButton();

            }
        });
        labelTagsTopPanel.add(addLabelTagButton);

        JButton removeLabelTagButton = new JButton("-");
        removeLabelTagButton.setMargin(new Insets(0, 6, 0, 6));
        removeLabelTagButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Removes by value rather than by index, so indices shifting during the loop do
                // not matter.
                Object[] selectedValues = labelTagList.getSelectedValues();
                for (Object value : selectedValues)
                    listModel.removeElement(value);
            }
        });
        labelTagsTopPanel.add(removeLabelTagButton);

        labelTagsPanel.add(labelTagsTopPanel, BorderLayout.NORTH);

        mainPanel.addTab("Tags", labelTagsPanel);

        JPanel environmentMainPanel = new JPanel(new FlowLayout());
        JPanel environmentPanel = new JPanel(new BorderLayout());
        JPanel environmentTopPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 5));

        // Edits stay in this table model until Save writes its entries back to the template.
        environmentTableModel = new EnvironmentEntryTableModel(templateModel.getEnvironmentSource());
        environmentTable = new JTable(environmentTableModel);
        // With sorting, view row indices differ from model indices, which is why the remove button
        // converts each selected row before reading its key.
        environmentTable.setAutoCreateRowSorter(true);
        environmentTable.setAutoCreateColumnsFromModel(false);
        JScrollPane scrollPane = new JScrollPane(environmentTable);
        scrollPane.setPreferredSize(new Dimension(450, 200));
        environmentPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel environmentEditorPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

        environmentKeyEditor = new StringEditor(false);
        ((JTextField) environmentKeyEditor.getEditorComponent()).setColumns(12);
        ((JTextField) environmentKeyEditor.getEditorComponent()).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onAddEnvironmentButton();
            }
        });
        environmentEditorPanel.add(new JLabel("Key:"));
        environmentEditorPanel.add(environmentKeyEditor.getEditorComponent());

        environmentValueEditor = new StringEditor(false);
        ((JTextField) environmentValueEditor.getEditorComponent()).setColumns(12);
        ((JTextField) environmentValueEditor.getEditorComponent()).addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onAddEnvironmentButton();
            }
        });
        environmentEditorPanel.add(new JLabel("Value:"));
        environmentEditorPanel.add(environmentValueEditor.getEditorComponent());

        environmentTopPanel.add(environmentEditorPanel);

        JButton addEnvironmentButton = new JButton("+");
        addEnvironmentButton.setMargin(new Insets(0, 4, 0, 4));
        addEnvironmentButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onAddEnvironmentButton();

            }
        });
        environmentTopPanel.add(addEnvironmentButton);

        JButton removeEnvironmentButton = new JButton("-");
        removeEnvironmentButton.setMargin(new Insets(0, 6, 0, 6));
        removeEnvironmentButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int[] selectedRows = environmentTable.getSelectedRows();
                // Keys are collected first and removed afterwards. Removing while reading rows
                // would shift the remaining model rows, and later indices would point at the wrong
                // entries. Column 0 holds the key passed to removeEntry.
                String[] selectedKeys = new String[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++)
                    selectedKeys[i] = (String) environmentTableModel.getValueAt(environmentTable.convertRowIndexToModel(selectedRows[i]), 0);
                for (String selectedKey : selectedKeys)
                    environmentTableModel.removeEntry(selectedKey);
            }
        });
        environmentTopPanel.add(removeEnvironmentButton);

        environmentPanel.add(environmentTopPanel, BorderLayout.NORTH);

        environmentMainPanel.add(environmentPanel);

        mainPanel.addTab("Environment", environmentMainPanel);

        dialog.add(mainPanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveButton();
            }
        });
        buttonPanel.add(saveButton);

        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setPreferredSize(new Dimension(460, 340));
        dialog.setResizable(false);

        // Enter triggers Save only in text fields that have no action listener of their own. The
        // tag, key and value fields have listeners, so Enter there adds an entry instead.
        dialog.getRootPane().setDefaultButton(saveButton);
        registerEscapeKeyAction();

        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        // Blocks here until the dialog is hidden or disposed.
        dialog.setVisible(true);
    }

    /**
     * Escape closes the dialog without writing anything to the model.
     */
    private void registerEscapeKeyAction() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Both fields must pass validation before the pair is added. The fields are cleared only on
     * success, so invalid input stays visible for correction.
     */
    protected void onAddEnvironmentButton() {
        environmentKeyEditor.validate();
        environmentValueEditor.validate();
        if (!environmentKeyEditor.hasErrors() && !environmentValueEditor.hasErrors()) {
            String key = environmentKeyEditor.getValue();
            String value = environmentValueEditor.getValue();
            environmentTableModel.addEntry(key, value);
            environmentKeyEditor.clear();
            environmentValueEditor.clear();
        }
    }

    protected void onAddLabelTagButton() {
        labelTagEditor.validate();
        // A tag equal to one already in the list is ignored silently, and the field keeps its
        // text.
        if (!labelTagEditor.hasErrors() && !listModel.contains(labelTagEditor.getValue())) {
            listModel.addElement(labelTagEditor.getValue());
            labelTagEditor.clear();
        }
    }

    /**
     * An item listener fires for both the deselected and the selected item, so one user choice
     * runs this twice. Both runs read the current selection and give the same id. When the id text
     * is invalid, a type change leaves it untouched.
     */
    protected void typeChanged() {
        if (labelChangesInProgress)
            return;
        labelChangesInProgress = true;
        labelEditor.validate();
        if (!labelEditor.hasErrors()) {
            changeLabelIdFromLabelType(((DisplayLabelType) typeList.getSelectedItem()).getLabelType());
        }
        labelChangesInProgress = false;
    }

    /**
     * The new id gets the first code from the type's code set, in that set's iteration order, as
     * two upper-case hex digits in place of the first two characters. For example, code 26 gives
     * prefix "1A", and an id string "05ABCDEF" becomes "1AABCDEF". If the type has no codes, or
     * the new string fails to parse, the id stays as it was.
     */
    private void changeLabelIdFromLabelType(LabelType labelType) {
        Set<Integer> codesForType = DefaultLabelTypeMapping.getCodesForType(labelType);
        if (codesForType.size() > 0) {
            Integer labelTypeCode = codesForType.iterator().next();
            String labelTypePrefix = String.format("%02X", labelTypeCode);
            String labelIdString = labelEditor.getLabelId().getLabelIdString();
            String newLabelIdString = labelTypePrefix + labelIdString.substring(2);
            try {
                labelEditor.setLabelId(LabelId.fromString(newLabelIdString));
            } catch (SerializeException exc) {
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }

    /**
     * Runs after each keystroke. Only text that validates as a label id updates the type
     * selection.
     */
    protected void labelContentChanged() {
        if (labelChangesInProgress)
            return;
        labelChangesInProgress = true;
        labelEditor.validate();
        if (!labelEditor.hasErrors()) {
            changeLabelTypeFromLabelId(labelEditor.getLabelId());
        }
        labelChangesInProgress = false;
    }

    /**
     * Scans the items in order and selects the first one whose type equals the id's type.
     * Reselecting the current index is skipped. When no item matches, the selection is left as it
     * is.
     */
    private void changeLabelTypeFromLabelId(LabelId labelId) {
        int index = 0;
        while (index < typeList.getItemCount()) {
            if (((DisplayLabelType) typeList.getItemAt(index)).getLabelType().equals(labelId.getLabelType())) {
                if (typeList.getSelectedIndex() != index)
                    typeList.setSelectedIndex(index);
                return;
            }
            index++;
        }
    }

    /**
     * Only the external id and the label id are validated; page, tags and environment entries are
     * taken as shown. If validation fails, the dialog stays open and the model is unchanged.
     * Otherwise all five setters run before the single settingsChanged call.
     */
    protected void onSaveButton() {
        longEditor.validate();
        labelEditor.validate();
        if (!longEditor.hasErrors() && !labelEditor.hasErrors()) {
            templateModel.setExternalId(longEditor.getValue());
            templateModel.setLabelId(labelEditor.getLabelId());
            templateModel.setPage((Page) pageList.getSelectedItem());
            templateModel.setLabelTags(getLabelTagSet());
            templateModel.setEnvironmentSource(environmentTableModel.getEntries());

            templateModel.settingsChanged();
            dialog.dispose();
        }
    }

    /**
     * Copies the list into a set, so the on-screen order of tags is not kept.
     */
    private Set<String> getLabelTagSet() {
        String[] tags = new String[listModel.getSize()];
        listModel.copyInto(tags);
        return new HashSet<String>(Arrays.asList(tags));
    }

    /**
     * If any entry throws, the exception is printed and the loop stops. typeMap then keeps only
     * the entries added so far, and the combo offers fewer types.
     */
    private void initTypeMap() {
        try {
            for (Map.Entry<Integer, LabelType> mapping : DefaultLabelTypeMapping.INSTANCE.getMapping().entrySet()) {
                LabelType labelType = mapping.getValue();
                // Builds an id from the code as two hex digits plus six zeros; for example, code 5
                // gives "05000000".
                LabelId labelId = LabelId.fromString(String.format("%02X000000", mapping.getKey()));
                typeMap.put(new DisplayLabelType(labelType), labelId);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void createTypeList() {
        // Items appear in HashMap key order, so the list is not sorted by type or code.
        typeList = new JComboBox(typeMap.keySet().toArray(new DisplayLabelType[typeMap.size()]));
        typeList.setName("Label Types");
        typeList.setEditable(false);
        generalPanel.add(typeList);
    }

    private void addChangeListener() {
        typeList.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                typeChanged();
            }
        });
    }

    private void createPageList() {
        pageList = new JComboBox();
        pageList.setName("Page List");
        // Only pages reporting isValid are offered for selection.
        for (Page page : Page.values()) {
            if (page.isValid()) {
                pageList.addItem(page);
            }
        }
        pageList.setEditable(false);
        generalPanel.add(pageList);
    }

    /**
     * Wraps a LabelType so the combo box can show its size next to its name.
     */
    private class DisplayLabelType {
        private final LabelType labelType;

        public DisplayLabelType(LabelType labelType) {
            this.labelType = labelType;
        }

        public LabelType getLabelType() {
            return labelType;
        }

        @Override
        public String toString() {
            // Shows the type's own text followed by its display width and height, for example "T
            // (200x96)" for a type T that is 200 wide and 96 high.
            return labelType.toString() + " (" + labelType.getDisplayWidth() + "x" + labelType.getDisplayHeight() + ")";
        }
    }

}
