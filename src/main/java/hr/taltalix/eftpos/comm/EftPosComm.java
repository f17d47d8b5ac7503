package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Sučelje za klase komunikacijskog prilagodnika
 *
 */
public interface EftPosComm {

	/**
	 * Poziv za kreiranje komunikacijskog porta
	 * 
	 * @throws EftPosCommException
	 */
	void open() throws EftPosCommException;
	
	/**
	 * Poziv za zatvaranje komunikacijskog porta
	 */
	void close();
	
	/**
	 * Poziv za dohvat ulaznog toka
	 * 
	 * @return {@link InputStream}
	 * @throws EftPosCommException
	 */
	InputStream getInputStream() throws EftPosCommException;
	
	/**
	 * Poziv za dohvat izlaznog toka
	 * 
	 * @return {@link OutputStream}
	 * @throws EftPosCommException
	 */
	OutputStream getOutputStream() throws EftPosCommException;
	
	/**
	 * Definiranje vremena čekanja u komunikaciji
	 * 
	 * @param unit vremenska jedinica kao {@link TimeUnit}
	 * @param value brojčano definiranje vremena u odabranoj vremenskoj jedinici
	 * @throws EftPosCommException
	 */
	void setReadTimeout(TimeUnit unit, long value) throws EftPosCommException;
	
	/**
	 * Vraća pretvorbu u tekst "identifikatora" mjesta komunikacije (parametara priključka)
	 * 
	 * @return {@link String}
	 */
	String toString();
}
