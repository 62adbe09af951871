/*
 * Lists the kinds of template field and the attribute each kind edits as its primary action.
 */
package at.draverel.esl.template.editor.common;

public enum FieldType {
	BARCODE,
	IMAGE, 
	TEXT, 
	RECT,
	LINE, 
	ELLIPSE,
	LIST;
	
	/**
	 * Returns "text" for BARCODE and TEXT, "src" for IMAGE, and null for all other kinds.
	 */
	public static String getPrimaryActionText(FieldType fieldType) {
		switch(fieldType) {
			case BARCODE:
				return "text";
			case ELLIPSE:
				return null;
			case IMAGE:
				return "src";
			case LINE:
				return null;
			case RECT:
				return null;
			case TEXT:
				return "text";
			case LIST:
				return null;
		}
		return null;
	}
}
