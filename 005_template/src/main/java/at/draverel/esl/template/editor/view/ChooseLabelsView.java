/*
 * Shows a non-modal, always-on-top dialog listing the labels known to an ESL service whose display
 * size equals the template's rendered image, and sends that image to the labels the user selects.
 * The constructor contacts the service first, then fills a sortable, filterable table through
 * queryLabelInfos. The refresh button runs the same query again into the existing model. Sending
 * builds one BinaryImageTask per selected row into a single TaskOrder, and the service client
 * calls back tasksSubmitted because this object is passed as the listener. Errors after
 * construction go to the template model's execution status instead of being thrown.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.core.Status;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.core.TasksSubmittedNotify;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.gui.ConnectionStatusTableCellRenderer;
import at.draverel.esl.gui.DateTimeTableCellRenderer;
import at.draverel.esl.gui.LabelErrorsTableCellRenderer;
import at.draverel.esl.gui.LabelIdTableCellRenderer;
import at.draverel.esl.gui.LabelTypeTableCellRenderer;
import at.draverel.esl.gui.PowerStatusTableCellRenderer;
import at.draverel.esl.gui.StatusTableCellRenderer;
import at.draverel.esl.gui.SyncQualityTableCellRenderer;
import at.draverel.esl.gui.UpdateErrorTableCellRenderer;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.service.ServiceClient;
import at.draverel.esl.tasks.BinaryImageTask;
import at.draverel.esl.tasks.Task;
import at.draverel.esl.template.editor.model.LabelInfoFilter;
import at.draverel.esl.template.editor.model.LabelInfoTableModel;
import at.draverel.esl.template.editor.model.TemplateModel;
import at.draverel.esl.type.LabelErrors;
import at.draverel.esl.type.TaskOrder;
import at.draverel.esl.type.Transaction;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.http.WebserviceException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.joda.time.DateTime;

/**
 * Implements TasksSubmittedNotify so the view can pass itself to sendTasks and report the
 * submitted count.
 */
public class ChooseLabelsView implements TasksSubmittedNotify {

    /**
     * Built once per dialog from the given address; the status check, the label queries and the
     * send all go through it.
     */
    private ServiceClient client;
    private LabelInfoTableModel model;
    private JTable table;
    private JDialog dialog;
    /**
     * Supplies the rendered image that decides which labels are listed and what is sent, and
     * receives every status message this view reports.
     */
    private TemplateModel templateModel;

    /**
     * Throws InitializationException, with no dialog shown, when the status check or the first
     * label query fails; on success the dialog is already visible when the constructor returns.
     */
    public ChooseLabelsView(JFrame parent, ServiceAddress serviceAddress, TemplateModel templateModel) throws InitializationException {
        this.templateModel = templateModel;
        client = new ServiceClient(serviceAddress.getHost(), serviceAddress.getPort(), serviceAddress.useSSL());
        // The address's own user and password when it has them, else the service's default account.
        if (serviceAddress.hasCredentials()) {
            client.setCredentials(serviceAddress.getUsername(), serviceAddress.getPassword());
        } else {
            client.setCredentials("admin", "admin");
        }
        try {
            // Any exception from this first call, checked or not, is wrapped, so callers handle a
            // single failure type before any component is built.
            client.queryServiceStatus();
        } catch (Exception exc) {
            throw new InitializationException(exc);
        }
        try {
            Collection<LabelInfo> labelInfos = queryLabelInfos();
            model = new LabelInfoTableModel(labelInfos);
            table = new JTable(model);
            // Sorting is on, so view row indexes can differ from model indexes; onSendImageButton
            // converts them before reading the model.
            table.setAutoCreateRowSorter(true);
            table.setFillsViewportHeight(true);
            // Renderers are chosen by the column class the model reports, so a new column type
            // needs its own entry here or it gets JTable's default rendering.
            table.setDefaultRenderer(DateTime.class, new DateTimeTableCellRenderer());
            table.setDefaultRenderer(PowerStatus.class, new PowerStatusTableCellRenderer());
            table.setDefaultRenderer(LabelErrors.class, new LabelErrorsTableCellRenderer());
            table.setDefaultRenderer(SyncQuality.class, new SyncQualityTableCellRenderer());
            table.setDefaultRenderer(Status.class, new StatusTableCellRenderer());
            table.setDefaultRenderer(ConnectionStatus.class, new ConnectionStatusTableCellRenderer());
            table.setDefaultRenderer(LabelId.class, new LabelIdTableCellRenderer());
            table.setDefaultRenderer(UpdateError.class, new UpdateErrorTableCellRenderer());
            table.setDefaultRenderer(LabelType.class, new LabelTypeTableCellRenderer());
            JScrollPane labelScrollPane = new JScrollPane(table);
            // The filter works on the same model and table, and its panel sits in the toolbar next
            // to the refresh button.
            LabelInfoFilter labelFilter = new LabelInfoFilter(model, table);

            // The two-argument JDialog constructor makes the dialog non-modal, so the constructor
            // returns while it is still open.
            dialog = new JDialog(parent, "Choose labels");
            dialog.setPreferredSize(new Dimension(1000, 600));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setLayout(new BorderLayout());
            dialog.setAlwaysOnTop(true);
            dialog.add(labelScrollPane, BorderLayout.CENTER);

            JToolBar toolBar = new JToolBar();
            toolBar.setRollover(true);
            toolBar.setFloatable(false);

            JPanel refreshPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            JButton refreshButton = new JButton(IconUtils.loadIcon("reload"));
            refreshButton.setMargin(new Insets(0, 0, 0, 0));
            refreshButton.setFocusable(false);
            refreshButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onRefreshButton();
                }
            });
            refreshPanel.add(refreshButton);
            toolBar.add(refreshPanel);
            toolBar.add(labelFilter.getFilterPanel());
            dialog.add(toolBar, BorderLayout.PAGE_START);

            JPanel bottomPanel = new JPanel(new FlowLayout());
            JButton sendImageButton = new JButton("Send image");
            sendImageButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onSendImageButton();
                }
            });
            bottomPanel.add(sendImageButton);
            dialog.add(bottomPanel, BorderLayout.SOUTH);
            registerEscapeKeyAction();

            // Packing after all components are added sizes the dialog from its preferred 1000 by
            // 600 before it is centred on the parent.
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        } catch (WebserviceException exc) {
            throw new InitializationException(exc);
        }
    }

    /**
     * Asks the service for every label and keeps only those whose label type's display width and
     * height both equal the rendered image's. For example, a 296 by 128 image keeps only labels
     * whose type reports width 296 and height 128; if none match, the table is empty.
     */
    private Collection<LabelInfo> queryLabelInfos() throws WebserviceException {
        Collection<LabelInfo> labelInfos = client.queryLabelInfo();
        Collection<LabelInfo> filteredLabelInfos = new ArrayList<LabelInfo>();
        for (LabelInfo labelInfo : labelInfos) {
            LabelType labelType = labelInfo.getLabelId().getLabelType();
            // The rendered image is fetched from the template model on every comparison, so the
            // filter uses whatever the model returns at query time.
            if (labelType.getDisplayHeight() == getImage().getHeight() && labelType.getDisplayWidth() == getImage().getWidth()) {
                filteredLabelInfos.add(labelInfo);
            }
        }
        return filteredLabelInfos;
    }

    /**
     * Reloads the list into the existing model, so the table, its sorter and the filter stay in
     * place; on a service failure the error becomes an execution status and the old rows remain.
     */
    protected void onRefreshButton() {
        try {
            Collection<LabelInfo> labelInfos = queryLabelInfos();
            model.refresh(labelInfos);
        } catch (WebserviceException exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc), true);
        }
    }

    /**
     * Sends the current rendered image to every selected label as one task order. With no
     * selection, an order with an empty task list is still sent. Any failure from sendTasks is
     * reported as an execution status rather than thrown.
     */
    protected void onSendImageButton() {
        int[] selectedRows = table.getSelectedRows();
        Collection<LabelInfo> selectedLabels = new ArrayList<LabelInfo>();
        for (int index : selectedRows) {
            // Selected indexes are view positions; without the conversion a sorted or filtered
            // table would send the image to the wrong labels.
            selectedLabels.add(model.getLabelInfo(table.convertRowIndexToModel(index)));
        }
        List<Task> taskList = new ArrayList<Task>();
        for (LabelInfo labelInfo : selectedLabels) {
            // Each task targets one label id with default priority and default page, and all tasks
            // carry the same image instance.
            taskList.add(new BinaryImageTask(labelInfo.getLabelId(), TaskPriority.DEFAULT, 0, true, getImage(), Page.DEFAULT, false));
        }
        TaskOrder taskOrder = new TaskOrder("Sent from template editor", 0, taskList);
        try {
            // Passing this registers tasksSubmitted as the callback for the submission.
            client.sendTasks(taskOrder, this);
        } catch (Exception exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc), true);
        }
    }

    /**
     * The cast throws ClassCastException if the model returns an Image that is not a
     * BufferedImage.
     */
    private BufferedImage getImage() {
        return (BufferedImage) templateModel.getRenderedImage();
    }

    /**
     * Binds Escape on the root pane with WHEN_IN_FOCUSED_WINDOW, so it closes the dialog whichever
     * component has focus.
     */
    private void registerEscapeKeyAction() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Hides the dialog and then disposes it, releasing its window resources.
     */
    protected void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * The transaction argument is not used; a count of 3 gives the info message "Submitted 3
     * task(s)".
     */
    @Override
    public void tasksSubmitted(Transaction transaction, int taskCount) {
        templateModel.addExecutionStatus(new StringElement(String.format("Submitted %d task(s)", taskCount), ExecutionStatusElement.ErrorLevel.INFO), true);
    }
}
