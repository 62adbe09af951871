/*
 * Maps the barcode template nodes to zxing formats and creates a Barcode for a type identifier,
 * which is a node's key such as ean13. Each lookup returns a new Barcode with its own default
 * options.
 */
package at.draverel.toolkit.barcode;

import at.draverel.toolkit.definition.TemplateNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

/**
 * Creates barcodes by their type identifiers, the keys of the BARCODE_ template nodes.
 */
public class BarcodeFactory {

	/**
	 * The insertion order of this map is the order in which the identifiers are listed. The
	 * barcode type attribute's choice option uses that order too.
	 */
	private static final Map<TemplateNode, BarcodeFormat> FORMATS = new LinkedHashMap<TemplateNode, BarcodeFormat>();

	static {
		FORMATS.put(TemplateNode.BARCODE_EAN13, BarcodeFormat.EAN_13);
		FORMATS.put(TemplateNode.BARCODE_EAN8, BarcodeFormat.EAN_8);
		FORMATS.put(TemplateNode.BARCODE_UPCA, BarcodeFormat.UPC_A);
		FORMATS.put(TemplateNode.BARCODE_CODE128, BarcodeFormat.CODE_128);
		FORMATS.put(TemplateNode.BARCODE_CODE39, BarcodeFormat.CODE_39);
		FORMATS.put(TemplateNode.BARCODE_ITF, BarcodeFormat.ITF);
		FORMATS.put(TemplateNode.BARCODE_QRCODE, BarcodeFormat.QR_CODE);
		FORMATS.put(TemplateNode.BARCODE_DATAMATRIX, BarcodeFormat.DATA_MATRIX);
		FORMATS.put(TemplateNode.BARCODE_PDF417, BarcodeFormat.PDF_417);
	}

	public List<String> getBarcodeIdentifiers() {
		List<String> identifiers = new ArrayList<String>();
		for (TemplateNode node : FORMATS.keySet()) {
			identifiers.add(node.getKey());
		}
		return identifiers;
	}

	public Barcode getBarcode(String identifier) throws BarcodeException {
		for (Map.Entry<TemplateNode, BarcodeFormat> entry : FORMATS.entrySet()) {
			// Matching is exact and case sensitive. An unknown identifier, null included, ends in
			// the exception that lists the known ones.
			if (entry.getKey().getKey().equals(identifier)) {
				return new Barcode(entry.getKey(), entry.getValue());
			}
		}
		throw new BarcodeException(String.format("Unknown barcode type '%s', known are %s", identifier, getBarcodeIdentifiers()));
	}
}
