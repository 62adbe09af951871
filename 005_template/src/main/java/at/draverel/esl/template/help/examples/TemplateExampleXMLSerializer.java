/*
 * Turns a TemplateExample into an "Example" XML element. The element holds its title, id,
 * categories, description, file names and label id, the rendered image as Base64 text, and one
 * entry per status element. The two-argument toXML builds into a caller's document. The
 * one-argument toXML makes a new document and sets that element as its root. getStatus() is read
 * without a null check, so process() must have run on the example first.
 */
package at.draverel.esl.template.help.examples;

import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.definition.ExampleCategory;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateExampleXMLSerializer implements XMLSerializer<TemplateExample> {

    private final XMLToolkit xmlToolkit;

    public TemplateExampleXMLSerializer() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }

    @Override
    public Element toXML(Document doc, TemplateExample example) {
        Element exampleElement = doc.createElement("Example");

        Element titleElement = doc.createElement("Title");
        titleElement.setTextContent(example.getTitle());
        exampleElement.appendChild(titleElement);

        Element idElement = doc.createElement("Id");
        idElement.setTextContent(example.getId());
        exampleElement.appendChild(idElement);

        Element categoriesElement = doc.createElement("Categories");
        // Each category becomes an empty "Category" element that carries its id and name as
        // attributes.
        for(ExampleCategory category: example.getCategories()) {
            Element categoryElement = doc.createElement("Category");
            categoryElement.setAttribute("id", category.getCategoryId());
            categoryElement.setAttribute("name", category.getCategoryName());
            categoriesElement.appendChild(categoryElement);
        }
        exampleElement.appendChild(categoriesElement);

        Element descriptionElement = doc.createElement("Description");
        descriptionElement.setTextContent(example.getDescription());
        exampleElement.appendChild(descriptionElement);

        Element recordElement = doc.createElement("Record");
        // An example without a record file gets a "Record" element with no text.
        recordElement.setTextContent(example.getRecordFilename());
        exampleElement.appendChild(recordElement);

        Element templateElement = doc.createElement("Template");
        templateElement.setTextContent(example.getTemplateFilename());
        exampleElement.appendChild(templateElement);

        Element labelElement = doc.createElement("LabelId");
        try {
            labelElement.setTextContent(example.getLabelId().getLabelIdString());
        } catch (RuntimeException e) {
            // A malformed label id is already recorded in the status by process(); leave it empty.
        }
        exampleElement.appendChild(labelElement);

        Element imageElement = doc.createElement("Image");
        // The "Image" element is always written. It stays empty when no image was rendered or when
        // encoding fails.
        if(example.getImage() != null) {
            try {
                imageElement.setTextContent(ImageSerializer.toBase64String(example.getImage()));
            } catch (DOMException e) {
                // Encoding failures are added to the example's own status before the status is
                // written below, so they appear in this same output.
                example.getStatus().addElement(new ExceptionElement(e));
            } catch (SerializeException e) {
                example.getStatus().addElement(new ExceptionElement(e));
            }
        }
        exampleElement.appendChild(imageElement);

        // The "ExecutionStatus" element is left out entirely when there are no entries.
        if(example.getStatus().getElements().size() > 0) {
            Element executionStatusElement = doc.createElement("ExecutionStatus");

            for(ExecutionStatusElement<?> element : example.getStatus().getElements()) {
                Element xmlElement = doc.createElement("Element");
                if(element instanceof ExceptionElement) {
                    // An ExceptionElement's payload is cast to Exception.
                    Exception e = (Exception)element.getElement();
                    // The exception's own message is used first, then its cause's. For example, an
                    // exception with no message wrapping a cause whose message is "boom" gives
                    // "boom". With neither message, the text reads "Name: null".
                    String message = (e.getMessage() != null ? e.getMessage() : (e.getCause() != null ? e.getCause().getMessage() : null));
                    // The simple class name is the outer exception's, even when the message came
                    // from its cause.
                    String identifier = e.getClass().getSimpleName();
                    xmlElement.setTextContent(identifier + ": " + message);
                } else {
                    xmlElement.setTextContent(element.getElement().toString());
                }
                executionStatusElement.appendChild(xmlElement);
            }

            exampleElement.appendChild(executionStatusElement);
        }


        return exampleElement;
    }

    @Override
    public Document toXML(TemplateExample example) {
        // A new document is made on each call, so repeated calls share no nodes.
        Document doc = xmlToolkit.newDocument();
        doc.appendChild(toXML(doc, example));
        return doc;
    }
}
