/*
 * Presents the font previews of a shared container as a two-column table, font name then preview
 * image. Nothing is cached: every call reads the container's map again, so the rows follow its
 * current contents and order. Each lookup by row builds a fresh list of the map's keys.
 */
package at.draverel.esl.template.editor.model;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * One row per installed font: its name and its last rendered preview (null before the first
 * render or when that font failed).
 */
public class FontPreviewTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Font", "Preview" };

	private final FontPreviewContainer container;

	public FontPreviewTableModel(FontPreviewContainer container) {
		this.container = container;
	}

	private List<String> fontNames() {
		// Row order is the iteration order of the map's key set, so a row index points at the same
		// font only while the map is unchanged.
		return new ArrayList<String>(container.getFontPreviews().keySet());
	}

	public String getFontName(int row) {
		return fontNames().get(row);
	}

	@Override
	public int getRowCount() {
		return container.getFontPreviews().size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? String.class : BufferedImage.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Map<String, BufferedImage> previews = container.getFontPreviews();
		String fontName = fontNames().get(row);
		return column == 0 ? fontName : previews.get(fontName);
	}
}
