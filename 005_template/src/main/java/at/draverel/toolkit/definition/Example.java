/*
 * Lists the help's example templates, each with an id, a title, a description, its template and
 * record files, a label id and the categories it is filed under. Attribute and TemplateNode
 * constants point at these examples to link their help to them.
 */
package at.draverel.toolkit.definition;

/**
 * The template examples of the help. Template and record file names are relative to the help
 * folder; an example without a record is rendered with an empty &lt;Values/&gt; record.
 */
public enum Example {

	/**
	 * Every example uses the same label id, B2000000. An example may belong to several categories,
	 * as PRICE_LABEL and ROTATION do.
	 */
	PRICE_LABEL("price-label", "Price label", "A text, a barcode, an image and shapes filled from an article record.",
			"examples/price-label.xsl", "examples/article.xml", "B2000000", ExampleCategory.BASICS, ExampleCategory.GRAPHICS),
	STACKED_FIELDS("stacked-fields", "Fields one below the other", "Fields without a y attribute are placed right below the field before them.",
			"examples/stacked-fields.xsl", "examples/article.xml", "B2000000", ExampleCategory.BASICS),
	/**
	 * TEXT_ALIGN and LISTS give no record file, so callers of getRecordFilename must handle null.
	 */
	TEXT_ALIGN("text-align", "Text alignment and wrapping", "Horizontal and vertical alignment, wrapping and condensed text.",
			"examples/text-align.xsl", null, "B2000000", ExampleCategory.TEXT),
	LISTS("lists", "Lists", "Unordered and ordered lists inside a text.",
			"examples/lists.xsl", null, "B2000000", ExampleCategory.TEXT),
	BARCODES("barcodes", "Barcodes", "Barcode types and the human readable text.",
			"examples/barcodes.xsl", "examples/article.xml", "B2000000", ExampleCategory.GRAPHICS),
	ROTATION("rotation", "Rotation", "A rotated field on an image that is rotated as a whole.",
			"examples/rotation.xsl", "examples/article.xml", "B2000000", ExampleCategory.BASICS, ExampleCategory.TEXT);

	private final String id;
	private final String title;
	private final String description;
	private final String templateFilename;
	private final String recordFilename;
	private final String labelId;
	private final ExampleCategory[] categories;

	Example(String id, String title, String description, String templateFilename, String recordFilename, String labelId,
			ExampleCategory... categories) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.templateFilename = templateFilename;
		this.recordFilename = recordFilename;
		this.labelId = labelId;
		// The varargs array is stored as given, and getCategories returns that same array.
		this.categories = categories;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTemplateFilename() {
		return templateFilename;
	}

	public String getRecordFilename() {
		return recordFilename;
	}

	public String getLabelId() {
		return labelId;
	}

	public ExampleCategory[] getCategories() {
		return categories;
	}
}
