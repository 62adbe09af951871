/*
 * Describes a TemplateUtils class for the help pages using reflection. Each public method
 * annotated with UtilsDescription becomes a Method element that lists its parameters' simple type
 * names and UtilsParameter descriptions, all under a Utils root named after the class.
 */
package at.draverel.esl.template.help;

import at.draverel.esl.template.TemplateUtils;
import at.draverel.esl.template.UtilsDescription;
import at.draverel.esl.template.UtilsParameter;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UtilsXMLSerializer implements XMLSerializer<TemplateUtils> {

    private final XMLToolkit xmlToolkit;

    public UtilsXMLSerializer() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }
    
    /**
     * Wraps the single Utils element as the document root.
     */
    public Document toXML(Class<? extends TemplateUtils> utilsClass) {
        Document document = xmlToolkit.newDocument();
        document.appendChild(toXML(utilsClass, document));
        
        return document;
    }

    public Element toXML(Class<? extends TemplateUtils> utilsClass, Document document) {
        Element utilsElement = document.createElement("Utils");
        utilsElement.setAttribute("name", utilsClass.getSimpleName());
        
        // getMethods returns public methods, including inherited ones, in no particular order, so
        // the order of Method elements can differ between runs. Only annotations visible at
        // runtime are seen.
        Method[] methods = utilsClass.getMethods();
        for (Method method : methods) {
            if (method.getAnnotation(UtilsDescription.class) != null) {
                Element methodElement = document.createElement("Method");
                methodElement.setAttribute("name", method.getName());
                methodElement.setAttribute("description", method.getAnnotation(UtilsDescription.class).description());
                
                for (int i = 0; i < method.getParameterTypes().length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    
                    Element parameterElement = document.createElement("Parameter");
                    parameterElement.setAttribute("type", type.getSimpleName());
                    
                    String description = "";
                    try {
                        // Uses the first annotation on parameter i. A parameter with no
                        // annotations (index out of bounds) or whose first annotation is of
                        // another type (ClassCastException) falls back to the empty string.
                        description = ((UtilsParameter)method.getParameterAnnotations()[i][0]).description();
                    } catch (Exception exc) {
                    }
                    
                    parameterElement.setAttribute("description", description);
                    
                    methodElement.appendChild(parameterElement);
                }
                
                utilsElement.appendChild(methodElement);
            }
        }
        
        return utilsElement;
    }

}
