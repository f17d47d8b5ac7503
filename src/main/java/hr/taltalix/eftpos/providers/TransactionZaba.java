/*
 * Encodes transactions for another terminal protocol and checks their input values. Each request
 * frame starts with STX and a one-digit message code, followed by 0x1c-separated fields for
 * amount, a type-specific value and card data taken from track 2 or from PAN and expiry. It ends
 * with ETX and an XOR checksum. Unlike the other provider it allows pre-authorisation and
 * completion and checks card fields. toHexString, toString and createDebugResponse reuse the same
 * field layout for logs and for a canned reply.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.TransactionImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionZaba extends TransactionImpl 
{
	Integer state;
	
	public TransactionZaba(int transactionType) throws EftPosInvalidDataException
	{
		super();
		setTransactionType(transactionType);
	}
	
	/**
	 * Same conversion as the other provider: drops the decimal point after truncating to two
	 * decimals, so 12.5 gives "1250" and 3.456 gives "345".
	 */
	private String removeDecimalPoint(double value)
	{
		// Double.toString would write 10000000 as "1.0E7"
		String strValue = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).toPlainString();
		String left = strValue.split("\\.")[0];
		String right = strValue.split("\\.")[1];
		
		if (right.length() > 2)
			right = right.substring(0, 2);
		if (right.length() < 2)
			right += "0";
		
		return left + right; 
	}
	
	
	/**************************************************************************************
	*
	* Override metoda za provjere ulaznih podataka 
	*
	****************************************************************************************/
	@Override
	public void checkTransactionType(int transactionType)
	throws EftPosInvalidDataException 
	{
		// Six types are accepted; VOID, PRE_AUTH and COMPLETE_PRE_AUTH are allowed here.
		switch(transactionType)
		{
		case TransactionImpl.PURCHASE:
		case TransactionImpl.REFUND:
		case TransactionImpl.PRE_AUTH:
		case TransactionImpl.COMPLETE_PRE_AUTH:
		case TransactionImpl.INSTALMENT:
		case TransactionImpl.VOID:
			return;
		default:
			throw new EftPosInvalidDataException("Neispravan tip transakcije"); 
		}
	}

	@Override
	public void checkAmount(double amount)
	throws EftPosInvalidDataException 
	{
		// Allows at most 11 digits: 999999999.99 gives "99999999999" and passes, 1000000000.00
		// gives 12 digits and is rejected.
		if (removeDecimalPoint(amount).length() > 11)
			throw new EftPosInvalidDataException("Iznos transakcije je prevelik");
	}
	
	@Override
	public void checkAmount2(double amount2)
	throws EftPosInvalidDataException 
	{
		// The second amount uses the same 11-digit limit as the main amount.
		if (removeDecimalPoint(amount2).length() > 11)
			throw new EftPosInvalidDataException("Iznos transakcije je prevelik");
	}

	@Override
	public void checkRateNumber(int rateNumber) 
	throws EftPosInvalidDataException 
	{
		if (rateNumber < 2 || rateNumber > 99)
			throw new EftPosInvalidDataException("Broj rata mora biti između 2 i 99"); 
	}

	@Override
	public void checkAuthCode(String authCode) 
	throws EftPosInvalidDataException 
	{
		// Allows up to 9 characters, empty included.
		if (authCode.length() > 9)
			throw new EftPosInvalidDataException("Autorizacijski kod ne smije biti duži od 9 znakova"); 
	}

	@Override
	public void checkTrack2(String track2) 
	throws EftPosInvalidDataException 
	{
		// Track 2 may be up to 40 characters; any characters are allowed.
		if (track2.length() > 40)
			throw new EftPosInvalidDataException("Track2 ne smije biti duži od 40 znakova"); 
	}

	@Override
	public void checkPAN(String PAN) 
	throws EftPosInvalidDataException 
	{
		// Only the length is checked, so 15-digit or non-numeric values are handled by length
		// alone.
		if (PAN.length() != 14 && PAN.length() != 16)
			throw new EftPosInvalidDataException("Broj kartice mora imati ili 14 ili 16 znakova"); 
	}

	@Override
	public void checkExpiryDate(String expiryDate)
	throws EftPosInvalidDataException 
	{
		// Expects YYMM: "2512" passes, "2513" fails on the month, "25A1" fails when parsing.
		if (expiryDate.length() != 4)
			throw new EftPosInvalidDataException("Datum isteka kartice mora biti u formatu YYMM"); 
		try
		{
			
			// The year is parsed only to make sure it is numeric; its value is not range-checked.
			Integer.parseInt(expiryDate.substring(0, 2));
			
			// The throw inside the try is caught below and rethrown with the same message.
			int month = Integer.parseInt(expiryDate.substring(2, 4));
			if (month == 0 || month > 12)
				throw new EftPosInvalidDataException("Datum isteka kartice mora biti u formatu YYMM"); 
		}
		catch (Exception e)
		{
			throw new EftPosInvalidDataException("Datum isteka kartice mora biti u formatu YYMM"); 
		}
	}

	@Override
	public void checkValidationCode(String validationCode)
	throws EftPosInvalidDataException 
	{
		// Up to 3 characters, empty included.
		if (validationCode.length() > 3)
			throw new EftPosInvalidDataException("Validacijski kod kartice ne smije biti duži od 3 znaka"); 
	}
	

	/******************************************************************
	*
	* byte[] toByteArray
	*
	********************************************************************/
	@Override
	public byte[] toByteArray() throws EftPosInvalidDataException  
	{
		// Builds the request frame, throwing EftPosInvalidDataException when the type is
		// unsupported or a value that must be written is missing.
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(0x02); // STX
		
		/* message id */
		switch (getTransactionType())
		{
		case TransactionImpl.PURCHASE:
			os.write('1');
			break;
		case TransactionImpl.REFUND:
			os.write('3');
			break;
		case TransactionImpl.PRE_AUTH:
			os.write('7');
			break;
		case TransactionImpl.COMPLETE_PRE_AUTH:
			os.write('8');
			break;
		case TransactionImpl.INSTALMENT:
			os.write('9');
			break;
		case TransactionImpl.VOID:
			os.write('6');
			break;
		default:
			throw new EftPosInvalidDataException("Neispravan tip transakcije");
		}
		
		/* stop TLV */
		os.write(0x1c);
		
		/* amount TLV */
		if (getTransactionType() != TransactionImpl.VOID)
		{
			try
			{
				// The amount is written without zero-padding, so 12.5 becomes "1250" and the field
				// length varies.
				os.write(removeDecimalPoint(getAmount()).getBytes());
			}
			catch (Exception e)
			{
				throw new EftPosInvalidDataException("Neispravan ili nepostojeći iznos transakcije");
			}
		}
		os.write(0x1c);
		
		/* arbitrary TLV */
		if (getTransactionType() == TransactionImpl.COMPLETE_PRE_AUTH)
		{
			try
			{
				os.write(getAuthorizationCode().getBytes());
			}
			catch (Exception e)
			{
				throw new EftPosInvalidDataException("Neispravan ili nepostojeći autorizacijski kod");
			}
		}
		else
			if (getTransactionType() == TransactionImpl.INSTALMENT)
			{
				try
				{
					os.write(getRateNumber().toString().getBytes());
				}
				catch (Exception e)
				{
					throw new EftPosInvalidDataException("Neispravan ili nepostojeći broj obroka");
				}
			}
			else 
				if (getTransactionType() == TransactionImpl.CASH_ADVANCE)
				{
					try
					{
						os.write(removeDecimalPoint(getAmount2()).getBytes());
					}
					catch (Exception e)
					{
						throw new EftPosInvalidDataException("Neispravan ili nepostojeći iznos isplate gotovine");
					}
				}

		os.write(0x1c);
		
		// Consecutive separators leave an empty field before the card data.
		os.write(0x1c);
		
		/* Track2 */
		String track2 = getTrack2();
		// Track 2 wins when set; otherwise the field holds PAN, '=', expiry and 0x1f with an
		// optional validation code, and is empty if PAN or expiry is null.
		if (track2 != null)
		{
			try 
			{
				os.write(track2.getBytes());
			} 
			catch (IOException e) 
			{
				throw new EftPosInvalidDataException("Neispravan Track2");
			}
		}
		else
		{	
			/* PAN */
			String PAN = getPAN();
			String expiryDate = getExpiryDate();
			String validationCode = getValidationCode();
			
			if (PAN != null && expiryDate != null)
			{
				try 
				{
					os.write(PAN.getBytes());
					os.write('=');
					os.write(expiryDate.getBytes());
					os.write(0x1f);
					if (validationCode != null)
						os.write(validationCode.getBytes());
				} 
				catch (IOException e) 
				{
					throw new EftPosInvalidDataException("Neispravni podaci kartice");
				}
			}
		}
		
		os.write(0x1c);
		os.write(0x03); // ETX
		os.write(0x00); // LRC

		byte[] retVal = os.toByteArray();
		
		/* izracunaj LRC */
		int len = retVal.length - 1;
		// XOR of all bytes after STX through ETX, written into the last byte, which starts at
		// zero.
		for (int i = 1; i < len; i++)
		{
			retVal[len] ^= retVal[i];
		}
		
		return retVal;		
	}
	
	/**
	 * Returns a canned reply: literal fields, the current amount and a timestamp, each ended by
	 * 0x1c, then ETX and the checksum.
	 */
	public byte[] createDebugResponse()
	{
		byte[] retVal = null;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(0x02); // STX
		
		try
		{
			/* PAN */
			os.write("************7480".getBytes());
			os.write(0x1c);
			
			os.write("07=VISA".getBytes());
			os.write(0x1c);
			
			os.write("xx/xx".getBytes());
			os.write(0x1c);

			os.write("C@".getBytes());
			os.write(0x1c);
			
			try
			{
				// A missing amount leaves the field empty instead of failing.
				os.write(removeDecimalPoint(getAmount()).getBytes());
			}
			catch (Exception e)
			{
			}			
			os.write(0x1c); 
			
			os.write("84".getBytes());
			os.write(0x1c);

			os.write(0x1c);

			// Timestamp in yyMMddHHmm form from the local clock.
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMddHHmm");
			Date now = new Date();
			os.write(sdfDate.format(now).getBytes());
			os.write(0x1c);
			
			os.write("716055".getBytes());
			os.write(0x1c);
			
			os.write("10".getBytes());
			os.write(0x1c);
			
			os.write("77770187".getBytes());
			os.write(0x1c);
			
			os.write("2222222222".getBytes());
			os.write(0x1c);
			
			os.write("P O T V R ".getBytes());
			// A single raw byte value is written between the two text parts.
			os.write(212);
			os.write(" E N A".getBytes());
			
			os.write(0x1c);
			os.write(0x03); // ETX
			os.write(0x00); // LRC

			retVal = os.toByteArray();
			
			/* izracunaj LRC */
			int len = retVal.length - 1;
			for (int i = 1; i < len; i++)
			{
				retVal[len] ^= retVal[i];
			}
			
			return retVal;
		} 
		catch (IOException e)
		{
		}
		
		// Reached only if a write throws, in which case retVal is still null.
		return retVal;		
	}

	/**
	 * Renders the request frame for logs, naming STX, ETX, FS and US bytes and printing the
	 * checksum as two hex digits.
	 */
	@Override
	public String toHexString() 
	{
		String s = "";
		
		try 
		{
			byte[] b = this.toByteArray();
			s = "<STX>";
			for (int i = 1; i < b.length -1; i++)
			{
				if (b[i] == 0x03)
					s += "<ETX>";
				else
					if (b[i] == 0x1c)
						s += "<FS>";
					else
						if (b[i] == 0x1f)
							s += "<US>";
						else
						{
							// Bytes that %c rejects, such as negative values, are printed as hex
							// instead.
							try
							{
								s += String.format("%c", b[i]);
							} 
							catch (Exception e) 
							{
								s += String.format("<%02x>", b[i]);
							}
						}
			}
			s += String.format("<%02X>", b[b.length -1]);
			
		} 
		catch (EftPosInvalidDataException e) 
		{
			s = "Neispravni podaci";
		}
		
		return s;
	}

	/**
	 * Card data is summarised the same way toByteArray chooses it: track 2 if set, otherwise PAN
	 * and expiry only when both are present.
	 */
	@Override
	public String toString() 
	{
		String s = "";

		switch (getTransactionType())
		{
		case TransactionImpl.PURCHASE:
			s = "PURCHASE";
			break;
		case TransactionImpl.REFUND:
			s = "REFUND";
			break;
		case TransactionImpl.PRE_AUTH:
			s = "PREAUTHORIZATION";
			break;
		case TransactionImpl.COMPLETE_PRE_AUTH:
			s = "PREAUTHORIZATION COMPLETITION";
			break;
		case TransactionImpl.INSTALMENT:
			s = "INSTALMENT";
			break;
		case TransactionImpl.VOID:
			s = "VOID";
			break;
		default:
			s = "UNKNOWN TRANSACTIOn TYPE";
			break;
		}
		
		if (getTransactionType() != TransactionImpl.VOID)
			s += ", AMOUNT=" + getAmount();
		
		if (getTransactionType() == TransactionImpl.COMPLETE_PRE_AUTH) 
			s += ", AUTH CODE=" + getAuthorizationCode();
		else
			if (getTransactionType() == TransactionImpl.INSTALMENT)
				s += ", RATE NUMBER=" + getRateNumber();
			else
				if (getTransactionType() == TransactionImpl.CASH_ADVANCE)
					s += ", CASH BACK AMOUNT=" + getAmount2();

		String track2 = getTrack2();
		if (track2 != null)
			s += ", TRACK2=" + track2;
		else
		{
			String PAN = getPAN();
			String expiryDate = getExpiryDate();
			String validationCode = getValidationCode();
			
			if (PAN != null && expiryDate != null)
			{
				s += ", PAN=" + PAN;
				s += ", EXPIRY DATE=" + expiryDate;
				if (validationCode != null)
					s += ". VALIDATION CODE=" + validationCode;
			}
		}

		return s;
	}
	
	/**
	 * Checks only that the fields each type needs are set; lengths and formats are left to the
	 * check methods, and types without a case pass.
	 */
	@Override
	public void checkFields() throws EftPosInvalidDataException
	{
		switch (getTransactionType())
		{
		case TransactionImpl.PURCHASE:
			if (getAmount() == null)
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");
			break;
			
		case TransactionImpl.REFUND:
			if (getAmount() == null)
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");
			break;
			
		case TransactionImpl.PRE_AUTH:
			if (getAmount() == null)
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");
			break;

		case TransactionImpl.COMPLETE_PRE_AUTH:
			if (getAuthorizationCode() == null)
				throw new EftPosInvalidDataException("Nije definiran autorizacijski kod transakcije");
			break;

		case TransactionImpl.INSTALMENT:
			if (getAmount() == null)
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");
			if (getRateNumber() == null)
				throw new EftPosInvalidDataException("Nije definiran broj obroka");
			break;

		case TransactionImpl.VOID:
			if (getTransactionID() == null)
				throw new EftPosInvalidDataException("Nije definiran ID transakcije");
			break;
		}
	}
}
