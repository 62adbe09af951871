/*
 * Keeps an editable design template in step with the model's XSL source text and renders a design
 * image from it. refresh() parses the XSL source into xslTemplate, then renders that template with
 * the record data into a BufferedImage. The field and option methods change xslTemplate directly
 * and set the inherited xslModified flag. refreshOnDesignAction then writes the template back into
 * the XSL source, updates the preview and renders the image again. Observers are told the outcome
 * through notifyObservers, using the names "Refresh Design", "Disable Design" or the name passed
 * in.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.tasks.TemplateTask;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.template.DOMTemplateSource;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.ImageTemplate;
import at.draverel.esl.template.ImageXMLSerializer;
import at.draverel.esl.template.editor.common.Change;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.esl.template.editor.common.TemplateDesignValidator;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.InvalidOptionValueException;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.options.converter.IntegerStringConverter;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;
import at.draverel.toolkit.tree.TreeNode;
import at.draverel.toolkit.xml.XMLValidationResult;
import at.draverel.toolkit.xml.XMLValidator;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * State shared by all methods: xslTemplate is the parsed design, faultyTemplate says whether the
 * last parse failed, and image is what the design view shows. Failures are generally recorded as
 * execution status entries and not thrown.
 */
public class DesignTemplateModel extends AbstractTemplateModel {
	
	/**
	 * One logger for all instances; exceptions are only logged when debug logging is enabled,
	 * while missing fields are logged as errors.
	 */
	static ESLLogger logger = ESLLogger
			.getLogger(DesignTemplateModel.class);
	
	/**
	 * Returned by addField and every add method when the field type is not handled or when
	 * delegating to the template throws, so callers must check for it before using the id.
	 */
	public static final int NO_FIELD_ID = -1;
	
	private ImageXMLSerializer templateXMLSerializer;
	private TemplateXSLSerializer templateXSLSerializer;
	private IntegerStringConverter stringConverter;
	/**
	 * Null until recalculateDesignTemplate parses the XSL source successfully, and reset to null
	 * when the XSL document is empty or the data is not valid for preview; a failed parse leaves
	 * the previous template in place.
	 */
	private XSLTemplate xslTemplate;
	/**
	 * Either the last rendered design or a blank binary image sized by setDefaultDesignImage.
	 */
	private BufferedImage image;
	
	private TemplateDesignValidator templateDesignValidator;
	/**
	 * Starts true so no image is rendered and nothing is written back to the source before a
	 * successful parse; set again on every parse attempt.
	 */
	private boolean faultyTemplate = true;
	
	/**
	 * Checks the template against the record source for the image schema; only the option setters
	 * use it, after each change.
	 */
	private XMLValidator designValidator = new XMLValidator("image.xsd");
	
	/**
	 * The XSL serializer receives this model as its owner; the other helpers are stateless
	 * instances created once per model.
	 */
	public DesignTemplateModel() throws InitializationException {
		super();
		templateXMLSerializer = new ImageXMLSerializer();
		templateXSLSerializer = new TemplateXSLSerializer(this);
		

		templateDesignValidator = new TemplateDesignValidator();
			
		stringConverter = new IntegerStringConverter();
	}
	
	/**
	 * Null-safe check: false when no template has been parsed yet.
	 */
	public boolean hasFieldId(int id) {
		return xslTemplate != null && xslTemplate
		.getField(id) != null;
	}
	
	/**
	 * Resolves an absolute path in the field's option tree; returns null both for an unknown field
	 * id and when the path cannot be resolved, and in the second case also resets the image and
	 * records the error. A parsed template is required.
	 */
	public TreeNode<DisplayableOption, String> getOption(int fieldId,
			Path path) {
		try {
			XSLTemplateElement field = xslTemplate.getField(fieldId);
			if (field == null) {
				logger.error("Field with id " + fieldId + " is null.");
				return null;
			}
			return field.getOptions().getNodeFromAbsolutePath(path);
		} catch (TreeException exc) {
			setDefaultDesignImage();
			addExecutionStatus(new ExceptionElement(exc));
		}
		return null;
	}
	
	/**
	 * True only when the field exists and reports itself comprehensible; an unknown id gives
	 * false. Requires a parsed template.
	 */
	public boolean isFieldSafeToDelete(int id) {
		XSLTemplateElement field = xslTemplate.getField(id);
		if (field != null && field.isComprehensible()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unlike getField, this tolerates a missing template and returns null, as it also does for an
	 * unknown id.
	 */
	public FieldType getFieldType(int fieldId) {
		if (xslTemplate == null) {
			return null;
		}
		XSLTemplateElement field = xslTemplate.getField(fieldId);
		if (field == null) {
			logger.error("Field with id " + fieldId + " is null.");
			return null;
		}
		return field.getNestedFieldType();
	}
	
	/**
	 * The modified flag is set before the removal, so it stays true even when removal throws;
	 * option and tree errors go to the execution status, any other exception is only logged.
	 */
	public void removeField(int fieldId, Changeset changeset) {
		try {
			xslModified = true;
			xslTemplate.removeField(fieldId, changeset);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
	}
	
	/**
	 * Dispatches on the field type and passes all arguments through; a type without a case here
	 * falls through to NO_FIELD_ID. Each branch keeps the same error handling, so a failed add
	 * also returns NO_FIELD_ID.
	 */
	public int addField(int insertBeforeFieldId, FieldType fieldType,
			Changeset changeset, Shape shape, Element toImportTagElement) {
		
		switch (fieldType) {
			case BARCODE :
				return addBarcodeField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			case IMAGE :
				return addImageField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			case TEXT :
				return addTextField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			 case RECT :
				 return addRect(insertBeforeFieldId, changeset, shape, toImportTagElement);
			 case LINE :
				 return addLine(insertBeforeFieldId, changeset, shape, toImportTagElement);
			 case ELLIPSE :
				 return addEllipse(insertBeforeFieldId, changeset, shape, toImportTagElement);
			 case LIST :
				 return addListField(insertBeforeFieldId, changeset, shape, toImportTagElement);
		}
		
		return NO_FIELD_ID;
	}
	
	/**
	 * The two-argument overloads let the template choose where the new field goes; the
	 * four-argument ones insert before a given field id and may import an existing tag element.
	 */
	public int addBarcodeField(Changeset changeset, Shape shape) {
		try {
			xslModified = true;
			return xslTemplate.addBarcodeField(changeset, shape);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	/**
	 * Returns the id assigned by the template, or NO_FIELD_ID if adding failed; xslModified is
	 * already true in either case.
	 */
	public int addBarcodeField(int insertBeforeFieldId, Changeset changeset,
			Shape shape, Element toImportTagElement) {
		try {
			xslModified = true;
			return xslTemplate.addBarcodeField(insertBeforeFieldId,
					changeset, shape, toImportTagElement);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	/**
	 * Same pattern as the barcode variant: delegate, return the new id, record checked exceptions,
	 * return NO_FIELD_ID on failure.
	 */
	public int addTextField(Changeset changeset, Shape shape) {
		try {
			xslModified = true;
			return xslTemplate.addTextField(changeset, shape);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	public int addTextField(int insertBeforeFieldId,
			Changeset changeset, Shape shape, Element toImportTagElement) {
		try {
			xslModified = true;
			return xslTemplate.addTextField(insertBeforeFieldId,
					changeset, shape, toImportTagElement);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	
	/**
	 * List fields follow the same delegate-and-fallback pattern as the other field types.
	 */
	public int addListField(Changeset changeset, Shape shape) {
		try {
			xslModified = true;
			return xslTemplate.addListField(changeset, shape);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	public int addListField(int insertBeforeFieldId,
			Changeset changeset, Shape shape, Element toImportTagElement) {
		try {
			xslModified = true;
			return xslTemplate.addListField(insertBeforeFieldId,
					changeset, shape, toImportTagElement);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	/**
	 * Same pattern; the shape gives the initial position and size of the image field.
	 */
	public int addImageField(Changeset changeset, Shape shape) {
		try {
			xslModified = true;
			return xslTemplate.addImageField(changeset, shape);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	public int addImageField(int insertBeforeFieldId,
			Changeset changeset, Shape shape, Element toImportTagElement) {
		
		try {
			xslModified = true;
			return xslTemplate.addImageField(insertBeforeFieldId,
					changeset, shape, toImportTagElement);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		
		return NO_FIELD_ID;
	}
	
	/**
	 * Takes a file path and bounds in place of a shape and changeset; no changeset is passed, so
	 * this change is not recorded in one.
	 */
	public int addImageFieldWithData(String selectedFile, Rectangle bounds) {
		try {
			xslModified = true;
			return xslTemplate.addImageFieldWithData(selectedFile,
					bounds);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		return NO_FIELD_ID;
	}
	
	/**
	 * Same arguments and error handling as addImageFieldWithData, but delegates to the template's
	 * addImageFieldWithSrc.
	 */
	public int addImageFieldWithSrc(String selectedFile,
			Rectangle bounds) {
		try {
			xslModified = true;
			return xslTemplate.addImageFieldWithSrc(selectedFile,
					bounds);
		} catch (OptionException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
		return NO_FIELD_ID;
	}
	
	
	 /**
	  * Delegates to the template's addRectField; the shape is placed at a position the template
	  * chooses.
	  */
	 public int addRect(Changeset changeset, Shape shape) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addRectField(changeset, shape);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }
	
	 /**
	  * Positional variant used by addField for RECT.
	  */
	 public int addRect(int insertBeforeFieldId, Changeset changeset, Shape shape, Element toImportTagElement) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addRectField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }
	 
	 /**
	  * Positional variant used by addField for ELLIPSE.
	  */
	 public int addEllipse(int insertBeforeFieldId, Changeset changeset, Shape shape, Element toImportTagElement) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addEllipseField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }
	 
	 /**
	  * Same pattern, delegating to addEllipseField.
	  */
	 public int addEllipse(Changeset changeset, Shape shape) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addEllipseField(changeset, shape);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }
	
	 /**
	  * Same pattern, delegating to addLineField.
	  */
	 public int addLine(Changeset changeset, Shape shape) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addLineField(changeset, shape);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }
	
	 /**
	  * Positional variant used by addField for LINE.
	  */
	 public int addLine(int insertBeforeFieldId, Changeset changeset, Shape shape, Element toImportTagElement) {
		 	try {
		 		xslModified = true;
				return xslTemplate.addLineField(insertBeforeFieldId, changeset, shape, toImportTagElement);
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			
			return NO_FIELD_ID;

	    }

	/**
	 * Applies an option to the template's root and accepts it only if the resulting template still
	 * validates. For example, setting "width" records one change, say from 200 to 300, in the
	 * changeset; a validation error undoes it and throws, while success refreshes the design and
	 * returns the changeset. Without a template it returns an empty changeset.
	 */
	public Changeset setRootImageOption(Path path,
			String sourceValue, boolean fireNoEvents, boolean complex) throws InvalidOptionValueException {
		
		if(xslTemplate == null) {
			return new Changeset();
		}
		
		try {
			Changeset changeset = new Changeset();
			
			xslTemplate.setOption(path, sourceValue, changeset, complex);
			
			// Relative resources of the template are resolved against the directory of the XSL
			// file.
			File workingDirectory = new File(xslFileName).getParentFile();
			
			
			// The template is serialized and parsed again, and that DOM is used both for the task
			// and for validation.
			DOMSource currentTemplateSource = getDOMSourceFromString(getStringFromDOMSource(xslTemplate
					.getDOMSource()));
			
			// Builds the record data the same way an update would, using this model's label,
			// external id, XML document and page.
			TemplateTask task = new TemplateXMLTask(getLabelId(), TaskPriority.DEFAULT, getExternalId(), false, new DOMTemplateSource(workingDirectory, currentTemplateSource), getXMLDocument(), getPage(), false);
			
			
			DOMSource recordSource = updateImageFactory.buildRecordSource(task);
			
			XMLValidationResult validationResult = designValidator.validate(currentTemplateSource, recordSource);
			
			
			if(validationResult.isErrorOcurred()) {
				// Changes are undone newest first with a throwaway changeset, so the undo is not
				// recorded and a path changed twice ends at its first original value.
				for (Change change : changeset.inReverseOrder()) {
					xslTemplate.setOption(change.getPath(), change.getFrom(),
							new Changeset(), complex);
				}
				
				// A field id of -1 marks a root option; the possible values come from the first
				// recorded change, or "-" when nothing was recorded.
				throw new InvalidOptionValueException(-1, path, sourceValue, validationResult, changeset.inForwardOrder()
						.size() > 0 ? changeset.inForwardOrder().get(0)
						.getPossibleValues() : "-");
				
			} else {
				
				// With fireNoEvents the change is kept but the source, preview and image are not
				// refreshed and observers are not told.
				if (!fireNoEvents) {
					refreshOnDesignAction();
				}
				xslModified = true;
				return changeset;
				
			}
			
			
			
		} catch (OptionException exc) {
			
			// InvalidOptionValueException is a subclass of OptionException, so it is rethrown here
			// to reach the caller instead of being treated as an internal failure.
			if(exc instanceof InvalidOptionValueException) {
				throw (InvalidOptionValueException) exc;
			}
			
			// Any other failure leaves a blank image and an empty changeset; changes already
			// applied before the failure are not undone.
			setDefaultDesignImage();
			
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			setDefaultDesignImage();
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			setDefaultDesignImage();
			logger.logExceptionIfDebugEnabled(exc);
		}
		return new Changeset();
	}
	
	/**
	 * Same validate-or-undo flow as setRootImageOption, but applied to one field's options, and
	 * the field's own id is reported in the exception.
	 */
	public Changeset setFieldOption(int id, Path path, String value,
			boolean fireNoEvents, boolean complex) throws InvalidOptionValueException {
		if (xslTemplate == null) {
			return new Changeset();
		}
		try {
			Changeset changeset = new Changeset();

			XSLTemplateElement field = xslTemplate.getField(id);
			// An unknown id returns an empty changeset without validating or refreshing.
			if (field == null) {
				logger.error("Field with id " + id
						+ " is null. (Setting Canvas options is not yet implemented.)");
				return new Changeset();
			}
			field.setOption(path, value, changeset, complex);
			
			File workingDirectory = new File(xslFileName).getParentFile();
			
			DOMSource currentTemplateSource = getDOMSourceFromString(getStringFromDOMSource(xslTemplate
					.getDOMSource()));
			
			TemplateTask task = new TemplateXMLTask(getLabelId(), TaskPriority.DEFAULT, getExternalId(), false, new DOMTemplateSource(workingDirectory, currentTemplateSource), getXMLDocument(), getPage(), false);
			
			DOMSource recordSource = updateImageFactory.buildRecordSource(task);
			
			
			XMLValidationResult validationResult = designValidator.validate(currentTemplateSource, recordSource);
			
			
			if(validationResult.isErrorOcurred()) {
				// The undo goes through the same field the change was made on.
				for (Change change : changeset.inReverseOrder()) {
					field.setOption(change.getPath(), change.getFrom(),
							new Changeset(), complex);
				}
				
				throw new InvalidOptionValueException(id, path, value, validationResult, changeset.inForwardOrder()
						.size() > 0 ? changeset.inForwardOrder().get(0)
						.getPossibleValues() : "-");
				
			} else {
				
				if (!fireNoEvents) {
					refreshOnDesignAction();
				}
				xslModified = true;
				return changeset;
				
			}
			
			
		} catch (OptionException exc) {
			if(exc instanceof InvalidOptionValueException) {
				throw (InvalidOptionValueException) exc;
			}
			
			setDefaultDesignImage();
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (TreeException exc) {
			setDefaultDesignImage();
			addExecutionStatus(new ExceptionElement(exc));
			logger.logExceptionIfDebugEnabled(exc);
		} catch (Exception exc) {
			setDefaultDesignImage();
			logger.logExceptionIfDebugEnabled(exc);
		}
		return new Changeset();
	}
	
	/**
	 * Moves or resizes a field only when the shape's bounding box lies fully inside the template;
	 * a shape outside it is ignored with no status entry. When the check passes, the design is
	 * refreshed even if setBounds failed.
	 */
	public void setFieldBounds(int id, Shape shape) throws OptionException {
		if (xslTemplate != null && checkBounds(shape)) {
			try {
				xslTemplate.setBounds(id, shape, new Changeset());
				xslModified = true;
			} catch (OptionException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				addExecutionStatus(new ExceptionElement(exc));
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			refreshOnDesignAction("Refresh Design");
		}
	}

	/**
	 * Uses Rectangle.contains, so the whole box must fit: with template bounds 0,0,200,100, a
	 * shape at x=150 with width 60 ends at 210 and is rejected.
	 */
	private boolean checkBounds(Shape shape) throws OptionException {
		return xslTemplate.getTemplateBounds().contains(
				shape.getBounds());
	}
	
	public XSLTemplate getTemplate() {
		return xslTemplate;
	}
	
	
	
	public BufferedImage getImage() {
		return image;
	}
	
	/**
	 * Builds a blank one-bit image. With a template, the size comes from its width and height
	 * options. Each dimension keeps the default if reading it fails, so a readable width of 300
	 * with an unreadable height gives 300 by DEFAULT_HEIGHT.
	 */
	private void setDefaultDesignImage() {
		if (xslTemplate == null) {
			image = ImageUtils.createImage(XSLTemplate.DEFAULT_WIDTH, XSLTemplate.DEFAULT_HEIGHT,
					BufferedImage.TYPE_BYTE_BINARY);
		} else {
			int width = XSLTemplate.DEFAULT_WIDTH;
			int height = XSLTemplate.DEFAULT_HEIGHT;
			try {
				width = stringConverter
						.reconvert(xslTemplate
								.getTemplateOptions().getNode("width")
								.getNodeElement().getValue());
				height = stringConverter
						.reconvert(xslTemplate
								.getTemplateOptions().getNode("height")
								.getNodeElement().getValue());
			} catch (ConversionException exc) {
				logger.logExceptionIfDebugEnabled(exc);
			} catch (TreeException exc) {
				logger.logExceptionIfDebugEnabled(exc);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
			image = ImageUtils.createImage(width, height,
					BufferedImage.TYPE_BYTE_BINARY);
		}
	}

	/**
	 * Parses the XSL source text only when the document has content and the data is valid for
	 * preview; the outcome decides whether the image can be rendered afterwards.
	 */
	private void recalculateDesignTemplate() {

		if (xslDocumentIsEmpty() == false && super.isDataValidForPreview()) {
			try {
				// the source is parsed as UTF-8 bytes
				xslTemplate = templateXSLSerializer.parseTemplate(new InputSource(new ByteArrayInputStream(sourceCodeMap.get("XSL").getSourceString().getBytes(
						"UTF-8"))));
				faultyTemplate = false;
			} catch (Exception exc) {
				faultyTemplate = true;
				logger.logExceptionIfDebugEnabled(exc);
				addExecutionStatus(new ExceptionElement(exc));
			}
		} else {
			xslTemplate = null;
			faultyTemplate = true;
		}
	}

	/**
	 * Renders only after a successful parse. The template is transformed with the record source
	 * into image XML, which is then parsed into an image template. Any failure, or a faulty
	 * template, leaves the default blank image.
	 */
	private void recalculateDesignImage() {
		if (super.isDataValidForPreview() && faultyTemplate == false) {

			try {

				File workingDirectory = new File(xslFileName).getParentFile();
				DOMSource imageSource = templateXMLSerializer.transformTemplate(
						getDOMSourceFromString(getStringFromDOMSource(xslTemplate
								.getDOMSource())), getRecordSource());

				ImageTemplate imageTemplate = templateXMLSerializer.parseImage(workingDirectory,
						imageSource);

				// sync the design template's tree and relative field
				// positions with the rendered image template
				xslTemplate.update(imageTemplate.getTemplateTree());
				ESLImage eslImage = new ESLImage(imageTemplate);
				xslTemplate.setRelativePostitionsFromTemplate(imageTemplate);

				// The image is replaced only after every step succeeded, so a failure never leaves
				// a half-updated image.
				image = eslImage.getImage();
			} catch (Exception exc) {
				setDefaultDesignImage();
				logger.logExceptionIfDebugEnabled(exc);
				addExecutionStatus(new ExceptionElement(exc));
			}
		} else {
			setDefaultDesignImage();
		}
	}
	
	/**
	 * Does nothing beyond the final notification unless automatic rendering is on. Before parsing,
	 * the XSL source is checked; a template the validator rejects turns off the design view and
	 * returns early, skipping the final plain notification.
	 */
	public void refresh() {
		if (super.isAutomaticRenderingEnabled()) {
			super.refresh();
			if (isDesignViewEnabled()) {
				
				if(!templateDesignValidator.validate(new ByteArrayInputStream(sourceCodeMap.get("XSL").getSourceString().getBytes(StandardCharsets.UTF_8)))) {
					addExecutionStatus(new StringElement("Complex XSL template detected. Deactivating Design View", ExecutionStatusElement.ErrorLevel.WARNING));
					setDefaultDesignImage();
					setChanged();
					notifyObservers("Disable Design");
					return;
				}
				
				
				// The template must be parsed first, because rendering reads both xslTemplate and
				// faultyTemplate.
				recalculateDesignTemplate();
				recalculateDesignImage();
				setChanged();
				notifyObservers("Refresh Design");
			}
		}
		
		// Sent with no argument after every refresh that did not return early, including when
		// rendering is off.
		setChanged();
		notifyObservers();
		
	}
	
	/**
	 * Order matters: old status entries are cleared, the edited template is written back to the
	 * XSL source, the preview is updated, then the design image is rendered. The template is not
	 * parsed again here, so the in-memory template stays the one being edited.
	 */
	public void refreshOnDesignAction(String name) {
		clearExecutionStatus();
		refreshSource();
		
		updatePreview();
		recalculateDesignImage();
		setChanged();
		notifyObservers(name);
	}

	/**
	 * Notifies observers with an empty name.
	 */
	public void refreshOnDesignAction() {
		refreshOnDesignAction("");
	}

	/**
	 * The design image is reset before the base class resets its own state.
	 */
	public void refreshToDefault() {
		setDefaultDesignImage();
		super.refreshToDefault();
	}
	
	/**
	 * Writes the serialized template into the "XSL" source entry, but only for a template that
	 * parsed successfully; errors are recorded and the source is left unchanged.
	 */
	private void refreshSource() {
		if (xslTemplate != null && !faultyTemplate) {
			try {
				
				sourceCodeMap.get("XSL").updateDocument(
						getStringFromDOMSource(xslTemplate.getDOMSource()));
				xslModified = true;
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
				addExecutionStatus(new ExceptionElement(exc));
			}
		}
	}
	
	/**
	 * Unlike hasFieldId, this requires a parsed template.
	 */
	public XSLTemplateElement getField(int id) {
		return xslTemplate.getField(id);
	}
	
	/**
	 * Public entry to refreshSource, without updating the preview or the image.
	 */
	public void updateSourceFromTemplate() {
		refreshSource();
	}
	
	/**
	 * Appends the element when nextNode is null, otherwise inserts it before nextNode, which must
	 * be a child of xslCurrentPageElement or the DOM call throws. The model's state is not
	 * touched.
	 */
	public void importTagElement(Element toImportTagElement, Element xslCurrentPageElement, Node nextNode) {
		if(nextNode == null) {
			xslCurrentPageElement.appendChild(toImportTagElement);
		} else {
			xslCurrentPageElement.insertBefore(toImportTagElement, nextNode);
		}
	}
	
}
