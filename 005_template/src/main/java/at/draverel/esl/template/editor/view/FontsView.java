/*
 * Shows a font preview window whose table lists fonts rendered with a chosen size, condense
 * factor, style and sample text, and lets a selected row be copied as a text element. The
 * constructor builds the frame hidden, and setVisible shows it. Pressing Update reads the controls
 * into a FontPreviewConfiguration, has the FontPreviewContainer render with it and tells the table
 * model to reload. The container receives this view, and the table model reads from that same
 * container. Copying a row builds a configuration the same way and turns it into a clipboard
 * string.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.gui.ESLFrame;
import at.draverel.esl.gui.editor.FloatEditor;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.editor.model.FontPreviewConfiguration;
import at.draverel.esl.template.editor.model.FontPreviewContainer;
import at.draverel.esl.template.editor.model.FontPreviewTableModel;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableCellRenderer;

public class FontsView {
	
	static ESLLogger logger = ESLLogger.getLogger(FontsView.class);
	/**
	 * Together with FONT_SIZE_INTERVAL this gives twenty size choices: 2, 4, and so on up to 40.
	 */
	private static final int FONT_SIZE_COUNT = 20; 
	private static final int FONT_SIZE_INTERVAL = 2;
	/**
	 * Row height in pixels used for rows whose preview image is not taller than this.
	 */
	private static final int DEFAULT_ROW_HEIGHT = 16;
	
	private final JFrame frame = new ESLFrame();
	
	private final JCheckBox italicBox;
	private final JCheckBox boldBox;
	private final JTextField textField;
	private final JComboBox fontSizeBox;
	
	private FloatEditor condenseEditor;

	private final JTable table;
	private final FontPreviewTableModel tableModel;
	
	private final FontPreviewContainer fontPreviewContainer;
	
	public FontsView(final Component parent) throws InitializationException {
		this.frame.setTitle("Font Preview");
		this.frame.setLayout(new BorderLayout());
		
		final JPanel upperPanel = new JPanel(new BorderLayout());
		final JPanel topPanel = new JPanel(new BorderLayout());
		
		final String[] fontSizes = new String[FONT_SIZE_COUNT];
		
		// i runs 2, 4, ..., 40, and i/2 - 1 maps it to indices 0 to 19, so index 0 holds "2" and
		// index 19 holds "40".
		for (int i = FONT_SIZE_INTERVAL; i <= FONT_SIZE_COUNT * FONT_SIZE_INTERVAL; i += FONT_SIZE_INTERVAL) {
			fontSizes[i/FONT_SIZE_INTERVAL - 1] = String.valueOf(i);
		}
		
		this.fontPreviewContainer = new FontPreviewContainer(this);
		this.tableModel = new FontPreviewTableModel(this.fontPreviewContainer);
		this.table = new JTable(this.tableModel);
		this.table.setAutoCreateRowSorter(true); //Allow to sort columns
		// The table's copy action goes through FontTransferHandler, which exports a markup string
		// instead of the cell values.
		this.table.setTransferHandler(new FontTransferHandler());
		// ImageRenderer draws the preview image cells and also sizes each row to fit its image.
		this.table.setDefaultRenderer(BufferedImage.class, new ImageRenderer());
		this.fontSizeBox = new JComboBox(fontSizes);
		// Index 5 preselects the size "12".
		this.fontSizeBox.setSelectedIndex(5);
		// The prototype sizes the box for three digits. Because the box is editable, any typed
		// text can appear, and it is parsed only when a configuration is built.
		this.fontSizeBox.setPrototypeDisplayValue(999);
		this.fontSizeBox.setEditable(true);
		
		
		
		
		final JPanel firstRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		firstRowPanel.add(new JLabel("Font size:"));
		firstRowPanel.add(fontSizeBox);
		
		// Constructed with the bounds 0.01 and Float.MAX_VALUE and started at 1.0.
		this.condenseEditor = new FloatEditor(0.01F, Float.MAX_VALUE);
		((JTextField)this.condenseEditor.getEditorComponent()).setColumns(4);
		this.condenseEditor.setValue(1.0F);
		
		firstRowPanel.add(new JLabel("Condense Factor:"));
		firstRowPanel.add(this.condenseEditor.getEditorComponent());
		
		this.italicBox = new JCheckBox("italic");
		firstRowPanel.add(this.italicBox);
		
		this.boldBox = new JCheckBox("bold");
		firstRowPanel.add(this.boldBox);
		
		topPanel.add(firstRowPanel, BorderLayout.NORTH);
		upperPanel.add(topPanel, BorderLayout.NORTH);
		
		final JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		
		this.textField = new JTextField(30);
		this.textField.setText("Text");
		textPanel.add(new JLabel("Text:"));
		textPanel.add(this.textField);
		
		JButton updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onUpdateButton();
				
			}
		});
		
		final JPanel bottomPanel = new JPanel(new FlowLayout());
		bottomPanel.add(updateButton);
		
		upperPanel.add(textPanel, BorderLayout.SOUTH);
		 
		this.frame.add(upperPanel, BorderLayout.NORTH);
		this.frame.add(new JScrollPane(this.table), BorderLayout.CENTER);
		this.frame.add(bottomPanel, BorderLayout.SOUTH);
		
		this.frame.setPreferredSize(new Dimension(600, 800));
		
		registerEscapeKeyAction();
		
		this.frame.pack();
		this.frame.setLocationRelativeTo(parent);
		// Built hidden; callers show it with setVisible.
		this.frame.setVisible(false);
		
	}
	
	private void registerEscapeKeyAction() {
		this.frame.getRootPane().registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Escape hides and disposes the frame, and a later setVisible(true) can show it
				// again.
				FontsView.this.frame.setVisible(false);
				FontsView.this.frame.dispose();
				
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	public FontRenderContext getFontRenderContext() {
		return this.frame.getGraphics().getFontMetrics().getFontRenderContext();
	}
	
	protected void onUpdateButton() {
		try {
			// The wait cursor is reset in the finally block, so it is cleared even when rendering
			// throws.
			this.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			ExecutionStatus status = new ExecutionStatus();
			render(status);
			
			// Problems collected during rendering are shown together in one dialog. Exception
			// elements contribute their message and a line break, and other elements contribute
			// their toString.
			if (status.getElements().size() > 0) {
				StringBuilder builder = new StringBuilder();
				
				for (ExecutionStatusElement<?> element : status.getElements()) {
					if (element instanceof ExceptionElement) {
						builder.append(((ExceptionElement)element).getElement().getMessage());
						builder.append("\n");
					} else {
						builder.append(element.getElement().toString());
					}
				}
				
				
				JOptionPane.showMessageDialog(this.frame, builder.toString(), "Error(s) during rendering", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception exc) {
			// Any other exception is shown with its class name in the title, for example a
			// NumberFormatException from a typed font size such as "abc".
			JOptionPane.showMessageDialog(this.frame, exc.getMessage(), String.format("Error: %s", exc.getClass().getSimpleName()), JOptionPane.ERROR_MESSAGE);
		} finally {
			this.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	private void render(final ExecutionStatus status) throws ImageRenderingException, NumberFormatException, SerializeException, InitializationException {		
		// If the condense factor fails validation, nothing is rendered and the table keeps its
		// previous contents.
		this.condenseEditor.validate();
		if (!this.condenseEditor.hasErrors()) {
			final FontPreviewConfiguration configuration = generateConfiguration();
			
			this.fontPreviewContainer.render(configuration, status);
			// Tells the table to re-read every row from the model once the container has
			// re-rendered.
			this.tableModel.fireTableDataChanged();
		}
		
		
	}
	
	
	private FontPreviewConfiguration generateConfiguration() throws NumberFormatException, InitializationException {
		// The font size is taken from the combo box text, so a typed "13" works and a typed "abc"
		// throws NumberFormatException.
		return new FontPreviewConfiguration(Integer.valueOf(this.fontSizeBox.getSelectedItem().toString()), 
				this.condenseEditor.getValue(), 
				this.italicBox.isSelected(), this.boldBox.isSelected(),
				this.textField.getText());
		
	}
	
	private class FontTransferHandler extends TransferHandler { 
		@Override
		public void exportToClipboard(JComponent aComponent, Clipboard aClipboard, int aAction) throws IllegalStateException {
			// Only the first selected row is exported. Its view index is mapped to the model
			// because sorting can reorder the rows.
			if (FontsView.this.table.getSelectedRowCount() > 0) {
				final String fontName = FontsView.this.tableModel.getFontName(
						FontsView.this.table.convertRowIndexToModel(FontsView.this.table.getSelectedRow()));
				
				try {
					FontPreviewConfiguration configuration = generateConfiguration();
					final StringSelection stringSelection = new StringSelection(createClipboardString(fontName, configuration));
					aClipboard.setContents(stringSelection, stringSelection);
				} catch(NumberFormatException exc) {
					// A bad typed font size leaves the clipboard unchanged and only passes the
					// exception to the logger.
					logger.logExceptionIfDebugEnabled(exc);
				} catch (InitializationException exc) {
					logger.logExceptionIfDebugEnabled(exc);
				}
					
			}
			
			
		}
	}
	
	class ImageRenderer extends DefaultTableCellRenderer {
	    @Override
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	      JLabel label = new JLabel();
	      label.setBorder(null);

	      // A null cell gets an empty label.
	      if (value != null) {
              BufferedImage image = (BufferedImage) value;
              
              // The row height follows the image: an image 24 pixels high sets the row to 24, and
              // one 10 pixels high sets it back to 16. The checks skip the call when the row
              // already has the height it would be set to.
              if (table.getRowHeight(row) != image.getHeight()) {
                  if (image.getHeight() > DEFAULT_ROW_HEIGHT) {
                	  table.setRowHeight(row, image.getHeight());
                  } else if (table.getRowHeight(row) != DEFAULT_ROW_HEIGHT){
                	  table.setRowHeight(row, DEFAULT_ROW_HEIGHT);
                  }
              }
              
	          label.setIcon(new ImageIcon(image));
	      }

	      return label;
	    }
	  }
	
	/**
	 * For font Serif at size 12, bold, not italic, with condense 1.0, this yields <text
	 * font-family="Serif" font-size="12" font-weight="bold" font-style="normal"
	 * condense="1.0"></text>.
	 */
	public String createClipboardString(final String fontName, final FontPreviewConfiguration configuration) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("<text font-family=\"");
		builder.append(fontName);
		builder.append("\" font-size=\"");
		builder.append(configuration.getFontSize());
		builder.append("\" font-weight=\"");
		builder.append(configuration.isBold() ? "bold" : "normal");
		builder.append("\" font-style=\"");
		builder.append(configuration.isItalic() ? "italic" : "normal");
		builder.append("\" condense=\"");
		builder.append(configuration.getCondenseFactor());
		builder.append("\"></text>");
		
		return builder.toString();
	}
	
	public void setVisible(boolean visible) {
		this.frame.setVisible(visible);
	}
	

}
