/*
 * Maps an x and a y coordinate through a separate method each.
 */
package at.draverel.esl.template.editor.view;

public interface Zoomable {

	public int getXCoordinate(final int x);

	public int getYCoordinate(final int y);

}
