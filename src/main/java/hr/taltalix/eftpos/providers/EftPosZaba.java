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

public class EftPosZaba implements EftPos {
	private Logger logger = Logger.getLogger(EftPos.class.getName());

	// kontrolni znakovi
	private static final int ACK  = 0x06; // ASCII 6
	private static final int NACK = 0x15; // ASCII 21
	private static final int STX  = 0x02; // ASCII 2
	private static final int ETX  = 0x03; // ASCII 3
	private boolean debug = false;

	
	/** Timeout wait for POS response, in seconds */
	protected Long posTimeOut;
	
	/** Port za komunikaciju sa POS uređajem*/
	protected EftPosComm commPort;

	/** Transkacija */
	protected TransactionZaba transaction = null;
	
	/** Odgovor od POS uređaja */
	protected ResponseZaba response = null;
	
	/** Procedura koja komunicira sa POS terminalom */
	private volatile Thread thread = null;
	
	/** transaction ID zadnje transakcije */
	private String lastTransactionID = null;
	
	
	/** Procedura koja komunicira sa POS terminalom */
	private class TransactionThread extends Thread {
		private OutputStream os = null;
		private InputStream is = null;
		
		/** Pretvara niz bajtova u čitljiv zapis za log */
		private String byteToHex(byte[] b) {
			String log = "";

			byte prevByte = 0x00; 
			for (int i = 0; i<b.length; i++) {
				// The byte after ETX is the LCR, which can be any value, so it is always logged as
				// hex and never decoded as a control character.
				if (prevByte == ETX) {
					log += String.format("<LCR=%02X>", b[i]);
				} else {
					if (b[i] == STX) {
						log += "<STX>";
					} else {
						if (b[i] == ETX) {
							log += "<ETX>";
						} else {
							if (b[i] == ACK) {
								log += "<ACK>";
							} else {
								if (b[i] == NACK) {
									log += "<NACK>";
								} else {
									// 31 is the ASCII unit separator and 28 is the file separator.
									if (b[i] == 31) {
										log += "<US>";
									} else {
										if (b[i] == 28) {
											log += "<FS>";
										} else {
											try {
												// A negative byte is not a valid code point, so it
												// is logged as hex. For example, 0xC8 is -56 and is
												// logged as <c8>.
												log += String.format("%c", b[i]);												
											} catch (Exception e) {
												log += String.format("<%02x>", b[i]);
											}
										}
									}
								}
							}
						}
					}
				}
				prevByte = b[i];
			}

			return log;
		}

		
		private byte[] getAuthorizationResponse() throws IOException, InterruptedException  {
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			// One deadline covers all three attempts and every phase of each attempt, so a NACK
			// retry gets no extra time. Each call of this method starts a new full posTimeOut.
			// posTimeOut must be set through setPosTimeOut before a transaction runs.
			long timeout = System.currentTimeMillis() + posTimeOut * 1000;
			byte b[] = null;
			
			// Only an LCR mismatch repeats the loop. A timeout in any phase returns null with
			// return code 4. After three bad frames b is null, no ACK is sent, and null is
			// returned with return code 1.
			for (int n = 0; n < 3; n++) { // 3 puta pokušaj uzeti odgovor od POS-a			
				int ch = -1;

				// Čekaj početak paketa
				rx.reset(); 
				while (timeout > System.currentTimeMillis()) { // čekaj informacije
					sleep(1);
					ch = is.read();
					if (ch == STX) break;
					// Bytes before STX are kept only for the log and are then discarded.
					if (-1 != ch) rx.write(ch);
				}
				if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));

				if (ch != STX) {
					logger.warning("EFT POS ZABA: Nije primljen odgovor na transkaciju (STX), isteklo je vrijeme ("+posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (STX)");
					return null;		
				}

				// Čekaj ETX
				rx.reset(); 
				// STX stays at index 0 so the LCR loop can start at index 1.
				rx.write(ch);
				ch = -1;
				while (timeout > System.currentTimeMillis()) { // čekaj informacije
					sleep(1);
					ch = is.read();
					if (ch != -1) rx.write(ch);
					if (ch == ETX) break;
				}
				if (ch != ETX) {
					if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));
					logger.warning("EFT POS ZABA: Nije primljen odgovor na transkaciju (ETX), isteklo je vrijeme ("+posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (ETX)");
					return null;		
				}

				// Čekaj LCR
				ch = -1;
				while (timeout > System.currentTimeMillis()) { // čekaj informacije
					sleep(1);
					ch = is.read();
					if (ch != -1) {
						rx.write(ch);
						break;
					}
				}
				if (ch == -1) {
					if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));
					logger.warning("EFT POS ZABA: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme ("+posTimeOut + " sec)");
					getResponse().setReturnCode(4);
					getResponse().setErrorText("Nije primljen odgovor (LCR)");
					return null;		
				}

				// Primljen je cijeli paket, provjeri LCR
				if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));
				b = rx.toByteArray();
				
				byte lcr = 0;
				// LCR is the XOR of every byte after STX up to and including ETX. b[0] is the STX
				// kept above and the last byte is the received LCR, so both are skipped.
				// Example: STX 0x41 ETX gives 0x41 ^ 0x03 = 0x42.
				for (int i = 1; i < b.length-1; i++) lcr ^= b[i];

				if (lcr == b[b.length - 1]) break; // sve je u redu

				logger.warning("EFT POS ZABA:Nije primljen ispravan odgovor na transakciju (LCR)");
				logger.finest("TX: <NACK>");
				os.write(NACK);
				os.flush();
				b = null;
				// petlja se ponavlja
				getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
			}
			
			if (b != null) {
				logger.finest("TX: <ACK>");
				os.write(ACK);
				os.flush();
			} else {
				getResponse().setReturnCode(1);
			}
			
			return b;
		}
	  	
		@Override	
		public void run() {
			long timeout = 0;
			int ch;
			byte b[] = null;
			byte toSend[] = null;
			ByteArrayOutputStream rx = new ByteArrayOutputStream();
			
			logger.info("EFT POS ZABA, COM PORT "+commPort.toString()+": Pokrenuta je transakcija");
			logger.fine(getTransaction().toString());
			
			// In debug mode, a purchase never touches the port streams. It waits 5 s and
			// parses a generated response instead.
			if (getDebug() && (getTransaction().getTransactionType() == Transaction.PURCHASE)) {
				try {
					toSend = getTransaction().toByteArray();

					sleep(5000);

					try {
						getResponse().parse(getTransaction().createDebugResponse());
					} catch (EftPosInvalidDataException e) {
						logger.warning("EFT POS ZABA: Primljen je neispravan odgovor - "+e.getMessage());
						logger.finest("TX: <NACK>");
						getTransaction().setRequestID(null);
						throw e;
					}
					getResponse().setReturnCode(0);
					setLastTransactionID(getResponse().getTransactionID());
					logger.info("EFT POS ZABA: Primljen je DEBUG odgovor na transakciju " + getLastTransactionID());
					logger.fine(getResponse().toString());
					logger.info("EFT POS ZABA: Transakcija je potvrđena");
										
					// zatvori COM port - prekini dretvu
					commPort.close();
					// thread = null marks the device as free. Every exit path must clear it and
					// the request ID, or createTransaction, startTransaction and setComm keep
					// throwing the busy exception.
					thread = null;
					getTransaction().setRequestID(null);
					return;
				} catch (Exception e) {
					// zatvori COM port - prekini dretvu
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());					
					thread = null;
					getTransaction().setRequestID(null);
					// komunikacija je završila - prekini dretvu
					return;
				}
			}
			
			try {
				os = commPort.getOutputStream();
				is = commPort.getInputStream();

				// prolazi kroz is dok ne bude prazno
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10); 
				ch = 0;
				while (ch != -1) {
					sleep(1);
					ch = is.read(); // pročitati sve
					if (-1 != ch) rx.write(ch);
				}
				if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));

				// pripremi podatke transakcije za slanje
				try {
					toSend = getTransaction().toByteArray();
				} catch (Exception e) {
					// zatvori COM port - prekini dretvu
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText(e.getMessage());					
					thread = null;
					getTransaction().setRequestID(null);
					// komunikacija je završila - prekini dretvu
					return;
				}

				
				commPort.setReadTimeout(TimeUnit.MILLISECONDS, 10);
				// Slanje se ponavlja do 3 puta, za svaku iteraciju je postavljen timeout od 2 sekunde 
				ch = -1;
				// Each send waits up to 2 s for a reply. A NACK ends the wait early and the frame
				// is resent. Only an ACK stops the loop.
				for (int i = 0; i < 3; i++) {
					logger.finest("TX("+(i+1)+".): "+getTransaction().toHexString());
					os.write(toSend);
					os.flush();
					timeout = System.currentTimeMillis() + 2000;
	
					ch = -1;
					rx.reset();
					while (timeout > System.currentTimeMillis()) { // čekaj informacije o potvrdi transkacije
						sleep(1);
						ch = is.read();
						if (ch != -1) rx.write(ch);
						if (ch == ACK) break;
						if (ch == NACK) break;
					}

					if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));
					
					if (ch == ACK) break; // ako dobio ACK, prekini petlju
				}

				if (ch != ACK) {
					logger.warning("EFT POS ZABA:Transakcija nije uspjela, nije primljena potvrda slanja");
					// zatvori COM port - prekini dretvu
					commPort.close();
					getResponse().setReturnCode(1);
					getResponse().setErrorText("Nije primljena potvrda slanja");					
					thread = null;
					getTransaction().setRequestID(null);
					// komunikacija je završila - prekini dretvu
					return;
				}
				
				// čekaj odgovor POS-a na transakciju
				b = getAuthorizationResponse();
				try {
					getResponse().parse(b);
				} catch (Exception e) {
					logger.warning("EFT POS ZABA:Primljen je neispravan odgovor - "+e.getMessage());
					// zatvori COM port - prekini dretvu
					commPort.close();					
					// b is null when no reply came, and the code is already set
					if (b != null) {
						getResponse().setReturnCode(1);
						getResponse().setErrorText("Primljen je neispravan odgovor");
					}
					thread = null;
					getTransaction().setRequestID(null);
					// komunikacija je završila - prekini dretvu
					return;
				}
				// The last transaction ID is updated from every parsed response, even one that is
				// not confirmed. The storno check in startTransaction compares against it.
				setLastTransactionID(getResponse().getTransactionID());
				logger.info("EFT POS ZABA: Primljen je odgovor na transakciju " + getLastTransactionID());
				logger.fine(getResponse().toString());

				String posReturnCode = getResponse().getErrorCode();
				// These codes mean the terminal is waiting for operator input. Return code 3 shows
				// the caller this pending state while a second response frame is awaited with a
				// fresh posTimeOut.
				if (posReturnCode.equals("14") || posReturnCode.equals("100")) { // 14=autorizacija, 100=popust
					getResponse().setReturnCode(3);
					if (posReturnCode.equals("14")) {
						// potrebna je autorizacija - operater unosi autorizacijsku šifru na POS-u
						logger.info("EFT POS ZABA: Čeka se unos autorizacije na eft-pos terminalu");
						getResponse().setErrorText("Nazovite banku,pa unesite autorizaciju na POS terminalu");
					} else {
						logger.info("EFT POS ZABA: Čeka se unos iznosa popusta na eft-pos terminalu");
						getResponse().setErrorText("POS terminal čeka na iznos popusta");
					}
					b = getAuthorizationResponse();
					try {
						getResponse().parse(b);
					} catch (Exception e) {
						logger.warning("EFT POS ZABA: Primljen je neispravan odgovor - "+e.getMessage());
						// zatvori COM port - prekini dretvu
						commPort.close();					
						// b is null when no reply came, and the code is already set
						if (b != null) {
							getResponse().setReturnCode(1);
							getResponse().setErrorText("Primljen je neispravan odgovor");
						}
						thread = null;
						getTransaction().setRequestID(null);
						// komunikacija je završila - prekini dretvu
						return;
					}
					setLastTransactionID(getResponse().getTransactionID());
					posReturnCode = getResponse().getErrorCode();
				}

				// "10" means the terminal accepted the transaction. Return code 0 is set only
				// after the final ACK arrives within 3 s.
				if (posReturnCode.equals("10")) {
					// POS uređaj je primio transakciju
					setLastTransactionID(getResponse().getTransactionID());
					ch = -1;
					timeout = System.currentTimeMillis() + 3000;
					rx.reset();
					while (timeout > System.currentTimeMillis()) { // čekaj informacije
						ch = is.read();
						if (ch != -1) rx.write(ch);
						if (ch == ACK) break;
					}
					if (rx.size() > 0) logger.finest("RX: " + byteToHex(rx.toByteArray()));

					if (ch == ACK) {
						// Transakcija je uspješno završena
						getResponse().setReturnCode(0);
						logger.info("EFT POS ZABA: Transakcija je potvrđena " + getLastTransactionID());
					} else {
						// potvrde transakcije nije bilo
						logger.warning("EFT POS ZABA: Nije primljena konačna potvrda (ACK) transkacije");

						// zatvori COM port - prekini dretvu
						commPort.close();
						getResponse().setReturnCode(1);
						getResponse().setErrorText("Nije primljena potvrda transakcije");					
						thread = null;
						getTransaction().setRequestID(null);
						// komunikacija je završila - prekini dretvu
						return;
					}
				} else {
					logger.warning("EFT POS ZABA: Transakcija nije potvrđena -  "+getResponse().getErrorText());
					// zatvori COM port - prekini dretvu
					commPort.close();					
					getResponse().setReturnCode(1);
					getResponse().setErrorText(getResponse().getErrorText());					
					thread = null;
					getTransaction().setRequestID(null);
					// komunikacija je završila - prekini dretvu
					return;
				} 
			} catch (IOException e) {
				logger.warning("EFT POS ZABA: Greška u komunikaciji (#1): "+e.getMessage());
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Greška u komunikaciji (#1)");
				// zatvori COM port - prekini dretvu
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			} catch (EftPosCommException e) {
				logger.warning("EFT POS ZABA: Greška u komunikaciji (#2): "+e.getMessage());
				getResponse().setReturnCode(1);				
				getResponse().setErrorText("Greška u komunikaciji (#2)");
				// zatvori COM port - prekini dretvu
				commPort.close();
				thread = null;
				getTransaction().setRequestID(null);
				return;
			} catch (InterruptedException e) {
				logger.info("EFT POS ZABA: Transakcija je prekinuta");
				// zatvori COM port - prekini dretvu
				commPort.close();
				getResponse().setReturnCode(1);
				getResponse().setErrorText("Prekinuto je slanje transakcije");
				thread = null;
				getTransaction().setRequestID(null);
				return;
			}

			// komunikacija je završila - prekini dretvu
			commPort.close();
			getTransaction().setRequestID(null);
			thread = null;
			
		}
	}
	
	
	/**
	 * Konstruktor za klasu
	 * @param commPort - port preko kojeg se komunicira sa EftPOS-om
	 */
	public EftPosZaba(EftPosComm commPort) {
		try {
			setComm(commPort);
		} catch (EftPosThreadException e) {
			commPort = null;
		}
	}

	/**
	 * Kreira transakciju tipa transactionType
	 * @return Transaction - bazna komponenta transakcije
	 * @throws EftPosInvalidDataException
	 */
	@Override
	public Transaction createTransaction(int transactionType)
			throws EftPosInvalidDataException, EftPosThreadException {
		if (thread != null) {
			logger.warning("EFT POS ZABA: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		
		// The transaction object is reused between runs. clear() resets its fields.
		if (this.transaction == null) {
			transaction = new TransactionZaba(transactionType);
		} else {
			transaction.setTransactionType(transactionType);
		}
		
		transaction.clear();
		transaction.setRequestID(null);
		// A fresh response gets return code 99 until startTransaction sets 5.
		getResponse().setRequestID(null);
		getResponse().setReturnCode(99);
		getResponse().clear();
		
        return this.transaction;
	}

	/**
	 * Vraća odgovor od POS uređaja
	 * @return Response - odgovor od POS uređaja
	 */
	@Override
	public Response getTransactionResponse() {
		if (this.response == null) {
			this.response = new ResponseZaba();
		}
		
		synchronized (this.response) {
			return response;
		}
	}
	

	/**
	 * Pokreće dretvu za komunikaciju sa POS uređajem
	 * @throws EftPosThreadException
	 * @throws EftPosInvalidDataException 
	 */
	@Override
	public void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException {
		transaction.checkFields();
		
		if (thread != null) {
			logger.warning("EFT POS ZABA: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
			throw new EftPosThreadException("EftPos je zauzet...");
		}

		// ukoliko se radi o storno transakciji - provjeriti da li se radi o zadnji transakciji
		if (transaction.getTransactionType() == Transaction.VOID) {
			if (getLastTransactionID() == null) {
				logger.warning("EFT POS ZABA: Transakciju "+transaction.getTransactionID()+" nije moguće poništiti, nema podataka o zadnjoj transakciji");
				throw new EftPosInvalidDataException("Transakciju "+transaction.getTransactionID()+" nije moguće poništiti ");				
			} else {
				if (!transaction.getTransactionID().equalsIgnoreCase(getLastTransactionID())) {
					logger.warning("EFT POS ZABA: Transakciju "+transaction.getTransactionID()+" nije moguće poništiti, zadnja transakcija je "+getLastTransactionID());
					throw new EftPosInvalidDataException("Transakciju "+transaction.getTransactionID()+" nije moguće poništiti - nije zadnja transakcija ");
				}
			}
		}

		// The port is opened here, and the worker thread closes it on every exit path.
		try {
			commPort.open();
		} catch (EftPosCommException e) {
			logger.warning("EFT POS ZABA: Nije uspjelo pokretanje transakcije - "+e.getMessage());
			throw e;
		}
		
		try {
			getResponse().clear();
			getResponse().setReturnCode(5);
			thread = new TransactionThread();
			// The request ID is set before start() so the response carries the same ID while the
			// thread runs. If starting fails, both IDs are cleared again.
			getTransaction().setRequestID(UUID.randomUUID());
			getResponse().setRequestID(getTransaction().getRequestID());
			thread.start();
		} catch (Exception e) {
			getTransaction().setRequestID(null);
			getResponse().setRequestID(null);
			logger.warning("EFT POS ZABA: Nije uspjelo pokretanje transakcije - "+e.getMessage());
            throw new EftPosThreadException(e.getMessage());	
		}
	}

	/**
	 * Zaustavlja dretvu za komunikaciju sa POS uređajem
	 * @throws EftPosThreadException
	 */
	@Override
	public void stopTransaction() throws EftPosThreadException {
		Thread current = thread;
		if (current == null) {
			logger.warning("EFT POS ZABA: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
			throw new EftPosThreadException("Transakcija nije pokrenuta");
		}
		current.interrupt();
	}
	
	/**
	 * Postavlja komunikacijski port kojim je spojen POS uređaj
	 * @param comm - komunikacijski port kojim je spojen POS uređaj
     * @throws EftPosThreadException 
	 */
	@Override
	public void setComm(EftPosComm comm) throws EftPosThreadException {
		if (thread != null) {
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		this.commPort = comm;
	}

	/**
	 * Postavlja timeout za POS uređaj (vrijeme čekanja nakon kojeg se smatra
	 * da je POS neispravan/ugašen), pohranjuje se u sekundama
	 * @param unit - jedinica vremenskog razdoblja
	 * @param value - duljina vremenskog razdoblja
     * @throws EftPosThreadException 
	 */
	@Override
	public void setPosTimeOut(TimeUnit unit, long value) throws EftPosThreadException {
		if (thread != null) {
			throw new EftPosThreadException("EftPos je zauzet...");
		}
		// TimeUnit.convert truncates, so 1500 ms becomes 1 s. Any value under one second becomes
		// 0, which makes every wait end at once.
		this.posTimeOut = TimeUnit.SECONDS.convert(value, unit);
	}

	/**
	 * Vraća trenutnu transakciju
	 * @return Transaction - trenutna transakcija
	 */
	@Override
	public Transaction getCurrentTransaction() {
		return getTransaction();
	}

	/**
	 * privatna verzija getResponse() - bez provjere
	 * @return ResponseZaba
	 */
	private ResponseZaba getResponse() {
		return (ResponseZaba)getTransactionResponse();
	}

	/**
	 * privatna verzija getTransaction() - bez provjere
	 * @return TransactionZaba
	 */
	private TransactionZaba getTransaction() {
		if (this.transaction == null) return null;
		synchronized (this.transaction) {
			return transaction;
		}
	}

	/**
	 * Thread safe provjera zadnjeg transaction ID-a
	 * @return String - zadnji transaction ID
	 */
	private synchronized String getLastTransactionID() {
		return lastTransactionID;
	}

	/**
	 * Thread safe postavljanje zadnjeg transaction ID-a
	 * @param lastTransactionID - zadnji transaction ID
	 */
	private synchronized void setLastTransactionID(String lastTransactionID) {
		this.lastTransactionID = lastTransactionID;
	}

	@Override
	public synchronized void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public synchronized boolean getDebug() {
		return this.debug;
	}

}
