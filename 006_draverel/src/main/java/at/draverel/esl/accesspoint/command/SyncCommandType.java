/*
 * Kinds of sync packet, each mapped to a numeric id, with checks for the kind and for whether join
 * requests and events are allowed.
 */
package at.draverel.esl.accesspoint.command;

public enum SyncCommandType {

	/**
	 * EMPTY and INVALID share id 0, so fromId(0) returns EMPTY because it is declared first; an id
	 * with no match returns null.
	 */
	EMPTY(0), INVALID(0), DATA_INIT(4), DATA(8), COMMAND_LIST(12);

	private final int id;

	private SyncCommandType(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public boolean isEmpty() {
		return this == EMPTY;
	}

	public boolean isValid() {
		return this != INVALID;
	}

	public boolean isDataInit() {
		return this == DATA_INIT;
	}

	public boolean isData() {
		return this == DATA;
	}

	public boolean isCommandList() {
		return this == COMMAND_LIST;
	}

	public boolean isJoinRequestAllowed() {
		return this == COMMAND_LIST || this == EMPTY;
	}

	public boolean isEventAllowed() {
		return this == COMMAND_LIST || this == EMPTY;
	}

	public static SyncCommandType fromId(final int id) {
		for (SyncCommandType type : values())
			if (type.id == id) return type;
		return null;
	}
}
