/*
 * Parses a raw terminal response in another provider's format into the shared response fields, and
 * prints them as a one-line summary. parse skips the first byte and the last two, adds bytes to a
 * buffer until each 0x1c separator, then stores the buffer according to a field counter that goes
 * up after every separator. Every field, including the first, therefore needs a closing 0x1c to be
 * stored. Only in field 12, the message text, are selected byte values mapped to other characters
 * through a fixed table. Inherited fields are cleared before parsing.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.ResponseImpl;

/**
 * Implementation of ResponseZaba, ifc of returned error code, error text and data.
 *
 */
public class ResponseZaba extends ResponseImpl {

	public ResponseZaba() {super();}

	public void parse(byte [] data) throws EftPosInvalidDataException {
		clear();
		int state=0;
		String value="";

		//senseless first symbol
		for(int pos=1; pos<data.length-2; ++pos) { 
			// The mapping applies only while state is 12; every other byte is added as a single
			// char.
			if(data[pos]!=0x1c) {
				//translation of terminal codes to Croatian letters
				if(state==12) {//text
					if(     data[pos]==(byte)212) value=value.concat("\u0110");//Dje
					else if(data[pos]==(byte)211) value=value.concat("\u0111");//dje
					else if(data[pos]==(byte)200) value=value.concat("\u017d");
					else if(data[pos]==(byte)199) value=value.concat("\u017e");
					else if(data[pos]==(byte)203) value=value.concat("\u010c");
					else if(data[pos]==(byte)191) value=value.concat("\u010d");
					else if(data[pos]==(byte)176) value=value.concat("\u0106");
					else if(data[pos]==(byte)168) value=value.concat("\u0107");
					else if(data[pos]==(byte)224) value=value.concat("\u0160");
					else if(data[pos]==(byte)225) value=value.concat("\u0161");
					else value=value.concat(Character.toString((char)data[pos]));
				}
				else value=value.concat(Character.toString((char)data[pos]));
			} else {
				switch(state) {
				case 0://pan
					setPAN(value);
					break;
				case 1://issuer
					// Keeps only the text after the first '=', so x=Y gives Y; a value without '='
					// is kept whole.
					int eq=value.indexOf("=");
					if(eq>=0) {
						setCardIssuer(value.substring(eq+1));
					} else {
						setCardIssuer(value);
					}
					break;
				case 2://exp
					// Exactly five characters are required, otherwise parsing aborts; the result
					// is characters 3-4 then 0-1, so 12/25 gives 2512 and the middle character is
					// dropped.
					if(value.length()!=5) throw new EftPosInvalidDataException("Neispravan datum isteka kartice");
					setExpiryDate(new StringBuilder().append(value.substring(3,5)).append(value.substring(0,2)).toString());
					break;
				case 4: //amount
					value=value.trim();
					// Without ';' the whole value is one amount in hundredths; with ';', the text
					// before the first ';' is ignored and up to four following pieces are read.
					int amEnd=value.indexOf(";");
					if(amEnd<0) {
						Double amount=(value.length()==0)?0:(Double.parseDouble(value)/100);
						setRequestedAmount(amount);
						setAuthorizedAmount(amount);
						setDiscount(0.0);
						setFirstRateAmount(amount);
					} else {
						// Pieces map to requested, authorized, discount and first-rate amounts;
						// all but the discount are divided by 100, so ;10000;9500;5;3000 gives
						// 100.0, 95.0, 5.0 and 30.0, and an empty piece counts as 0.
						for(int amtPos=0; (amEnd>=0) && (amtPos<4); ++amtPos, amEnd=value.indexOf(";",amEnd+1)) {
							int scEnd=value.indexOf(";", amEnd+1);
							String num=(scEnd>=0)?value.substring(amEnd+1,scEnd):value.substring(amEnd+1);
							Double amount=(num.length()==0)?0:Double.parseDouble(num);
							switch(amtPos) {
							case 0: setRequestedAmount(amount/100); break;
							case 1: setAuthorizedAmount(amount/100); break;
							case 2: setDiscount(amount); break;
							case 3: setFirstRateAmount(amount/100); break;
							}
						}
					}
					break;
				case 5://transID
					setTransactionID(value);
					break;
				case 6://cardHolder
					setCardHolder(value);
					break;
				case 7://transTime
					setTransactionDateAndTime(value);
					break;
				case 8://authCode
					setAuthorizationCode(value);
					break;
				case 9://return code
					setErrorCode(value);
					break;
				case 10://termID
					setTerminalID(value);
					break;
				case 11://shopID
					setMerchantID(value);
					break;
				case 12://text
					setErrorText(value);
					break;
				}
				value="";
				// Field 3 is never stored, and nothing after the separator that closes field 12 is
				// read.
				if(++state>12) break;
			}
		}
	}

	/**
	 * Optional text parts appear only when non-empty, and the first-rate amount and discount only
	 * when above zero.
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
		if(this.getCardHolder().length()>0)
			s=s.concat(", CARD HOLDER="+getCardHolder());
		s=s.concat(", AUTHORIZED AMOUNT="+getAuthorizedAmount());	
		if(this.getRequestedAmount()!=getAuthorizedAmount())
			s=s.concat(", REQUESTED AMOUNT="+getRequestedAmount());	
		if(this.getFirstRateAmount()>0)
			s=s.concat(", FIRST RATE AMOUNT="+getFirstRateAmount());	
		if(this.getDiscount()>0)
			s=s.concat(", DISCOUNT="+getDiscount());
		if(this.getAuthorizationCode().length()>0)
			s=s.concat(", AUTHORIZATON CODE="+getAuthorizationCode());
		return s;
	}
}
