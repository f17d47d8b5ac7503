/*
 * Holds one terminal reply in mutable fields that a transaction worker writes while the caller
 * reads them. Every accessor and clear lock the same instance monitor, so each single read or
 * write is whole and visible to the other thread. Several getter calls in a row are not one step,
 * so a reader may get fields from different moments.
 */
package hr.taltalix.eftpos;

import java.util.UUID;

/**
 * Osnovna klasa odgovora. Dretva transakcije upisuje podatke dok ih pozivatelj čita, pa su
 * pristupne metode sinkronizirane.
 */
public class ResponseImpl implements Response {
	/**
	 * Neither the constructor nor clear sets this, so a new instance reports 0 until setReturnCode
	 * is called.
	 */
	private int returnCode;
	/**
	 * Stays null until set, and clear leaves it as it is.
	 */
	private UUID requestID;
	private String errorCode;
	private String errorText;
	private String transactionID;
	private String authorizationCode;
	private String PAN;
	private String expiryDate;
	private String cardIssuer;
	private String cardHolder;
	private String transactionDateAndTime;
	private String merchantID;
	private String terminalID;
	/**
	 * Amounts are plain doubles in whole currency units (e.g. 12.5), and clear resets them to 0.
	 */
	private double requestedAmount;
	private double authorizedAmount;
	private double discount;
	private double firstRateAmount;

	/**
	 * Calling clear here makes every text field start as "" instead of null, so callers can use
	 * the getters' strings without a null check.
	 */
	public ResponseImpl() {clear();}

	/**
	 * Briše podatke odgovora; povratni kod i ID zahtjeva ostaju.
	 */
	synchronized public void clear() {
		// Empty strings, not null, mark a field the reply did not carry; all of this runs under
		// one lock, so no setter can interleave with it.
		errorCode=""; errorText=""; transactionID=""; authorizationCode=""; PAN=""; expiryDate="";
		cardIssuer=""; cardHolder=""; transactionDateAndTime=""; merchantID=""; terminalID="";
		requestedAmount=0; authorizedAmount=0; discount=0; firstRateAmount=0;
	}

	/**
	 * Each accessor locks this instance, the same monitor as clear.
	 */
	synchronized public void setReturnCode(int 	returnCode) 	{this.returnCode=returnCode;}
	synchronized public int getReturnCode() 	{return this.returnCode;}
	synchronized public void setRequestID(UUID 	requestID) 	{this.requestID=requestID;}
	synchronized public UUID getRequestID() 	{return this.requestID;}
	synchronized public void setErrorCode(String 	errorCode) 	{this.errorCode=errorCode;}
	synchronized public String getErrorCode() 	{return this.errorCode;}
	synchronized public void setErrorText(String 	errorText) 	{this.errorText=errorText;}
	synchronized public String getErrorText() 	{return this.errorText;}
	synchronized public void setTransactionID(String 	transactionID) 	{this.transactionID=transactionID;}
	synchronized public String getTransactionID() 	{return this.transactionID;}
	synchronized public void setAuthorizationCode(String 	authorizationCode) 	{this.authorizationCode=authorizationCode;}
	synchronized public String getAuthorizationCode() 	{return this.authorizationCode;}
	synchronized public void setPAN(String 	PAN) 	{this.PAN=PAN;}
	synchronized public String getPAN() 	{return this.PAN;}
	synchronized public void setExpiryDate(String 	expiryDate) 	{this.expiryDate=expiryDate;}
	synchronized public String getExpiryDate() 	{return this.expiryDate;}
	synchronized public void setCardIssuer(String 	cardIssuer) 	{this.cardIssuer=cardIssuer;}
	synchronized public String getCardIssuer() 	{return this.cardIssuer;}
	synchronized public void setCardHolder(String 	cardHolder) 	{this.cardHolder=cardHolder;}
	synchronized public String getCardHolder() 	{return this.cardHolder;}
	synchronized public void setTransactionDateAndTime(String 	transactionDateAndTime) 	{this.transactionDateAndTime=transactionDateAndTime;}
	synchronized public String getTransactionDateAndTime() 	{return this.transactionDateAndTime;}
	synchronized public void setMerchantID(String 	merchantID) 	{this.merchantID=merchantID;}
	synchronized public String getMerchantID() 	{return this.merchantID;}
	synchronized public void setTerminalID(String 	terminalID) 	{this.terminalID=terminalID;}
	synchronized public String getTerminalID() 	{return this.terminalID;}
	synchronized public void setRequestedAmount(double 	requestedAmount) 	{this.requestedAmount=requestedAmount;}
	synchronized public double getRequestedAmount() 	{return this.requestedAmount;}
	synchronized public void setAuthorizedAmount(double 	authorizedAmount) 	{this.authorizedAmount=authorizedAmount;}
	synchronized public double getAuthorizedAmount() 	{return this.authorizedAmount;}
	synchronized public void setDiscount(double 	discount) 	{this.discount=discount;}
	synchronized public double getDiscount() 	{return this.discount;}
	synchronized public void setFirstRateAmount(double 	firstRateAmount) 	{this.firstRateAmount=firstRateAmount;}
	synchronized public double getFirstRateAmount() 	{return this.firstRateAmount;}
}
