/*
 * Abstract base for a provider's request data. Most setters pass the value to the subclass's
 * matching check method first and store it only if no exception follows, so a rejected value
 * leaves the old one in place. setTransactionType is checked the same way, while setRequestID and
 * setTransactionID store their value unchecked. Subclasses also supply checkFields and the frame
 * encoding.
 */
package hr.taltalix.eftpos;

import java.util.UUID;

/**
 * Osnovna klasa transakcije. Svaki setter prvo poziva provjeru (error handler) protokola i
 * pohranjuje vrijednost samo ako je ispravna; nepostavljeno polje je null.
 */
public abstract class TransactionImpl implements Transaction {

	/**
	 * Starts at 0, which matches no Transaction constant, until setTransactionType accepts a
	 * value.
	 */
	private int transactionType;
	/**
	 * Left alone by clear, unlike the request data below.
	 */
	private UUID requestID = null;
	/**
	 * Wrapper types let null mean "not set", which a primitive double or int, defaulting to 0,
	 * could not express.
	 */
	private Double amount = null;
	private Double amount2 = null;
	private Integer rateNumber = null;
	private String authorizationCode = null;
	private String transactionID = null;
	private String track2 = null;
	private String PAN = null;
	private String expiryDate = null;
	private String validationCode = null;

	/**
	 * Each check accepts by returning normally and rejects by throwing EftPosInvalidDataException.
	 */
	public abstract void checkTransactionType(int transactionType) throws EftPosInvalidDataException;
	public abstract void checkAmount(double amount) throws EftPosInvalidDataException;
	public abstract void checkAmount2(double amount2) throws EftPosInvalidDataException;
	public abstract void checkRateNumber(int rateNumber) throws EftPosInvalidDataException;
	public abstract void checkAuthCode(String authCode) throws EftPosInvalidDataException;
	public abstract void checkTrack2(String track2) throws EftPosInvalidDataException;
	public abstract void checkPAN(String PAN) throws EftPosInvalidDataException;
	public abstract void checkExpiryDate(String expiryDate) throws EftPosInvalidDataException;
	public abstract void checkValidationCode(String validationCode) throws EftPosInvalidDataException;

	/**
	 * Provjera jesu li postavljena polja koja tip transakcije traži
	 */
	public abstract void checkFields() throws EftPosInvalidDataException;

	/**
	 * @return okvir zahtjeva za slanje terminalu
	 */
	public abstract byte[] toByteArray() throws EftPosInvalidDataException;

	public abstract String toHexString();

	/**
	 * Briše podatke zahtjeva; tip transakcije ostaje
	 */
	public void clear() {
		// Only request data is reset: transactionType and requestID keep their values, so the same
		// object can carry a new request of the same type.
		amount = null;
		amount2 = null;
		rateNumber = null;
		authorizationCode = null;
		transactionID = null;
		track2 = null;
		PAN = null;
		expiryDate = null;
		validationCode = null;
	}

	/**
	 * The check runs before the assignment, so a rejected type leaves the previous type in place.
	 */
	public void setTransactionType(int transactionType) throws EftPosInvalidDataException {
		checkTransactionType(transactionType);
		this.transactionType = transactionType;
	}

	@Override
	public int getTransactionType() {
		return transactionType;
	}

	/**
	 * No check runs here, and any UUID, including null, is stored.
	 */
	public void setRequestID(UUID requestID) {
		this.requestID = requestID;
	}

	@Override
	public UUID getRequestID() {
		return requestID;
	}

	@Override
	public void setAmount(double amount) throws EftPosInvalidDataException {
		checkAmount(amount);
		// The primitive is boxed, so after a successful set the getter returns a non-null Double.
		this.amount = amount;
	}

	@Override
	public Double getAmount() {
		return amount;
	}

	@Override
	public void setAmount2(double amount2) throws EftPosInvalidDataException {
		checkAmount2(amount2);
		this.amount2 = amount2;
	}

	@Override
	public Double getAmount2() {
		return amount2;
	}

	@Override
	public void setRateNumber(int rateNumber) throws EftPosInvalidDataException {
		checkRateNumber(rateNumber);
		this.rateNumber = rateNumber;
	}

	@Override
	public Integer getRateNumber() {
		return rateNumber;
	}

	@Override
	public void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException {
		checkAuthCode(authorizationCode);
		this.authorizationCode = authorizationCode;
	}

	@Override
	public String getAuthorizationCode() {
		return authorizationCode;
	}

	@Override
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	@Override
	public String getTransactionID() {
		return transactionID;
	}

	@Override
	public void setTrack2(String track2) throws EftPosInvalidDataException {
		checkTrack2(track2);
		this.track2 = track2;
	}

	@Override
	public String getTrack2() {
		return track2;
	}

	@Override
	public void setPAN(String PAN) throws EftPosInvalidDataException {
		checkPAN(PAN);
		this.PAN = PAN;
	}

	@Override
	public String getPAN() {
		return PAN;
	}

	@Override
	public void setExpiryDate(String expiryDate) throws EftPosInvalidDataException {
		checkExpiryDate(expiryDate);
		this.expiryDate = expiryDate;
	}

	@Override
	public String getExpiryDate() {
		return expiryDate;
	}

	@Override
	public void setValidationCode(String validationCode) throws EftPosInvalidDataException {
		checkValidationCode(validationCode);
		this.validationCode = validationCode;
	}

	@Override
	public String getValidationCode() {
		return validationCode;
	}
}
