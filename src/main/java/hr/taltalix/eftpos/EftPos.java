package hr.taltalix.eftpos;

import hr.taltalix.eftpos.comm.EftPosComm;

import java.util.concurrent.TimeUnit;

/**
 * Sučelje za klase EFT POS terminala (protokola)
 *
 */
public interface EftPos {

	/**
	 * Kreira (ili ponovno koristi) transakciju zadanog tipa
	 * 
	 * @param transactionType tip transakcije (npr. {@link Transaction#PURCHASE})
	 * @return {@link Transaction}
	 * @throws EftPosThreadException
	 * @throws EftPosInvalidDataException
	 */
	Transaction createTransaction(int transactionType) throws EftPosThreadException, EftPosInvalidDataException;

	/**
	 * Pokreće slanje transakcije; odgovor se prati kroz {@link #getTransactionResponse()}
	 * 
	 * @throws EftPosThreadException
	 * @throws EftPosCommException
	 * @throws EftPosInvalidDataException
	 */
	void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException;

	/**
	 * Prekida transakciju koja je u tijeku
	 * 
	 * @throws EftPosThreadException
	 */
	void stopTransaction() throws EftPosThreadException;

	/**
	 * @return odgovor EFT POS terminala kao {@link Response}
	 */
	Response getTransactionResponse();

	/**
	 * @return trenutna transakcija kao {@link Transaction}
	 */
	Transaction getCurrentTransaction();

	/**
	 * Postavlja komunikacijski prilagodnik
	 * 
	 * @param comm {@link EftPosComm}
	 * @throws EftPosThreadException
	 */
	void setComm(EftPosComm comm) throws EftPosThreadException;

	/**
	 * Postavlja vrijeme čekanja na odgovor terminala
	 * 
	 * @param unit vremenska jedinica kao {@link TimeUnit}
	 * @param value brojčano definiranje vremena u odabranoj vremenskoj jedinici
	 * @throws EftPosThreadException
	 */
	void setPosTimeOut(TimeUnit unit, long value) throws EftPosThreadException;

	/**
	 * Uključuje DEBUG način rada (ogledni odgovor bez slanja terminalu)
	 * 
	 * @param debug
	 */
	void setDebug(boolean debug);

	boolean getDebug();
}
