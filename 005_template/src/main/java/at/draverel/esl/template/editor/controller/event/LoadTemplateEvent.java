package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

/**
 * If the Design Template View must be loaded, throw this event
 * 
 */
public class LoadTemplateEvent implements Event {

  private String templateFileName;

  /**
   * Only the file name is carried, not the template content.
   */
  public LoadTemplateEvent(String templateFileName) {
    this.templateFileName = templateFileName;
  }

  public String getTemplateFileName() {
    return templateFileName;
  }
}
