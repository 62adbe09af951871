package at.draverel.esl.accesspoint.command;

/**
 * Class containing enumeration type definitions for the access point security attributes.
 */
public class SecurityAttributes {

	/**
	 * supported encryption algorithms by the label
	 */

	public static enum EncryptionAlgorithm {
		/**
		 * NONE means no encryption, and the other values name the AES key size in bits.
		 */
		NONE,
		AES128,
		AES192,
		AES256
	}

	/**
	 * supported modes of operation for algorithm AES128 by the label
	 */

	public static enum EncryptionMode {
		ECB,
		CBC,
		CFB,
		OFB,
		CTR,
		CBC_MAC,
		CCM
	}

	/**
	 * indicates the authentication information the joining label will receive
	 */

	public static enum Authentication {
		/**
		 * NONE means the joining label receives no authentication information.
		 */
		NONE,
		PSK_PIN,
		DH_PIN,
		ECDH_PIN,
		NW_KEY,
		PUK
	}

}
