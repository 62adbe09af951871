package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

/**
 * After you changed the xsl, use this event to inform all dependent GUIs
 * to update theyr content.
 */
public class TemplateChangedEvent implements Event {

  private final String xslContent;

  /**
   * Carries the XSL content itself as a plain string, not a file name.
   */
  public TemplateChangedEvent(String xslContent) {
    this.xslContent = xslContent;
  }

  public String getXSLContent() {
    return xslContent;
  }
}
