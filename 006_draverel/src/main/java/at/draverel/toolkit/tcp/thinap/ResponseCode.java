package at.draverel.toolkit.tcp.thinap;

public enum ResponseCode {
    SUCCESS(TextConstants.ResponseCode.SUCCESS),
    ERROR(TextConstants.ResponseCode.ERROR);

    private final String text;

    ResponseCode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
