/*
 * Creates a new XSL file from a chosen template. The constructor keeps the file name and the
 * shared template controller, then opens a creation view wired to this controller. createTemplate
 * passes the resulting XSL content to newXSLFile under the kept file name.
 */
package at.draverel.esl.template.editor.controller;

import at.draverel.esl.template.editor.model.TemplateEditorTemplate;
import at.draverel.esl.template.editor.model.TemplateEditorTemplates;
import at.draverel.esl.template.editor.view.TemplateCreationView;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

public class TemplateCreationController {

  private final TemplateController templateController;
  private String fileName;

  public TemplateCreationController(String fileName, JFrame parentFrame, TemplateController templateController) {

    this.fileName = fileName;
    this.templateController = templateController;

    new TemplateCreationView(parentFrame, this);
  }

  /**
   * Dynamic templates are built from the sizes whose check boxes are selected, in the map's
   * iteration order. For example, 296x128 checked and 200x200 unchecked gives [296x128]. Other
   * templates supply their own content directly.
   */
  public void createTemplate(TemplateEditorTemplate template, Map<Dimension, JCheckBox> labelTypes) {

    if ( template.isDynamic() ) {
      List<Dimension> dimensions = new ArrayList<>();
      for ( Map.Entry<Dimension, JCheckBox> entry : labelTypes.entrySet() ) {
        if ( entry.getValue().isSelected() ) {
          dimensions.add(entry.getKey());
        }
      }
      templateController.newXSLFile(fileName, TemplateEditorTemplates.getDynamicTemplate(dimensions));
    }
    else {
      templateController.newXSLFile(fileName, template.getTemplate());
    }
  }
}
