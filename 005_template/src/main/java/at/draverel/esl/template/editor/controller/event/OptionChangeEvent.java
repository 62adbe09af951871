package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;
import at.draverel.toolkit.tree.Path;

/**
 * Is throwed when a Option was changed
 * 
 */
public class OptionChangeEvent implements Event {

  private String value;
  private Path optionPath;
  private int fieldId;

  /**
   * The path names the option within the field given by fieldId. The new value always travels as a
   * string.
   */
  public OptionChangeEvent(Path optionPath, int fieldId, String value) {
    this.optionPath = optionPath;
    this.fieldId = fieldId;
    this.value = value;
  }

  public Path getOptionPath() {
    return optionPath;
  }

  public int getFieldId() {
    return fieldId;
  }

  public String getValue() {
    return value;
  }

  /** A negative field id stands for the template's root image. */
  public boolean isRootTag() {
    return fieldId < 0;
  }
}
