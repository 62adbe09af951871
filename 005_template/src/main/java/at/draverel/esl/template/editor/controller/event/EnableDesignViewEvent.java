package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

/**
 * Use this event to update the design view.
 */
public class EnableDesignViewEvent implements Event {

  private boolean enabled;

  /**
   * True asks for the design view to be enabled, false for it to be disabled.
   */
  public EnableDesignViewEvent(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
