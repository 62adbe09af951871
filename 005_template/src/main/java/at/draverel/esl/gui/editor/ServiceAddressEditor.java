package at.draverel.esl.gui.editor;

/**
 * The address of a service: [user:password@]host[:port], optionally with http:// or https://.
 */
public class ServiceAddressEditor extends FieldEditor<String> {

	public ServiceAddressEditor() {
		setCanBeNull(false);
	}

	@Override
	protected String parse(String text) {
		if (!text.matches("(https?://)?([^@/\\s]+@)?[A-Za-z0-9.\\-]+(:\\d{1,5})?/?")) {
			throw new IllegalArgumentException("Expected [user:password@]host[:port], e.g. localhost:8000");
		}
		return text;
	}
}
