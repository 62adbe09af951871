package at.draverel.toolkit.gui.resizeable;

/**
 * How strongly a canvas element's border is drawn: selected, hovered or not at all.
 */
public enum BorderStyle {
	FULL_FOCUS, SLIGHT_FOCUS, NO_FOCUS
}
