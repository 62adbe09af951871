/*
 * Lets the user pick a JPEG, BMP or PNG file and stores it in a template option, either as a path
 * relative to the working directory or embedded as a Base64 string. Each mode can fall back to the
 * other: a link that cannot be made relative may be embedded under a sibling "data" element, and
 * an image too large to embed may be linked under a sibling "src" element. A fallback write
 * targets a path other than the listener's own, so it clears the editor's field and refreshes the
 * model instead of showing the value. Errors go to the model's execution status and a dialog.
 */
package at.draverel.esl.template.editor.view.components.celleditor.actions;

import at.draverel.esl.template.editor.model.TemplateModel;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.file.FileUtils;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.tree.ConstructiblePath;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ImageFileChooserActionListener extends EditorActionListener {

    private File workingDirectory;
    private JFileChooser fileChooser;
    private EventDispatcher eventDispatcher;
    private Path optionPath;
    private int fieldId;
    private TemplateModel templateModel;
    /**
     * True to embed the image first, false to link it first.
     */
    private final boolean toBase64;

    public ImageFileChooserActionListener(boolean toBase64, File workingDirectory, EventDispatcher eventDispatcher, Path optionPath, int fieldId, TemplateModel templateModel) {
        this.toBase64 = toBase64;
        this.workingDirectory = workingDirectory;
        this.eventDispatcher = eventDispatcher;
        this.optionPath = optionPath;
        this.fieldId = fieldId;
        this.templateModel = templateModel;
        initFileChooser();
    }

    private void initFileChooser() {
        // The chooser starts at the location named by the template's XSL file; actionPerformed
        // moves it to the working directory when that is known.
        fileChooser = new JFileChooser(new File(templateModel.getXSLFileName()));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate, and the extension check
                // ignores case, so "PHOTO.JPG" matches.
                return f.getName().toLowerCase().endsWith(".jpeg") || f.getName().toLowerCase().endsWith(".jpg")
                        || f.isDirectory() || f.getName().toLowerCase().endsWith(".bmp")
                        || f.getName().toLowerCase().endsWith(".png");
            }

            @Override
            public String getDescription() {
                return "Image Files (*jpeg, *.jpg, *.bmp, *.png)";
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This editor is cached: the template may have been saved, or saved elsewhere, since it was built.
        File directory = templateModel.getWorkingDirectory();
        // A null working directory keeps the chooser and the stored directory as they were; the
        // stored value is also the base processFile uses for relative paths.
        if (directory != null && !directory.equals(workingDirectory)) {
            workingDirectory = directory;
            fileChooser.setCurrentDirectory(directory);
        }
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            proccess();
        }
    }

    private File getWorkingDirectory() {
        return workingDirectory;
    }

    private JFileChooser getFileChooser() {
        return fileChooser;
    }

    private EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    private Path getOptionPath() {
        return optionPath;
    }

    private int getFieldId() {
        return fieldId;
    }

    /**
     * The parameter shadows the field: when it equals getOptionPath() this is a direct embed,
     * otherwise it is the "data" fallback from proccess, and that decides how too-large images and
     * success are handled.
     */
    private void proccessFileAsBase64(Path optionPath) {
        try {
            File selectedFile = getFileChooser().getSelectedFile();
            BufferedImage image = ImageIO.read(selectedFile);
            String base64String = ImageSerializer.toBase64String(image);
            // embedded image data is limited to 65535 characters
            if (base64String.length() > 65535) {
                // Only a direct embed offers linking instead; answering No ends without any
                // change.
                if (getOptionPath().equals(optionPath)) {
                    if (JOptionPane.showConfirmDialog(null, "The selected image is too large to " + "embed it into the template. Do you want to link it to the template?",
                            "Image too large", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // Requires the option path to be a ConstructiblePath; the link goes to a
                        // sibling "src" element in place of the last one, so processFile treats it
                        // as a fallback and clears the field.
                        Path path = new ConstructiblePath((ConstructiblePath) getOptionPath());
                        try {
                            processFile(path.removeLastElement().addLastElement("src"));
                            return;
                        } catch (Exception exc) {
                            templateModel.addExecutionStatus(new ExceptionElement(exc));
                            JOptionPane.showMessageDialog(null, "Unable get a relative path from template file to image file.", "Relative Path Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                } else {
                    // Reached from the "data" fallback, where linking already failed, so no
                    // further fallback is offered.
                    JOptionPane.showMessageDialog(null, "The selected image is too large to " + "embed it into the template.",
                            "Image too large", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } else {
                // For the "data" fallback the field is cleared and the model refreshed; a direct
                // embed only dispatches the event, leaving the field text as it is.
                if (!getOptionPath().equals(optionPath)) {
                    notifyResultListener("");
                    getEventDispatcher().dispatchEvent(new OptionChangeEvent(optionPath, getFieldId(), base64String));
                    templateModel.refresh();
                } else {
                    getEventDispatcher().dispatchEvent(new OptionChangeEvent(optionPath, getFieldId(), base64String));
                }
            }
        } catch (SerializeException exc) {
            // Both failure kinds are recorded in the model's execution status and shown with the
            // exception's class name as the dialog title.
            templateModel.addExecutionStatus(new ExceptionElement(exc));
            JOptionPane.showMessageDialog(null, exc.getMessage(), exc.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        } catch (IOException exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc));
            JOptionPane.showMessageDialog(null, exc.getMessage(), exc.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void proccess() {
        if (toBase64) {
            proccessFileAsBase64(getOptionPath());
        } else {
            try {
                // Any exception here, such as one from building the relative path, leads to the
                // offer to embed instead.
                processFile(getOptionPath());
            } catch (Exception exc) {
                if (JOptionPane.showConfirmDialog(null, "Unable get a relative path from template file to image file. " + "Do you want to embed it?",
                        "Relative Path Error", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    Path path = new ConstructiblePath((ConstructiblePath) getOptionPath());
                    // The embed goes to a sibling "data" element in place of the option's last
                    // element; since that path differs from the listener's own, a too-large image
                    // gets no further fallback.
                    proccessFileAsBase64(path.removeLastElement().addLastElement("data"));
                }

            }
        }
    }

    private void processFile(Path optionPath) {
        File selectedFile = getFileChooser().getSelectedFile();
        // Without a working directory no relative path can be built, so the user is asked to save
        // the template first.
        if (getWorkingDirectory() != null) {
            // The path runs from the working directory to the selected file, joined with the
            // platform's file separator.
            String relativePath = FileUtils.getRelativePath(selectedFile.getAbsolutePath(), getWorkingDirectory().getAbsolutePath(),
                    System.getProperty("file.separator"));
            // A "src" fallback path clears the field and refreshes the model, while a direct link
            // shows the relative path in the field before dispatching it.
            if (!getOptionPath().equals(optionPath)) {
                notifyResultListener("");
                getEventDispatcher().dispatchEvent(new OptionChangeEvent(optionPath, getFieldId(), relativePath));
                templateModel.refresh();
            } else {
                notifyResultListener(relativePath);
                getEventDispatcher().dispatchEvent(new OptionChangeEvent(optionPath, getFieldId(), relativePath));
            }
        } else {
            JOptionPane.showMessageDialog(null, "Save template before inserting image.", "Save Template", JOptionPane.ERROR_MESSAGE);
        }
    }
}
