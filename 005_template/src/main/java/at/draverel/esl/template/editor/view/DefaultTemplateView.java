/*
 * Builds and runs the editor window for XSL label templates. The window holds a tabbed area with
 * the template source and XML record tabs, a rendered preview, a problems list and a status bar,
 * plus AWT menus, a Swing toolbar and global shortcut keys. User actions go through small inner
 * listener classes to the template controller or model. The model then notifies this view through
 * update(), which re-derives menu and button enablement, the problems list and the status icon
 * from model state. The active tab decides what New, Open, Save and Print act on. Every path shown
 * here that replaces or closes the template first calls doCloseTemplate, which may prompt the user
 * to save and can cancel the action.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.gui.AboutDialog;
import at.draverel.esl.gui.ESLFrame;
import at.draverel.esl.template.editor.TemplateEditor;
import at.draverel.esl.template.editor.common.RecordRenderingExceptionElement;
import at.draverel.esl.template.editor.common.RecordRenderingProblem;
import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.controller.TemplateController;
import at.draverel.esl.template.editor.controller.TemplateCreationController;
import at.draverel.esl.template.editor.controller.event.UndoRedoEvent;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.RenderingExceptionElement;
import at.draverel.toolkit.RenderingStringElement;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.TableRenderingExceptionElement;
import at.draverel.toolkit.TableRenderingStringElement;
import at.draverel.toolkit.XMLValidationElement;
import at.draverel.toolkit.gui.CheckMark;
import at.draverel.toolkit.gui.CrossMark;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.gui.ProblemsView;
import at.draverel.toolkit.gui.SplitButton;
import at.draverel.toolkit.gui.View;
import at.draverel.toolkit.gui.ViewArea;
import at.draverel.toolkit.gui.ViewUpdateListener;
import at.draverel.toolkit.gui.event.Event;
import at.draverel.toolkit.gui.event.FocusElementEvent;
import at.draverel.toolkit.gui.event.FocusTableElementEvent;
import at.draverel.toolkit.gui.event.RefreshViewEvent;
import at.draverel.toolkit.gui.event.RemoveCanvasElementEvent;
import at.draverel.toolkit.gui.event.ResizeElementEvent;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.problem.MessageProblem;
import at.draverel.toolkit.problem.Problem;
import at.draverel.toolkit.problem.ProblemSeverity;
import at.draverel.toolkit.problem.RenderingProblem;
import at.draverel.toolkit.problem.RenderingTableProblem;
import at.draverel.toolkit.problem.XMLProblem;
import at.draverel.toolkit.text.gui.SymbolDialog;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.prefs.BackingStoreException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

import org.apache.commons.io.FilenameUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Serves as the window for a template controller and model, as the mouse listener for clicks on a
 * JList of problems, and as the receiver of text-change notices from source editors. The state
 * that decides enablement lives in the model, so most fields here are widgets that updateMenu sets
 * again on each refresh.
 */
public class DefaultTemplateView extends TemplateView implements ViewUpdateListener, MouseListener, TextModificationListener {

	// menu item names
	public static final String EDIT                           = "Edit";
	public static final String NEW_TEMPLATE                   = "New Template";
	public static final String OPEN_RECORD                    = "Open Record XML";
	public static final String OPEN_RECORD_DIRECTORY          = "Open Record XML Directory";
	public static final String LOAD_SERVER_RECORDS            = "Load Records from Server";
	public static final String OPEN_TEMPLATE                  = "Open Template";
	public static final String SAVE_TEMPLATE                  = "Save Template";
	public static final String SAVE_RECORD                    = "Save Record";
	public static final String NEW_RECORD                     = "New Record";
	public static final String EXPORT_RECORDS                 = "Export images for all records";
	public static final String PRINT                          = "Print";
	public static final String PRINT_IMAGE                    = "Print Image";
	public static final String QUIT                           = "Quit";
	public static final String REDO                           = "Redo";
	public static final String UNDO                           = "Undo";
	public static final String FILE                           = "File";
	public static final String INSERT_SYMBOL                  = "Insert symbol";
	public static final String INSERT                         = "Insert";
	public static final String BARCODE                        = "Barcode";
	public static final String TEXTFIELD                      = "Text";
	public static final String LIST                           = "List";
	public static final String IMAGE                          = "Image";
	public static final String SETTINGS                       = "Settings";
	public static final String LINE                           = "Line";
	public static final String RECT                           = "Rectangle";
	public static final String LABEL_SETTINGS                 = "Label Settings";

	private static final String CONFIGURATION = "Configuration";
	/**
	 * Starting directory for every file chooser in this view, read once from the user.home system
	 * property when the class loads.
	 */
	public static final String DEFAULT_TEMPLATE_PATH = System.getProperty("user.home");
	private static final String RECENT_TEMPLATES = "Recent Templates";
	private static final String RECENT_RECORDS = "Recent Records";
	private static final String HELP = "Help";
	private static final String AUTOMATIC_RENDERING = "Render Automatically";
	/**
	 * The F5 text is only part of the visible label. The key itself is handled by
	 * RenderingKeyEventDispatcher, which calls the same render action.
	 */
	private static final String RENDER = "Render Template               F5";
	private static final String ABOUT = "About";
	private static final String HELP_CONTENT = "Help Content";
	private static final String LIST_FONTS = "Fonts..";
    private static final String SEARCH = "Search/Replace";
	/**
	 * Status icons that updateStatusPanel puts on statusLabel: the red cross after a failed
	 * rendering and the green check after a successful one.
	 */
	private static final Icon CROSSMARK = new CrossMark(Color.RED, 2);
	private static final Icon CHECKMARK = new CheckMark(Color.GREEN);

	/**
	 * Base name for unsaved new templates. NewTemplateActionListener appends the running count and
	 * ".xsl", so the first new template is offered as template1.xsl and the second as
	 * template2.xsl.
	 */
	private static final String DEFAULT_NEW_TEMPLATE_FILENAME = "template";
    public static final String ELLIPSE = "Ellipse";

    /* display elements */
	protected JFrame templateViewJFrame;
	/**
	 * The vertical split holds the editor and preview split on top and the problems and status
	 * panel below.
	 */
	protected JSplitPane verticalSplitPane;
	protected JSplitPane horizontalSplitPane;
	private ProblemsView problemsView;
	/**
	 * Holds only the problems view, shown in the bottom half of the vertical split.
	 */
	protected ViewArea viewArea;
	/**
	 * Shows the coordinates passed to updateCoordinates, written by that method as "X: n, Y: m".
	 */
	private JLabel coordinatesLabel;
	
	/* menus and toolbar*/
	protected MenuBar menuBar;
	protected JToolBar toolBar;
	private Menu fileMenu;
	protected Menu editMenu;
	protected Menu settingsMenu;
	protected Menu helpMenu;
	private Menu recentTemplatesMenu;
	private Menu recentRecordsMenu;
	
	private MenuItem aboutMenuItem;
	private MenuItem helpContentMenuItem;
	private MenuItem listFontsMenuItem;
	private MenuItem quitMenuItem;
	private MenuItem undoMenuItem;
	private MenuItem redoMenuItem;
	private MenuItem exportRecordsMenuItem;
	private MenuItem saveTemplateMenuItem;
	private MenuItem saveAllMenuItem;
	private MenuItem newTemplateMenuItem;
	private MenuItem newRecordMenuItem;
	private MenuItem saveRecordMenuItem;
	private MenuItem loadTemplateMenuItem;
	private MenuItem loadRecordMenuItem;
	private MenuItem loadRecordDirectoryMenuItem;
	private MenuItem loadServerRecordsMenuItem;
	private MenuItem labelSettingsMenuItem;

	private MenuItem printMenuItem;
	private MenuItem printImageMenuItem;

	protected MenuItem configurationMenuItem;
	private MenuItem renderMenuItem;
    private MenuItem findReplaceMenuItem;
	/**
	 * Its checked state is copied into the model whenever the user toggles it; at construction it
	 * starts from the model's current setting.
	 */
	private CheckboxMenuItem automaticRenderingMenuItem;

	/**
	 * The choosers are kept in fields and reused, so each one keeps its last directory and
	 * selection between uses.
	 */
	private JFileChooser newTemplateDialog;
	private JFileChooser newRecordDialog;
	private JFileChooser openTemplateDialog;
	private JFileChooser saveRecordDialog;
	private JFileChooser saveTemplateDialog;
	private JFileChooser openRecordDialog;
	private JFileChooser openRecordDirectoryDialog;
	private JFileChooser exportRecordsDialog;

	/* view areas */
	protected ViewArea mainViewArea;
	protected SourceEditorView xslView;
	/**
	 * A single key listener is shared by the template editor, the record views and the preview, so
	 * undo and redo keys reach the same undo/redo event path from any of them.
	 */
	protected UndoRedoKeyListener undoRedoKeyListener;
	private PreviewView previewView;
	private XMLRecordsView xmlView;
    private JLabel statusLabel;

	/* toolbar buttons */
	private JButton renderButton;
	private JButton saveAllButton;
	private JButton saveButton;
	private JMenuItem loadServerRecordsItem;
	private JMenuItem openRecordDirectoryItem;
	private JMenuItem openRecordItem;
	private JMenuItem openTemplateItem;
	private JMenuItem newRecordPopupMenuItem;
	private JToggleButton enableDebugButton;
	private JButton zoomOutButton;
	private JButton zoomInButton;
	private JButton saveImageButton;
	private JButton searchButton;
    /**
     * Created once in the constructor and only shown again on each search request, so it keeps its
     * state between uses.
     */
    private SearchAndReplaceDialog searchAndReplaceDialog;
	private JMenuItem printCurrentDocumentMenuItem;
	private JMenuItem printImagePopupMenuItem;
	private JButton sendImageButton;
    private MenuItem insertSymbolMenuItem;
    private JButton symbolButton;


    /**
     * Builds the whole window. The file choosers come first because later listeners capture them.
     * Then come the views, the menus, the toolbar and the split layout. The frame is sized but not
     * shown; show() makes it visible.
     */
    public DefaultTemplateView(TemplateController templateController, AbstractTemplateModel templateModel) throws InitializationException {
		super(templateController, templateModel);
		templateViewJFrame = new ESLFrame(ESLFrame.ESL_ICONS_WHITE);
		templateViewJFrame.setTitle("Template Editor");

		/* which layout has the parent frame */
        templateViewJFrame.setLayout(new BorderLayout());
        /* use a custom close operation when the window is closed */
        templateViewJFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        /* category (loading and storing) the popup file chooser windows*/
        initHelpers();

        // Dispatchers registered on the current KeyboardFocusManager see key events before the
        // focused component does, for every window that manager serves. This lets Ctrl+S, Ctrl+O,
        // F5 and F1 work whichever widget has focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new SaveCurrentDocumentKeyEventDispatcher());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new OpenCurrentDocumentTypeKeyEventDispatcher());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new RenderingKeyEventDispatcher());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new HelpContentKeyEventDispatcher());

        /* build the source editor view area */
        mainViewArea = new ViewArea(true);
        undoRedoKeyListener = new UndoRedoKeyListener(this);
        xslView = new SourceEditorView(this, undoRedoKeyListener, templateModel, "XSL", null, "Template", true, true, this, null, true, true);
        xmlView = new XMLRecordsView(this, templateController, undoRedoKeyListener, templateModel, "XML Record");
		previewView = new PreviewView(this, undoRedoKeyListener, templateModel);

		mainViewArea.addView(xslView);
        mainViewArea.addView(xmlView);
        // The template tab starts active, so the toolbar's New, Open and Save first act on the
        // template.
        mainViewArea.viewActivated(xslView);
		
		/* build the viewer to display our problems */
		problemsView = new ProblemsView(this);
		viewArea = new ViewArea(true);
		viewArea.addView(problemsView);
		viewArea.viewActivated(problemsView);

		// AWT menu classes are used for the menu bar, while the toolbar and popups use Swing
		// components.
		this.menuBar = new MenuBar();
		this.toolBar = new JToolBar();
		this.toolBar.setRollover(true);
		this.toolBar.setFloatable(false);

		this.fileMenu = new Menu(FILE);
		this.editMenu = new Menu(EDIT);
		this.settingsMenu = new Menu(SETTINGS);
		this.helpMenu = new Menu(HELP);
		this.recentTemplatesMenu = new Menu(RECENT_TEMPLATES);
		this.recentRecordsMenu = new Menu(RECENT_RECORDS);

		// Fills the two recent-file submenus from the model before they are added to the File menu
		// below.
		loadRecentEntries();

		labelSettingsMenuItem = new MenuItem(DefaultTemplateView.LABEL_SETTINGS);
		configurationMenuItem = new MenuItem(CONFIGURATION);
		// The checkbox starts from the model's setting. From then on
		// AutomaticRenderingChangedItemListener pushes its state back to the model.
		automaticRenderingMenuItem = new CheckboxMenuItem(AUTOMATIC_RENDERING, templateModel.isAutomaticRenderingEnabled());
		renderMenuItem = new MenuItem(RENDER);
		// At construction, manual rendering needs automatic rendering off and a template file
		// name. updateMenu later applies its own rule based on a non-empty template.
		renderMenuItem.setEnabled(!templateModel.isAutomaticRenderingEnabled() && templateModel.hasXSLFileName());

		quitMenuItem = new MenuItem(QUIT);
		// MenuShortcut uses the platform menu modifier, so VK_Z gives Ctrl+Z on most desktops and
		// VK_Y gives Ctrl+Y.
		undoMenuItem = new MenuItem(UNDO, new MenuShortcut(KeyEvent.VK_Z));
		redoMenuItem = new MenuItem(REDO, new MenuShortcut(KeyEvent.VK_Y));
        findReplaceMenuItem = new MenuItem(SEARCH, new MenuShortcut(KeyEvent.VK_F));
        insertSymbolMenuItem = new MenuItem(INSERT_SYMBOL);
		newTemplateMenuItem = new MenuItem(NEW_TEMPLATE, new MenuShortcut(KeyEvent.VK_N));
		newRecordMenuItem = new MenuItem(NEW_RECORD);
        // Record-related items start disabled. updateMenu enables them once the template document
        // is not empty.
        newRecordMenuItem.setEnabled(false);
		saveTemplateMenuItem = new MenuItem(SAVE_TEMPLATE);
		saveRecordMenuItem =  new MenuItem(SAVE_RECORD);
		aboutMenuItem = new MenuItem(ABOUT);
		helpContentMenuItem = new MenuItem(HELP_CONTENT);
		listFontsMenuItem = new MenuItem(LIST_FONTS);
		exportRecordsMenuItem = new MenuItem(EXPORT_RECORDS);
		printMenuItem = new MenuItem(PRINT, new MenuShortcut(KeyEvent.VK_P));
		printMenuItem.setEnabled(false);
		printImageMenuItem = new MenuItem(PRINT_IMAGE);
		printImageMenuItem.setEnabled(false);
		saveAllMenuItem = new MenuItem("Save All");

		exportRecordsMenuItem.setEnabled(false);
		loadTemplateMenuItem = new MenuItem(OPEN_TEMPLATE);
		loadRecordMenuItem = new MenuItem(OPEN_RECORD);
		loadRecordMenuItem.setEnabled(false);
		loadRecordDirectoryMenuItem = new MenuItem(OPEN_RECORD_DIRECTORY);
		loadRecordDirectoryMenuItem.setEnabled(false);
		loadServerRecordsMenuItem = new MenuItem(LOAD_SERVER_RECORDS);
		loadServerRecordsMenuItem.setEnabled(false);	
		saveAllMenuItem.setEnabled(false);

		// Several listeners below capture openRecordDialog, openRecordDirectoryDialog and
		// exportRecordsDialog when they are constructed. initHelpers must therefore have run
		// before this point, or those listeners would keep null choosers.
		labelSettingsMenuItem.addActionListener(new LabelSettingsActionListener());
		quitMenuItem.addActionListener(new QuitActionListener());
		undoMenuItem.addActionListener(new UndoActionListener());
		redoMenuItem.addActionListener(new RedoActionListener());
        insertSymbolMenuItem.addActionListener(new InsertSymbolActionListener());
		newTemplateMenuItem.addActionListener(new NewTemplateActionListener());
		saveTemplateMenuItem.addActionListener(new SaveTemplateActionListener());
		saveRecordMenuItem.addActionListener(new SaveRecordActionListener());
		loadTemplateMenuItem.addActionListener(new LoadTemplateActionListener());
		loadRecordMenuItem.addActionListener(new LoadRecordActionListener(openRecordDialog));
		// The same listener class serves both the single-file and the directory open. Only the
		// chooser passed in differs, and its selection mode decides whether files or folders come
		// back.
		loadRecordDirectoryMenuItem.addActionListener(new LoadRecordActionListener(openRecordDirectoryDialog));
		loadServerRecordsMenuItem.addActionListener(new LoadServerRecordsActionListener());
		newRecordMenuItem.addActionListener(new NewRecordActionListener());
		aboutMenuItem.addActionListener(new AboutActionListener());
		helpContentMenuItem.addActionListener(new HelpContentActionListener());
		listFontsMenuItem.addActionListener(new ListFontsActionListener());
		automaticRenderingMenuItem.addItemListener(new AutomaticRenderingChangedItemListener());
		renderMenuItem.addActionListener(new RenderActionListener());
        findReplaceMenuItem.addActionListener(new SearchAndReplaceActionListener());
		exportRecordsMenuItem.addActionListener(new ExportAllRecordsActionListener(exportRecordsDialog));
		configurationMenuItem.addActionListener(new ConfigurationActionListener());
		saveAllMenuItem.addActionListener(new SaveAllActionListener());
		printMenuItem.addActionListener(new PrintActionListener());
		printImageMenuItem.addActionListener(new PrintImageActionListener());

		// The File menu order is: create, open, save, recent files, print, render, export, quit,
		// with separators between the groups.
		this.fileMenu.add(newTemplateMenuItem);
		this.fileMenu.add(newRecordMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(loadTemplateMenuItem);
		this.fileMenu.add(loadRecordMenuItem);
		this.fileMenu.add(loadRecordDirectoryMenuItem);
		this.fileMenu.add(loadServerRecordsMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(saveTemplateMenuItem);
		this.fileMenu.add(saveRecordMenuItem);
		this.fileMenu.add(saveAllMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(recentTemplatesMenu);
		this.fileMenu.add(recentRecordsMenu);
		this.fileMenu.addSeparator();
		this.fileMenu.add(printMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(renderMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(exportRecordsMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(quitMenuItem);
		
		this.editMenu.add(undoMenuItem);
		this.editMenu.add(redoMenuItem);
        this.editMenu.add(findReplaceMenuItem);
        this.editMenu.add(insertSymbolMenuItem);

		this.settingsMenu.add(labelSettingsMenuItem);
		this.settingsMenu.add(configurationMenuItem);
		this.settingsMenu.add(automaticRenderingMenuItem);
		
		this.helpMenu.add(listFontsMenuItem);
		this.helpMenu.add(helpContentMenuItem);
		this.helpMenu.add(aboutMenuItem);

        this.menuBar.add(fileMenu);
		this.menuBar.add(editMenu);
		this.menuBar.add(settingsMenu);
		this.menuBar.add(helpMenu);
		// An AWT MenuBar is attached with setMenuBar, not setJMenuBar.
		templateViewJFrame.setMenuBar(menuBar);
		
		/* Toolbar */
		toolBar.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
		createToolBarButtons();
		toolBar.add(xmlView.getNavigationPanel().getComponent());
		toolBar.setMargin(new Insets(0, 0, 0, 0));
		this.templateViewJFrame.add(toolBar, BorderLayout.PAGE_START);
		
		/* Save/Open Dialogs */
        saveRecordDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        saveRecordDialog.setDialogType(JFileChooser.SAVE_DIALOG);
        saveRecordDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveRecordDialog.setMultiSelectionEnabled(false);
        saveRecordDialog.setFileFilter(new FileNameExtensionFilter("XML (.xml)", "xml"));

        newRecordDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        newRecordDialog.setDialogType(JFileChooser.SAVE_DIALOG);
        newRecordDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        newRecordDialog.setMultiSelectionEnabled(false);
        newRecordDialog.setFileFilter(new FileNameExtensionFilter("XML (.xml)", "xml"));
		
		// init views
		Component mainViewAreaComponent = mainViewArea.getComponent();
        Component statusViewAreaComponent = viewArea.getComponent();
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(statusViewAreaComponent, BorderLayout.CENTER);
        JPanel statusPanel = new JPanel(new BorderLayout(0, 0));
        JPanel coordinatesPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        coordinatesLabel = new JLabel();
        coordinatesPanel.add(coordinatesLabel);
        statusPanel.add(coordinatesPanel, BorderLayout.EAST);
        statusLabel = new JLabel();
        statusPanel.add(statusLabel, BorderLayout.WEST);
        bottomPanel.add(statusPanel, BorderLayout.SOUTH);

        searchAndReplaceDialog = new SearchAndReplaceDialog(templateViewJFrame, this);

		// build the split pane
		horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainViewAreaComponent, previewView.getComponent());
		horizontalSplitPane.setResizeWeight(0.8d);
		// A weight of 1 sends all extra height to the editor and preview, so the problems panel
		// keeps its size when the window grows. The divider starts 450 pixels down in the
		// 700-pixel-high frame.
		verticalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, horizontalSplitPane, bottomPanel);
		verticalSplitPane.setResizeWeight(1d);
		verticalSplitPane.setDividerLocation(450);
		templateViewJFrame.add(verticalSplitPane, BorderLayout.CENTER);
		templateViewJFrame.setSize(1000, 700);
		templateViewJFrame.setLocation(0, 0);
		
		/* use a custom close operation when the window is closed */
		templateViewJFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, the window only closes if onShutdown decides to shut down.
		// Cancelling the save prompt therefore keeps the window open.
		templateViewJFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				onShutdown();
		    }
		});
	}
	
	/**
	 * Builds the toolbar from left to right. SplitButtons pair an icon label, whose click action
	 * depends on the active tab, with a popup of explicit choices. Buttons are non-focusable, so
	 * clicking them leaves keyboard focus in the editor; InsertSymbolActionListener depends on
	 * this because getCurrentTextArea reads the most recent focus owner.
	 */
	private void createToolBarButtons() {
        // new
		JLabel newButton = new JLabel(IconUtils.loadIcon("new"));
		newButton.setToolTipText("New");
		JPopupMenu newMenu = new JPopupMenu();
		// This local item shadows the menu-bar field of the same name. Nothing else refers to it,
		// so it is never disabled.
		JMenuItem newTemplateMenuItem = new JMenuItem(NEW_TEMPLATE);
		newTemplateMenuItem.addActionListener(new NewTemplateActionListener());
		newMenu.add(newTemplateMenuItem);
		// Kept in a field so updateMenu can enable it together with the File menu's New Record
		// item.
		newRecordPopupMenuItem = new JMenuItem(NEW_RECORD);
		newRecordPopupMenuItem.addActionListener(new NewRecordActionListener());
		newMenu.add(newRecordPopupMenuItem);
		// A click on the icon itself runs NewCurrentDocumentActionListener, which creates a record
		// or a template depending on the active tab.
		toolBar.add(new SplitButton(newButton, new NewCurrentDocumentActionListener(), newMenu));

		// open
		JLabel openButton = new JLabel(IconUtils.loadIcon("open"));
		openButton.setToolTipText("Open");
		JPopupMenu openMenu = new JPopupMenu();
		openTemplateItem = new JMenuItem(OPEN_TEMPLATE);
		openTemplateItem.addActionListener(new LoadTemplateActionListener());
		openMenu.add(openTemplateItem);
		openRecordItem = new JMenuItem(OPEN_RECORD);
		openRecordItem.addActionListener(new LoadRecordActionListener(openRecordDialog));
		openMenu.add(openRecordItem);
		openRecordDirectoryItem = new JMenuItem(OPEN_RECORD_DIRECTORY);
		openRecordDirectoryItem.addActionListener(new LoadRecordActionListener(openRecordDirectoryDialog));
		openMenu.add(openRecordDirectoryItem);
		loadServerRecordsItem = new JMenuItem(LOAD_SERVER_RECORDS);
		loadServerRecordsItem.addActionListener(new LoadServerRecordsActionListener());
		openMenu.add(loadServerRecordsItem);
		// A click on the Open icon opens a record chooser when the record tab is active and the
		// template chooser otherwise, each only if its File menu item is enabled.
		toolBar.add(new SplitButton(openButton, new OpenCurrentDocumentActionListener(), openMenu));

		// save
		saveButton = new JButton(IconUtils.loadIcon("save"));
		saveButton.setToolTipText("Save");
		saveButton.setFocusable(false);
		// Starts disabled. updateMenu enables it when the document behind the active tab has
		// unsaved changes.
		saveButton.setEnabled(false);
		saveButton.addActionListener(new SaveCurrentDocumentActionListener());
		toolBar.add(saveButton);

		// save all
		saveAllButton = new JButton(IconUtils.loadIcon("saveAll"));
		saveAllButton.setToolTipText("Save All");
		saveAllButton.setEnabled(false);
		saveAllButton.setFocusable(false);
		saveAllButton.addActionListener(new SaveAllActionListener());
		toolBar.add(saveAllButton);

		saveImageButton = new JButton(IconUtils.loadIcon("saveImage"));
		saveImageButton.setToolTipText("Save Preview Image");
		saveImageButton.setEnabled(false);
		saveImageButton.setFocusable(false);
		saveImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Saving the image is handled entirely by the preview view.
				previewView.saveImage();
			}
		});
		toolBar.add(saveImageButton);

		sendImageButton = new JButton(IconUtils.loadIcon("sendImage"));
		sendImageButton.setToolTipText("Send Preview Image");
		// Stays disabled until updateMenu finds a non-empty template and the model reports that
		// the image can be sent to labels.
		sendImageButton.setEnabled(false);
		sendImageButton.setFocusable(false);
		sendImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				previewView.sendImageToLabels();
			}
		});
		toolBar.add(sendImageButton);

		// print

		JLabel printButton = new JLabel(IconUtils.loadIcon("Print"));
		JPopupMenu printMenu = new JPopupMenu();
		printCurrentDocumentMenuItem = new JMenuItem("Print Current Document");
		printCurrentDocumentMenuItem.addActionListener(new PrintActionListener());
		printMenu.add(printCurrentDocumentMenuItem);
		printImagePopupMenuItem = new JMenuItem(PRINT_IMAGE);
		printImagePopupMenuItem.addActionListener(new PrintImageActionListener());
		printMenu.add(printImagePopupMenuItem);

		toolBar.add(new SplitButton(printButton, new PrintActionListener(), printMenu));

		JSeparator toolBarSeparator = new JToolBar.Separator(new Dimension(1, 24));
		toolBarSeparator.setOrientation(SwingConstants.VERTICAL);
		toolBar.add(toolBarSeparator);

		// search/replace
		searchButton = new JButton(IconUtils.loadIcon("Search"));
		searchButton.setToolTipText("Search/Replace");
		searchButton.setFocusable(false);
		searchButton.setEnabled(false);
		searchButton.addActionListener(new SearchAndReplaceActionListener());
		toolBar.add(searchButton);

		toolBarSeparator = new JToolBar.Separator(new Dimension(1, 24));
		toolBarSeparator.setOrientation(SwingConstants.VERTICAL);
		toolBar.add(toolBarSeparator);

		// zoom in/out
		zoomInButton = new JButton(IconUtils.loadIcon("zoomIn"));
		zoomInButton.setToolTipText("Zoom In");
		zoomInButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				previewView.zoomIn();
			}
		});
		zoomInButton.setEnabled(false);
		zoomInButton.setFocusable(false);
		toolBar.add(zoomInButton);
		
		zoomOutButton = new JButton(IconUtils.loadIcon("zoomOut"));
		zoomOutButton.setToolTipText("Zoom Out");
		zoomOutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				previewView.zoomOut();
			}
		});
		zoomOutButton.setEnabled(false);
		zoomOutButton.setFocusable(false);
		toolBar.add(zoomOutButton);

		toolBarSeparator = new JToolBar.Separator(new Dimension(1, 24));
		toolBarSeparator.setOrientation(SwingConstants.VERTICAL);
		toolBar.add(toolBarSeparator);
		
		// render
		renderButton = new JButton(IconUtils.loadIcon("Render"));
		renderButton.setToolTipText("Render");
		renderButton.setFocusable(false);
		renderButton.addActionListener(new RenderActionListener());
		// Same initial rule as the Render menu item, so the two controls agree until the first
		// updateMenu.
		renderButton.setEnabled(!templateModel.isAutomaticRenderingEnabled() && templateModel.hasXSLFileName());
		toolBar.add(renderButton);

		// debug
		enableDebugButton = new JToggleButton(IconUtils.loadIcon("Debug"), false);
		enableDebugButton.setToolTipText("Enable Debug Mode");
		enableDebugButton.setEnabled(false);
		enableDebugButton.setFocusable(false);
		enableDebugButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				templateModel.setDebugEnabled(enableDebugButton.isSelected());
			}
		});
		toolBar.add(enableDebugButton);

		// settings
		JLabel settingsButton = new JLabel(IconUtils.loadIcon("Settings"));
		settingsButton.setToolTipText("Settings");

		JPopupMenu settingsPopupMenu = new JPopupMenu();
		JMenuItem labelSettingsPopupMenuItem = new JMenuItem(DefaultTemplateView.LABEL_SETTINGS);
		labelSettingsPopupMenuItem.addActionListener(new LabelSettingsActionListener());
		settingsPopupMenu.add(labelSettingsPopupMenuItem);
		JMenuItem configurationPopupMenuItem = new JMenuItem(CONFIGURATION);
		configurationPopupMenuItem.addActionListener(new ConfigurationActionListener());
		settingsPopupMenu.add(configurationPopupMenuItem);

		// A click on the settings icon itself opens label settings; the popup also offers the
		// configuration dialog.
		toolBar.add(new SplitButton(settingsButton, new LabelSettingsActionListener(), settingsPopupMenu));

		toolBarSeparator = new JToolBar.Separator(new Dimension(1, 24));
		toolBarSeparator.setOrientation(SwingConstants.VERTICAL);
		toolBar.add(toolBarSeparator);

        // Insert Symbol
        symbolButton = new JButton(IconUtils.loadIcon("symbol"));
        symbolButton.setToolTipText("Insert symbol");
        symbolButton.setFocusable(false);
        symbolButton.addActionListener(new InsertSymbolActionListener());
        // The initial enablement copies the render rule, but updateMenu later sets this button on
        // template non-emptiness alone.
        symbolButton.setEnabled(!templateModel.isAutomaticRenderingEnabled() && templateModel.hasXSLFileName());
        toolBar.add(symbolButton);

        toolBarSeparator = new JToolBar.Separator(new Dimension(1, 24));
        toolBarSeparator.setOrientation(SwingConstants.VERTICAL);
        toolBar.add(toolBarSeparator);
	}

    /**
     * Creates the template and record choosers that the constructor's listeners capture. The
     * template choosers filter to .xsl files. The record file chooser allows multiple XML files,
     * and the directory choosers accept folders only.
     */
    private void initHelpers() {
        // create the file chooser popup windows
        newTemplateDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        newTemplateDialog.setDialogType(JFileChooser.SAVE_DIALOG);
        newTemplateDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        newTemplateDialog.setMultiSelectionEnabled(false);
        newTemplateDialog.setFileFilter(new FileNameExtensionFilter("Templates (.xsl)", "xsl"));
        openTemplateDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        openTemplateDialog.setDialogType(JFileChooser.OPEN_DIALOG);
        openTemplateDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        openTemplateDialog.setMultiSelectionEnabled(false);
        openTemplateDialog.setFileFilter(new FileNameExtensionFilter("Templates (.xsl)", "xsl"));
        saveTemplateDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        saveTemplateDialog.setDialogType(JFileChooser.SAVE_DIALOG);
        saveTemplateDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveTemplateDialog.setMultiSelectionEnabled(false);
        saveTemplateDialog.setFileFilter(new FileNameExtensionFilter("Templates (.xsl)", "xsl"));
        openRecordDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        openRecordDialog.setDialogType(JFileChooser.OPEN_DIALOG);
        openRecordDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        openRecordDialog.setMultiSelectionEnabled(true);
        openRecordDialog.setFileFilter(new FileNameExtensionFilter("XML Files (.xml)", "xml"));
        openRecordDirectoryDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH));
        openRecordDirectoryDialog.setDialogType(JFileChooser.OPEN_DIALOG);
        openRecordDirectoryDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        openRecordDirectoryDialog.setMultiSelectionEnabled(true);
        // DIRECTORIES_ONLY mode combined with a filter that accepts only directories means the
        // list shows no plain files at all.
        openRecordDirectoryDialog.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "Directories";
                    }

                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
        // Export uses a save-style dialog but returns a directory; ExportAllRecordsActionListener
        // then checks that the selection really is a directory.
        exportRecordsDialog = new JFileChooser(new File(DEFAULT_TEMPLATE_PATH)); 
        exportRecordsDialog.setDialogType(JFileChooser.SAVE_DIALOG);
        exportRecordsDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        exportRecordsDialog.setMultiSelectionEnabled(false);
        exportRecordsDialog.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "Directories";
                    }

                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
    }
	
	/**
	 * Rebuilds both recent-file submenus from the model's lists. removeAll comes first, so
	 * repeated calls do not duplicate entries. An empty list disables its submenu. Each item's
	 * label is the stored path, and the load listeners read it back as the action command.
	 */
	private void loadRecentEntries() {
		List<String> recentTemplates = templateModel.getRecentTemplates();
		recentTemplatesMenu.removeAll();
		recentTemplatesMenu.setEnabled(recentTemplates.size() > 0);
		for (String recentTemplate : recentTemplates) {
			MenuItem menuItem = new MenuItem(recentTemplate);
			menuItem.addActionListener(new LoadRecentTemplateActionListener());
			recentTemplatesMenu.add(menuItem);
		}
	
		List<String> recentRecords = templateModel.getRecentRecords();
		recentRecordsMenu.removeAll();
		recentRecordsMenu.setEnabled(recentRecords.size() > 0);
		for (String recentRecord : recentRecords) {
			MenuItem menuItem = new MenuItem(recentRecord);
			menuItem.addActionListener(new LoadRecentRecordActionListener());
			recentRecordsMenu.add(menuItem);
		}
	}

	/**
	 * The template is checked first. If the user cancels the template prompt, the && skips the
	 * record check and shutdown() is not called.
	 */
	private void onShutdown() {
		if(doCloseTemplate() && doCloseAllRecords()) {
			shutdown();
		}
	}

	@Override
	public void show() {
		updateContent();
		templateViewJFrame.setVisible(true);
	}
	
	/**
	 * Called with preview coordinates; for example, x=12 and y=34 show "X: 12, Y: 34".
	 */
	public void updateCoordinates(int x, int y) {
		coordinatesLabel.setText("X: " + String.valueOf(x) + ", Y: " + String.valueOf(y));
	}

	@Override
	public void update(Observable observable, Object arg) {
		updateContent();
		updateXSLView();
		loadRecentEntries();
	}

	private void updateXSLView() {
		// The tab title's modified marker follows the model's template modified flag, and
		// viewUpdated makes the tab widget redraw it.
		xslView.setModified(templateModel.isXSLModified());
        /*
         * has to force update of the state of the tab widget
         */
        mainViewArea.viewUpdated(xslView);
	}

	/**
	 * Refreshes menu and button enablement, the problems list and the status icon, in that order,
	 * all from model state.
	 */
	protected void updateContent() {
		updateMenu();
		updateProblems();
        updateStatusPanel();
	}

    private void updateStatusPanel() {
        // Three states: null means no rendering has run yet, so no icon is shown; true shows the
        // check; false shows the cross.
        Boolean renderingSuccessful = templateModel.wasRenderingSuccessful();
        if(renderingSuccessful == null) {
            // render was not called
            statusLabel.setIcon(null);
        } else if(renderingSuccessful) {
            statusLabel.setIcon(CHECKMARK);
        } else {
            statusLabel.setIcon(CROSSMARK);
        }
    }

    private void updateMenu() {
		// getCurrentRecord is reached only when the XML document is not empty, thanks to the
		// short-circuit &&.
		saveRecordMenuItem.setEnabled(!templateModel.xmlDocumentIsEmpty() && templateModel.getRecordsContainer().getCurrentRecord().isModified());
		saveTemplateMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty() && templateModel.isXSLModified());
        // Save All is enabled when either save is possible. For example, a modified template with
        // an unchanged record still enables it.
        if(!saveRecordMenuItem.isEnabled()&&!saveTemplateMenuItem.isEnabled()){
            saveAllButton.setEnabled(false);
        } else{
            saveAllButton.setEnabled(true);
        }
        saveAllMenuItem.setEnabled(saveAllButton.isEnabled());
        // The single Save button follows the active tab: on the record tab it mirrors Save Record,
        // otherwise Save Template.
        if(mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
	        saveButton.setEnabled(saveRecordMenuItem.isEnabled());
        }else {
	        saveButton.setEnabled(saveTemplateMenuItem.isEnabled());
        }

        // Most of the items that follow depend only on whether a template document is loaded.
        printImageMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		printImagePopupMenuItem.setEnabled(printImageMenuItem.isEnabled());

		// Print follows the active tab: the record tab needs a non-empty XML document, the
		// template tab a non-empty template.
		printMenuItem.setEnabled(mainViewArea.getActivatedComponent().equals(xmlView.getComponent()) ?
				!templateModel.xmlDocumentIsEmpty() : !templateModel.xslDocumentIsEmpty());
		printCurrentDocumentMenuItem.setEnabled(printMenuItem.isEnabled());
        findReplaceMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
        insertSymbolMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());

        symbolButton.setEnabled(!templateModel.xslDocumentIsEmpty());
        searchButton.setEnabled(!templateModel.xslDocumentIsEmpty());
		zoomInButton.setEnabled(!templateModel.xslDocumentIsEmpty());
        zoomOutButton.setEnabled(!templateModel.xslDocumentIsEmpty());
		saveImageButton.setEnabled(!templateModel.xslDocumentIsEmpty());
		// Sending also needs the model to report that the image can be sent to labels.
		sendImageButton.setEnabled(!templateModel.xslDocumentIsEmpty() && templateModel.canSendImageToLabels());
		enableDebugButton.setEnabled(!templateModel.xslDocumentIsEmpty());
		enableDebugButton.setSelected(templateModel.isDebugEnabled());

		// Here manual rendering needs automatic rendering off and a non-empty template, rather
		// than a template file name as at construction.
		renderButton.setEnabled(!templateModel.isAutomaticRenderingEnabled() && !templateModel.xslDocumentIsEmpty());
		renderMenuItem.setEnabled(renderButton.isEnabled());
        newRecordMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		newRecordPopupMenuItem.setEnabled(newRecordMenuItem.isEnabled());
		loadRecordMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		openRecordItem.setEnabled(loadRecordMenuItem.isEnabled());
		// This template-based state lasts only until update() calls loadRecentEntries, which
		// resets it by list size. After show() alone it remains in force.
		recentRecordsMenu.setEnabled(!templateModel.xslDocumentIsEmpty());
		loadRecordDirectoryMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		openRecordDirectoryItem.setEnabled(loadRecordDirectoryMenuItem.isEnabled());
		loadServerRecordsMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		loadServerRecordsItem.setEnabled(loadServerRecordsMenuItem.isEnabled());
		exportRecordsMenuItem.setEnabled(!templateModel.xslDocumentIsEmpty());
		
		/* undo/redo menu update */
		undoMenuItem.setLabel(UNDO);
		redoMenuItem.setLabel(REDO);
		undoMenuItem.setEnabled(false);
		redoMenuItem.setEnabled(false);
	
		if (templateController.getUndoManager() != null 
				&& templateController.getUndoManager().canUndo()) {
			undoMenuItem.setEnabled(true);
		}

		if (templateController.getUndoManager() != null 
				&& templateController.getUndoManager().canRedo()) {
			redoMenuItem.setEnabled(true);
		}
		templateViewJFrame.repaint();
	}
	
	/**
	 * Converts each element of the model's execution status into a problem for the problems view.
	 * When the status is null nothing is passed on, so the previously shown problems stay listed.
	 */
	private void updateProblems() {
		ExecutionStatus status = templateModel.getStatus();
		if (status != null) {
			List<Problem> problems = new ArrayList<Problem>();
			for (ExecutionStatusElement<?> element : status.getElements()) {
                String message = null;
				// The element's string form becomes the problem identifier. A plain message
				// problem is created only when both it and a message are non-null.
				String identifier = element.toString();
				ProblemSeverity problemSeverity = toProblemSeverity(element.getErrorLevel());

				// The instanceof chain takes the first type that matches, so each element yields
				// at most one rendering problem. Record rendering errors get the record's display
				// name appended in parentheses.
				if (element instanceof RecordRenderingExceptionElement) {
					RecordRenderingExceptionElement renderingElement = (RecordRenderingExceptionElement) element;
					problems.add(new RecordRenderingProblem(problemSeverity, identifier, renderingElement.getElement().getMessage() + " (" + renderingElement.getRecord().getDisplayName() + ")", renderingElement.getFieldId(), renderingElement.getRecord()));
				} else if (element instanceof RenderingExceptionElement) {
                    RenderingExceptionElement renderingElement = (RenderingExceptionElement) element;
                    problems.add(new RenderingProblem(problemSeverity, identifier, renderingElement.getElement().getMessage(), renderingElement.getFieldId()));
                } else if (element instanceof RenderingStringElement) {
                    RenderingStringElement renderingElement = (RenderingStringElement) element;
                    problems.add(new RenderingProblem(problemSeverity, identifier, renderingElement.getElement(), renderingElement.getFieldId()));
                } else if (element instanceof TableRenderingExceptionElement) {
                    TableRenderingExceptionElement tableElement = (TableRenderingExceptionElement) element;
                    // Table errors append the table description after the message and carry row
                    // and column numbers, which mouseClicked uses to focus the table cell.
                    problems.add(new RenderingTableProblem(problemSeverity, identifier, tableElement.getElement().getMessage() + " " + tableElement.getTableDescription(), tableElement.getFieldId(), tableElement.getRowNumber(), tableElement.getColumnNumber()));
                } else if (element instanceof TableRenderingStringElement) {
                    TableRenderingStringElement tableElement = (TableRenderingStringElement) element;
                    problems.add(new RenderingTableProblem(problemSeverity, identifier, tableElement.getElement() + " " + tableElement.getTableDescription(), tableElement.getFieldId(), tableElement.getRowNumber(), tableElement.getColumnNumber()));
                } else if (element instanceof StringElement) {
					message = (String) element.getElement();
				} else if (element instanceof ExceptionElement) {
					Exception e = (Exception) element.getElement();
					// The message falls back from the exception's own message to its cause's
					// message. An exception with no message that wraps one saying "disk full"
					// shows "disk full"; if neither has a message, the result is null and no
					// problem is added.
					message = (e.getMessage() != null ? e.getMessage() : e.getCause() != null ? e.getCause().getMessage() : null
					);
                }

				// This test is separate from the chain above, so a validation element always
				// becomes an XMLProblem with a message such as "Unexpected token Line: 3 Column:
				// 7".
				if (element instanceof XMLValidationElement) {
					XMLValidationElement xmlElement = (XMLValidationElement) element;
					message = xmlElement.getElement().getMessage() + " Line: " + xmlElement.getElement().getLineNumber() + " Column: " + xmlElement.getElement().getColumnNumber();
					problems.add(new XMLProblem(xmlElement, problemSeverity, identifier, message));
				} else if (message != null && identifier != null) {
					problems.add(new MessageProblem(problemSeverity, identifier, message));
				}

			}
			
			// The list built here replaces whatever the problems view showed before.
			problemsView.update(problems);
		}
	}

	/**
	 * Only WARNING and INFO map to their own severities; every other level, including null, is
	 * reported as ERROR.
	 */
	private ProblemSeverity toProblemSeverity(ExecutionStatusElement.ErrorLevel errorLevel) {
		if (errorLevel == ExecutionStatusElement.ErrorLevel.WARNING) {
			return ProblemSeverity.WARNING;
		} else if (errorLevel == ExecutionStatusElement.ErrorLevel.INFO) {
			return ProblemSeverity.INFO;
		}
		return ProblemSeverity.ERROR;
	}

	@Override
	public UndoManager getCurrentlyActiveUndoManager() {
		if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
			SourceEditorView currentView = xmlView.getCurrentView();
			if (currentView != null) {
				return currentView.getUndoManager();
			}
		} else if(!templateModel.isDesignViewEnabled()) {
			return xslView.getUndoManager();
		}
		return null;
	}

	/**
	 * Uses the controller's undo manager, not getCurrentlyActiveUndoManager. Any exception,
	 * including the one thrown when the controller has no manager, is logged and not passed on.
	 */
	public void undo() {
		try {
			UndoManager undoManager = templateController.getUndoManager();
			if (undoManager.canUndo()) {
				undoManager.undo();
			}
		} catch (Exception exc) {
			logger.logException(exc);
		}
	}

	/**
	 * Mirrors undo(), using canRedo and redo on the controller's manager, with the same logging of
	 * any exception.
	 */
	public void redo() {
		try {
			UndoManager undoManager = templateController.getUndoManager();
			if (undoManager.canRedo()) {
				undoManager.redo();
			}
		} catch (Exception exc) {
			logger.logException(exc);
		}
	}

	/**
	 * Handles events sent from the views. Resize, remove and refresh events require the controller
	 * and model to be the design variants; the casts would fail with other types.
	 */
	public void onEvent(Event event) {
		if (event instanceof ResizeElementEvent) {
			ResizeElementEvent resizeElementEvent = (ResizeElementEvent) event;
			((DesignTemplateController) templateController).resizeElement(resizeElementEvent.getFieldId(), resizeElementEvent.getShape());
		} else if (event instanceof RemoveCanvasElementEvent) {
			RemoveCanvasElementEvent removeCanvasElementEvent = (RemoveCanvasElementEvent) event;
			// Removal goes ahead only when the design model allows deleting the field. Otherwise
			// the user gets a notice and the field stays.
			boolean safeToDelete = ((DesignTemplateModel) templateModel).isFieldSafeToDelete(removeCanvasElementEvent.getFieldId());
			if (safeToDelete) {
				((DesignTemplateController) templateController).removeField(removeCanvasElementEvent.getFieldId(), false);
			} else {
				GUIUtils.issueNotificationPopup(templateViewJFrame, "Field might not be fully reproducible. Deletion not allowed.", "Stopping Operation");
			}
		} else if (event instanceof RefreshViewEvent) {
			((DesignTemplateModel) templateModel).refresh();
		} else if (event instanceof UndoRedoEvent) {		
			UndoRedoEvent undoRedoEvent = (UndoRedoEvent) event;
			// Undo/redo key events from the shared key listener arrive here and use the same
			// undo() and redo() as the Edit menu.
			if (undoRedoEvent.isUndo()) {
				undo();
			} else {
				redo();
			}
		}
	}

	public void viewUpdated(View view) {
        // empty implementation
	}

	public void viewActivated(View view) {
        // empty implementation
	}

	public void viewCleared(View view) {
        // empty implementation
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseClicked(MouseEvent e) {
		// Clicking a problem navigates to its source. XML problems move the matching editor's
		// caret to the line and column. Rendering problems place the preview caret on the field
		// and dispatch a focus event. Table problems do the same for the row and column.
		if (e.getSource() instanceof JList) {
			JList list = (JList) e.getSource();
			Problem value = (Problem) list.getSelectedValue();
			if (value instanceof XMLProblem) {
				XMLValidationElement element = ((XMLProblem) value).getValidationElement();
				if (element.getView() != null && element.getView() instanceof SourceEditorView) {
					SourceEditorView view = (SourceEditorView) element.getView();
					// The target view is chosen in this order: a record view opens its record tab,
					// a view identified as RENDERING is shown in the preview, and any other view
					// is activated in the main tab area.
					if (xmlView.containsView(view)) {
						xmlView.activateView(view.getIdentifier().toString());
					} else if (view.getIdentifier().equals("RENDERING")) {
						previewView.changeView(view);
					} else {
						mainViewArea.viewActivated(view);
					}
					view.goTo(element.getElement().getLineNumber(), element.getElement().getColumnNumber());
				} else if (element.getIdentifier() != null) {
                    xmlView.activateView(element.getIdentifier().toString());
					xmlView.getCurrentView().goTo(element.getElement().getLineNumber(), element.getElement().getColumnNumber());
				}
			} else if (value instanceof RenderingProblem) {
                RenderingProblem problem = (RenderingProblem) value;

                previewView.setCaretToField(problem.getFieldId());
				// Record rendering problems also switch to that record's tab and bring the record
				// area to the front, so the record that caused the error is visible.
				if (value instanceof RecordRenderingProblem) {
					xmlView.activateView(((RecordRenderingProblem) value).getRecord().toString());
					mainViewArea.viewActivated(xmlView);
				}
				dispatchEvent(new FocusElementEvent(problem.getFieldId(), false));
            } else if(value instanceof RenderingTableProblem) {
                RenderingTableProblem problem = (RenderingTableProblem) value;

                previewView.setCaretToTableElement(problem.getFieldId(), problem.getRowNumber(), problem.getColumnNumber());
                dispatchEvent(new FocusTableElementEvent(problem.getRowNumber(), problem.getColumnNumber()));
            }
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
        // empty implementation
	}

	@Override
	public void mouseReleased(MouseEvent e) {
        // empty implementation
	}

	@Override
	public void mouseEntered(MouseEvent e) {
        // empty implementation
	}

	@Override
	public void mouseExited(MouseEvent e) {
        // empty implementation
	}


	/**
	 * Loads a template chosen from the Recent Templates submenu. The menu item's label is its
	 * path, and AWT returns the label as the action command when none was set.
	 */
	private class LoadRecentTemplateActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			String templateName = event.getActionCommand();
			if (!doCloseTemplate()) {
				return;
			}
			templateController.loadXSLFile(templateName);
			loadRecentEntries();
			// The loaded template has a real file name, so the next save writes to it without
			// asking for a path.
			newTemplateCreated = false;
		}
	}

	private class LoadRecentRecordActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			String recordName = event.getActionCommand();
			// Loads a single recent record file. Unlike loading a template, the current document
			// is not closed first.
			templateController.loadRecords(Collections.singletonList(new File(recordName)));
			loadRecentEntries();
		}
	}

    private class AboutActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                // Reads version information for the About dialog. Each load failure is only logged
                // and no dialog is shown.
                Info info = Info.load(TemplateEditor.class);
                new AboutDialog(templateViewJFrame, "Sample Template Editor", info.getVersion());
            } catch (IOException exc) {
                logger.logExceptionIfDebugEnabled(exc);
            } catch (URISyntaxException exc) {
                logger.logExceptionIfDebugEnabled(exc);
            } catch (SerializeException exc) {
                logger.warn("Could not load info xml");
                logger.logExceptionIfDebugEnabled(exc);
            } catch (InitializationException exc) {
                logger.warn("Could not load info xml");
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }

	private class HelpContentActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
            // The relative path is resolved against the process working directory, so help is only
            // found when the program starts from the folder that contains "help".
            File helpFile = new File("help/index.html");

            if (helpFile.exists()) {
                try {
                    Desktop.getDesktop().browse(helpFile.toURI());
                } catch (IOException exc) {
                    logger.warn("Could not open help index file (%s)", helpFile.getPath());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            } else {
                JOptionPane.showMessageDialog(templateViewJFrame, String.format("The help content was not found at %s. Please make sure the help files where generated correctly.", helpFile.getPath()), "Help content not found", JOptionPane.WARNING_MESSAGE);
            }
		}
    }

	private class ListFontsActionListener implements ActionListener {
		/**
		 * The fonts window is created on first use and then reused. If creation fails it stays
		 * null, and the next click tries again.
		 */
		private FontsView fontsView = null;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (fontsView == null) {
				try {
					fontsView = new FontsView(templateViewJFrame);
				} catch (InitializationException exc) {
					logger.logExceptionIfDebugEnabled(exc);
					JOptionPane.showMessageDialog(templateViewJFrame, exc.getMessage(), "Could not open fonts view", JOptionPane.WARNING_MESSAGE);
				}
			}
			if (fontsView != null) {
				fontsView.setVisible(true);
			}
		}
	}

	private class AutomaticRenderingChangedItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The item's new state goes to the model, and manual rendering controls are enabled
			// only when automatic rendering is now off and the template has a file name.
			templateModel.setAutomaticRenderingEnabled(automaticRenderingMenuItem.getState());
			renderMenuItem.setEnabled(!automaticRenderingMenuItem.getState() && templateModel.hasXSLFileName());
			renderButton.setEnabled(!automaticRenderingMenuItem.getState() && templateModel.hasXSLFileName());
		}
	}

	private class RenderingKeyEventDispatcher implements KeyEventDispatcher {
		private RenderActionListener renderActionListener = new RenderActionListener();
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Only key presses count. Returning true stops further dispatch of F5, and while
			// automatic rendering is on the key is passed through untouched.
			if (e.getID() == KeyEvent.KEY_PRESSED && !templateModel.isAutomaticRenderingEnabled() && e.getKeyCode() == KeyEvent.VK_F5) {
				renderActionListener.actionPerformed(null);
				return true;
			}
			return false;
		}
	}

	private class HelpContentKeyEventDispatcher implements KeyEventDispatcher {
		private HelpContentActionListener helpContentActionListener = new HelpContentActionListener();
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			// F1 always opens help and is never passed on to the focused component.
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F1) {
				helpContentActionListener.actionPerformed(null);
				return true;
			}
			return false;
		}
	}

	private class ExportAllRecordsActionListener implements ActionListener {
		private final JFileChooser exportRecordsDialog;

		public ExportAllRecordsActionListener(JFileChooser exportRecordsDialog) {
			this.exportRecordsDialog = exportRecordsDialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int returnValue = exportRecordsDialog.showSaveDialog(templateViewJFrame);
			if(returnValue == JFileChooser.APPROVE_OPTION) {
				File selectedFile = exportRecordsDialog.getSelectedFile();
				// A chosen name that is not an existing directory makes the export do nothing.
				if(selectedFile.isDirectory()) {
					templateController.exportRecordsAsImage(selectedFile);
				}
			}
		}
	}
	
	private class RenderActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Rendering is requested from the model; the result arrives later through the model's
			// notification to update().
			templateModel.triggerTemplateRendering();	
		}
	}
	
	private class ConfigurationActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Assumes the model is a DesignTemplateModel; the dialog receives whether the design
			// view is currently enabled.
			new ConfigurationView(DefaultTemplateView.this, templateViewJFrame, ((DesignTemplateModel) templateModel).isDesignViewEnabled());
		}
	}

	private class LabelSettingsActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			new LabelSettingsView(templateModel, templateViewJFrame);
		}
	}

	private class QuitActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			onShutdown();
		}
	}

	private class UndoActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			undo();
		}
	}

	private class RedoActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			redo();
		}
	}

    private class InsertSymbolActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Works only when the most recently focused component is an editable RSyntaxTextArea.
            // In every other case the dialog is not shown.
            JTextArea textArea = getCurrentTextArea();
            if (textArea == null || !textArea.isEditable()) {
                return;
            }
            SymbolDialog dialog = new SymbolDialog(templateViewJFrame);
            dialog.showDialog(templateViewJFrame);
            if(dialog.hasResult()) {
                Integer unicode = dialog.getUnicode();
                try {
                    // The symbol is inserted at the caret as an XML numeric character reference;
                    // for example, code point 169 becomes "&#169;".
                    textArea.getDocument().insertString(textArea.getCaretPosition(), String.format("&#%d;", unicode), null);
                } catch (BadLocationException exc) {
                    // The caret position is read again for the log message, so it reports where
                    // the insert was attempted.
                    logger.warn("Could not insert unicode character %d at position %d: %s", unicode, textArea.getCaretPosition(), exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        }
    }

    /**
     * Counts accepted New Template actions. It is never reset, so generated names keep counting up
     * for as long as this view exists.
     */
    private int newTemplateCount = 0;
	/**
	 * True from a New Template action until the template is saved or another template is loaded.
	 * While true, saving asks for a path, pre-filled with the generated name.
	 */
	private boolean newTemplateCreated = false;
	
	private class NewTemplateActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// The counter and flag change only after the current template was saved or discarded;
			// a cancelled prompt leaves both unchanged.
			if (doCloseTemplate()) {
				newTemplateCreated = true;
				newTemplateCount++;
				new TemplateCreationController(DEFAULT_NEW_TEMPLATE_FILENAME + String.valueOf(newTemplateCount) + ".xsl", templateViewJFrame, templateController);
			}
		}
	}
	
	private class NewRecordActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			templateController.newXMLRecord();
			// Refreshes the record tab area so the new record shows at once.
			mainViewArea.viewUpdated(xmlView);
		}
	}

	private class SaveRecordActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			templateController.saveCurrentRecord();
		}
	}

    /**
     * Ctrl+O opens the chooser for the active tab: records on the record tab, templates otherwise.
     * It acts only when the matching File menu item is enabled.
     */
    private class OpenCurrentDocumentTypeKeyEventDispatcher implements KeyEventDispatcher {
        private LoadRecordActionListener recordListener = new LoadRecordActionListener(openRecordDialog);
		private LoadTemplateActionListener templateListener = new LoadTemplateActionListener();
        /**
         * Set while handling a key. A key event that reaches this dispatcher again before handling
         * finishes, for example from inside the modal file chooser, is passed through instead of
         * opening a second dialog.
         */
        private boolean inProgress = false;
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (!inProgress) {
                try {
                    inProgress = true;
                    // The modifiers must equal Ctrl alone, so Ctrl+Shift+O or Alt+Ctrl+O does not
                    // match.
                    if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_O && e.getModifiers() == KeyEvent.CTRL_MASK) {
                        if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
                            // When the relevant item is disabled, false is returned and the key
                            // reaches the focused component as usual.
                            if (loadRecordMenuItem.isEnabled()) {
                                recordListener.actionPerformed(null);
                                return true;
                            }
                        } else {
                            if (loadTemplateMenuItem.isEnabled()) {
                                templateListener.actionPerformed(null);
                                return true;
                            }
                        }
                    }
                    return false;
                } finally {
                    inProgress = false;
                }
            }
            return false;
        }
    }

    /**
     * Ctrl+S saves the document of the active tab. Unlike Ctrl+O, it does not check whether saving
     * is enabled, and the event is always consumed.
     */
    private class SaveCurrentDocumentKeyEventDispatcher implements KeyEventDispatcher {
        private SaveTemplateActionListener templateListener = new SaveTemplateActionListener();
        private SaveRecordActionListener recordListener = new SaveRecordActionListener();
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_S && e.getModifiers() == KeyEvent.CTRL_MASK) {
                e.consume();
                if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
                    recordListener.actionPerformed(null);
                    return true;
                }
                templateListener.actionPerformed(null);
                return true;
            }
            return false;
        }
    }
	
	/**
	 * doCloseTemplate only saves or confirms discarding; it does not unload anything. If the
	 * chooser is then cancelled, the current template stays open.
	 */
	private class LoadTemplateActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (doCloseTemplate()) {
				int returnVal = openTemplateDialog.showOpenDialog(templateViewJFrame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					templateController.loadXSLFile(openTemplateDialog.getSelectedFile().getAbsolutePath());
					loadRecentEntries();
					newTemplateCreated = false;
					// Forces the tab widget to redraw its title and modified marker for the newly
					// loaded template.
					mainViewArea.viewUpdated(xslView);
				}
			}
		}
	}

	private class LoadRecordActionListener implements ActionListener {
		private final JFileChooser fileDialog;

		public LoadRecordActionListener(JFileChooser openRecordDialog) {
			this.fileDialog = openRecordDialog;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			int returnVal = fileDialog.showOpenDialog(templateViewJFrame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The chooser may return several files or several directories. They are copied
				// into an ArrayList, so the controller receives a resizable list rather than the
				// fixed-size one from Arrays.asList.
				File[] selectedFiles = fileDialog.getSelectedFiles();
				templateController.loadRecords(new ArrayList<File>(Arrays.asList(selectedFiles)));
				loadRecentEntries();
			}
		}
    }

    /**
     * Asks for a server address from the stored recent addresses, saves the dialog's entries to
     * preferences, then loads records from that address. If storing the entries fails, the error
     * is logged and records are not loaded in that call.
     */
    private class LoadServerRecordsActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            templateModel.getPreferences().getRecentServiceAddresses();
            ChooseServerDialog dialog = new ChooseServerDialog(templateViewJFrame, templateModel.getPreferences().getRecentServiceAddresses());
            dialog.show();
            if (!dialog.isCancelled()) {
                try {
                    ServiceAddress address = dialog.getAddress();
                    templateModel.getPreferences().setServiceAddresses(dialog.getEntries());
                    templateController.loadServerRecords(address);
                } catch (MalformedURLException exc) {
                    // An unusable address entered by the user is shown in an error dialog instead
                    // of being logged.
                    JOptionPane.showMessageDialog(templateViewJFrame, exc.getMessage(), "Invalid server address", JOptionPane.ERROR_MESSAGE);
                } catch (BackingStoreException exc) {
                    logger.warn("Error storing service addresses to preferences: %s", exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        }
    }

    /**
     * The toolbar New icon: on the record tab it creates a record if New Record is enabled,
     * otherwise it starts a new template if the File menu's New Template item is enabled.
     */
    private class NewCurrentDocumentActionListener implements ActionListener {
        private NewTemplateActionListener templateListener = new NewTemplateActionListener();
        private NewRecordActionListener recordListener = new NewRecordActionListener();
        @Override
        public void actionPerformed(ActionEvent e) {
            if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
                if (newRecordMenuItem.isEnabled()) {
                    recordListener.actionPerformed(e);
                }
            } else {
                if (newTemplateMenuItem.isEnabled()) {
                    templateListener.actionPerformed(e);
                }
            }
        }
    }

	/**
	 * The toolbar Open icon, which follows the same tab rule as the Ctrl+O dispatcher but without
	 * its re-entry guard.
	 */
	private class OpenCurrentDocumentActionListener implements ActionListener {
        private LoadTemplateActionListener templateListener = new LoadTemplateActionListener();
        private LoadRecordActionListener recordListener = new LoadRecordActionListener(openRecordDialog);
        @Override
		public void actionPerformed(ActionEvent e) {
            if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
                if (loadRecordMenuItem.isEnabled()) {
                    recordListener.actionPerformed(null);
                }
            } else {
                if (loadTemplateMenuItem.isEnabled()) {
                    templateListener.actionPerformed(null);
                }
            }
        }
    }
	
	/**
	 * Saves the document of the active tab. The toolbar Save button that uses it is itself
	 * disabled by updateMenu when there is nothing to save.
	 */
	private class SaveCurrentDocumentActionListener implements ActionListener {
        private SaveTemplateActionListener templateListener = new SaveTemplateActionListener();
        private SaveRecordActionListener recordListener = new SaveRecordActionListener();
        @Override
		public void actionPerformed(ActionEvent e) {
			if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
				recordListener.actionPerformed(e);
			} else {
				templateListener.actionPerformed(e);
			}
		}
	}

	private class SaveAllActionListener implements ActionListener {
		private SaveTemplateActionListener templateListener = new SaveTemplateActionListener();
		@Override
		public void actionPerformed(ActionEvent e) {
			// The template is saved only when its save item is enabled. Saving all records is
			// always requested from the controller.
			if(saveTemplateMenuItem.isEnabled()) {
				templateListener.actionPerformed(e);
			}
			templateController.saveAllRecords();
		}
	}

    /**
     * Printing runs on a new thread, so the print dialog and the job do not block the event
     * thread. Failures are logged and added to the model's status, so they appear in the problems
     * list on the next refresh.
     */
    private class PrintActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mainViewArea.getActivatedComponent().equals(xmlView.getComponent())) {
                            if (loadRecordMenuItem.isEnabled()) {
                                xmlView.printCurrentRecord();
                            }
                        } else {
                            // On the template tab, printing is allowed whenever Open Record is
                            // enabled, which updateMenu ties to a non-empty template.
                            if (loadRecordMenuItem.isEnabled()) {
                                xslView.print();
                            }
                        }
                    } catch (PrinterException exc) {
                        logger.warn("Could not print document: %s", exc.getMessage());
                        logger.logExceptionIfDebugEnabled(exc);
                        templateModel.addExecutionStatus(new ExceptionElement(exc));
                    }
                }
            }).start();
        }
    }

    private class PrintImageActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The model's rendered image must be a BufferedImage; a null image fails the
			// instanceof test and nothing happens.
			if (loadRecordMenuItem.isEnabled() && templateModel.getRenderedImage() != null && templateModel.getRenderedImage() instanceof BufferedImage) {
			    final PrinterJob printJob = PrinterJob.getPrinterJob();
				printJob.setPrintable(new ImagePrintable(printJob, (BufferedImage) templateModel.getRenderedImage()));
				// The print dialog runs on the event thread. Only when the user confirms does
				// printing move to a background thread; cancelling the dialog prints nothing.
				if (printJob.printDialog()) {
					new Thread(new Runnable() {
					    @Override
						public void run() {
				            try {
					            printJob.print();
				            } catch (PrinterException exc) {
					            logger.warn("Could not print document: %s", exc.getMessage());
					            logger.logExceptionIfDebugEnabled(exc);
								templateModel.addExecutionStatus(new ExceptionElement(exc));
				            }
			            }
		            }).start();
				}
			}
		}
	}

    private class SearchAndReplaceActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            searchAndReplaceDialog.showDialog();
        }
    }
	
	private class SaveTemplateActionListener implements ActionListener {
		/**
		 * Returns whether the template may be treated as saved, which doCloseTemplate relies on. A
		 * new template, or an unnamed non-empty one, goes through the save chooser; otherwise the
		 * template is written to its current file name.
		 */
		public boolean saveTemplate() {
			if (newTemplateCreated || (!templateModel.hasXSLFileName() && !templateModel.xslDocumentIsEmpty())) {
				// Only a new template gets its generated name pre-filled; an unnamed one opens the
				// chooser with its previous selection.
				if (newTemplateCreated) saveTemplateDialog.setSelectedFile(new File(templateModel.getXSLFileName()));
				int returnVal = saveTemplateDialog.showSaveDialog(templateViewJFrame);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File selectedFile = saveTemplateDialog.getSelectedFile();
					// A missing .xsl extension is appended: "shelf" becomes "shelf.xsl", while
					// "shelf.xsl" is kept as it is.
					if (!FilenameUtils.isExtension(selectedFile.getName(), "xsl")) {
						selectedFile = new File(selectedFile.getAbsolutePath() + ".xsl");
					}
					if (selectedFile.exists()) {
						int confirmReturn = JOptionPane.showConfirmDialog(templateViewJFrame, "The file already exists. Do you want to overwrite it?");
						// Only Yes lets the save overwrite an existing file. No, Cancel or closing
						// the prompt returns false, which also cancels any close that asked for
						// this save.
						if (confirmReturn != JOptionPane.OK_OPTION) return false;
					}
					// The model receives the new file name before the controller saves, so the
					// save writes to the chosen path and the recent templates list shows it.
					templateModel.setXSLFileName(selectedFile.getAbsolutePath());
					templateController.saveXSLFile();
					loadRecentEntries();
					newTemplateCreated = false;
				} else if (returnVal == JFileChooser.CANCEL_OPTION) {
					return false;
				}
			} else {
				// A template that already has a file name is written there directly, without a
				// dialog.
				templateController.saveXSLFile();
				loadRecentEntries();
			}
            /*
             * has to force update of the state of the tab widget
             */
			mainViewArea.viewUpdated(xslView);
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			saveTemplate();
		}
	}
	
	@Override
	public int showConfirmDialog(String message) {
		// Returns the JOptionPane option constant for the button the user pressed, or
		// CLOSED_OPTION if the prompt was closed.
		return JOptionPane.showConfirmDialog(templateViewJFrame, message);
	}

	/**
	 * Returns true when the current template may be replaced or closed. An unmodified template
	 * passes at once. For a modified one, Yes returns the result of saving, No discards, and
	 * Cancel or closing the prompt returns false.
	 */
	private boolean doCloseTemplate() {
		if (templateModel.isXSLModified()) {
			int confirmReturn = JOptionPane.showConfirmDialog(templateViewJFrame, "The template has been modified. Do you want to save the template?");
			switch (confirmReturn) {
			case JOptionPane.OK_OPTION:
				return new SaveTemplateActionListener().saveTemplate();
			case JOptionPane.NO_OPTION:
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	private boolean doCloseAllRecords() {
		// The controller decides whether the records may close, including any prompting, and its
		// answer is returned unchanged.
		return templateController.closeAllRecords();
	}

    @Override
    public void notifyTextModified(SourceEditorView view) {
        // Any text change reported by a source editor marks the template as modified in the model;
        // the view to which it belongs is not checked.
        templateModel.setXSLModified();
    }

    @Override
    public JTextArea getCurrentTextArea() {
        // Relies on toolbar buttons being non-focusable, so the most recent focus owner is still
        // the editor the user was typing in. Any other component yields null.
        Component component = templateViewJFrame.getMostRecentFocusOwner();
        if(component != null && component instanceof RSyntaxTextArea) {
            return (RSyntaxTextArea) component;
        }
        return null;
    }

    @Override
    public String showSaveAsDialog() {
        int returnValue = saveRecordDialog.showSaveDialog(templateViewJFrame);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            if (saveRecordDialog.getSelectedFile().exists()) {
                int confirmReturn = JOptionPane.showConfirmDialog(templateViewJFrame, "The file already exists. Do you want to overwrite it?");
                if (confirmReturn != JOptionPane.OK_OPTION) {
                    return null;
                }
            }
            return saveRecordDialog.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    @Override
    public String showSaveDialog(String fileName) {
        saveRecordDialog.setSelectedFile(new File(fileName));
        int returnValue = saveRecordDialog.showSaveDialog(templateViewJFrame);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            return saveRecordDialog.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

	/**
	 * Prints the rendered image on a single page, scaled to the printable width while keeping its
	 * aspect ratio.
	 */
	private class ImagePrintable implements Printable {
		private double x, y, width;
		private int orientation;
		private BufferedImage image;
		
		public ImagePrintable(PrinterJob printJob, BufferedImage image) {
            // The page layout is read once from the printer job's default page when the object is
            // built. The PageFormat passed to print is not used.
            final PageFormat pageFormat = printJob.defaultPage();
			x = pageFormat.getImageableX();
			y = pageFormat.getImageableY();
			width = pageFormat.getImageableWidth();
            orientation = pageFormat.getOrientation();
			this.image = image;
		}
		
		/*
         * (non-Javadoc)
         * 
         * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
         */
		@Override
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
			// Only page 0 exists, so the job prints exactly one page.
			if (pageIndex == 0) {
                int pWidth = 0;
                int pHeight = 0;
                /*
                 * change based on the page orientation
                 */
				if (orientation == PageFormat.PORTRAIT) {
                    // resize to fit page
                    pWidth = (int) Math.min(width, image.getWidth());
                    // Portrait example: a printable width of 468 and a 600x300 image give pWidth
                    // 468 and pHeight 468*300/600 = 234. A 400-pixel-wide image stays at 400, and
                    // integer division drops any fraction.
                    pHeight = pWidth * image.getHeight() / image.getWidth();
				} else {
					// Landscape caps the height by the printable width instead. A 300x600 image
					// with width 468 gives pHeight 468 and pWidth 468*300/600 = 234.
					pHeight = (int) Math.min(width, image.getHeight());
					pWidth = pHeight * image.getWidth() / image.getHeight();
				}
                g.drawImage(image, (int) x, (int) y, pWidth, pHeight, null);
				// 0 is the value of Printable.PAGE_EXISTS.
				return 0;
			}
			return NO_SUCH_PAGE;
		}
	}

}
