package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;
import at.draverel.toolkit.xml.SerializeException;

import org.w3c.dom.Element;

/**
 * Image content. When validated, src and data exclude each other, and setting one non-empty clears
 * the other.
 */
public class XSLImageField extends XSLTag {

    public static final String OPTION_CONTAINER_NAME = "imageOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Image Options";

    public static final String TYPE = "img";

    public XSLImageField(final int fieldId, final Element imgElement, final DesignTemplateModel templateModel)
            throws OptionException, TreeException {
        super(fieldId, imgElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[]{TemplateNode.IMAGE});
    }

    @Override
    public void setOption(Path path, String value, Changeset changeset, boolean validate) throws OptionException, TreeException {
        if (path == null) {
            throw new OptionException("Option Path is null");
        }
        if (path.getSize() != 1) {
            throw new OptionException("Can't set an option on this path: [" + path.toString() + "]");
        }
        String pathElement = path.getFirstElement();
        try {
            // Only with validate are src and data checked and cleared against each other. All
            // other cases fall through to the plain set at the end.
            if (validate) {
                if (pathElement.equals("src")) {
                    checkSource(value);
                    setSource(value, changeset);
                    return;
                } else if (pathElement.equals("data")) {
                    checkData(value);
                    setData(value, changeset);
                    return;
                }
            }
        } catch (OptionException e) {
            /*
             * Field requires content but none set - cannot remove field
             * still throw exception so the field can be marked as invalid with hatched sign and red frame
             */
            String src = null, data = null;
            try {
                src = getOptionValue("src");
            } catch (TreeException ignored) {
            }
            try {
                data = getOptionValue("data");
            } catch (TreeException ignored) {
            }
            // If both src and data are missing or empty, a 1x1 dummy image is stored as data. This
            // uses a fresh Changeset, so it stays out of the caller's changeset. The exception is
            // then rethrown.
            if ((src == null || src.isEmpty()) && (data == null || data.isEmpty())) {
                setOption("data", XSLTemplate.createBase64DummyImage(1, 1), new Changeset());
            }
            throw e;
        }
        setOption(pathElement, value, changeset);
    }

    /**
     * checks and parses image data
     *
     * @param value base64 image data
     * @throws OptionException image could not be parsed
     */
    private void checkData(final String value) throws OptionException {
        try {
            ImageSerializer.fromBase64String(value);
        } catch (SerializeException e) {
            throw new OptionException(String.format("Invalid image: %s", e.getMessage()), e);
        }
    }

    /**
     * check and parses image source
     *
     * @param value image source
     * @throws OptionException image could not be parsed
     */
    private void checkSource(final String value) throws OptionException {
        try {
            // The source is loaded with the model's working directory. Any failure becomes an
            // OptionException.
            ImageUtils.loadImageSource(getTemplateModel().getWorkingDirectory(), value);
        } catch (Exception e) {
            throw new OptionException(String.format("Could not load image from file %s: %s", value, e.getMessage()), e);
        }
    }

    private void setData(final String value, Changeset changeset) throws TreeException, OptionException {
        setOption("data", value, changeset);
        // Empty or null data leaves src in place. Only non-empty data clears src.
        if (value != null && !value.isEmpty()) {
            setOption("src", null, changeset);
        }
    }

    private void setSource(final String value, Changeset changeset) throws TreeException, OptionException {
        setOption("src", value, changeset);
        if (value != null && !value.isEmpty()) {
            setOption("data", null, changeset);
        }
    }

    @Override
    public boolean isComprehensible() {
        // Always true: image content never makes a field incomprehensible.
        return true;
    }

    @Override
    protected void unregisterOptionsRecursively(final Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }

}
