package hr.taltalix.eftpos;

/**
 * Greška dretve transakcije (EFT POS je zauzet ili transakcija nije pokrenuta)
 */
public class EftPosThreadException extends Exception {

	private static final long serialVersionUID = 1L;

	public EftPosThreadException(String message) {
		super(message);
	}
}
