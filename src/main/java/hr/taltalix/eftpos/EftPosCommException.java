package hr.taltalix.eftpos;

/**
 * Greška u komunikaciji s EFT POS terminalom
 */
public class EftPosCommException extends Exception {

	private static final long serialVersionUID = 1L;

	public EftPosCommException(String message) {
		super(message);
	}
}
