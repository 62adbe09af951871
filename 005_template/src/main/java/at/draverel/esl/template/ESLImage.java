/*
 * Renders a parsed ImageTemplate into a BufferedImage once, from the constructor, and collects
 * problems in an ExecutionStatus. render sizes the canvas from the root's width and height, paints
 * the background colour and image, then draws each top-level child in document order. Lines,
 * rectangles and ellipses go straight onto the canvas; a field is drawn on its own transparent
 * image, which is then moved and rotated into place. Inside a field, barcodes and pictures are
 * drawn at once, while text elements are gathered and laid out together by drawTexts and wrap. An
 * element that fails is logged with its field id and the rest are still drawn.
 */
package at.draverel.esl.template;

import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.ExecutionStatusElement.ErrorLevel;
import at.draverel.toolkit.RenderingExceptionElement;
import at.draverel.toolkit.RenderingStringElement;
import at.draverel.toolkit.barcode.Barcode;
import at.draverel.toolkit.barcode.BarcodeFactory;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.Attribute.Align;
import at.draverel.toolkit.definition.Attribute.FontStyle;
import at.draverel.toolkit.definition.Attribute.FontWeight;
import at.draverel.toolkit.definition.Attribute.VerticalAlign;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.options.Option;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a parsed image document with Java2D: the image's background, then its fields and shapes in
 * document order, then the rotation of the whole image. Problems of single fields go into the
 * status and leave the other fields drawn.
 */
public class ESLImage {

	/**
	 * Prefix of every item of a list that is not an ol.
	 */
	private static final String BULLET = "\u2022 ";

	private final ImageTemplate imageTemplate;
	private final boolean debug;
	/**
	 * Filled only during render, so it is complete once the constructor returns.
	 */
	private final ExecutionStatus status = new ExecutionStatus();
	private final BufferedImage image;

	public ESLImage(ImageTemplate imageTemplate) {
		this(imageTemplate, false);
	}

	/**
	 * In debug mode the bounds of every field and shape are framed with a dashed grey line.
	 */
	public ESLImage(ImageTemplate imageTemplate, boolean debug) {
		this.imageTemplate = imageTemplate;
		this.debug = debug;
		// Runs last, because render reads imageTemplate, debug and status.
		this.image = render();
	}

	public BufferedImage getImage() {
		return image;
	}

	public ExecutionStatus getStatus() {
		return status;
	}

	/**
	 * True when no error was found while drawing.
	 */
	public boolean isSuccessful() {
		// Warnings, such as text that does not fit, do not count as failure.
		for (ExecutionStatusElement<?> element : status.getElements()) {
			if (element.getErrorLevel() == ErrorLevel.ERROR) {
				return false;
			}
		}
		return true;
	}

	private static void setHints(Graphics2D graphics) {
		// labels show few colours: shapes and text are drawn with hard edges
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		// With fractional metrics off, glyph widths are whole pixels.
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	private BufferedImage render() {
		TemplateTreeNode root = imageTemplate.getTemplateTree().getRoot();
		Integer width = root.getValue(Attribute.WIDTH);
		Integer height = root.getValue(Attribute.HEIGHT);
		// A missing or non-positive size is logged as an error and yields a 1x1 image, so getImage
		// does not return null.
		if (width == null || height == null || width <= 0 || height <= 0) {
			status.addElement(new RenderingStringElement("The image needs a positive width and height", ErrorLevel.ERROR, -1));
			return ImageUtils.createImage(1, 1, BufferedImage.TYPE_INT_RGB);
		}
		BufferedImage canvas = ImageUtils.createImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = canvas.createGraphics();
		setHints(graphics);
		fill(graphics, root.<Color> getValue(Attribute.BACKGROUND_COLOR), new Rectangle(width, height));
		String backgroundImage = root.getValue(Attribute.BACKGROUND_IMAGE);
		if (backgroundImage != null && !backgroundImage.isEmpty()) {
			try {
				// The background image is stretched to the whole canvas.
				graphics.drawImage(ImageUtils.loadImageSource(imageTemplate.getWorkingDirectory(), backgroundImage), 0, 0, width, height, null);
			} catch (Exception exc) {
				addError(-1, "Background image " + backgroundImage + " could not be read", exc);
			}
		}
		// Children are drawn in document order, so later elements paint over earlier ones.
		for (TemplateTreeNode node : root.getChilds()) {
			try {
				draw(graphics, node);
			} catch (Exception exc) {
				// The catch is per element, so one broken element does not stop the others.
				addError(node.getFieldId(), String.format("<%s> %d could not be drawn: %s", node.getTemplateNode().getKey(), node.getFieldId(),
						exc.getMessage()), exc);
			}
		}
		graphics.dispose();
		// The whole canvas is rotated only after all elements have been drawn unrotated.
		return ImageUtils.rotate(canvas, root.<Integer> getValue(Attribute.ROTATION));
	}

	private void addError(int fieldId, String message, Exception cause) {
		status.addElement(new RenderingExceptionElement(new ImageRenderingException(message, cause), fieldId));
	}

	private static void fill(Graphics2D graphics, Color color, java.awt.Shape shape) {
		if (color != null && color.getAlpha() > 0) {
			graphics.setColor(color);
			graphics.fill(shape);
		}
	}

	private void draw(Graphics2D graphics, TemplateTreeNode node) throws Exception {
		TemplateNode type = node.getTemplateNode();
		Rectangle bounds;
		if (type == TemplateNode.LINE) {
			int thickness = node.<Integer> getValue(Attribute.THICKNESS);
			Line2D line = new Line2D.Float(node.<Integer> getValue(Attribute.X_FROM), node.<Integer> getValue(Attribute.Y_FROM),
					node.<Integer> getValue(Attribute.X_TO), node.<Integer> getValue(Attribute.Y_TO));
			graphics.setColor(node.<Color> getValue(Attribute.COLOR));
			// Square caps extend each end of the line by half the thickness.
			graphics.setStroke(new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
			// A BasicStroke of width 0 still draws the thinnest possible line, so thickness 0 is
			// skipped to draw nothing.
			if (thickness > 0) {
				graphics.draw(line);
			}
			// These bounds are used only for the debug frame and leave out the stroke width.
			bounds = line.getBounds();
		} else if (type == TemplateNode.RECT || type == TemplateNode.ELLIPSE) {
			bounds = new Rectangle(node.<Integer> getValue(Attribute.X), node.<Integer> getValue(Attribute.Y),
					node.<Integer> getValue(Attribute.WIDTH), node.<Integer> getValue(Attribute.HEIGHT));
			int thickness = node.<Integer> getValue(Attribute.THICKNESS);
			// the outline lies inside the bounds
			float inset = thickness / 2f;
			// Example: bounds 0,0,20,10 with thickness 4 give inner 2,2,16,6. The stroke centred
			// on that edge spans 0 to 4, so its outer edge meets the bounds.
			Rectangle2D inner = new Rectangle2D.Float(bounds.x + inset, bounds.y + inset, bounds.width - thickness, bounds.height - thickness);
			java.awt.Shape shape = type == TemplateNode.RECT ? inner : new Ellipse2D.Float((float) inner.getX(), (float) inner.getY(),
					(float) inner.getWidth(), (float) inner.getHeight());
			// A rectangle's background fills the whole bounds; an ellipse's fills only the inner
			// ellipse.
			fill(graphics, node.<Color> getValue(Attribute.BACKGROUND_COLOR), type == TemplateNode.RECT ? bounds : shape);
			if (thickness > 0) {
				graphics.setColor(node.<Color> getValue(Attribute.COLOR));
				graphics.setStroke(new BasicStroke(thickness));
				graphics.draw(shape);
			}
		} else {
			Field field = getField(node);
			bounds = field.getBounds();
			// ARGB keeps unpainted pixels transparent, so the canvas shows through around the
			// content.
			BufferedImage fieldImage = ImageUtils.createImage(field.getWidth(), field.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D fieldGraphics = fieldImage.createGraphics();
			setHints(fieldGraphics);
			fill(fieldGraphics, node.<Color> getValue(Attribute.BACKGROUND_COLOR), new Rectangle(field.getWidth(), field.getHeight()));
			try {
				drawFieldContent(fieldGraphics, field);
			} finally {
				fieldGraphics.dispose();
				AffineTransform transform = AffineTransform.getTranslateInstance(field.getPosX(), field.getPosY());
				// The rotation is applied in the field's own coordinates, before the move to posX,
				// posY.
				transform.concatenate(ImageUtils.rotation(field.getWidth(), field.getHeight(), field.getRotation()));
				graphics.drawImage(fieldImage, transform, null);
			}
		}
		if (debug) {
			graphics.setColor(Color.GRAY);
			graphics.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
			// drawRect covers width + 1 pixels, hence the -1.
			graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}

	private Field getField(TemplateTreeNode node) {
		for (Field field : imageTemplate.getFields()) {
			// Compares by identity: the Field holds the same node object that the parser created
			// for this element.
			if (field.getTemplateTreeNode() == node) {
				return field;
			}
		}
		throw new IllegalStateException("No field for element " + node.getFieldId());
	}

	private void drawFieldContent(Graphics2D graphics, Field field) throws Exception {
		Rectangle area = new Rectangle(field.getWidth(), field.getHeight());
		List<TemplateTreeNode> texts = new ArrayList<TemplateTreeNode>();
		for (TemplateTreeNode child : field.getTemplateTreeNode().getChilds()) {
			// Texts are collected here and drawn after all barcodes and images, so text lies on
			// top.
			if (child.getTemplateNode() == TemplateNode.TEXT) {
				texts.add(child);
			} else if (child.getTemplateNode() == TemplateNode.BARCODE) {
				Barcode barcode = new BarcodeFactory().getBarcode(child.<String> getValue(Attribute.BARCODE_TYPE));
				for (Option<?> option : child.getOptions().values()) {
					// Only the options the barcode type knows replace its defaults; all other
					// attributes of the node are left out.
					if (barcode.getOptionContainer().hasOption(option.getKey())) {
						barcode.getOptionContainer().replaceOption(option);
					}
				}
				// The barcode gets the whole field area, and its content is the element's trimmed
				// text.
				barcode.draw(graphics, area, child.getNode().getTextContent().trim(), child.<Color> getValue(Attribute.COLOR), getFont(child));
			} else if (child.getTemplateNode() == TemplateNode.IMAGE) {
				drawImage(graphics, child, area);
			}
		}
		if (!texts.isEmpty()) {
			drawTexts(graphics, texts, area, field);
		}
	}

	private void drawImage(Graphics2D graphics, TemplateTreeNode node, Rectangle area) throws Exception {
		String src = node.getValue(Attribute.SRC);
		String data = node.getValue(Attribute.DATA);
		BufferedImage picture;
		if (src != null && !src.isEmpty()) {
			picture = ImageUtils.loadImageSource(imageTemplate.getWorkingDirectory(), src);
		} else if (data != null && !data.isEmpty()) {
			picture = ImageSerializer.fromBase64String(data);
		} else {
			throw new ImageRenderingException("<img> needs a src or data attribute");
		}
		// Fits the picture inside the area while keeping its aspect ratio. For example, 200x100
		// into 50x50 gives scale min(0.25, 0.5) = 0.25, so 50x25, and middle alignment puts it at
		// y 12.
		double scale = Math.min((double) area.width / picture.getWidth(), (double) area.height / picture.getHeight());
		// At least one pixel, so a tiny scale still draws something.
		int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
		// Bilinear interpolation smooths scaled pictures, even though antialiasing is off.
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(picture, alignX(node, area.width, width), alignY(node, area.height, height), width, height, null);
	}

	private static int alignX(TemplateTreeNode node, int available, int used) {
		Align align = node.getValue(Attribute.ALIGN);
		// Anything other than center or right, null included, aligns left. Integer division rounds
		// down: 101 - 50 gives an offset of 25.
		return align == Align.center ? (available - used) / 2 : align == Align.right ? available - used : 0;
	}

	private static int alignY(TemplateTreeNode node, int available, int used) {
		VerticalAlign align = node.getValue(Attribute.VERTICAL_ALIGN);
		return align == VerticalAlign.middle ? (available - used) / 2 : align == VerticalAlign.bottom ? available - used : 0;
	}

	private static Font getFont(TemplateTreeNode node) {
		// Bold and italic are OR-ed, so both can apply at once.
		int style = (node.getValue(Attribute.FONT_WEIGHT) == FontWeight.bold ? Font.BOLD : 0)
				| (node.getValue(Attribute.FONT_STYLE) == FontStyle.italic ? Font.ITALIC : 0);
		return new Font(node.<String> getValue(Attribute.FONT_FAMILY), style, node.<Integer> getValue(Attribute.FONT_SIZE));
	}

	/**
	 * One line of text with the style node it is drawn with, its indent and the bullet or number
	 * drawn in front of it.
	 */
	private static class Line {
		private final TemplateTreeNode style;
		private final String prefix;
		private final int indent;
		private final String text;

		Line(TemplateTreeNode style, String prefix, int indent, String text) {
			this.style = style;
			this.prefix = prefix;
			this.indent = indent;
			this.text = text;
		}
	}

	/**
	 * Lays out the texts of a field one below the other: plain text wraps at word ends, br breaks the
	 * line, list items start on a new line behind their bullet or number with a hanging indent.
	 */
	private void drawTexts(Graphics2D graphics, List<TemplateTreeNode> texts, Rectangle area, Field field) {
		// The first pass turns all texts into lines; the second measures their total height and
		// draws them.
		List<Line> lines = new ArrayList<Line>();
		boolean overflow = false;
		for (TemplateTreeNode text : texts) {
			StringBuilder paragraph = new StringBuilder();
			for (TemplateTreeNode child : text.getChilds()) {
				if (child.getTemplateNode() == TemplateNode.PLAIN_TEXT) {
					paragraph.append(child.getNode().getNodeValue());
					continue;
				}
				// A br after text takes the path below instead: it flushes the paragraph and adds
				// no empty line.
				if (child.getTemplateNode() == TemplateNode.BR && paragraph.toString().trim().isEmpty()) {
					// a line break without text before it gives an empty line
					lines.add(new Line(text, "", 0, ""));
					paragraph.setLength(0);
					continue;
				}
				// Flushes the text collected before a br or list, so that text lies above it.
				overflow |= wrap(graphics, lines, text, "", 0, paragraph, area.width);
				int number = 1;
				for (TemplateTreeNode item : child.getChilds()) {
					// Numbers restart at 1 for each ol. Each item measures its own prefix, so "10.
					// " gives a wider indent than "9. ".
					String prefix = child.getTemplateNode() == TemplateNode.OL ? (number++) + ". " : BULLET;
					int indent = measure(graphics.getFontMetrics(getFont(text)), prefix, text.<Float> getValue(Attribute.CONDENSE));
					StringBuilder itemText = new StringBuilder();
					for (TemplateTreeNode part : item.getChilds()) {
						if (part.getTemplateNode() == TemplateNode.BR) {
							// A br inside an item ends its current lines; continuation lines keep
							// the indent but drop the prefix.
							overflow |= wrap(graphics, lines, text, prefix, indent, itemText, area.width);
							prefix = "";
						} else {
							itemText.append(part.getNode().getNodeValue());
						}
					}
					overflow |= wrap(graphics, lines, text, prefix, indent, itemText, area.width);
				}
			}
			// Text after the last br or list of this element.
			overflow |= wrap(graphics, lines, text, "", 0, paragraph, area.width);
		}
		int total = 0;
		for (Line line : lines) {
			total += graphics.getFontMetrics(getFont(line.style)).getHeight();
		}
		overflow |= total > area.height;
		// The first text element's vertical alignment places the whole block. With middle or
		// bottom and a block taller than the field, y turns negative and the top lines are cut.
		int y = alignY(texts.get(0), area.height, total);
		for (Line line : lines) {
			FontMetrics metrics = graphics.getFontMetrics(getFont(line.style));
			float condense = line.style.<Float> getValue(Attribute.CONDENSE);
			// condense scales glyphs horizontally; measure applies the same factor, so layout and
			// drawing agree.
			graphics.setFont(getFont(line.style).deriveFont(AffineTransform.getScaleInstance(condense, 1)));
			graphics.setColor(line.style.<Color> getValue(Attribute.COLOR));
			// Aligns the text within the space right of the indent.
			int x = line.indent + alignX(line.style, area.width - line.indent, measure(metrics, line.text, condense));
			// The prefix is drawn left of x by its own width, so it hangs in the indent: with
			// indent 12 and a bullet 12 wide, the bullet starts at 0 and the text at 12. The
			// baseline is the line top plus the ascent.
			graphics.drawString(line.prefix + line.text, x - measure(metrics, line.prefix, condense), y + metrics.getAscent());
			y += metrics.getHeight();
		}
		if (overflow) {
			int fieldId = field.getTemplateTreeNode().getFieldId();
			status.addElement(new RenderingStringElement(String.format("The text of field %d does not fit into it", fieldId), ErrorLevel.WARNING,
					fieldId));
		}
	}

	/**
	 * Breaks the collected text into lines and empties the builder. Runs of white space count as one
	 * space; the lines of a list item are indented by the width of its bullet or number. Returns true when a line is wider
	 * than the field.
	 */
	private static boolean wrap(Graphics2D graphics, List<Line> lines, TemplateTreeNode style, String prefix, int indent, StringBuilder text,
			int width) {
		String words = text.toString().replaceAll("\\s+", " ").trim();
		text.setLength(0);
		// An empty text with a prefix still gives a line, so an empty list item shows its bullet
		// or number.
		if (words.isEmpty() && prefix.isEmpty()) {
			return false;
		}
		FontMetrics metrics = graphics.getFontMetrics(getFont(style));
		float condense = style.<Float> getValue(Attribute.CONDENSE);
		// With wrap off, every word joins one line and only the overflow check below applies.
		boolean wrapLines = style.<Boolean> getValue(Attribute.WRAP);
		int available = width - indent;
		boolean overflow = false;
		String line = "";
		for (String word : words.split(" ")) {
			String candidate = line.isEmpty() ? word : line + " " + word;
			if (!wrapLines || measure(metrics, candidate, condense) <= available) {
				line = candidate;
				continue;
			}
			// line is empty only when the very first word does not fit.
			if (!line.isEmpty()) {
				lines.add(new Line(style, prefix, indent, line));
				// Only the first line of a list item carries the prefix.
				prefix = "";
			}
			line = word;
			// a word wider than the line is broken between characters
			while (measure(metrics, line, condense) > available && line.length() > 1) {
				int end = line.length() - 1;
				// Example: available 30 and six letters each 10 wide. end falls from 5 to 3, "abc"
				// becomes a line, and "def" fits and stays as the current line. end never goes
				// below 1, so each piece keeps at least one character.
				while (end > 1 && measure(metrics, line.substring(0, end), condense) > available) {
					end--;
				}
				lines.add(new Line(style, prefix, indent, line.substring(0, end)));
				prefix = "";
				line = line.substring(end);
			}
		}
		lines.add(new Line(style, prefix, indent, line));
		// The result is taken from the final line; with wrap off that line is the whole text.
		overflow |= measure(metrics, line, condense) > available;
		return overflow;
	}

	private static int measure(FontMetrics metrics, String text, float condense) {
		return Math.round(metrics.stringWidth(text) * condense);
	}
}
