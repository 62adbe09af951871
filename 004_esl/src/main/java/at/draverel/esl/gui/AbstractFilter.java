/*
 * Adds a text filter to a table. A TableRowSorter is installed on the table, and each edit of the
 * filter field reapplies the text as a regular expression to the columns whose FilterEntry is
 * enabled. A popup from the arrow button toggles those entries on the shared list and refilters at
 * once. Subclasses receive the table, the model and the entries, and must place getFilterPanel in
 * their layout.
 */
package at.draverel.esl.gui;

import at.draverel.toolkit.gui.IconUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.Predicate;

public abstract class AbstractFilter<M extends TableModel> {
	
	protected final JTable table;
	protected final M tableModel;
	protected final List<FilterEntry> filterEntries;
	
	private final TableRowSorter<M> sorter;
	private JPanel filterPanel;
	private JTextField filterField;
	private JButton filterSelectButton;
	
	public AbstractFilter(final M tableModel, final JTable table, final List<FilterEntry> filterEntries) {
		this.table = table;
		this.tableModel = tableModel;
		this.filterEntries = filterEntries;

		// Installing the sorter also makes the columns sortable by clicking the header.
		sorter = new TableRowSorter<M>(tableModel);
		table.setRowSorter(sorter);

		filterField = new JTextField(20);
		// All three document events refilter, so every keystroke, paste or deletion takes effect
		// immediately.
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				applyFilter();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				applyFilter();
			}
		});
		
		filterSelectButton = new JButton();
		filterSelectButton.setIcon(IconUtils.loadIcon("down"));
		filterSelectButton.setToolTipText("Select columns for filter");
		filterSelectButton.setBorder(BorderFactory.createEmptyBorder());
		filterSelectButton.setFocusable(false);
		filterSelectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				showPopupMenu();
			}
		});
		
		final JLabel label = new JLabel("Filter:");
		label.setLabelFor(filterField);
		label.setDisplayedMnemonic(KeyEvent.VK_F);

		// Enter selects the whole text, so the next keystrokes replace the filter instead of
		// extending it.
		filterField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					filterField.selectAll();
				}
			}
		});

		filterPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		final JPanel componentsPanel = new JPanel(new BorderLayout(5, 0));
        componentsPanel.add(label, BorderLayout.LINE_START);
        componentsPanel.add(filterField, BorderLayout.CENTER);
        componentsPanel.add(filterSelectButton, BorderLayout.LINE_END);
		
		filterPanel.add(componentsPanel);

	}

	public void reset() {
		// setText on an already empty field fires no document event, so applyFilter is called
		// explicitly to make sure the filter is rebuilt.
		filterField.setText("");
		applyFilter();
	}
	
	public Component getFilterPanel() {
		return filterPanel;
	}
	
	private void applyFilter() {
		final int[] selectedIndices = getSelectedIndices();
		if (selectedIndices.length > 0) {
			try {
				// regexFilter uses find, so the text may match anywhere in a cell: "ab" matches
				// "xaby", and empty text matches every row. While the user types an incomplete
				// pattern such as "[a", the PatternSyntaxException is swallowed and the previous
				// filter stays in effect.
				final RowFilter<M, Integer> filter = RowFilter.<M, Integer>regexFilter(filterField.getText(), selectedIndices);
				sorter.setRowFilter(filter);
			} catch (PatternSyntaxException exc) {
				// ignore
			}
		} else {
			// With no enabled columns the text is ignored and every row is shown.
			final RowFilter<M, Integer> filter = new RowFilter<M, Integer>() {
				public boolean include(final Entry<? extends M, ? extends Integer> entry) {
				    return true;
				}
			};
			sorter.setRowFilter(filter);
		}
		// The first visible row is selected after each change; when nothing is visible, the old
		// selection is left alone.
		if(sorter.getViewRowCount()>0){ 
			table.changeSelection(0, 0, false, false);			
		}		
	}
	
	private void showPopupMenu() {
		// The menu is rebuilt on each click, so its check marks always reflect the current enabled
		// flags.
		final JPopupMenu popupMenu = new JPopupMenu();
		for (final FilterEntry filterEntry : filterEntries) {
			final String name = filterEntry.getName();
			final boolean isEnabled = filterEntry.isEnabled();
			
			final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name, isEnabled);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent evt) {
					filterEntry.setEnabled(menuItem.isSelected());
					applyFilter();
				}
			});
			popupMenu.add(menuItem);
		}
		popupMenu.show(filterSelectButton, 3, 3);
	}
	
	private int[] getSelectedIndices() {
		// Keeps the order of filterEntries; the indices are model column indices, as regexFilter
		// expects.
		final Collection<FilterEntry> selectedFilters = CollectionUtils.select(filterEntries, new Predicate<FilterEntry>() {
			@Override
			public boolean evaluate(final FilterEntry filterEntry) {
				return filterEntry.isEnabled();
			}
		});
		
		final int[] selectedIndices = new int[selectedFilters.size()];
		int index = 0;
		for (final FilterEntry selectedFilter : selectedFilters) {
			selectedIndices[index++] = selectedFilter.getColumnIndex();
		}
		return selectedIndices;
	}
}
