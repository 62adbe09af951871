/*
 * Lists predefined templates, each with a title, description, template source and display size.
 * Static layouts format DEFAULT_TEMPLATE_STRING with their width and height. The empty template
 * uses a fixed string, and the dynamic one has an empty source and a 0 by 0 size. toString returns
 * the title, so lists and combo boxes that render through toString show it.
 */
package at.draverel.esl.template.editor.model;

public enum TemplateEditorTemplate {

    TEMPLATE_EMPTY("Empty Template", "An empty template", TemplateEditorTemplates.DEFAULT_EMPTY_TEMPLATE_STRING, 0, 0),
    TEMPLATE_DYNAMIC("Dynamic Template", "A dynamic template for multiple display sizes", "", 0, 0),
    /**
     * Each static entry passes the same two numbers to String.format and as its stored size, so
     * both must change together.
     */
    TEMPLATE_10_2("10.2\" Label Template", "A static layout for 10.2\" labels.", String.format(TemplateEditorTemplates.DEFAULT_TEMPLATE_STRING, 1024, 1280), 1024, 1280),
    TEMPLATE_7_4("7.4\" Label Template", "A static layout for 7.4\" labels.", String.format(TemplateEditorTemplates.DEFAULT_TEMPLATE_STRING, 480, 800), 480, 800),
    TEMPLATE_4_4("4.41\" Label Template", "A static layout for 4.41\" labels.", String.format(TemplateEditorTemplates.DEFAULT_TEMPLATE_STRING, 400, 300), 400, 300),
    TEMPLATE_2_7("2.7\" Label Template", "A static layout for 2.7\" labels.", String.format(TemplateEditorTemplates.DEFAULT_TEMPLATE_STRING, 264, 176), 264, 176),
    TEMPLATE_2("2\" Label Template", "A static layout for 2\" labels.", String.format(TemplateEditorTemplates.DEFAULT_TEMPLATE_STRING, 200, 96), 200, 96);

    private final String title;
    private final String description;
    private final String template;
    private final int displayWidth;
    private final int displayHeight;

    TemplateEditorTemplate(String title, String description, String template, int displayWidth, int displayHeight) {
        this.title = title;
        this.description = description;
        this.template = template;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTemplate() {
        return template;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public boolean isEmpty() {
        return this == TEMPLATE_EMPTY;
    }

    public boolean isDynamic() {
        // Empty is excluded first because it is 0 by 0 too. TEMPLATE_EMPTY gives false,
        // TEMPLATE_DYNAMIC (height 0) gives true, and TEMPLATE_7_4 (480 by 800) gives false.
        return !isEmpty() && (displayHeight <= 0 || displayWidth <= 0);
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
