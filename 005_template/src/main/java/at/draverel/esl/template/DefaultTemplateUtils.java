/*
 * Offers static helpers that XSL templates call on number and price texts. Each method trims its
 * input, turns a comma into a dot and parses the result as a BigDecimal. Text that does not parse
 * is returned unchanged by formatNumber and integerPart, and as an empty string by fractionPart
 * and unitPrice.
 */
package at.draverel.esl.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The utility functions every template may call.
 */
public class DefaultTemplateUtils implements TemplateUtils {

	@UtilsDescription(description = "Formats a number with a java.text.DecimalFormat pattern, e.g. formatNumber('3.5', '0.00') gives 3.50. "
			+ "Text that is no number is returned as it is.")
	public static String formatNumber(@UtilsParameter(description = "The number, with a dot or a comma as decimal separator") String value,
			@UtilsParameter(description = "The pattern; its decimal separator is written as a dot") String pattern) {
		try {
			// Locale.ROOT symbols keep the dot in the pattern as the decimal separator whatever
			// the default locale is. For example, " 3,5" becomes 3.5 and the pattern 0.00 gives
			// 3.50.
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(new BigDecimal(value.trim().replace(',', '.')));
		} catch (NumberFormatException exc) {
			return value;
		}
	}

	@UtilsDescription(description = "The whole-number part of a price, e.g. 12 for 12.99.")
	public static String integerPart(@UtilsParameter(description = "The price, with a dot or a comma as decimal separator") String value) {
		try {
			// RoundingMode.DOWN cuts toward zero, so 12.99 gives 12 and -12.99 gives -12.
			return new BigDecimal(value.trim().replace(',', '.')).setScale(0, RoundingMode.DOWN).toPlainString();
		} catch (NumberFormatException exc) {
			return value;
		}
	}

	@UtilsDescription(description = "The two decimal places of a price, e.g. 99 for 12.99 and 50 for 3.5.")
	public static String fractionPart(@UtilsParameter(description = "The price, with a dot or a comma as decimal separator") String value) {
		try {
			// Rounding to cents comes first, so 3.456 becomes 3.46 before the fraction is taken.
			BigDecimal price = new BigDecimal(value.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP);
			// 3.5 becomes 3.50, its remainder is 0.50 and moving the point gives 50. For 12.05 the
			// result is 5, which the regex pads to 05. abs keeps a minus sign out of negative
			// prices.
			return price.remainder(BigDecimal.ONE).abs().movePointRight(2).setScale(0, RoundingMode.DOWN).toPlainString().replaceFirst("^(\\d)$", "0$1");
		} catch (NumberFormatException exc) {
			return "";
		}
	}

	@UtilsDescription(description = "The unit price of a package, e.g. unitPrice('2.49', '0.5', '1') gives 4.98 for a price per 1 of the package's unit.")
	public static String unitPrice(@UtilsParameter(description = "The package price") String price,
			@UtilsParameter(description = "The package content, in the unit") String content,
			@UtilsParameter(description = "The reference amount the unit price is for") String reference) {
		try {
			BigDecimal amount = new BigDecimal(content.trim().replace(',', '.'));
			// Price times reference divided by content, rounded half up to two places: 2.49 × 1 /
			// 0.5 = 4.98. A zero content throws ArithmeticException, which gives an empty string.
			return new BigDecimal(price.trim().replace(',', '.')).multiply(new BigDecimal(reference.trim().replace(',', '.')))
					.divide(amount, 2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException | ArithmeticException exc) {
			return "";
		}
	}
}
