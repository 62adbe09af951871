/*
 * Picks the table cell editor for each option row and reuses editors through a cache keyed by
 * entry and column. Column 1 editors are chosen first by option type: boolean, enum, string choice
 * or color. Further cases go by the option path's first or last element, such as font, image
 * source, data or rotation, and a generic text editor with an edit dialog covers the rest. Font
 * names and root rotation choices are built lazily into static lists shared by all instances.
 */
package at.draverel.esl.template.editor.view.components.celleditor;

import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.view.components.celleditor.actions.EditOptionDialogActionListener;
import at.draverel.esl.template.editor.view.components.celleditor.actions.EditSliderActionListener;
import at.draverel.esl.template.editor.view.components.celleditor.actions.ImageFileChooserActionListener;
import at.draverel.toolkit.gui.CellEditorFactory;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.gui.ViewState;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.options.ButtonEditor;
import at.draverel.toolkit.gui.options.CellComponentEntry;
import at.draverel.toolkit.gui.options.ColorTableCell;
import at.draverel.toolkit.gui.options.OptionsTableCellRenderer;
import at.draverel.toolkit.gui.options.OptionsTableEntry;
import at.draverel.toolkit.gui.options.OptionsTableModel;
import at.draverel.toolkit.gui.options.SingleButtonEditor;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class OptionsTableCellEditorFactory implements CellEditorFactory {

	static ESLLogger logger = ESLLogger.getLogger(OptionsTableCellEditorFactory.class);

	/**
	 * Static, so once built they are shared by every factory instance; a null value means not
	 * built yet.
	 */
	private static List<String> rootImageRotationChoices = null;
	private static List<String> fontList = null;

	private EventDispatcher eventDispatcher;
	private ViewState viewState;
	private DesignTemplateModel templateModel;
	private OptionsTableCellRenderer optionsTableCellRenderer;

	/**
	 * Keyed by entry plus column, so each cell keeps the first editor stored for it.
	 */
	private Map<CellComponentEntry, TableCellEditor> map = new HashMap<CellComponentEntry, TableCellEditor>();

	public OptionsTableCellEditorFactory(final EventDispatcher eventDispatcher, final ViewState viewState,
			final DesignTemplateModel templateModel) {
		this.eventDispatcher = eventDispatcher;
		this.viewState = viewState;
		this.templateModel = templateModel;
		this.optionsTableCellRenderer = new OptionsTableCellRenderer(eventDispatcher, viewState);
	}

	/**
	 * If an editor is already cached for this entry and column, the newly built comp is discarded
	 * and the cached one returned.
	 */
	public TableCellEditor add(final TableCellEditor comp, final OptionsTableEntry value, final int col) {
		CellComponentEntry entry = new CellComponentEntry(value, col);
		if (map.containsKey(entry)) {
			return map.get(entry);
		} else {
			map.put(entry, comp);
			return comp;
		}
	}

	/**
	 * Returns null for a null model, for an empty column 1 entry, or when any exception occurs,
	 * which is logged.
	 */
	public TableCellEditor getEditor(final TableModel tableModel, final int row, final int col) {
		try {
			if (tableModel == null) {
				return null;
			}
			// Column 1 of each row holds the OptionsTableEntry and is read for either column;
			// column 0 holds the key.
			OptionsTableEntry optionEntry = (OptionsTableEntry) tableModel.getValueAt(row, 1);
			if (col == 1) {
				if (optionEntry == null) {
					return null;
				} else {
					Path optionPath = optionEntry.getPath();
					DisplayableOption option = optionEntry.getDisplayableOption();
					return getEditor(tableModel, optionPath, option, row, col);
				}
			} else {
				// The key column gets a CollapseTableCellEditor around the key component, with the
				// option's tooltip when the entry has a displayable option.
				Object key = tableModel.getValueAt(row, 0);
				return add(new CollapseTableCellEditor(optionsTableCellRenderer.getKeyComponent((OptionsTableModel) tableModel, row, key.toString(),
						optionEntry, optionEntry.getDisplayableOption() != null ? optionEntry.getDisplayableOption().getToolTip() : null)),
						optionEntry, col);
			}
		} catch (Exception e) {
			logger.logException(e);
			return null;
		}
	}

	/**
	 * Branch order matters: option types are checked before path names, so a color option named
	 * "rotation" still gets a ColorTableCell.
	 */
	private TableCellEditor getEditor(final TableModel tableModel, final Path optionPath, final DisplayableOption option,
			final int row,
			final int col) throws OptionException {
		// The key column is rejected here; the public getEditor never calls this method with col
		// 0.
		if (col == 0) {
			throw new OptionException(
					String.format("Key column is not editable: row: %s, column: %s", row, col));
		}
		OptionsTableEntry optionEntry = (OptionsTableEntry) tableModel.getValueAt(row, 1);

		// The check box editor is returned without add, so it is built anew on every call and not
		// cached.
		if (option.getOptionType().equals("BooleanOption")) {
			return new CheckBoxEditor(eventDispatcher, viewState.getElementFocused(), option, optionPath);

		} else if (option.getOptionType().equals("EnumOption")) {
			try {
				// The constant names are collected by reflection over the enum's class, keeping
				// only fields that are enum constants.
				Class<? extends Enum> enumClass = (Class<? extends Enum>) option.getEnum().getClass();
				Field[] fields = enumClass.getDeclaredFields();
				List<String> enumNames = new ArrayList<String>();
				for (Field field : fields) {
					if (field.isEnumConstant()) {
						enumNames.add(field.getName());
					}
				}
				Map<String, ImageIcon> icons = new TreeMap<String, ImageIcon>();
				// A two-constant enum becomes a single toggle button if an icon named after the
				// path's last element exists; without that icon it falls through to the combo box
				// below.
				if (enumNames.size() == 2) {
					if (IconUtils.isIconAvailable(optionPath.getLastElement())) {
						// The enabled value is whichever constant is exactly "normal" or "none" in
						// first place; for example ["none","underline"] gives enabled "none",
						// while ["bold","normal"] gives enabled "normal" and disabled "bold".
						String enabledValue = (enumNames.get(0).equals("normal") || enumNames.get(0).equals("none")) ? enumNames.get(0).toLowerCase()
								: enumNames.get(1).toLowerCase();
						String disabledvalue = (enumNames.get(0).equals("normal") || enumNames.get(0).equals("none")) ? enumNames.get(1).toLowerCase()
								: enumNames.get(0).toLowerCase();
						return add(
								new SingleButtonEditor(eventDispatcher, viewState.getElementFocused(), option,
										IconUtils.loadImageIcon(optionPath.getLastElement()), enabledValue,
										disabledvalue),
								optionEntry, col);
					}
				} else {
					// Every constant needs an icon named lastElement_constant in lower case; the
					// first one missing returns a combo editor instead.
					for (String enumName : enumNames) {
						String iconName = String.format("%s_%s", optionPath.getLastElement(), enumName.toLowerCase());
						if (IconUtils.isIconAvailable(iconName)) {
							icons.put(enumName, IconUtils.loadImageIcon(iconName));
						} else {
							return add(new ComboEditor(eventDispatcher, viewState.getElementFocused(), option, optionPath), optionEntry, col);
						}
					}
					// Reached only when all the constants have icons.
					return add(new ButtonEditor(eventDispatcher, viewState.getElementFocused(), option, icons), optionEntry, col);
				}
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			// Fallback for a reflection failure or a two-constant enum without an icon.
			return add(new ComboEditor(eventDispatcher, viewState.getElementFocused(), option, optionPath), optionEntry, col);

		} else if (option.getOptionType().equals("StringChoiceOption")) {
			return add(new ComboEditor(eventDispatcher, viewState.getElementFocused(), option, optionPath), optionEntry, col);

		} else if (option.getOptionType().equals("ColorOption")) {
			return add(new ColorTableCell(option, eventDispatcher, viewState), optionEntry, col);

		} else if (optionPath.getLastElement().equals("font-family") || optionPath.getLastElement().equals("fontName")) {
			// The font combo is editable, uses the sorted system font list and draws entries with
			// FontListRenderer.
			if (fontList == null) {
				initFontList();
			}
			return add(
					new ComboEditor(eventDispatcher, viewState.getElementFocused(), option, optionPath, fontList, true, new FontListRenderer()),
					optionEntry, col);
		} else if (optionPath.getLastElement().equals("src") || optionPath.getLastElement().equals("background-image")) {
			// "src" and "background-image" pass false as the chooser's first argument, and "data"
			// passes true; both open an ImageFileChooserActionListener from a TextEditor.
			ImageFileChooserActionListener actionListener = new ImageFileChooserActionListener(false,
					templateModel.getWorkingDirectory(), eventDispatcher, optionPath,
					viewState.getElementFocused(), templateModel);

			return add(new TextEditor(tableModel, row, col, eventDispatcher,
					viewState.getElementFocused(), option, optionPath, actionListener),
					optionEntry, col);
		} else if (optionPath.getLastElement().equals("data")) {
			ImageFileChooserActionListener actionListener = new ImageFileChooserActionListener(true, templateModel.getWorkingDirectory(),
					eventDispatcher,
					optionPath, viewState.getElementFocused(), templateModel);

			return add(new TextEditor(tableModel, row, col, eventDispatcher,
					viewState.getElementFocused(), option, optionPath, actionListener), optionEntry, col);

		} else if (optionPath.getFirstElement().equals("rotation") && viewState.getElementFocused() < 0) {

			// Applies only when no element is focused (id below 0), so the template-level rotation
			// gets the fixed choices 0, 90, 180 and 270.
			if (rootImageRotationChoices == null) {
				initRotationChoices();
			}
			return add(new ComboEditor(eventDispatcher,
					viewState.getElementFocused(), option, optionPath,
					rootImageRotationChoices, false, null),
					optionEntry, col);
		} else if (optionPath.getLastElement().equals("rotation")) {
			// A rotation on a focused element is edited as text with a slider action instead.
			EditSliderActionListener actionListener = new EditSliderActionListener(eventDispatcher,
					viewState.getElementFocused(), optionPath, option);

			return add(new TextEditor(tableModel, row, col, eventDispatcher,
					viewState.getElementFocused(), option, optionPath, actionListener),
					optionEntry, col);
		} else {
			// Any option matched by no case above gets a text editor with an edit dialog.
			EditOptionDialogActionListener actionListener = new EditOptionDialogActionListener(eventDispatcher,
					viewState.getElementFocused(), optionPath, option, templateModel);

			return add(new TextEditor(tableModel, row, col, eventDispatcher,
					viewState.getElementFocused(), option, optionPath, actionListener),
					optionEntry, col);
		}
	}

	/**
	 * The system font family names are sorted alphabetically before being copied into the shared
	 * list.
	 */
	private void initFontList() {
		String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		Arrays.sort(availableFonts);
		fontList = new ArrayList<String>();
		for (String font : availableFonts) {
			fontList.add(font);
		}
	}

	private void initRotationChoices() {
		rootImageRotationChoices = new ArrayList<String>();
		rootImageRotationChoices.add("0");
		rootImageRotationChoices.add("90");
		rootImageRotationChoices.add("180");
		rootImageRotationChoices.add("270");
	}
}
