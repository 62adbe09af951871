/*
 * Immutable event that pairs a list of files with a point. Both references are stored as passed,
 * so the list object is shared with whoever built the event.
 */
package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

import java.awt.Point;
import java.io.File;
import java.util.List;

/**
 * Is throwed when a file is droppend to a Area
 */
public class DragAndDropEvent implements Event {

  private final List<File> files;
  private final Point location;

  public DragAndDropEvent(List<File> files, Point location) {
    this.files = files;
    this.location = location;
  }

  public List<File> getFiles() {
    return files;
  }

  public Point getLocation() {
    return location;
  }
}
