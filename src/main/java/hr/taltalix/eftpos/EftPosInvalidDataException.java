/*
 * Checked exception carrying only a message, thrown when transaction data is invalid.
 */
package hr.taltalix.eftpos;

/**
 * Neispravni podaci transakcije
 */
public class EftPosInvalidDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public EftPosInvalidDataException(String message) {
		super(message);
	}
}
