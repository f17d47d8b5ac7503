/*
 * Parses a raw terminal response in one provider's format into the shared response fields, and
 * prints those fields as a one-line summary. parse reads the bytes once, adding characters to a
 * buffer until a separator, then stores the buffer according to a field counter that goes up after
 * each separator. The first field ends at a '.' and every later field at byte 0x1c. Only fields 0,
 * 1, 4, 6, 7, 9, 10 and 11 are stored; the rest are dropped. Inherited fields are cleared first,
 * so each call starts blank and toString shows only the last parse.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.ResponseImpl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of ResponseHypo, ifc of returned error code, error text and data.
 *
 */
public class ResponseHypo extends ResponseImpl {
	/**
	 * Both fields are set only from the first field in parse, and parse resets them to empty when
	 * it starts.
	 */
	private String messageID="";
	private String messageType="";
	
	public ResponseHypo() {super();}

	synchronized public void setMessageID(String 	messageID) 	{this.messageID=messageID;}
	synchronized public String getMessageID() 	{return this.messageID;}
	synchronized public void setMessageType(String 	messageType) 	{this.messageType=messageType;}
	synchronized public String getMessageType() 	{return this.messageType;}
	
	/**
	 * Skips the first byte and the last two bytes; a field is stored only when its closing
	 * separator falls inside that range.
	 */
	public void parse(byte [] data) throws EftPosInvalidDataException {
		clear();
		setMessageID("");
		setMessageType("");
		int state=0;
		String value="";

		//senseless first symbol
		for(int pos=1; pos<data.length-2; ++pos) {
			// State 0 closes on '.' and later states close on 0x1c; any other byte, including a
			// '.' after the first field, is appended to the buffer.
			if(((state==0)&&data[pos]=='.')||((state!=0)&&(data[pos]==0x1c))) {
				switch(state) {
				case 0: //messageID,type
					// A value of up to three characters becomes the ID alone; a longer value
					// splits after the third character, so 12345 gives ID 123 and type 45.
					if(value.length()<4) {
						setMessageID(value);
						setMessageType("");
					} else {
						setMessageID(value.substring(0,3));
						setMessageType(value.substring(3));
					}
					break;
				case 1: //error code
					int code=96;
					setErrorCode(value);
					// Non-numeric codes skip the table: two spaces, TO and anything else each get
					// their own text, and the break leaves the field switch.
					try {
						code=Integer.parseInt(value);
					} catch(NumberFormatException e) {
						if("  ".equals(value))
							setErrorText("Transakcija je prekinuta");
						else if("TO".equals(value))
							setErrorText("Prekid veze");
						else
							setErrorText("Neuspjela transakcija");
						break;
					}
					// Codes are matched after parsing, so 05 and 5 give the same text; any
					// unlisted number gets the generic failure text.
					switch(code) {
					case 0:  setErrorText("Transakcija potvr\u0111ena"); break;
					case 3:  setErrorText("Neispravni podaci trgovca"); break;
					case 5:  setErrorText("Do not honour"); break;
					case 9:  setErrorText("Special Hypercom repsonse"); break;
					case 1:
					case 2:  setErrorText("Nazovite izdava\u010da kartice"); break;
					case 12: setErrorText("Neispravna transakcija"); break;
					case 13: setErrorText("Neispravan iznos"); break;
					case 14: setErrorText("Neispravan broj kartice"); break;
					case 19: setErrorText("Ponovite transakciju"); break;
					case 41: setErrorText("Kartica je prijavljena kao izgubljena"); break;
					case 43: setErrorText("Kartica je ukradena"); break;
					case 51: setErrorText("Nema dovoljno novca na ra\u010dunu"); break;
					case 54: setErrorText("Kartica je istekla"); break;
					case 55: setErrorText("Neispravan PIN"); break;
					case 75: setErrorText("Istekao je broj poku\u0161aja unosa PIN-a"); break;
					case 89: setErrorText("Neispravni podaci eft-pos terminala"); break;
					case 91: setErrorText("Nije mogu\u0107e uspostaviti vezu"); break;
					default: setErrorText("Neuspjela transakcija"); break;
					}
					break;
				case 4: //amount
					value=value.trim();
					// The amount arrives in hundredths, so 12345 becomes 123.45 and blank becomes
					// 0; the same value fills the requested, authorized and first-rate amounts,
					// and the discount is zero.
					Double amount=(value.length()==0)?0:(Double.parseDouble(value)/100);
					setRequestedAmount(amount);
					setAuthorizedAmount(amount);
					setDiscount(0.0);
					setFirstRateAmount(amount);
					break;
				case 6: //pan
					setPAN(value);
					break;
				case 7: //expiry date
					if(value.length()>3) {
						// Swaps the first two character pairs, so 2512 becomes 1225; characters
						// after the fourth are dropped, and shorter values pass through unchanged.
						value=new StringBuilder().append(value.substring(2,4)).append(value.substring(0,2)).toString();
					}
					setExpiryDate(value);
					break;
				case 9: //transID
					// Packed field: six characters of transaction ID, six of authorization code,
					// eight of date and time, then the card issuer; each part is read only if the
					// parts before it were complete.
					if(value.length()<6) setTransactionID(value);
					else {
						setTransactionID(value.substring(0,6)); value=value.substring(6);
						if(value.length()<6) setAuthorizationCode(value);
						else {
							setAuthorizationCode(value.substring(0,6)); value=value.substring(6);
							if(value.length()<8) setTransactionDateAndTime("");
							else {
								// The two-digit year comes from the system clock at parse time;
								// the eight characters are reordered as 2-3, 0-1, 4-7, so 31120930
								// gives yy12310930.
								SimpleDateFormat sdfDate = new SimpleDateFormat("yy");
								Date now = new Date();
								setTransactionDateAndTime(new StringBuilder().
										append(sdfDate.format(now)).
										append(value.substring(2,4)).append(value.substring(0,2)).
										append(value.substring(4,6)).append(value.substring(6,8)).toString());
								value=value.substring(8);
								if(value.length()==0) setCardIssuer("");
								else setCardIssuer(value);
							}
						}
					}
					break;
				case 10: //shopID
					setMerchantID(value);
					break;
				case 11: //termID
					setTerminalID(value);
					break;
				}
				value="";
				// Stops after the sixteenth separator, although no field past 11 is ever stored.
				if(++state>15) break;


			} else value=value.concat(Character.toString((char)data[pos]));
		}
	}

	/**
	 * Always prints the code, terminal, merchant, transaction ID, time and amount; the text, PAN,
	 * expiry, issuer and authorization code appear only when non-empty.
	 */
	public String toString() {
		String s="RETURN CODE="+getErrorCode();
		if(this.getErrorText().length()>0) s=s.concat(", RETURN TEXT="+getErrorText());
		s=s.concat(", TERMINAL ID="+getTerminalID());
		s=s.concat(", MERCHANT ID="+getMerchantID());
		s=s.concat(", TRANSACTION ID="+getTransactionID());	
		s=s.concat(", TRANSACTION TIME="+getTransactionDateAndTime());	
		if(this.getPAN().length()>0)
			s=s.concat(", PAN="+getPAN());
		if(this.getExpiryDate().length()>0)
			s=s.concat(", EXPIRY DATE="+getExpiryDate());
		if(this.getCardIssuer().length()>0)
			s=s.concat(", CARD ISSUER="+getCardIssuer());
		s=s.concat(", AMOUNT="+getAuthorizedAmount());	
		if(this.getAuthorizationCode().length()>0)
			s=s.concat(", AUTHORIZATON CODE="+getAuthorizationCode());
		return s;
	}
}
