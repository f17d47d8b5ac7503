/*
 * Builds the byte frames sent to and expected from a payment terminal for purchases, refunds,
 * instalments and voids, on top of the inherited transaction fields and setters. The check methods
 * give this provider's limits for input values. checkFields tells whether the fields each type
 * needs are set. toByteArray and getAckBytes write STX, a three-letter message code with a
 * version, then positional fields separated by 0x1c, then ETX and an XOR checksum. toHexString and
 * toString turn the same data into readable text for logging, and createDebugResponse returns a
 * canned reply frame in the same framing.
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

public class TransactionHypo extends TransactionImpl 
{
	/**
	 * First byte of the frame built by getAckBytes, written before STX.
	 */
	private static final int ACK = 0x06;
	
	
	/**
	 * Stores the type through the inherited setter, which may reject it with
	 * EftPosInvalidDataException.
	 */
	public TransactionHypo(int transactionType) throws EftPosInvalidDataException 
	{
		super();

		setTransactionType(transactionType);
	}
	
	/**
	 * Left-pads the trimmed value with zeros up to len characters, for example "1250" with len 12
	 * gives "000000001250"; a value already len or longer is returned trimmed but not shortened.
	 */
	private String zeroFill(String value, int len)
	{
		String retVal = "";
		for (int i = value.trim().length(); i < len; i++)
			retVal += "0";
		retVal += value.trim();
		
		return retVal;
	}
		
	/**
	 * Turns an amount into whole units followed by exactly two decimal digits, truncating rather
	 * than rounding. Examples: 12.5 gives "1250", 3.456 gives "345", 7.0
	 * gives "700".
	 */
	private String removeDecimalPoint(double value)
	{
		// Double.toString would write 10000000 as "1.0E7"
		String strValue = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).toPlainString();
		// setScale(2) makes toPlainString always contain a point followed by exactly two digits,
		// so index 1 exists and the two length adjustments below do not change it.
		String left = strValue.split("\\.")[0];
		String right = strValue.split("\\.")[1];
		
		if (right.length() > 2)
			right = right.substring(0, 2);
		if (right.length() < 2)
			right += "0";
		
		return left + right; 
	}

	
	/****************************************************************
	*
	*	metode koje overrideaju error handlere i atribute transakcije
	*
	*****************************************************************/

	@Override
	public void checkTransactionType(int transactionType) throws EftPosInvalidDataException
	{
		// Only these four types are accepted; any other type, including pre-authorisation and its
		// completion, is rejected.
		switch(transactionType)
		{
		case TransactionImpl.PURCHASE:
		case TransactionImpl.REFUND:
		case TransactionImpl.INSTALMENT:
		case TransactionImpl.VOID:
			return;
		default:
			throw new EftPosInvalidDataException("Neispravan tip transakcije"); 
		}
	}

	@Override
	public void checkAmount(double amount) throws EftPosInvalidDataException
	{
		// The limit matches the 12-digit amount field written by toByteArray: 9999999999.99 gives
		// "999999999999" and passes, while 10000000000.00 gives 13 digits and is rejected.
		if (removeDecimalPoint(amount).length() > 12)
			throw new EftPosInvalidDataException("Iznos transakcije je prevelik");
	}
	
	@Override
	public void checkAmount2(double amount2) throws EftPosInvalidDataException
	{
		// nema cash backa
	}

	@Override
	public void checkRateNumber(int rateNumber) throws EftPosInvalidDataException
	{
		// Bounds are inclusive, so the instalment count is written as one or two digits.
		if (rateNumber < 2 || rateNumber > 99)
			throw new EftPosInvalidDataException("Broj rata mora biti između 2 i 99"); 
	}

	@Override
	public void checkAuthCode(String authCode) throws EftPosInvalidDataException
	{
		// An empty code passes; only the length is checked.
		if (authCode.length() > 6)
			throw new EftPosInvalidDataException("Autorizacijski kod ne smije biti duži od 6 znakova"); 
	}

	/**
	 * This check and the three below have empty bodies, so track 2, PAN, expiry date and
	 * validation code are accepted with any value.
	 */
	@Override
	public void checkTrack2(String track2) throws EftPosInvalidDataException 
	{
			
	}

	@Override
	public void checkPAN(String PAN) throws EftPosInvalidDataException
	{
		
	}

	@Override
	public void checkExpiryDate(String expiryDate) throws EftPosInvalidDataException 
	{
		
	}

	@Override
	public void checkValidationCode(String validationCode) throws EftPosInvalidDataException
	{
		
	}

	
	/**
	 * Gives the same three-letter codes that toByteArray writes, and an empty string for any other
	 * type instead of throwing.
	 */
	public String getMessageID()
	{
		switch (getTransactionType())
		{
		case TransactionImpl.PURCHASE:
			return "PUR";
		case TransactionImpl.REFUND:
			return "REF";
		case TransactionImpl.VOID:
			return "VOD";
		case TransactionImpl.INSTALMENT:
			return "INS";
		default:
			return "";
		}
	}

	/**
	 * Builds the request frame, throwing EftPosInvalidDataException for an unsupported type or a
	 * missing amount, transaction ID or instalment count that must be written.
	 */
	@Override
	public byte[] toByteArray() throws EftPosInvalidDataException 
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(0x02); // STX
		
		/* message id */
		try
		{
			switch (getTransactionType())
			{
			case TransactionImpl.PURCHASE:
				os.write("PUR".getBytes());
				break;
			case TransactionImpl.REFUND:
				os.write("REF".getBytes());
				break;
			case TransactionImpl.VOID:
				os.write("VOD".getBytes());
				break;
			case TransactionImpl.INSTALMENT:
				os.write("INS".getBytes());
				break;
			default:
				throw new EftPosInvalidDataException("Neispravan tip transakcije");
			}

			os.write("10".getBytes()); // verzija
		}
		catch (IOException e1) 
		{
			// OutputStream.write(byte[]) declares IOException, so the checked exception is turned
			// into the provider's own exception.
			throw new EftPosInvalidDataException("Neispravan tip transakcije");
		}
		os.write('.');
		
		/* error TLV */
		os.write(0x1c);
		
		// Fields are positional: an empty field is just a 0x1c, so each separator must stay in
		// place even when its field is empty.
		os.write(0x1c);
					
		/* amount TLV */
		if (getTransactionType() != TransactionImpl.VOID)
		{
			try
			{
				// A null amount fails when unboxed and is reported as invalid; 12.5 is written as
				// "000000001250".
				os.write(zeroFill(removeDecimalPoint(getAmount()), 12).getBytes());
			}
			catch (Exception e)
			{
				throw new EftPosInvalidDataException("Neispravan ili nepostojeći iznos transakcije");
			}
		}
		os.write(0x1c);
		
		os.write(0x1c);

		os.write(0x1c);
		
		os.write(0x1c);
		
		// Only voids carry the transaction ID; when it is null the field is left empty.
		if (getTransactionType() == TransactionImpl.VOID)
		{
			String id = getTransactionID();
			if (id != null)
			{
				try 
				{
					os.write(id.getBytes());
				} 
				catch (IOException e) 
				{
					throw new EftPosInvalidDataException("Neispravan id transakcije");
				}
			}
		}
		
		os.write(0x1c);
		
		/* merchantid */
		try 
		{
			// The same literal is written in this position for every transaction type.
			os.write("0021P12345".getBytes());
		} 
		catch (IOException e) 
		{
			/* ByteArrayOutputStream ne baca IOException */
		}

		os.write(0x1c);
		
		// Instalments get an extra empty field before the count, then two more separators after
		// it.
		if (getTransactionType() == TransactionImpl.INSTALMENT)
		{
			os.write(0x1c);
			
			try
			{
				os.write(getRateNumber().toString().getBytes());
			}
			catch (Exception e)
			{
				throw new EftPosInvalidDataException("Neispravan ili nepostojeći broj rata");
			}
			
			os.write(0x1c);
			os.write(0x1c);
		}
		
		os.write(0x03); // ETX
		os.write(0x00); // LRC

		byte[] retVal = os.toByteArray();
		
		/* izracunaj LRC */
		int len = retVal.length - 1;
		// The checksum is the XOR of every byte after STX up to and including ETX, stored in the
		// last byte, which starts at zero so the XOR leaves only the data bytes' value.
		for (int i = 1; i < len; i++)
		{
			retVal[len] ^= retVal[i];
		}
		
		return retVal;
	}
	
	
	
	
	
	/*******************************************************************
	*
	* Metode za dobavljanje podataka koji se vracaju od samog EFTPOS
	*
	********************************************************************/
	public byte[] getAckBytes() throws EftPosInvalidDataException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(ACK);
		os.write(0x02); // STX
		
		/* message id */
		try
		{
			switch (getTransactionType())
			{
			case TransactionImpl.PURCHASE:
				os.write("PUR".getBytes());
				break;
			case TransactionImpl.REFUND:
				os.write("REF".getBytes());
				break;
			case TransactionImpl.VOID:
				os.write("VOD".getBytes());
				break;
			case TransactionImpl.INSTALMENT:
				os.write("INS".getBytes());
				break;
			default:
				throw new EftPosInvalidDataException("Neispravan tip transakcije");
			}

			os.write("13".getBytes()); // verzija
		}
		catch (IOException e1) 
		{
			throw new EftPosInvalidDataException("Neispravan tip transakcije");
		}
		os.write('.');
		
		os.write(0x03); // ETX
		os.write(0x00); // LRC

		byte[] retVal = os.toByteArray();
		
		/* izracunaj LRC */
		int len = retVal.length - 1;
		// ACK takes index 0 and STX index 1, so the XOR runs from the byte after STX through ETX.
		for (int i = 2; i < len; i++)
		{
			retVal[len] ^= retVal[i];
		}
		
		return retVal;
	}

	/**
	 * Returns a fixed sample reply in the same STX, 0x1c, ETX and checksum framing, filled with
	 * literal values, the current amount and the current time.
	 */
	public byte[] createDebugResponse()
	{
		byte[] retVal = null;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(0x02); // STX
		
		try 
		{
			os.write("PUR12.00".getBytes());
			
			os.write(0x1c);
						
			/* error TLV */
			os.write(0x1c);

			os.write(0x1c);
			try
			{
				// A missing amount is ignored here and leaves the field empty instead of failing.
				os.write(zeroFill(removeDecimalPoint(getAmount()), 12).getBytes());
			}
			catch (Exception e)
			{
			}
			
			os.write(0x1c);
			
			os.write(0x1c);
			os.write("4244000000000065".getBytes());
			os.write(0x1c);
			
			/* validation code */
			os.write("9999".getBytes());
			os.write(0x1c);

			os.write(0x1c);

			/* time TLV */
			os.write("102745029799".getBytes());
			// Day, month, hour and minute of the local clock are appended right after the
			// preceding literal, with no separator between them.
			SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMHHmm");

			Date now = new Date();
			os.write(sdfDate.format(now).getBytes());
			
			os.write("VISA      ".getBytes());

			os.write(0x1c);
			
			/* bank id value */
			os.write("666666000".getBytes());
			
			/* bank id tlv */
			os.write(0x1c);
			
			os.write(0x1c);
						
			/* authorization id */
			os.write("313707732480".getBytes());
			
			/* instalment TLVs */
			os.write(0x1c);
			os.write(0x1c);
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
			// retVal is still null here because it is set only after all writes succeed.
			return retVal;
		}		
	}

	/**
	 * Only voids show a transaction ID instead of an amount, and the ID is left out when it is
	 * null.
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
		case TransactionImpl.VOID:
			s = "VOID";
			break;
		case TransactionImpl.INSTALMENT:
			s = "INSTALMENT";
			break;
		default:
			s = "UNKNOWN TRANSACTION TYPE";
			break;
		}
		
		if (getTransactionType() != TransactionImpl.VOID)
			s += ", AMOUNT=" + getAmount();
		else
		{
			String id = getTransactionID();
			if (id != null)
				s += ", TRANSACTION=" + id;
		}
		
		if (getTransactionType() == TransactionImpl.COMPLETE_PRE_AUTH) 
			s += ", AUTH CODE=" + getAuthorizationCode();
		else
			if (getTransactionType() == TransactionImpl.INSTALMENT)
				s += ", RATE NUMBER=" + getRateNumber();
			else
				if (getTransactionType() == TransactionImpl.CASH_ADVANCE)
					s += ", CASH BACK AMOUNT=" + getAmount2();

		return s;
	}
	
	/**
	 * Renders toByteArray's output for logs, or a fixed error message if the frame cannot be
	 * built.
	 */
	@Override
	public String toHexString() 
	{
		String s = "";

		try 
		{
			byte[] b = this.toByteArray();
			s = "<STX>";
			// Index 0 is always STX, already printed as text, and the last byte is the checksum,
			// printed in hex after the loop.
			for (int i = 1; i < b.length -1; i++)
			{
				if (b[i] == 0x03)
					s += "<ETX>";
				else
					if (b[i] == 0x1c)
						s += "<FS>";
					else
						try
						{
							// Bytes that %c cannot print, such as negative values, fall back to
							// two hex digits.
							s += String.format("%c", b[i]);
						} 
						catch (Exception e) 
						{
							s += String.format("<%02x>", b[i]);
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
	 * Types with no case, such as an unknown one, pass without any check.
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
