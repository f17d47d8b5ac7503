package hr.taltalix.eftpos;

import java.util.UUID;

/**
 * Sučelje odgovora EFT POS terminala.
 * 
 * Povratni kod: 99 kreirana, 5 u tijeku, 0 potvrđena, 1 neuspjela ili odbijena,
 * 3 terminal čeka unos operatera, 4 terminal nije odgovorio na vrijeme.
 */
public interface Response {
	int getReturnCode();
	UUID getRequestID();
	String getErrorCode();
	String getErrorText();
	String getTransactionID();
	String getAuthorizationCode();
	String getPAN();
	String getExpiryDate();
	String getCardIssuer();
	String getCardHolder();
	String getTransactionDateAndTime();
	String getMerchantID();
	String getTerminalID();
	double getRequestedAmount();
	double getAuthorizedAmount();
	double getDiscount();
	double getFirstRateAmount();
}
