package at.draverel.esl.persistence.maintenance;

/**
 * How the database is compressed: "inplace" frees unused space while the tables stay in use, "full"
 * rebuilds each table.
 */
public enum CompressType {
    INPLACE("inplace"), FULL("full");

    private final String argument;

    CompressType(String argument) {
        this.argument = argument;
    }

    public String getArgument() {
        return argument;
    }

    public static CompressType getCompressTypeFromString(String value) {
        for (CompressType type : values()) {
            if (type.argument.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown compress type '%s' (inplace or full)", value));
    }
}
