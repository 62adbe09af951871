/*
 * Shows problems in a scrolling list and colours each entry by severity. update replaces the whole
 * content. The view exposes the scroll pane and the title "Problems", so a ViewArea can add it as
 * a tab.
 */
package at.draverel.toolkit.gui;

import at.draverel.toolkit.problem.Problem;
import at.draverel.toolkit.problem.ProblemSeverity;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the problems of the last validation and rendering. A click on an entry goes to the given
 * mouse listener, which reads the selected Problem from the list.
 */
public class ProblemsView implements View {

	private final DefaultListModel<Problem> listModel = new DefaultListModel<Problem>();
	private final JList<Problem> list = new JList<Problem>(listModel);
	private final JScrollPane scrollPane = new JScrollPane(list);

	public ProblemsView(MouseListener listener) {
		list.addMouseListener(listener);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The cast holds because the list model is typed to Problem.
				Problem problem = (Problem) value;
				// Selected rows keep the renderer's selection colours. Unselected rows are dark
				// red for ERROR, dark orange for WARNING and black for any other severity.
				if (!isSelected) {
					component.setForeground(problem.getSeverity() == ProblemSeverity.ERROR ? Color.RED.darker()
							: problem.getSeverity() == ProblemSeverity.WARNING ? Color.ORANGE.darker() : Color.BLACK);
				}
				return component;
			}
		});
	}

	public void update(List<Problem> problems) {
		// The list is cleared before adding, so nothing from the previous run remains, and an
		// empty input leaves the view empty.
		listModel.clear();
		for (Problem problem : problems) {
			listModel.addElement(problem);
		}
	}

	@Override
	public Component getComponent() {
		return scrollPane;
	}

	@Override
	public String getTitle() {
		return "Problems";
	}
}
