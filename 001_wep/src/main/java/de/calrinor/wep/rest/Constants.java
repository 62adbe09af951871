/*
 * Collects the fixed strings used by the REST request code: HTTP verbs, content types, header
 * names and endpoint paths. Most enums override toString to yield the literal that Request puts
 * into headers or appends to the URL.
 */
package de.calrinor.wep.rest;

public class Constants {
	/**
	 * Without a toString override, the constant names GET and POST serve directly as HTTP method
	 * strings.
	 */
	public static enum REQUEST_TYPE {
		GET, POST;
	}

	public static enum ContentType {
		XML {
			@Override
			public String toString() {
				return "application/xml";
			}
		},

		JSON {
			@Override
			public String toString() {
				return "application/json";
			}
		};
	}

	public static enum REQUEST_PROPERTY {
		AUTHORIZATION {
			@Override
			public String toString() {
				return "Authorization";
			}
		},
		CONTENT_TYPE {
			@Override
			public String toString() {
				return "Content-Type";
			}
		};
	}

	public static enum METHOD {
		GET_LABEL_INFO {
			@Override
			public String toString() {
				return "/service/labelinfo";
			}
		},
		POST_SERVICE_TASK {
			@Override
			public String toString() {
				return "/service/task";
			}
		};
	}

	public static enum ROOMS {
		TEAM01 {
			@Override
			public String toString() {
				return "Team 01";
			}
		},
		TEAM02 {
			@Override
			public String toString() {
				return "Team 02";
			}
		},
		TEAM03 {
			@Override
			public String toString() {
				return "Team 03";
			}
		},
		TEAM04 {
			@Override
			public String toString() {
				return "Team 04";
			}
		};
	}

	public static final String DEFAULT_XSL_TEMPLATE = "default.xsl";
}
