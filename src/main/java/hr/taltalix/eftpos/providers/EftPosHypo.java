/*
 * Runs one card-terminal transaction at a time over an EftPosComm port on a background thread.
 * createTransaction resets the shared transaction and response objects. startTransaction opens the
 * port and starts TransactionThread, which discards stale input, sends the request frame, then
 * uses getRx to read two framed replies: type "11" acknowledges receipt and type "12" carries the
 * result. Frames run from STX to ETX and are followed by an XOR check byte; a frame with a bad
 * check byte is answered with NACK. The volatile thread field marks the device as busy, and
 * callers read the outcome from the response's return code: 99 after creation, 5 while running, 0
 * on success, 4 on reply timeouts and 1 on other failures.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EftPosHypo implements EftPos {

	/**
	 * Logs under the EftPos interface's name, so this class writes to the shared EftPos logger.
	 */
	private Logger logger = Logger.getLogger(EftPos.class.getName());
	/**
	 * Protocol control bytes: ACK and NACK answer a frame, STX and ETX bracket a frame's text, and
	 * FS is the ASCII field separator.
	 */
	private static final int ACK = 0x06;
	private static final int NACK = 0x15;
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int FS = 0x1C;

	/**
	 * Whole seconds, set only through setPosTimeOut; getRx unboxes it for its deadline, so it must
	 * be set before a transaction reaches that point.
	 */
	protected Long posTimeOut; // sec
	protected EftPosComm commPort;

	/**
	 * Reused across transactions and shared between the calling thread and the worker thread.
	 */
	protected TransactionHypo transaction = null;
	protected ResponseHypo response = null;
	/**
	 * Non-null while a worker runs; createTransaction, startTransaction, setComm and setPosTimeOut
	 * refuse to work while it is set, and the worker clears it on its handled exits.
	 */
	private volatile Thread thread = null;

	// ///////////////////////////////////////////////////
	// ///////////// THREAD
	// ///////////////////////////////////////////////////
	private class TransactionThread extends Thread {

		/**
		 * Obtained in run and then used by getRx.
		 */
		private OutputStream os = null;
		private InputStream is = null;
		
		/**
		 * Renders bytes as readable log text, with control bytes as tags and the byte after ETX as
		 * its check value; e.g. 02 41 03 42 becomes "<STX>A<ETX><LCR=42>". The ETX test comes
		 * first, so a check byte that equals a control code still shows as LCR.
		 */
		private String byteToHex(byte [] b)
		{
			String log = "";
			byte prevByte = 0x00;

			for(int i = 0; i < b.length; i++)
			{
				if(prevByte == ETX)
					log += String.format("<LCR=%02X>",b[i]);
				else if(b[i] == STX)
					log += "<STX>";
				else if(b[i] == ETX)
					log += "<ETX>";
				else if(b[i] == ACK)
					log += "<ACK>";
				else if(b[i] == NACK)
					log += "<NACK>";
				else if(b[i] == FS)
					log += "<FS>";
				else
					try {
						log += String.format("%c",b[i]);
					} catch (Exception e) {
						// If formatting the byte as a character fails, it is shown as two
						// lowercase hex digits instead.
						log += String.format("<%02x>",b[i]);
					}
				prevByte = b[i];
			}
			return log;
		}

		/**
		 * Reads one framed reply whose message ID and type must match the arguments, using a
		 * single deadline of posTimeOut seconds for all attempts. It returns true on success; on
		 * failure it sets the return code and error text on the shared response and returns false.
		 */
		private boolean getRx(String messageID, String messageType) throws IOException, InterruptedException
		{
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			long timeout = System.currentTimeMillis() + (posTimeOut*1000);
			byte [] b = null;
			boolean bAck = false;
			int ch;
			
			// Up to three receive attempts; bytes that arrive before STX are only logged and then
			// dropped.
			for(int n = 0; n < 3; n++)
			{
				rx.reset();
				ch = -1;
				while(timeout > System.currentTimeMillis())
				{
					sleep(1);
					ch = is.read();
					if(ch == STX) break;
					if(-1 != ch) rx.write(ch);
				}
			
				if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );

				// Reaching the deadline without STX, ETX or a check byte ends with return code 4
				// and no retry.
				if(ch != STX)
				{
					logger.warning("EFT POS HYPO: Nije primljen odgovor na transkaciju (STX), isteklo je vrijeme (" + posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (STX)");
					return false;
				}
				// The buffer restarts with STX at index 0 so the check loop can skip it.
				rx.reset();
				rx.write(ch);

				// receive text
				ch = -1;
				while(timeout > System.currentTimeMillis())
				{
					sleep(1);
					ch = is.read();
					if(ch != -1) rx.write(ch);
					if(ch == ETX) break;
				}

				if(ch != ETX)
				{
					if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );
					logger.warning("EFT POS HYPO: Nije primljen odgovor na transkaciju (ETX), isteklo je vrijeme (" + posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (ETX)");
					return false;
				}

				// receive LCR
				ch = -1;
				while(timeout > System.currentTimeMillis())
				{
					sleep(1);
					ch = is.read();
					if(ch != -1)
					{
						rx.write(ch);
						break;
					}
				}

				if(ch == -1)
				{
					if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );
					logger.warning("EFT POS HYPO: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme (" + posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (LCR)");
					return false;
				}

				// verify
				if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );
				b = rx.toByteArray();
				byte lcr = 0;
				// XOR of every byte after STX up to and including ETX. E.g. STX 'A'(0x41)
				// ETX(0x03) gives 0x41^0x03 = 0x42, which must match the final byte.
				for(int i = 1; i < (b.length-1); i++) lcr ^= b[i];
				if(lcr == b[b.length-1])
				{
					try
					{
						// A reply that fails to parse is NACKed and the loop waits for a resend.
						// If all 3 attempts fail, the return code is 1.
						getResponse().parse(b);
					}
					catch(EftPosInvalidDataException | NumberFormatException e)
					{
						logger.warning("EFT POS HYPO: Primljen je neispravan odgovor - " + e.getMessage());
						getResponse().setErrorText("Primljen je neispravan odgovor");
						logger.finest("TX: <NACK>");
						os.write(NACK);
						os.flush();
						b = null;
						continue;
					}

					// A reply that parses but has the wrong message ID or type ends the call at
					// once with code 1, without NACK or retry.
					if(! messageID.equalsIgnoreCase(getResponse().getMessageID()))
					{
						logger.info("EFT POS HYPO: Primljena je neispravna potvrda transakcije #1");
						logger.fine(getTransactionResponse().toString());
						getResponse().setReturnCode(1);
						getResponse().setErrorText(getTransactionResponse().getErrorText());
						return false;
					}
					if(! messageType.equalsIgnoreCase(getResponse().getMessageType()))
					{
						logger.info("EFT POS HYPO: Primljena je neispravna potvrda transakcije #2");
						logger.fine(getTransactionResponse().toString());
						getResponse().setReturnCode(1);
						getResponse().setErrorText(getTransactionResponse().getErrorText());
						return false;
					}
					bAck = true;
					break;
				}
				else
				{
					// A check-byte mismatch is NACKed and the next attempt waits for the device to
					// resend within the same deadline.
					logger.warning("EFT POS HYPO: Nije primljen ispravan odgovor na transakciju (LCR)");
					logger.finest("TX: <NACK>");
					os.write(NACK);
					os.flush();
					b = null;
					getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
				}
			}

			// Reached when all three attempts failed the parse or the check.
			if(! bAck)
			{
				getResponse().setReturnCode(1);
				return false;
			}

			// A type "11" receipt reply is answered with a bare ACK byte.
			if(getResponse().getMessageType().equalsIgnoreCase("11"))
			{
				logger.finest("TX: <ACK>");
				os.write(ACK);
				os.flush();
				return true;
			}

			// Any other reply (the "12" result) is answered with an ack frame built by the
			// transaction, which the device must ACK. A NACK resends it, up to three times; a
			// timeout or any other byte fails.
			for(int n = 0; n < 3; n++)
			{
				try
				{
					b = getTransaction().getAckBytes();
				}
				catch(EftPosInvalidDataException e)
				{
					logger.info("EFT POS HYPO: Neuspjelo slanje potvrde");
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());
					return false;
				}

				logger.finest("TX: " + byteToHex(b));
				os.write(b);
				os.flush();
				ch = -1;

				rx.reset();
				while(timeout > System.currentTimeMillis())
				{
					sleep(1);
					ch = is.read();
					if(ch != -1) rx.write(ch);
					if(ch == ACK || ch == NACK) break;
				}

				if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );
				if(ch == ACK) return true;

				if(ch != NACK)
				{
					logger.info("EFT POS HYPO: Primljena je neispravna potvrda transakcije #3");
					getResponse().setReturnCode(1);
					getResponse().setErrorText(getTransactionResponse().getErrorText());
					return false;
				}
			}

			logger.info("EFT POS HYPO: Primljena je neispravna potvrda transakcije #4");
			getResponse().setReturnCode(1);
			getResponse().setErrorText(getTransactionResponse().getErrorText());
			return false;
		}

		@Override
		public void run() {
			byte [] toSend = null;
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			long timeout = 0;
			int ch;

			logger.info("EFT POS HYPO, COM PORT " + commPort.toString() + ": Pokrenuta je transakcija");
			logger.fine(getTransaction().toString());
			// Assigns a fresh request ID, replacing the one set in startTransaction, and copies it
			// to the response.
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID(getTransaction().getRequestID());

			// DEBUG
			if(getDebug() && getTransaction().getTransactionType() == Transaction.PURCHASE)
			{
				// In debug mode a PURCHASE never touches the streams. After 5 seconds a canned
				// response built by the transaction is parsed and reported as success. toByteArray
				// still runs, so invalid fields end in the catch with code 1.
				try {
					toSend = getTransaction().toByteArray();

					sleep(5000); // 5 sec

					try { getResponse().parse(getTransaction().createDebugResponse());  } 
					catch(EftPosInvalidDataException e)
				{
					logger.warning("EFT POS HYPO: Primljen je neispravan odgovor - " + e.getMessage());
					logger.finest("TX: <NACK>");
					getTransaction().setRequestID(null);
					// Rethrown so the outer catch sets code 1 and cleans up.
					throw e;
				}

					getResponse().setReturnCode(0);
					logger.info("EFT POS HYPO: Primljen je DEBUG odgovor na transakciju");
					logger.fine(getResponse().toString());
					logger.info("EFT POS HYPO: Transakcija je potvrđena");
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;

				} catch (Exception e) {
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}
			}


			try {
				os = commPort.getOutputStream();
				is = commPort.getInputStream();

				// receive unknown data
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);
				// Discards bytes left over from earlier exchanges so they are not read as part of
				// the reply. The loop stops at the first read that returns -1 under the 10 ms read
				// timeout.
				ch = 0;

				while(ch != -1)
				{
					sleep(1);
					ch = is.read();
					if(-1 != ch) rx.write(ch);
				}
				
				if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );

				try {
					toSend = getTransaction().toByteArray();
				} catch (Exception e) {
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				// send transaction
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);
				ch = -1;
				// Up to three sends, each waiting one second for ACK or NACK; a NACK or silence
				// leads to a resend.
				for(int i = 0; i < 3; i++)
				{
					logger.finest("TX("+(i+1)+".): " + getTransaction().toHexString());
					os.write(toSend);
					os.flush();

					// recv ack|nack
					timeout = System.currentTimeMillis() + 1000;
					ch = -1;
					rx.reset();
					while(timeout > System.currentTimeMillis())
					{
						sleep(1);
						ch = is.read();
						if(ch != -1) rx.write(ch);
						if(ch == ACK || ch == NACK) break;
					}

					if(rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()) );
					if(ch == ACK) break;
				}

				if(ch != ACK)
				{
					logger.warning("Transakcija nije uspjela, nije primljena potvrda slanja");
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljena potvrda slanja");
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				// Both replies must carry this transaction's message ID; the first confirms
				// receipt and the second holds the result.
				if(! getRx(getTransaction().getMessageID(), "11"))
				{
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}
				logger.info("EFT POS HYPO: Primljena je potvrda slanja transakcije");
				logger.fine(getResponse().toString());

				if(! getRx(getTransaction().getMessageID(), "12") /*get transaction result*/)
				{
					commPort.close();
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				logger.info("EFT POS HYPO: Primljen je odgovor na transakciju");
				logger.fine(getResponse().toString());

				// Only a numeric code equal to zero counts as approval. E.g. "00" parses to 0 and
				// succeeds; "05" or a non-numeric value ends with code 1 and keeps the device's
				// error text.
				int errorCode = -1;
				try { errorCode = Integer.parseInt(getResponse().getErrorCode()); }
				catch(NumberFormatException e)
				{
					logger.warning("EFT POS HYPO: Transakcija nije potvrđena - " + getResponse().getErrorText());
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(getResponse().getErrorText());
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				if(errorCode != 0)
				{
					logger.warning("EFT POS HYPO: Transakcija nije potvrđena - " + getResponse().getErrorText());
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(getResponse().getErrorText());
					thread = null;
					getTransaction().setRequestID(null);
					return;
				}

				getResponse().setReturnCode(0);
				logger.info("EFT POS HYPO: Transakcija je potvrđena");
			} 
			catch (IOException e) 
			{
				// I/O failures on the streams report "#1", while comm-layer failures report "#2".
				logger.warning("EFT POS HYPO: Greška u komunikaciji (#1): " + e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#1)");
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}
			catch (EftPosCommException e)
			{
				logger.warning("EFT POS HYPO: Greška u komunikaciji (#2): " + e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#2)");
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}
			catch (InterruptedException e) 
			{
				// stopTransaction interrupts the worker. The sleep(1) in each read loop then
				// throws, so the run ends here soon after.
				logger.info("EFT POS HYPO: Transakcija je prekinuta");
				commPort.close();
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Prekinuto je slanje transakcije");
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}

			// Success path cleanup; the port is closed before the busy field is cleared.
			commPort.close();
			thread = null;
			getTransaction().setRequestID(null);
		}
	}

	// ///////////////////////////////////////////////////
	// ///////////// CONSTRUCTOR
	// ///////////////////////////////////////////////////
	public EftPosHypo(EftPosComm commPort)
	{
		// thread is still null during construction, so setComm does not throw here; the catch only
		// reassigns the parameter.
		try {
			setComm(commPort);
		} catch (EftPosThreadException e) {
			commPort = null;
		}
	}

	// ///////////////////////////////////////////////////
	// ///////////// PUBLIC INTERFACE (EftPos)
	// ///////////////////////////////////////////////////

	@Override
	public Transaction createTransaction(int transactionType) throws EftPosThreadException, EftPosInvalidDataException {
		// Refuses while a worker runs. Otherwise one TransactionHypo is created or reused, its
		// fields and request ID are cleared, and the response is reset to code 99.
		if(thread != null) { 
			logger.warning("EFT POS HYPO: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet..."); 
		}

		if(transaction == null)
			transaction = new TransactionHypo(transactionType);
		else
			transaction.setTransactionType(transactionType);

		transaction.clear();
		transaction.setRequestID(null);

		getResponse().setReturnCode(99);
		getResponse().clear();
		getResponse().setRequestID(null);

		return transaction;
	}

	@Override
	public void startTransaction() throws EftPosThreadException,
	EftPosCommException, EftPosInvalidDataException {
		// Fields are validated before the busy check and before the port is opened.
		transaction.checkFields();

		if(thread != null) { 
			logger.warning("EFT POS HYPO: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet..."); 
		}

		// commPort
		try {
			// An open failure is logged and rethrown; in that case no thread is created and the
			// response keeps its earlier state.
			commPort.open();
		} catch (EftPosCommException e) {
			logger.warning("EFT POS HYPO: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			throw e;
		}
		
		// start
		try
		{
			getResponse().clear();
			// The thread field is set before start, so the device reads as busy once it is
			// assigned; code 5 marks the transaction as running.
			getResponse().setReturnCode(5);
			thread = new TransactionThread();
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID(getTransaction().getRequestID());
			thread.start();
		}
		catch(Exception e)
		{
			// If creating or starting the thread fails, both request IDs are cleared and the cause
			// is rethrown as a thread exception.
			logger.warning("EFT POS HYPO: Nije uspjelo pokretanje transakcije - " + e.getMessage());
			getTransaction().setRequestID(null);
			getResponse().setRequestID(null);
			throw new EftPosThreadException(e.getMessage());
		}
	}

	@Override
	public void stopTransaction() throws EftPosThreadException {
		// Local copy, because the worker may set the field to null concurrently.
		Thread current = thread;
		if(current == null) 
		{ 
			logger.warning("EFT POS HYPO: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
			throw new EftPosThreadException("Transakcija nije pokrenuta"); 
		}
		current.interrupt();
	}

	@Override
	public Response getTransactionResponse() {
		// Created lazily on first use; the same object is shared by the caller and the worker.
		if(response == null) response = new ResponseHypo();
		synchronized (response) {
			return response;
		}
	}

	@Override
	public Transaction getCurrentTransaction() {
		return getTransaction();
	}

	private ResponseHypo getResponse()
	{
		return (ResponseHypo) getTransactionResponse();
	}

	private TransactionHypo getTransaction()
	{
		// Null until the first createTransaction call.
		if(transaction == null) return null;
		synchronized (transaction) {
			return transaction;
		}
	}

	@Override
	public void setComm(EftPosComm comm) throws EftPosThreadException
	{
		if(thread != null) throw new EftPosThreadException("EftPos je zauzet...");
		commPort = comm;
	}

	@Override
	public void setPosTimeOut(TimeUnit unit, long value) throws EftPosThreadException {
		if(thread != null) throw new EftPosThreadException("EftPos je zauzet...");
		// TimeUnit.convert truncates, so 1500 ms becomes 1 second and 999 ms becomes 0.
		posTimeOut = TimeUnit.SECONDS.convert(value, unit);
	}
	
	/**
	 * Read by the worker thread through the synchronized accessors below.
	 */
	private boolean debug = false;
	
	public synchronized void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public synchronized boolean getDebug()
	{
		return(this.debug);
	}
}
