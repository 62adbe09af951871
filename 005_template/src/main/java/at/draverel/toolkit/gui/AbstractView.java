package at.draverel.toolkit.gui;

/**
 * Base of the editor's views.
 */
public abstract class AbstractView implements View {
}
