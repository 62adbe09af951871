package at.draverel.toolkit.definition;

/**
 * What an attribute means and which values it takes, as shown in the help and the editor.
 */
public class AttributeDescription {

	private final String description;
	private final String possibleValueDescription;

	public AttributeDescription(String description, String possibleValueDescription) {
		this.description = description;
		this.possibleValueDescription = possibleValueDescription;
	}

	public String getDescription() {
		return description;
	}

	public String getPossibleValueDescription() {
		return possibleValueDescription;
	}
}
