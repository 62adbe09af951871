package at.draverel.toolkit.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse listener that reports double clicks through onDoubleClick.
 */
public class MouseEventAdapter extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            onDoubleClick(evt);
        }
    }

    public void onDoubleClick(MouseEvent evt) {
    }
}
