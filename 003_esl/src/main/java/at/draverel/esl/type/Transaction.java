package at.draverel.esl.type;

/**
 * The server's receipt for a submitted task order: the number it gave the order.
 */
public class Transaction {

    private final String id;

    public Transaction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
