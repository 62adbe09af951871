/*
 * Shows one XML record at a time in a SourceEditorView, under a header with the record's file name
 * and a toolbar with reload, a close-all/close-other popup menu and a close button. It listens to
 * the records container for added and removed records and to the template model as an Observer.
 * These events and the navigation calls all lead to changeView, which on the Swing event thread
 * removes the previous editor and builds a new one for the chosen record. Text edits come back
 * through notifyTextModified and are written into the current record. updateViewIdentifier and
 * updateButtons keep the label, the navigation counter and the buttons in step with the record
 * count and the current index.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.controller.TemplateController;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.esl.template.editor.model.XMLFileRecordsContainer;
import at.draverel.esl.template.editor.model.XMLRecordContainerListener;
import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.toolkit.gui.AbstractView;
import at.draverel.toolkit.gui.CrossMark;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.gui.View;
import at.draverel.toolkit.log.ESLLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class XMLRecordsView extends AbstractView implements View,Observer,TextModificationListener,XMLRecordContainerListener {

	static ESLLogger logger = ESLLogger.getLogger(XMLRecordsView.class);

	private final DefaultTemplateView templateView;

	private final UndoRedoKeyListener keyListener;

	private final AbstractTemplateModel templateModel;

	private final String title;

	/**
	 * Close-button icons: black on hover while records exist, dark gray after hover while a record
	 * is current, and light gray when nothing can be closed or while the button is pressed.
	 */
	private final CrossMark CROSS_BLACK = new CrossMark(Color.BLACK, 1);
	private final CrossMark CROSS_DARK_GRAY = new CrossMark(Color.DARK_GRAY, 1);
	private final CrossMark CROSS_LIGHT_GRAY = new CrossMark(Color.LIGHT_GRAY, 1);

	private JPanel panel;

	private JLabel recordIdentifierLabel;

	private JPanel mainPanel;

	private JButton closeRecordButton;

	private JPanel navigationPanel;

	private XMLRecordNavigationPanel xmlRecordNavigationPanel;

	private SourceEditorView sourceView;

	private JButton toggleMenuButton;

	private JMenuItem closeOtherItem;

	private TemplateController templateController;

	private JButton reloadButton;

	private JToolBar toolBar;

	public XMLRecordsView(final DefaultTemplateView templateView, final TemplateController templateController, final UndoRedoKeyListener keyListener, final AbstractTemplateModel templateModel, final String title) {

		this.templateController = templateController;

		// The navigation panel is built with this view; its counter is set later through
		// updateViewIdentifier.
		this.xmlRecordNavigationPanel = new XMLRecordNavigationPanel(this);

		this.templateView = templateView;

		this.keyListener = keyListener;

		this.templateModel = templateModel;

		this.title = title;

		// Registering with both the container and the model means one change can reach this view
		// twice, through recordAdded/recordRemoved and through update. update only switches
		// editors when the current record differs from the open editor's identifier.
		templateModel.getRecordsContainer().addRecordListener(this);

		templateModel.addObserver(this);

		panel = new JPanel(new BorderLayout());
		final JPanel topPanel = new JPanel(new BorderLayout());
		panel.add(topPanel, BorderLayout.NORTH);
		recordIdentifierLabel = new JLabel("");
		recordIdentifierLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topPanel.add(recordIdentifierLabel, BorderLayout.CENTER);

		navigationPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		toolBar = new JToolBar();
		toolBar.setRollover(true);

		toolBar.setFloatable(false);

		toolBar.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

		toolBar.setMargin(new Insets(0, 0, 0, 0));

		reloadButton = new JButton(IconUtils.loadIcon("reload"));
		reloadButton.setFocusable(false);
		reloadButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				onReloadRecord();

			}
		});
		// Reload stays disabled until changeView sets it from the shown record's isReloadable.
		reloadButton.setEnabled(false);

		toolBar.add(reloadButton);

		toggleMenuButton = new JButton(IconUtils.loadIcon("down"));
		toggleMenuButton.setMargin(new Insets(3, 3, 3, 3));

		toggleMenuButton.setFocusable(false);
		final JPopupMenu menu = new JPopupMenu();
		JMenuItem closeAllItem = new JMenuItem("Close all");
		closeAllItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				onCloseAllRecordsItem();

			}

		});
		menu.add(closeAllItem);

		closeOtherItem = new JMenuItem("Close other");
		closeOtherItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				onCloseOtherRecordsItem();

			}

		});
		menu.add(closeOtherItem);
		// The menu starts hidden; the toggle button's listener reads this visibility to decide
		// whether to hide or show it.
		menu.setVisible(false);

		// As the button's component popup menu, it can also open through the platform popup
		// trigger, such as a right-click.
		toggleMenuButton.setComponentPopupMenu(menu);
		toggleMenuButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (menu.isVisible()) {
					menu.setVisible(false);
				} else {
					// The menu is packed before it is shown, at x 0 and y equal to the button
					// height, so it drops directly below the button.
					menu.pack();
					Point pos = new Point();
					pos.x = 0;
					pos.y = toggleMenuButton.getHeight();
					menu.show(toggleMenuButton, pos.x, pos.y);

					menu.setVisible(true);
				}

			}
		});

		toolBar.add(toggleMenuButton);

		closeRecordButton = new JButton(CROSS_LIGHT_GRAY);
		closeRecordButton.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(final MouseEvent e) {

			}

			@Override
			public void mousePressed(final MouseEvent e) {

			}

			@Override
			public void mouseExited(final MouseEvent e) {
				// On exit, the icon goes dark gray while a record is current and light gray
				// otherwise.
				if (templateModel.getRecordsContainer().getCurrentRecord() != null) {

					closeRecordButton.setIcon(CROSS_DARK_GRAY);
				} else {
					closeRecordButton.setIcon(CROSS_LIGHT_GRAY);
				}

			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				if (templateModel.getRecordsContainer().hasRecords()) {
					closeRecordButton.setIcon(CROSS_BLACK);

				} else {
					closeRecordButton.setIcon(CROSS_LIGHT_GRAY);
				}

			}

			@Override
			public void mouseClicked(final MouseEvent e) {

			}
		});
		closeRecordButton.setFocusable(false);
		closeRecordButton.setEnabled(false);

		closeRecordButton.setPressedIcon(CROSS_LIGHT_GRAY);

		closeRecordButton.setOpaque(true);
		closeRecordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				onCloseRecordButton();

			}
		});
		toolBar.add(closeRecordButton);

		navigationPanel.add(toolBar);

		topPanel.add(navigationPanel, BorderLayout.EAST);

		mainPanel = new JPanel(new BorderLayout());
		panel.add(mainPanel, BorderLayout.CENTER);

	}

	/**
	 * The container reloads first, then changeView rebuilds the editor with the reloaded content.
	 * changeView is queued with invokeLater, so the refresh below runs before the new editor
	 * exists.
	 */
	protected void onReloadRecord() {
		this.templateModel.getRecordsContainer().reloadCurrentRecord();
		changeView(this.templateModel.getRecordsContainer().getCurrentRecord());
		this.templateModel.refresh();

	}

	/**
	 * Acts only for file-based containers holding two or more records. It calls closeRecord with
	 * false for each record but the current one and refreshes the model once at the end.
	 */
	protected void onCloseOtherRecordsItem() {
		if (templateModel.getRecordsContainer() instanceof XMLFileRecordsContainer && templateModel.getRecordsContainer().getTotalRecordsCount() > 1) {
			XMLRecordInterface current = templateModel.getRecordsContainer().getCurrentRecord();
			for (XMLRecordInterface record : templateModel.getRecordsContainer().getAllRecords()) {
				if (record != current) {
					templateController.closeRecord(record, false);
				}
			}
			templateModel.refresh();

		}
	}

	protected void onCloseAllRecordsItem() {
		// Nothing happens without an XSL file name. With one, the label and buttons are refreshed
		// even when there were no records to close.
		if (templateModel.hasXSLFileName()) {
			if (templateModel.getRecordsContainer().hasRecords()) {
				templateController.closeAllRecords();
			}
			updateButtons();
			updateViewIdentifier();
			templateModel.refresh();
		}
	}

	public XMLRecordNavigationPanel getNavigationPanel() {
		return xmlRecordNavigationPanel;
	}

	/**
	 * Only runs when records exist, so getLastRecord is never asked of an empty container.
	 */
	public void onLastButton() {
		if (templateModel.getRecordsContainer().hasRecords()) {
			changeView(templateModel.getRecordsContainer().getLastRecord());
		}
	}

	public void onFirstButton() {
		if (templateModel.getRecordsContainer().hasRecords()) {
			changeView(templateModel.getRecordsContainer().getFirstRecord());
		}
	}

	protected void onCloseRecordButton() {
		templateController.closeRecord(templateModel.getRecordsContainer().getCurrentRecord(), true);
	}

	public void onRightButton() {
		// The next record is passed as returned. If it is null, changeView only removes the old
		// editor.
		changeView(templateModel.getRecordsContainer().getNextRecord());

	}

	/**
	 * Replaces the current editor with one for the given record on the event dispatch thread.
	 */
	private void changeView(final XMLRecordInterface record) {
		// The work is queued on the event thread, so right after changeView returns, sourceView
		// still refers to the old editor.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (sourceView != null) {
					// The old editor is unregistered from the model before it is closed, so it
					// stops getting model updates.
					templateModel.deleteObserver(sourceView);
					mainPanel.remove(sourceView.getComponent());
					mainPanel.invalidate();
					sourceView.close();
					sourceView = null;
				}
				// With a null record the panel is left empty, and this path updates neither the
				// label nor the buttons.
				if (record != null) {
					reloadButton.setEnabled(record.isReloadable());
					sourceView = new SourceEditorView(templateView, keyListener, templateModel, record, null, record.getDisplayName(), true, false, XMLRecordsView.this, null, false, true);

					mainPanel.add(sourceView.getComponent());
					mainPanel.revalidate();
					mainPanel.validate();
					mainPanel.repaint();

					updateViewIdentifier();
					// After the new editor is added, the execution status is cleared and the model
					// refreshed, so observers react to the newly shown record.
					templateModel.clearExecutionStatus();
					templateModel.refresh();
				}
			}
		});

	}

	public void onLeftButton() {
		changeView(templateModel.getRecordsContainer().getPreviousRecord());

	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(final Observable o, final Object arg) {

		if (sourceView != null) {
			// equals compares the current record with the open editor's identifier. A different
			// record goes through changeView, while a missing one tears the editor down at once,
			// on the calling thread. Nothing here runs while no editor is open.
			if (templateModel.getRecordsContainer().getCurrentRecord() != null && !templateModel.getRecordsContainer().getCurrentRecord().equals(sourceView.getIdentifier())) {
				changeView(templateModel.getRecordsContainer().getCurrentRecord());
			} else if (templateModel.getRecordsContainer().getCurrentRecord() == null) {
				templateModel.deleteObserver(sourceView);
				mainPanel.remove(sourceView.getComponent());
				mainPanel.invalidate();
				sourceView.close();
				sourceView = null;
			}
			updateViewIdentifier();
			updateButtons();
		}

	}

	private void updateViewIdentifier() {
		if (templateModel.getRecordsContainer().hasRecords()) {

			closeRecordButton.setEnabled(true);
			toggleMenuButton.setEnabled(true);
			// Close other is enabled only with two or more records, the same condition
			// onCloseOtherRecordsItem checks.
			if (templateModel.getRecordsContainer().getTotalRecordsCount() > 1) {
				closeOtherItem.setEnabled(true);
			} else {
				closeOtherItem.setEnabled(false);
			}
			if (sourceView != null && templateModel.getRecordsContainer().getCurrentRecord() != null) {
				XMLRecordInterface record = templateModel.getRecordsContainer().getCurrentRecord();
				// Only the last path element is shown; for example "/data/in/order.xml" becomes
				// "order.xml".
				String recordName = new File(record.getDisplayName()).getName();
				recordIdentifierLabel.setText(recordName);
				// The container's index is zero-based and the counter is one-based, so index 2 of
				// 5 records shows as 3 of 5.
				xmlRecordNavigationPanel.updateViewIdentifier(templateModel.getRecordsContainer().getCurrentRecordIndex() + 1, templateModel.getRecordsContainer().getTotalRecordsCount(), recordName);
			}
		} else {
			closeRecordButton.setEnabled(false);
			toggleMenuButton.setEnabled(false);
			recordIdentifierLabel.setText("");
			// Zero counts and an empty name reset the navigation counter.
			xmlRecordNavigationPanel.updateViewIdentifier(0, 0, "");
		}
		updateButtons();

	}

	private void updateButtons() {

		int selectedIndex = templateModel.getRecordsContainer().getCurrentRecordIndex();
		// An index of -1 means no current record and disables close. Every other branch enables
		// it, so only -1 changes the outcome.
		if (selectedIndex == -1) {
			closeRecordButton.setEnabled(false);
		} else if (templateModel.getRecordsContainer().getTotalRecordsCount() > 1 && selectedIndex == templateModel.getRecordsContainer().getTotalRecordsCount() - 1) {
			closeRecordButton.setEnabled(true);
		} else if (templateModel.getRecordsContainer().getTotalRecordsCount() > 1 && selectedIndex == 0) {
			closeRecordButton.setEnabled(true);
		} else if (templateModel.getRecordsContainer().getTotalRecordsCount() == 1) {
			closeRecordButton.setEnabled(true);
		} else {
			closeRecordButton.setEnabled(true);
		}

	}

	public Component getComponent() {

		return panel;
	}

	public String getTitle() {

		return title;
	}

	public boolean containsView(final SourceEditorView view) {
		// Membership is checked by the string form of the editor's identifier.
		return templateModel.getRecordsContainer().hasRecord(view.getIdentifier().toString());
	}

	public void activateView(final String identifier) {
		// setRecordSelected selects the record by identifier and returns it, and that record is
		// then shown.
		XMLRecordInterface record = templateModel.getRecordsContainer().setRecordSelected(identifier);
		changeView(record);

	}

	/* (non-Javadoc)
	 * @see at.draverel.esl.template.editor.view.TextModificationListener#notifyTextModified(at.draverel.esl.template.editor.view.SourceEditorView)
	 */
	@Override
	public void notifyTextModified(final SourceEditorView view) {
		XMLRecordInterface record = templateModel.getRecordsContainer().getCurrentRecord();
		if (record != null) {
			Document document = view.getDocument();
			try {
				// On each modification, the whole document text replaces the current record's
				// content and the label is refreshed. If reading the text fails, only a warning is
				// logged and the record keeps its old content.
				record.updateContentString(document.getText(0, document.getLength()));
				updateViewIdentifier();

			} catch (BadLocationException exc) {
				logger.warn("Exception during updating record %s", view.getFileName());
				logger.logExceptionIfDebugEnabled(exc);

			}
		}

	}

	public RSyntaxTextArea getTextArea() {
		// Returns null while no editor is open.
		return sourceView != null ? sourceView.getTextArea() : null;
	}

	public SourceEditorView getCurrentView() {
		return sourceView != null ? sourceView : null;
	}

	@Override
	public void recordAdded(final String id) {
		// After an addition, whatever record the container now marks as current is shown.
		changeView(templateModel.getRecordsContainer().getCurrentRecord());

	}

	@Override
	public void recordRemoved(final String id) {
		// After a removal, the container's new current record is shown. If there is none,
		// changeView just clears the editor.
		changeView(templateModel.getRecordsContainer().getCurrentRecord());

	}

	@Override
	public void allRecordsRemoved() {
		// The editor is torn down with the same steps as in changeView, but at once on the calling
		// thread, and the label and buttons are left as they were.
		if (sourceView != null) {
			templateModel.deleteObserver(sourceView);
			mainPanel.remove(sourceView.getComponent());
			mainPanel.invalidate();
			sourceView.close();
			sourceView = null;
		}

	}

	public void printCurrentRecord() throws PrinterException {
		// Printing does nothing while no editor is open.
		if(sourceView != null){
			sourceView.print();
		}

	}

}
