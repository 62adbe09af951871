/*
 * Builds the Swing window that lists access point configurations in a sortable table, lets the
 * user add, edit, remove, start and stop them, and loads and saves the list as indented XML. The
 * constructor builds the window, reads the configuration files named in its list argument through
 * ConfigurationLoader starting at port 8080, and records each entry's server port in usedPorts.
 * The button handlers turn selected view rows into model indices and check
 * controller.getModel().isRunning before they act. The public addConfiguration and
 * updateConfiguration take values from outside, and the dialog is given this object. The modified
 * flag, configurationFile and usedPorts are shared by all handlers, and checkModified guards both
 * closing and loading.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointController;
import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointModel;
import at.draverel.esl.accesspoint.controller.xml.AccessPointControllerConfigurationXMLSerializer;
import at.draverel.esl.gui.AboutDialog;
import at.draverel.esl.gui.ESLFrame;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.http.XMLContentProducer;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;

public class AccessPointControllerGUI {

    static ESLLogger logger;

    static {
        // Runs once when the class is loaded, before any instance exists, so the BouncyCastle
        // provider is registered and the shared logger is ready for every handler.
        Security.addProvider(new BouncyCastleProvider());
        logger = ESLLogger.getLogger(AccessPointControllerGUI.class);
    }

    /**
     * First local server port. Both ConfigurationLoader instances are built with it, and
     * addConfiguration scans upward from it.
     */
    private final static int INITIAL_PORT = 8080;

    private ESLFrame frame;
    private JButton loadButton;
    private JButton startButton;
    private JButton stopButton;
    private UDPAccessPointTableModel tableModel;
    private JTable table;
    /**
     * Its model answers isRunning for every handler. onLoadButton replaces that model with a fresh
     * one.
     */
    private final UDPAccessPointController controller;
    private JFileChooser fileChooser;
    private final AccessPointControllerConfigurationXMLSerializer serializer;
    private JToolBar toolBar;
    /**
     * Configured once in the constructor and reused by writeDocument for every save.
     */
    private final Transformer transformer;
    /**
     * Set by add, update and remove, and cleared after a successful write in onSaveButton or load.
     * checkModified uses it to decide whether to ask before closing or loading.
     */
    private boolean modified = false;
    private final ControllerConfigurationDialog dialog;
    /**
     * Ports that addConfiguration must skip. Loading adds each server port, addConfiguration adds
     * the server port it picks, and removal takes away the server port.
     */
    private List<Integer> usedPorts = new ArrayList<Integer>();
    /**
     * Stays null until a load or a Save as sets it. onSaveButton writes directly only when it is
     * set and otherwise goes through saveAs.
     */
    private File configurationFile;
    private JButton removeButton;
    private JButton editButton;

    public AccessPointControllerGUI(UDPAccessPointController controller, List<String> configs) throws InitializationException {
        try {
            // A failure here is wrapped in InitializationException, so the constructor fails and
            // the final field is never left unassigned.
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output key sets the indent width for the JDK's built-in transformer, giving
            // four spaces per nesting level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        } catch (TransformerConfigurationException exc) {
            throw new InitializationException(exc);
        }
        serializer = new AccessPointControllerConfigurationXMLSerializer();
        this.controller = controller;
        GUIUtils.setSystemLookAndFeel();
        frame = new ESLFrame(IconUtils.loadApplicationIcons("AccessPointControllerGUI"));
        frame.setTitle("Labelworks Access Point Controller");
        frame.setLayout(new BorderLayout());
        // Closing is left to the window listener, so onFrameClose can still cancel the close after
        // checkModified.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                onFrameClose();
            }
        });

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        JButton addButton = new JButton(IconUtils.loadIcon("NewRecordAction"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAddButton();
            }
        });
        addButton.setFocusable(false);
        toolBar.add(addButton);

        editButton = new JButton(IconUtils.loadIcon("EditRecordsAction"));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEditButton();
            }
        });
        editButton.setFocusable(false);
        // Edit and remove start disabled. updateButtons enables them once a row that is not
        // running is selected.
        editButton.setEnabled(false);
        toolBar.add(editButton);

        removeButton = new JButton(IconUtils.loadIcon("DeleteRecordsAction"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRemoveButton();
            }
        });
        removeButton.setFocusable(false);
        removeButton.setEnabled(false);
        toolBar.add(removeButton);

        JButton aboutButton = new JButton("About");
        aboutButton.setFocusable(false);
        aboutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // The version comes from the info for AccessPointController. Any failure is
                    // only logged, and no dialog opens.
                    Info info = Info.load(AccessPointController.class);
                    new AboutDialog(frame, "Labelworks Access Point Controller", info.getVersion());
                } catch (Exception exc) {
                    logger.warn("Error loading about dialog (%s)", exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        });
        toolBar.add(aboutButton);
        frame.add(toolBar, BorderLayout.NORTH);


        JPanel bottomPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());

        loadButton = new JButton("Load Configuration..");
        loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLoadButton();
            }
        });
        buttonPanel.add(loadButton);

        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onSaveButton();
            }
        });
        buttonPanel.add(saveButton);

        JButton saveAsButton = new JButton("Save as..");
        saveAsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onSaveAsButton();
            }
        });
        buttonPanel.add(saveAsButton);

        startButton = new JButton("Start");
        startButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onStartButton();
            }
        });
        buttonPanel.add(startButton);

        stopButton = new JButton("Stop");
        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onStopButton();
            }
        });
        buttonPanel.add(stopButton);
        bottomPanel.add(buttonPanel, BorderLayout.CENTER);


        frame.add(bottomPanel, BorderLayout.SOUTH);
        JPanel mainPanel = new JPanel(new BorderLayout());


        // Entries come from the file paths passed to the constructor. Each entry's server port is
        // recorded so that addConfiguration will not hand it out again.
        ConfigurationLoader configurationLoader = new ConfigurationLoader(INITIAL_PORT);
        List<ThinAccessPointConfiguration> configurations = configurationLoader.loadConfigurationsFromFiles(configs);
        for (ThinAccessPointConfiguration configuration : configurations) {
            usedPorts.add(new Integer(configuration.getServerConfiguration().getPort()));
        }

        // The table model wraps the controller's model together with the loaded list. Status cells
        // use the colouring renderer defined below.
        tableModel = new UDPAccessPointTableModel(controller.getModel(), configurations);
        table = new JTable(tableModel);
        table.setDefaultRenderer(ControllerStatus.class, new ControllerStatusCellRenderer());
        // With sorting turned on, view rows and model rows can differ. That is why every handler
        // calls convertRowIndexToModel before it uses tableModel.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();

            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click selects the row under the pointer and opens it for editing.
                // rowAtPoint gives -1 in the empty area that fillsViewportHeight adds below the
                // last row, so clicks there do nothing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    Point p = e.getPoint();
                    int rowNumber = table.rowAtPoint(p);
                    if (rowNumber >= 0) {
                        // the selection model works on view indices
                        table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
                        onEditButton();
                    }
                }
            }
        });
        mainPanel.add(new JScrollPane(table));

        frame.add(mainPanel, BorderLayout.CENTER);

        // One chooser serves both loading and Save as. Each of them clears the selected file
        // before showing it.
        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new FileFilter() {

            public String getDescription() {
                return "XML Files";
            }

            // Accept all directories and all xml files.
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || FilenameUtils.isExtension(f.getName(), "xml");
            }
        });

        // Start and stop stay disabled until updateButtons sees a selection.
        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        dialog = new ControllerConfigurationDialog(frame, this);

        frame.setPreferredSize(new Dimension(600, 300));
        frame.pack();
        frame.setVisible(true);
    }

    protected void updateButtons() {
        // The update is queued with invokeLater, so it reads the selection and running state after
        // the current event, such as a removal, has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (table.getSelectedRowCount() == 0) {
                    startButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    editButton.setEnabled(false);
                    removeButton.setEnabled(false);
                } else {
                    // disable all, then enable single items
                    startButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    editButton.setEnabled(false);
                    removeButton.setEnabled(false);
                    // Each selected row adds to the result. A running row enables Stop, and a
                    // stopped row enables Start, Edit and Remove. For example, one running row and
                    // one stopped row enable all four buttons, and onRemoveButton then refuses
                    // because of the running one.
                    int[] selectedRows = table.getSelectedRows();
                    for (int index : selectedRows) {
                        if (index >= 0) {
                            int modelIndex = table.convertRowIndexToModel(index);
                            if (tableModel.isRunning(modelIndex)) {
                                stopButton.setEnabled(true);
                            } else {
                                startButton.setEnabled(true);
                                editButton.setEnabled(true);
                                removeButton.setEnabled(true);
                            }
                        }
                    }
                }
            }
        });
    }

    protected void onEditButton() {
        // getSelectedRow gives the lowest selected view row, or -1. With several rows selected,
        // only that one is edited.
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0) {
            int convertedIndex = table.convertRowIndexToModel(selectedRow);
            ThinAccessPointConfiguration configuration = tableModel.getConfiguration(convertedIndex);
            if (!controller.getModel().isRunning(configuration.getAccessPointId())) {
                // The dialog gets a new object holding only the id, remote address and remote
                // port, plus the model index. updateConfiguration later reuses the existing server
                // configuration for that index.
                AccessPointControllerConfiguration config = new AccessPointControllerConfiguration(configuration.getAccessPointId(), configuration.getRemoteAddress(), configuration.getRemotePort());
                dialog.showDialog(config, convertedIndex);
            } else {
                showWarning("Running configuration", "Stop entry before editing");
            }
        }
    }

    protected void onRemoveButton() {
        // Works in two passes. The first pass aborts the whole removal at the first running entry,
        // so no entry is removed when any selected entry is still running.
        int[] selectedRows = table.getSelectedRows();
        // first check if we can really delete all items
        List<ThinAccessPointConfiguration> configurations = new ArrayList<ThinAccessPointConfiguration>();
        for (int selectedRow : selectedRows) {
            ThinAccessPointConfiguration configuration = tableModel.getConfiguration(table.convertRowIndexToModel(selectedRow));
            if (controller.getModel().isRunning(configuration.getAccessPointId())) {
                showWarning("Still running", String.format("Please stop access point with address %s before removing", configuration.getRemoteAddress()));
                return;
            }
            configurations.add(configuration);
        }
        for (ThinAccessPointConfiguration configuration : configurations) {
            // Ports are freed by the entry's own server port.
            usedPorts.remove(new Integer(configuration.getServerConfiguration().getPort()));
            tableModel.removeConfiguration(configuration);

        }
        modified = selectedRows.length > 0;
        table.repaint();
        updateButtons();
    }

    protected void onAddButton() {
        // Unlike onEditButton, which passes a model index, this passes no configuration and the
        // index -1.
        dialog.showDialog(null, -1);
        updateButtons();
    }

    protected void onStopButton() {
        // Only selected entries that are running are handed to controller.removeAccessPoint. The
        // repaint then refreshes the status column.
        int[] indices = table.getSelectedRows();
        for (int index : indices) {
            int modelIndex = table.convertRowIndexToModel(index);
            ThinAccessPointConfiguration configuration = tableModel.getConfiguration(modelIndex);
            if (controller.getModel().isRunning(configuration.getAccessPointId())) {
                controller.removeAccessPoint(configuration);
            }
        }
        // The buttons are set here directly rather than through updateButtons.
        stopButton.setEnabled(false);
        startButton.setEnabled(true);
        table.repaint();
    }

    protected void onStartButton() {
        // Each selected entry that is not running goes to controller.addAccessPoint. An
        // InitializationException for one entry is logged, and the loop carries on with the
        // remaining rows.
        int[] indices = table.getSelectedRows();
        for (int index : indices) {
            int modelIndex = table.convertRowIndexToModel(index);
            if (index == -1) {
                return;
            }
            ThinAccessPointConfiguration configuration = tableModel.getConfiguration(modelIndex);
            if (!controller.getModel().isRunning(configuration.getAccessPointId())) {
                try {
                    controller.addAccessPoint(configuration);
                } catch (InitializationException exc) {
                    logger.warn("Could not start access point instance: %s", exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        }
        stopButton.setEnabled(true);
        startButton.setEnabled(false);
        table.repaint();
    }

    protected void onLoadButton() {
        // Only a Cancel answer to this question returns here. Otherwise the load goes on to the
        // unsaved-changes check.
        int runningAccesPoints = controller.getModel().getRunningConfigurations().size();
        if (runningAccesPoints > 0) {
            int returnValue = JOptionPane.showConfirmDialog(frame, String.format("The access points will be stopped, after you load another configuration. Do you want to continue?"), String.format("%d access point(s) running", runningAccesPoints), JOptionPane.OK_CANCEL_OPTION);
            if (returnValue == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        // checkModified may save or discard the current list. Only its CANCEL_OPTION stops the
        // load.
        int returnValue = checkModified();
        if (returnValue != JOptionPane.CANCEL_OPTION) {
            // Clearing the selection keeps the previous file name from being offered again.
            fileChooser.setSelectedFile(new File(""));
            returnValue = fileChooser.showOpenDialog(frame);
            FileInputStream inputStream = null;
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    inputStream = new FileInputStream(selectedFile);
                    // The file is parsed before anything is shut down, so a parse error leaves
                    // running access points and the current table untouched.
                    Collection<AccessPointControllerConfiguration> configurations = serializer.parseConfigurations(inputStream);

                    // first tell the controller to stop all running access points
                    controller.shutdownAllAccessPoints();
                    // now assign a new access point model
                    UDPAccessPointModel model = new UDPAccessPointModel();
                    // The controller and the new table model share this one model, so isRunning
                    // checks made through controller.getModel() match what the table shows.
                    controller.setModel(model);
                    ConfigurationLoader configurationLoader = new ConfigurationLoader(INITIAL_PORT);

                    List<ThinAccessPointConfiguration> configs = configurationLoader.createConfigurations(configurations);
                    // usedPorts is rebuilt from the loaded entries only, which releases the ports
                    // of the previous table.
                    usedPorts.clear();
                    for (ThinAccessPointConfiguration configuration : configs) {
                        usedPorts.add(new Integer(configuration.getServerConfiguration().getPort()));
                    }
                    tableModel = new UDPAccessPointTableModel(model, configs);
                    table.setModel(tableModel);
                    // The file is remembered for Save, and the flag is cleared because the table
                    // now matches the file.
                    configurationFile = selectedFile;
                    modified = false;
                } catch (SerializeException exc) {
                    logger.logExceptionIfDebugEnabled(exc);
                    JOptionPane.showMessageDialog(frame, exc.getMessage(), "Could not parse configuration file", JOptionPane.ERROR_MESSAGE);
                } catch (FileNotFoundException exc) {
                    logger.logExceptionIfDebugEnabled(exc);
                    JOptionPane.showMessageDialog(frame, exc.getMessage(), "File not found", JOptionPane.ERROR_MESSAGE);
                } catch (InitializationException exc) {
                    logger.logExceptionIfDebugEnabled(exc);
                    JOptionPane.showMessageDialog(frame, exc.getMessage(), "Could not load configuration file", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Closing happens in finally, so the file handle is released after parse or
                    // load errors as well.
                    StreamUtils.close(inputStream);
                }
            }
        }
    }

    protected void onFrameClose() {
        int returnValue = checkModified();
        if (returnValue != JOptionPane.CANCEL_OPTION) {
            // Unless the user cancels in checkModified, the controller shuts down and System.exit
            // ends the JVM.
            controller.shutdown();
            System.exit(0);
        }
    }

    /**
     * index is a model index, as passed by onEditButton. The entry keeps its existing server
     * configuration, so its server port and usedPorts stay unchanged, and only the id, address and
     * port are replaced. On failure the old entry stays and a warning is shown.
     */
    public void updateConfiguration(AccessPointControllerConfiguration accessPointControllerConfiguration, int index) {
        modified = true;
        ThinAccessPointConfiguration configuration = tableModel.getConfiguration(index);
        if (configuration != null) {
            try {
                ThinAccessPointConfiguration newConfig = new ThinAccessPointConfiguration(accessPointControllerConfiguration.getAccessPointId(), configuration.getServerConfiguration(), accessPointControllerConfiguration.getAddress(), accessPointControllerConfiguration.getPort(), false);
                tableModel.updateConfiguration(newConfig, index);
                table.repaint();
            } catch (InitializationException exc) {
                logger.warn("Could not create configuration for access point %d: %s", accessPointControllerConfiguration.getAccessPointId(), exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
                showWarning("Could not update configuration", exc.getMessage());
            } catch (DuplicateEntryException exc) {
                logger.warn(exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
                showWarning("Could not update configuration", exc.getMessage());
            }
        }
    }

    public void addConfiguration(AccessPointControllerConfiguration accessPointControllerConfiguration) {
        modified = true;
        // The duplicate address check runs before a port is picked, so a rejected address reserves
        // nothing.
        if (tableModel.getConfiguration(accessPointControllerConfiguration.getAddress()) != null) {
            showWarning("Already in list", String.format("Configuration with address %s already in list.", accessPointControllerConfiguration.getAddress()));
            return;
        }
        // now I try to use the ports of deleted entries.
        int port = 0;
        // The scan checks INITIAL_PORT through INITIAL_PORT plus the row count, so there is one
        // more candidate than there are rows. For example, with rows on 8080, 8081 and 8082 it
        // tests 8080 to 8083 and picks 8083. If 8081 had been removed and two rows remain, it
        // tests 8080 to 8082 and picks 8081 again. If every candidate is taken, port stays 0.
        for (int index = INITIAL_PORT; index <= INITIAL_PORT + tableModel.getRowCount(); index++) {
            if (!usedPorts.contains(index)) {
                port = index;
                usedPorts.add(port);
                break;
            }
        }
        try {
            ThinAccessPointConfiguration newConfig = new ThinAccessPointConfiguration(accessPointControllerConfiguration.getAccessPointId(), new StandaloneThinAccessPointWebServerConfiguration(port), accessPointControllerConfiguration.getAddress(), accessPointControllerConfiguration.getPort(), false);
            tableModel.addConfiguration(newConfig);
        } catch (InitializationException exc) {
            // The reservation is undone so the port can be offered to the next addition.
            usedPorts.remove(Integer.valueOf(port));
            logger.warn("Could not create configuration for access point %d: %s", accessPointControllerConfiguration.getAccessPointId(), exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
            showWarning("Could not create configuration", exc.getMessage());
        } catch (DuplicateEntryException exc) {
            usedPorts.remove(Integer.valueOf(port));
            logger.warn(exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
            showWarning("Could not create configuration", exc.getMessage());
        }
    }

    private void showWarning(String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
    }

    protected void onSaveButton() {
        // With an empty table nothing is written and modified is left as it is. checkModified
        // allows for this by also checking the row count.
        if (tableModel.getRowCount() > 0) {
            if (configurationFile != null) {
                // Only the id, remote address and remote port are written, so server ports are not
                // stored in the file.
                Collection<AccessPointControllerConfiguration> configurations = Collections2.transform(tableModel.getConfigurations(), new Function<ThinAccessPointConfiguration, AccessPointControllerConfiguration>() {
                    @Override
                    public AccessPointControllerConfiguration apply(ThinAccessPointConfiguration config) {
                        return new AccessPointControllerConfiguration(config.getAccessPointId(), config.getRemoteAddress(), config.getRemotePort());
                    }
                });
                Document document = serializer.toXML(configurations);
                try {
                    writeDocument(configurationFile, document);
                    // The flag is cleared only after a successful write. checkModified reads it
                    // afterwards to tell whether the save worked.
                    modified = false;
                } catch (IOException exc) {
                    logger.warn("Could not save configuration file (%s)", configurationFile.getName());
                    logger.logExceptionIfDebugEnabled(exc);
                    JOptionPane.showMessageDialog(frame, exc.getMessage(), "Could not save configuration", JOptionPane.ERROR_MESSAGE);
                } catch (SerializeException exc) {
                    logger.warn("Could not save configuration file (%s)", configurationFile.getName());
                    logger.logExceptionIfDebugEnabled(exc);
                    JOptionPane.showMessageDialog(frame, exc.getMessage(), "Could not save configuration", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                onSaveAsButton();
            }
        }
    }

    protected void onSaveAsButton() {
        // The option returned by saveAs is not needed here.
        saveAs();
    }

    /**
     * Returns the option that checkModified hands back to its caller. YES_OPTION comes back when
     * the table is empty, so onFrameClose and onLoadButton go on, and CANCEL_OPTION when the file
     * chooser is cancelled. NO_OPTION or CANCEL_OPTION from the overwrite question are returned
     * unchanged, and only CANCEL_OPTION makes them stop.
     */
    private int saveAs() {
        if (tableModel.getRowCount() > 0) {
            fileChooser.setSelectedFile(new File(""));
            // The default is YES_OPTION, so a new file name skips the overwrite question.
            int returnValue = JOptionPane.YES_OPTION;
            if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                File chosenFile = fileChooser.getSelectedFile();
                // The existence check uses the name as it will be written, with ".xml" added when
                // the extension is missing.
                if ((FilenameUtils.isExtension(chosenFile.getName(), "xml") ? chosenFile : new File(chosenFile.getAbsolutePath() + ".xml")).exists()) {
                    // The default option type here offers Yes, No and Cancel. Any answer other
                    // than Yes leaves configurationFile unchanged.
                    returnValue = JOptionPane.showConfirmDialog(frame, "The file already exists. Do you want to overwrite the file?");
                }
                if (returnValue == JOptionPane.YES_OPTION) {
                    configurationFile = fileChooser.getSelectedFile();
                    // A missing extension is appended, so "aps" becomes "aps.xml". The exists
                    // check above already looked at the name with this suffix.
                    if (!FilenameUtils.isExtension(configurationFile.getName(), "xml")) {
                        configurationFile = new File(configurationFile.getAbsolutePath() + ".xml");
                    }
                    if (configurationFile != null) {
                        // Because configurationFile is now set, onSaveButton writes straight to it
                        // instead of coming back to saveAs.
                        onSaveButton();
                    }
                }
                return returnValue;
            }
            // A cancelled chooser leaves configurationFile as it was.
            return JOptionPane.CANCEL_OPTION;
        }
        return JOptionPane.YES_OPTION;
    }

    private void writeDocument(File destinationFile, Document document) throws IOException, SerializeException {
        OutputStream outputStream = null;
        try {
            // Opening a FileOutputStream truncates an existing file before the XML is written.
            // Errors go to the caller, and the stream is closed in finally either way.
            outputStream = new FileOutputStream(destinationFile);
            XMLContentProducer contentProducer = new XMLContentProducer(document, transformer, null);
            contentProducer.writeTo(outputStream);
        } finally {
            StreamUtils.close(outputStream);
        }
    }

    /**
     * Returns YES_OPTION when nothing was modified, NO_OPTION when the user discards the changes,
     * and CANCEL_OPTION when the calling action should stop. With a known file it returns
     * CANCEL_OPTION after onSaveButton when the write failed.
     */
    private int checkModified() {
        // first check if the table entries have been modified
        int returnValue = JOptionPane.YES_OPTION;
        // check if configuration has been updated
        if (modified) {
            // Example with modified set and a known file: a Yes answer calls onSaveButton. If the
            // write fails, modified stays set while rows remain, so the caller gets CANCEL_OPTION.
            // If it succeeds, YES_OPTION falls through. A No answer is returned as it is.
            returnValue = JOptionPane.showConfirmDialog(frame, "The configuration was modified, do you want to save it?");
            if (returnValue == JOptionPane.CLOSED_OPTION) {
                // Closing the question dialog counts as cancelling the calling action.
                return JOptionPane.CANCEL_OPTION;
            }
            if (returnValue == JOptionPane.YES_OPTION) {
                if (configurationFile == null) {
                    return saveAs();
                } else {
                    onSaveButton();
                    // An empty table is never written, so modified can stay set there. The row
                    // count check lets the caller go on anyway.
                    if (modified && tableModel.getRowCount() > 0) {
                        return JOptionPane.CANCEL_OPTION;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Draws ControllerStatus cells as centred status text on a coloured background.
     */
    class ControllerStatusCellRenderer extends DefaultTableCellRenderer {

        private final Color ONLINE_BACKGROUND_COLOR = new Color(91, 255, 91);
        private final Color OFFLINE_BACKGROUND_COLOR = new Color(255, 91, 91);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The focus flag is passed as false, so status cells never get the focus border.
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            if (value != null) {
                ControllerStatus status = (ControllerStatus) value;
                setText(status.getStatusText());
                super.setHorizontalAlignment(CENTER);
                // Selected rows keep the selection colours. Only RUNNING and NOT_RUNNING are
                // coloured, and other statuses keep the colours the superclass call set.
                if (!isSelected) {
                    if (status == ControllerStatus.RUNNING) {
                        setForeground(Color.BLACK);
                        setBackground(ONLINE_BACKGROUND_COLOR);
                    } else if (status == ControllerStatus.NOT_RUNNING) {
                        setForeground(Color.WHITE);
                        setBackground(OFFLINE_BACKGROUND_COLOR);
                    }
                }
            }
            // The renderer itself, a reused label, is returned for every cell it paints.
            return this;
        }
    }
}
