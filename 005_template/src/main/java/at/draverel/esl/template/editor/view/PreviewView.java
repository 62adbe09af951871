/*
 * A Swing tabbed view that shows a template's record source, its rendering source and the rendered
 * preview image. The constructor builds the three tabs and the image controls, then registers with
 * the model as an observer. Each model notification runs update(), which re-enables the controls
 * and stores the new image; adjustPanel() then applies the selected rotation and refreshes the
 * zoom label, and the zoom actions and the rotation box call it too. setCaretToField and
 * setCaretToTableElement re-parse the rendering source into a DOM that records where each element
 * starts, and move that editor's caret there.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.common.CoordinatesMouseListener;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.AbstractView;
import at.draverel.toolkit.gui.View;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.XMLToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Observer ties the view to model notifications; the Zoomable methods delegate to the image view
 * and then refresh the panel.
 */
public class PreviewView extends AbstractView implements View, Observer, Zoomable {

	static ESLLogger logger = ESLLogger.getLogger(PreviewView.class);

	/**
	 * Read for the enabled state of every control and written directly by the debug and render-all
	 * check boxes.
	 */
	private final AbstractTemplateModel templateModel;

	/* tabbed content panel */

	private JTabbedPane panel;

	private SourceEditorView recordSource;
	/**
	 * The rendering editor, validated against the image XSD, whose text is the one parsed when the
	 * caret is moved to a field or table cell.
	 */
	private SourceEditorView imageSource;
	private ImagePreviewView imageView;

	/**
	 * The last unrotated image received in update; adjustPanel never reassigns it, so each
	 * rotation starts from this image and rotations do not accumulate.
	 */
	private BufferedImage image;
	private JScrollPane imageScrollPane;

	/* context menu */
	private JPopupMenu contextMenu;
	/**
	 * Its enabled state is recomputed each time the menu is shown.
	 */
	private JMenuItem saveImageAsItem;

	/* debug panel */
	private JLabel zoomLabel;
	private JCheckBox debugCheckBox;
	private JCheckBox renderAllRecordsCheckBox;
	private JComboBox rotationBox;

	/**
	 * Starts disabled and is only enabled by update() once the model reports that the image can be
	 * sent.
	 */
	private JMenuItem sendImageToLabelsItem;

	/**
	 * Fails with InitializationException if the bundled XSD cannot be read; registering as
	 * observer is the last step, so update() cannot run before every control it touches exists.
	 */
	public PreviewView(final DefaultTemplateView templateView,
			final UndoRedoKeyListener keyListener, final AbstractTemplateModel templateModel)
					throws InitializationException {

		this.templateModel = templateModel;

		// create context menu
		contextMenu = new JPopupMenu();

		saveImageAsItem = new JMenuItem("Save Preview Image");
		saveImageAsItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onSaveImage();
			}
		});
		contextMenu.add(saveImageAsItem);

		sendImageToLabelsItem = new JMenuItem("Send Preview Image");
		sendImageToLabelsItem.setEnabled(false);
		sendImageToLabelsItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				onSendImageToLabelsButton();				
			}
		});
		contextMenu.add(sendImageToLabelsItem);

		panel = new JTabbedPane();

		imageView = new ImagePreviewView(templateModel.getDefaultImage(), 10.0);
		imageView.addMouseMotionListener(new CoordinatesMouseListener(templateView, this));
		imageView.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				// doesn't do anything
			}
			public void mouseEntered(MouseEvent e) {
				// doesn't do anything
			}
			public void mouseExited(MouseEvent e) {
				// doesn't do anything
			}
			public void mousePressed(MouseEvent e) {
				// some platforms give the popup trigger with the press
				mouseReleased(e);
			}
			public void mouseReleased(MouseEvent e) {
				// show the context menu on a popup trigger
				if (e.isPopupTrigger()) {
					showContextMenu(e.getX(), e.getY());
				}
			}
		});
		// A wheel rotation of zero or more (scrolling down) zooms out and a negative one zooms in;
		// adjustPanel then updates the zoom label and scroll area.
		imageView.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(final MouseWheelEvent e) {
				if (e.getWheelRotation() >= 0) {
					imageView.zoomOut();
				} else {
					imageView.zoomIn();
				}
				adjustPanel();
			}

		});


		// create record panel
		recordSource = new SourceEditorView(templateView, keyListener, templateModel, "RECORD", null, "Record Source",
				false, true, null, null, false, false);
		panel.addTab("Record", recordSource.getComponent());


		//create rendering panel
		String xsdContent = null;
		InputStream xsdStream = null;
		try {
			// Loaded with an absolute path through XMLToolkit's class; the text becomes the schema
			// argument of the rendering editor.
			xsdStream = XMLToolkit.class.getResourceAsStream("/xsd/image.xsd");
			xsdContent = IOUtils.toString(xsdStream);
		} catch (final IOException exc) {
			throw new InitializationException(exc);
		} finally {
			// Closes the stream on both the success and the failure path.
			IOUtils.closeQuietly(xsdStream);
		}

		imageSource = new SourceEditorView(templateView, keyListener, templateModel, "RENDERING", null, "Rendering Source", false, true, null, xsdContent, false, false);
		panel.add("Rendering Source", imageSource.getComponent());

		imageScrollPane = new JScrollPane(imageView);
		imageScrollPane.setBorder(null);

		JPanel imagePanel = new JPanel(new BorderLayout());
		imagePanel.add(imageScrollPane, BorderLayout.CENTER);

		/* debug panel */
		JPanel bottomPanel = new JPanel(new BorderLayout());

		/* status panel */
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

		// zoomLabel
		zoomLabel = new JLabel("Zoom: 100%");
		statusPanel.add(zoomLabel);

		JPanel debugPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// debugCheckBox
		debugCheckBox = new JCheckBox("Enable Debug Preview", templateModel.isDebugEnabled());
		debugCheckBox.setMargin(new Insets(0, 0, 0, 0));
		debugCheckBox.setBorder(null);
		// The debug, render-all and rotation controls are only usable when the model has an XSL
		// file name; update() reapplies this on every notification.
		debugCheckBox.setEnabled(templateModel.hasXSLFileName());
		debugCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				// Writes straight into the model, which is the single source of the debug flag;
				// update() copies it back into the box.
				PreviewView.this.templateModel.setDebugEnabled(debugCheckBox.isSelected());
			}
		});
		debugPanel.add(debugCheckBox);

		renderAllRecordsCheckBox = new JCheckBox("Render All Records", templateModel.isRenderAllRecordsEnabled());
		renderAllRecordsCheckBox.setMargin(new Insets(0, 0, 0, 0));
		renderAllRecordsCheckBox.setBorder(null);
		renderAllRecordsCheckBox.setEnabled(templateModel.hasXSLFileName());
		renderAllRecordsCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(final ItemEvent e) {
				PreviewView.this.templateModel.setRenderAllRecordsEnabled(renderAllRecordsCheckBox.isSelected());
			}
		});
		debugPanel.add(renderAllRecordsCheckBox);

		 // rotationBox
		debugPanel.add(new JLabel("Rotation:"));
		// Rotation choices in degrees; changing it only re-displays the stored image through
		// adjustPanel and does not ask the model to render again.
		rotationBox = new JComboBox(new Integer[] { 0, 90, 180, 270 });
		rotationBox.setEditable(false);
		rotationBox.setEnabled(templateModel.hasXSLFileName());
		rotationBox.addItemListener(new ItemListener() {

			public void itemStateChanged(final ItemEvent e) {
				adjustPanel();
			}
		});
		rotationBox.setSelectedIndex(0);
		debugPanel.add(rotationBox);

		bottomPanel.add(debugPanel, BorderLayout.WEST);
		bottomPanel.add(statusPanel, BorderLayout.EAST);

		imagePanel.add(bottomPanel, BorderLayout.SOUTH);
		panel.addTab("Image", imagePanel);

		// observe the templateModel
		templateModel.addObserver(this);
	}

	protected void onSendImageToLabelsButton() {
		sendImageToLabels();
	}

	/**
	 * The view's component must be one of this pane's tabs, otherwise JTabbedPane throws
	 * IllegalArgumentException.
	 */
	public void changeView(final SourceEditorView view) {

		panel.setSelectedComponent(view.getComponent());
	}

	public void zoomIn() {

		imageView.zoomIn();
		adjustPanel();
	}

	public void zoomOut() {

		imageView.zoomOut();
		adjustPanel();
	}

	public void saveImage() {
		onSaveImage();
	}

	/**
	 * Does nothing unless the model allows sending; a failure to load the labels is logged as a
	 * warning and also added to the model's execution status.
	 */
	public void sendImageToLabels() {

		if (templateModel.canSendImageToLabels()) {
			try {
				new ChooseLabelsView(null, templateModel.getServerAddress(), templateModel);
			} catch (final InitializationException exc) {
				logger.warn("Could not load labels: %s", exc.getMessage());
				logger.logExceptionIfDebugEnabled(exc);
				templateModel.addExecutionStatus(new ExceptionElement(exc), true);
			}
		}
	}

	/**
	 * Opens in the default template path; a name without the png extension gets it appended, so
	 * "label" is saved as "label.png". Write errors go to the execution status and are not
	 * rethrown.
	 */
	protected void onSaveImage() {
		final JFileChooser fileChooser = new JFileChooser(DefaultTemplateView.DEFAULT_TEMPLATE_PATH);
		fileChooser.setFileFilter(new FileNameExtensionFilter("PNG (.png)", "png"));
		final int returnVal = fileChooser.showSaveDialog(getComponent());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = fileChooser.getSelectedFile().getAbsolutePath();

			if (!FilenameUtils.isExtension(fileName, "png")) {
				fileName = fileName + ".png";
			}
			try {
				ImageIO.write((BufferedImage) templateModel.getRenderedImage(), "PNG", new File(fileName));
			} catch (final IOException exc) {
				templateModel.addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			}
		}
	}

	/**
	 * Runs on every model notification and is the only place that changes the stored image.
	 */
	public void update(final Observable o, final Object arg) {

		debugCheckBox.setEnabled(templateModel.hasXSLFileName());
		debugCheckBox.setSelected(templateModel.isDebugEnabled());

		renderAllRecordsCheckBox.setEnabled(templateModel.hasXSLFileName());
		rotationBox.setEnabled(templateModel.hasXSLFileName());
		sendImageToLabelsItem.setEnabled(templateModel.canSendImageToLabels());

		Image newImage = null;

		// An Image passed with the notification wins; any other argument, such as null, falls back
		// to the model's current rendered image.
		if (arg != null && arg instanceof Image) {
			newImage = (Image) arg;
		} else {
			newImage = templateModel.getRenderedImage();
		}

		// The image is stored as a BufferedImage because the rotation and the saving both work on
		// that type.
		image = (BufferedImage) newImage;

		adjustPanel();
	}

	private void adjustPanel() {
		// The zoom percentage is rounded for display, so a zoom of 150.4 shows as "Zoom: 150%".
		zoomLabel.setText("Zoom: " + String.valueOf(Math.round(imageView.getZoomedTo())) + "%");

		Integer rotation = (Integer) rotationBox.getSelectedItem();

		// A rotation of 0 or no selection shows the stored image as it is.
		if (rotation != null && rotation > 0) {
			imageView.setImage(ImageUtils.rotate(image, rotation));

		} else {
			imageView.setImage(image);
		}
		imageView.repaint();
		imageView.revalidate();
		// Revalidating the scroll pane lets its scroll bars follow the new image size after a zoom
		// or rotation.
		imageScrollPane.revalidate();
	}


	public Component getComponent() {
		return panel;
	}

	public String getTitle() {
		return "Preview";
	}

	/**
	 * fieldId is a zero-based index into all field elements in document order, so 2 selects the
	 * third one; an index past the end leaves the caret and tab unchanged.
	 */
	public void setCaretToField(int fieldId) {

		try {
			// The whole rendering source is parsed again on each call, so positions always match
			// the text being edited.
			String sourceCode = imageSource.getDocument().getText(0, imageSource.getDocument().getLength());
			InputStream inputStream = new ByteArrayInputStream(sourceCode.getBytes(StandardCharsets.UTF_8));
			Document document = new PositionalXMLReader().readXML(inputStream);
			inputStream.close();

			NodeList fieldNodeList = document.getElementsByTagName("field");
			if (fieldId < fieldNodeList.getLength()) {
				Integer lineNumber = Integer.valueOf(fieldNodeList.item(fieldId).getUserData("lineNumber").toString());
				Integer columnNumber = Integer.valueOf(fieldNodeList.item(fieldId).getUserData("columnNumber").toString());

				if (lineNumber != null && columnNumber != null) {
					imageSource.goTo(lineNumber, columnNumber);
				}

				// make the position visible
				panel.setSelectedComponent(imageSource.getComponent());
			}
		} catch (final IOException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		} catch (final SAXException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		} catch (final BadLocationException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}

	}

	/**
	 * Set caret when editing a field with a <tt>TableModel</tt>.
	 *
	 * @param fieldId the field id, starts with 1
	 * @param rowNumber the table row number, starts with 1
	 * @param columnNumber the table column number, starts with 1
	 */
	public void setCaretToTableElement(final int fieldId, final int rowNumber, final int columnNumber) {

		// Falls back from cell to row to field: with fieldId 1, rowNumber 2 and columnNumber 5 but
		// only three td in that row, the caret goes to the second tr of the first field.
		try {
			String sourceCode = imageSource.getDocument().getText(0, imageSource.getDocument().getLength());
			InputStream inputStream = new ByteArrayInputStream(sourceCode.getBytes(StandardCharsets.UTF_8));
			Document document = new PositionalXMLReader().readXML(inputStream);
			inputStream.close();

			// Both positions are set on every path that reaches goTo, so the zero values are only
			// starting values.
			int lineNumber = 0;
			int caretColumnNumber = 0;

			NodeList fieldNodeList = document.getElementsByTagName("field");
			if (fieldId > 0 && fieldNodeList.getLength() >= fieldId) {
				Element fieldElement = (Element) fieldNodeList.item(fieldId - 1);

				// getElementsByTagName searches all descendants, so rows and cells of nested
				// tables are counted in document order too.
				NodeList tableRowNodeList = fieldElement.getElementsByTagName("tr");
				if (rowNumber > 0 && tableRowNodeList.getLength() >= rowNumber) {
					Element tableRowElement = (Element) tableRowNodeList.item(rowNumber - 1);

					NodeList tableDataNodeList = tableRowElement.getElementsByTagName("td");
					if (columnNumber > 0 && tableDataNodeList.getLength() >= columnNumber) {
						Node tableDataNode = tableDataNodeList.item(columnNumber - 1);
						lineNumber = Integer.valueOf(tableDataNode.getUserData("lineNumber").toString());
						caretColumnNumber = Integer.valueOf(tableDataNode.getUserData("columnNumber").toString());
					} else {
						lineNumber = Integer.valueOf(tableRowElement.getUserData("lineNumber").toString());
						caretColumnNumber = Integer.valueOf(tableRowElement.getUserData("columnNumber").toString());
					}
				} else {
					lineNumber = Integer.valueOf(fieldElement.getUserData("lineNumber").toString());
					caretColumnNumber = Integer.valueOf(fieldElement.getUserData("columnNumber").toString());
				}

				imageSource.goTo(lineNumber, caretColumnNumber);
				panel.setSelectedComponent(imageSource.getComponent());
			}

		} catch (final IOException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		} catch (final SAXException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		} catch (final BadLocationException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}

	}

	/**
	 * Reads an InputStream as XML and builds a DOM document. Adds line
	 * positions as user data to all element nodes in the document under the
	 * keys "lineNumber" and "columnNumber".
	 */
	private class PositionalXMLReader {
		/**
		 * Keys under which each element's start position is stored as user data.
		 */
		public static final String LINE_NUMBER_KEY_NAME = "lineNumber";
		public static final String COLUMN_NUMBER_KEY_NAME = "columnNumber";

		/**
		 * Reads an InputStream as XML and builds a DOM document. Adds line
		 * positions as user data to all element nodes in the document under the
		 * keys "lineNumber" and "columnNumber".
		 */
		public Document readXML(final InputStream inputStream) throws IOException, SAXException {
			// Final so the anonymous handler can add elements to the same document.
			final Document doc;
			SAXParser parser;

			try {
				// Turning off these features keeps external entities and DTDs from being fetched;
				// a parser that does not recognise one of them fails here with a SAXException.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser = factory.newSAXParser();
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				doc = docBuilder.newDocument();
			} catch (final ParserConfigurationException exc) {
				// Parser or builder configuration errors are turned into an unchecked exception.
				throw new RuntimeException("Can't create SAX parser / DOM builder.", exc);
			}

			// The stack holds the elements that are open at the parser's current point; the buffer
			// collects text, which SAX may split over several characters() calls.
			final Stack<Element> elementStack = new Stack<Element>();
			final StringBuilder textBuffer = new StringBuilder();

			DefaultHandler handler = new DefaultHandler() {
				private Locator locator;

				/**
				 * Called by the SAX parser to identify its Locator.
				 */
				@Override
				public void setDocumentLocator(final Locator locator) {
					this.locator = locator; // Save the locator, so that it can
					// be used later for line tracking
					// when traversing nodes.
				}

				@Override
				public void startElement(final String uri, final String localName, final String qName,
						final Attributes attributes) throws SAXException {
					// Pending text is flushed before a new element starts, so it is attached to
					// the parent ahead of the child and the order is preserved.
					addTextIfNeeded();
					Element el = doc.createElement(qName);
					for (int i = 0; i < attributes.getLength(); i++) {
						// Attributes are copied by qualified name only, without namespace URIs.
						el.setAttribute(attributes.getQName(i), attributes.getValue(i));
					}
					// The locator's position at the start-element event is stored as text; callers
					// turn it back into numbers with Integer.valueOf.
					el.setUserData("lineNumber", String.valueOf(locator.getLineNumber()), null);
					el.setUserData("columnNumber", String.valueOf(locator.getColumnNumber()), null);
					elementStack.push(el);
				}

				@Override
				public void endElement(final String uri, final String localName, final String qName) {
					addTextIfNeeded();
					// An element is attached to its parent only when it closes; when the stack is
					// empty after the pop, the closed element is the root and becomes the
					// document's child.
					Element closedEl = elementStack.pop();
					if (elementStack.isEmpty()) { // Is this the root element?
						doc.appendChild(closedEl);
					} else {
						Element parentEl = elementStack.peek();
						parentEl.appendChild(closedEl);
					}
				}

				@Override
				public void characters(final char[] ch, final int start, final int length) throws SAXException {
					// Text is only buffered here and becomes a node at the next start or end tag.
					textBuffer.append(ch, start, length);
				}

				// TODO: This is also called for ignorable whitespace. Ignorable
				// whitespace might have to be suppressed.
				private void addTextIfNeeded() {
					if (textBuffer.length() > 0) {
						Element el = elementStack.peek();
						Node textNode = doc.createTextNode(textBuffer.toString());
						el.appendChild(textNode);
						// The buffer is emptied after each flush so the same text is not added
						// twice.
						textBuffer.delete(0, textBuffer.length());
					}
				}
			};
			// Parsing fills the document through the handler's callbacks; only then is it complete
			// and returned.
			parser.parse(inputStream, handler);
			return doc;
		}
	}

	private void showContextMenu(final int x, final int y) {
		// Saving is only offered when the rendered image is a BufferedImage, the type that
		// onSaveImage casts to.
		saveImageAsItem.setEnabled(templateModel.getRenderedImage() != null
				&& templateModel.getRenderedImage() instanceof BufferedImage);

		contextMenu.show(imageView, x, y);
	}

	public int getXCoordinate(final int mouseXCoordinate) {
		// Turns a mouse position into an unzoomed image coordinate: at 200% zoom x 150 gives 75,
		// and at 150% x 100 gives 66.67, rounded to 67.
		return Math.round((float) mouseXCoordinate / (float) (imageView.getZoomedTo() / 100.0));
	}

	public int getYCoordinate(final int mouseYCoordinate) {
		return Math.round((float) mouseYCoordinate / (float) (imageView.getZoomedTo() / 100.0));
	}

	/**
	 * The component of the currently selected tab.
	 */
	public Component getSelectedComponent() {
		return panel.getSelectedComponent();
	}
}
