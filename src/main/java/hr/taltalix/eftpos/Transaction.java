package hr.taltalix.eftpos;

import java.util.UUID;

/**
 * Sučelje transakcije: podaci zahtjeva koje pozivatelj popunjava prije pokretanja
 *
 */
public interface Transaction {

	int PURCHASE = 1;
	int CASH_ADVANCE = 2;
	int REFUND = 3;
	int PRE_AUTH = 4;
	int COMPLETE_PRE_AUTH = 5;
	int INSTALMENT = 6;
	int VOID = 9;

	int getTransactionType();

	/**
	 * @return ID zahtjeva, postavljen dok je transakcija u tijeku
	 */
	UUID getRequestID();

	void setAmount(double amount) throws EftPosInvalidDataException;
	Double getAmount();

	/**
	 * @param amount2 iznos isplate gotovine
	 */
	void setAmount2(double amount2) throws EftPosInvalidDataException;
	Double getAmount2();

	void setRateNumber(int rateNumber) throws EftPosInvalidDataException;
	Integer getRateNumber();

	void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException;
	String getAuthorizationCode();

	void setTransactionID(String transactionID);
	String getTransactionID();

	void setTrack2(String track2) throws EftPosInvalidDataException;
	String getTrack2();

	void setPAN(String PAN) throws EftPosInvalidDataException;
	String getPAN();

	/**
	 * @param expiryDate datum isteka kartice u formatu YYMM
	 */
	void setExpiryDate(String expiryDate) throws EftPosInvalidDataException;
	String getExpiryDate();

	void setValidationCode(String validationCode) throws EftPosInvalidDataException;
	String getValidationCode();
}
