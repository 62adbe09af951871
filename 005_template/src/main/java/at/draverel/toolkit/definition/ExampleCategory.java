/*
 * Names the groups of help examples with a short id and a display name. Each Example constant
 * lists one or more of these groups.
 */
package at.draverel.toolkit.definition;

/**
 * The groups the help lists its examples in.
 */
public enum ExampleCategory {

	BASICS("basics", "Basics"),
	TEXT("text", "Text"),
	GRAPHICS("graphics", "Barcodes, images and shapes");

	private final String categoryId;
	private final String categoryName;

	ExampleCategory(String categoryId, String categoryName) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}
}
