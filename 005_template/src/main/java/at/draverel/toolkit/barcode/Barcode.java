/*
 * Draws one barcode symbology from text content. draw asks zxing for a matrix with no margin,
 * picks the largest whole-pixel module scale that fits the bounds, and paints filled rectangles.
 * The options are built from the attribute list of the template node and hold their defaults at
 * construction, so callers change them through the option container before drawing. Linear codes
 * may show their content centred below the bars, with an EAN or UPC check digit added when it is
 * left out.
 */
package at.draverel.toolkit.barcode;

import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionContainer;
import at.draverel.toolkit.options.OptionException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * One barcode type with its options (the attributes of its BARCODE_ template node). The bars are
 * encoded by the zxing library and drawn with whole pixels per module, as large as the bounds allow.
 */
public class Barcode {

	private final TemplateNode templateNode;
	private final BarcodeFormat format;
	private final OptionContainer optionContainer = new OptionContainer();

	/**
	 * Construction fails if any attribute of the node cannot turn its default into an option. That
	 * error is wrapped so callers only handle BarcodeException.
	 */
	Barcode(TemplateNode templateNode, BarcodeFormat format) throws BarcodeException {
		this.templateNode = templateNode;
		this.format = format;
		try {
			for (Attribute attribute : templateNode.getAttributeList()) {
				optionContainer.addOption(attribute.createOption());
			}
		} catch (OptionException exc) {
			throw new BarcodeException(exc.getMessage(), exc);
		}
	}

	public String getIdentifier() {
		return templateNode.getKey();
	}

	public OptionContainer getOptionContainer() {
		return optionContainer;
	}

	private boolean isTwoDimensional() {
		// These formats scale in both directions and are centred vertically. All others are drawn
		// as bars of the full bars height and may get text below them.
		return format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.PDF_417;
	}

	private Object getOptionValue(Attribute attribute) {
		Option<?> option = optionContainer.getOption(attribute.getKey());
		// Gives null for an option the node does not carry, e.g. error-correction for every type
		// but QR code.
		return option != null ? option.getValue() : null;
	}

	/**
	 * Draws the code of the content into the bounds. A one-dimensional code with show-text set gets
	 * its text in the font below the bars.
	 */
	public void draw(Graphics2D graphics, Rectangle bounds, String content, Color color, Font font) throws BarcodeException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.MARGIN, 0);
		Object errorCorrection = getOptionValue(Attribute.ERROR_CORRECTION);
		if (errorCorrection != null) {
			// The option holds a lower-case enum value such as m, which becomes zxing's level M.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorCorrection.toString().toUpperCase()));
		}
		BitMatrix matrix;
		try {
			// With a requested size of 1x1 and no margin, zxing returns its natural size, one bit
			// per module, and the code scales it itself.
			matrix = new MultiFormatWriter().encode(content, format, 1, 1, hints);
		} catch (WriterException | IllegalArgumentException exc) {
			throw new BarcodeException(String.format("Cannot encode '%s' as %s: %s", content, getIdentifier(), exc.getMessage()), exc);
		}
		String text = Boolean.TRUE.equals(getOptionValue(Attribute.SHOW_TEXT)) && !isTwoDimensional() ? getHumanReadableText(content) : null;
		FontMetrics metrics = graphics.getFontMetrics(font);
		int barsHeight = bounds.height - (text != null ? metrics.getHeight() : 0);
		// Example: bounds 200 wide and an EAN-13 matrix 95 modules wide give scale 2, which is 190
		// pixels of bars with 5 pixels left on each side.
		int scale = bounds.width / matrix.getWidth();
		if (isTwoDimensional()) {
			scale = Math.min(scale, bounds.height / matrix.getHeight());
		}
		if (scale < 1 || barsHeight < 1) {
			throw new BarcodeException(String.format("%dx%d pixels are too small for the %s code of '%s', it needs %d pixels width", bounds.width,
					bounds.height, getIdentifier(), content, matrix.getWidth()));
		}
		int left = bounds.x + (bounds.width - matrix.getWidth() * scale) / 2;
		int top = bounds.y + (isTwoDimensional() ? (bounds.height - matrix.getHeight() * scale) / 2 : 0);
		graphics.setColor(color);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					if (isTwoDimensional()) {
						graphics.fillRect(left + x * scale, top + y * scale, scale, scale);
					} else {
						graphics.fillRect(left + x * scale, top, scale, barsHeight);
					}
				}
			}
			// The rows of a linear code are all alike, so the loop stops after the first row. Each
			// dark module of that row was drawn as one bar of the full bars height.
			if (!isTwoDimensional()) {
				break;
			}
		}
		if (text != null) {
			graphics.setFont(font);
			// The text is centred horizontally. Its baseline lies one ascent below the bars,
			// inside the line height kept free under them.
			graphics.drawString(text, bounds.x + (bounds.width - metrics.stringWidth(text)) / 2, bounds.y + barsHeight + metrics.getAscent());
		}
	}

	/**
	 * The content with the check digit that the EAN and UPC codes add when it is left out.
	 */
	private String getHumanReadableText(String content) {
		// Only content exactly one digit short of a full EAN-13, EAN-8 or UPC-A code gets a check
		// digit. The -1 length never matches, so other formats return the content unchanged.
		int length = format == BarcodeFormat.EAN_13 ? 12 : format == BarcodeFormat.EAN_8 ? 7 : format == BarcodeFormat.UPC_A ? 11 : -1;
		if (content.length() != length || !content.matches("[0-9]+")) {
			return content;
		}
		int sum = 0;
		// The weights alternate 3 and 1, starting at the rightmost digit. Example: EAN-8 content
		// 1234567 gives 21+6+15+4+9+2+3 = 60, so the check digit is (10-0)%10 = 0 and the text is
		// 12345670.
		for (int i = content.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
			sum += (content.charAt(i) - '0') * weight;
		}
		return content + (10 - sum % 10) % 10;
	}
}
