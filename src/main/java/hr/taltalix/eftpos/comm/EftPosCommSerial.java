package hr.taltalix.eftpos.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Klasa komunikacijskog prilagodnika za serijsku vezu.
 *
 * Koristi RXTX biblioteku.
 * 
 * @see http://rxtx.qbang.org/wiki/index.php/Main_Page
 */
public class EftPosCommSerial implements EftPosComm {
	
	/**
	 * Serijski port
	 */
	private SerialPort port;
	
	/**
	 * Objekt ID serijskog porta
	 */
	private CommPortIdentifier portId = null;

	/**
	 * brzina u baud-ima
	 */
	private int baudrate = 9600;
	
	/**
	 * broj podatkovnih bitova
	 */
	private int dataBits = SerialPort.DATABITS_8;
	
	/**
	 * broj stop bitova
	 */
	private int stopBits = SerialPort.STOPBITS_1;
	
	/**
	 * paritet
	 */
	private int parity = SerialPort.PARITY_NONE;
	
	/**
	 * kontrola tijeka
	 */
	private int flowcontrol = SerialPort.FLOWCONTROL_NONE;
	
	/**
	 * Prazni konstruktor
	 */
	public EftPosCommSerial() {
	}
	
	/**
	 * Osnovni konstruktor: preuzima imena za parametre komunikacije
	 * 
	 * @param portName naziv porta (npr "COM1")
	 * @param baudrate brojčana vrijednost
	 * @param dataBits broj podatkovnih bitova
	 * @param stopBits broj stop bitova
	 * @param parity vrijednost pariteta
	 * @param flowcontrol vrijednost za upravljanje tijekom
	 * @throws EftPosCommException
	 */
	public EftPosCommSerial(String portName, int baudrate, int dataBits, int stopBits, int parity, int flowcontrol) throws EftPosCommException {
		setCommParams(portName, baudrate, dataBits, stopBits, parity, flowcontrol);
	}

	@Override
	public void open() throws EftPosCommException {
		try {
			// Needs setCommParams first, since portId is null otherwise; that NullPointerException
			// is wrapped like any other failure. If another owner holds the port, this waits up to
			// 2000 ms before failing.
			this.port = (SerialPort) portId.open("EftPos_" + portId.getName(), 2000);
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}
		
		try {
			this.port.setSerialPortParams(this.baudrate, this.dataBits, this.stopBits, this.parity);
			this.port.setFlowControlMode(this.flowcontrol);
			this.port.notifyOnDataAvailable(true);
			this.port.notifyOnOutputEmpty(true);
		} catch(Exception e) {
			// The port is already open here, so it is released before rethrowing. This leaves
			// nothing held on a failed configuration and lets open be called again.
			this.port.close();
			this.port = null;
			throw new EftPosCommException(e.getMessage());
		}
	}
	
	@Override
	public void close() {
		// Valid only after a successful open, because port is null before that and after a
		// previous close.
		port.close();
		port = null;
	}

	@Override
	public InputStream getInputStream() throws EftPosCommException {
		InputStream result = null;

		try {
			// Before open, port is null and the resulting exception comes back as
			// EftPosCommException.
			result = port.getInputStream();
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}

		return result;
	}
	
	@Override
	public OutputStream getOutputStream() throws EftPosCommException {
		OutputStream result = null;

		try {
			result = port.getOutputStream();
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}
		
		return result;
	}

	/**
	 * Postavljanje parametara komunikacije
	 * 
	 * Moguće je i korištenje konstruktora.
	 *
	 * @param portName naziv porta (npr "COM1")
	 * @param baudrate brojčana vrijednost
	 * @param dataBits broj podatkovnih bitova
	 * @param stopBits broj stop bitova
	 * @param parity vrijednost pariteta
	 * @param flowcontrol vrijednost za upravljanje tijekom
	 * @throws EftPosCommException
	 */
	public void setCommParams(String portName, int baudrate, int dataBits, int stopBits, int parity, int flowcontrol) throws EftPosCommException {
		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch(NoSuchPortException e) {
			throw new EftPosCommException(portName + " ne postoji");
		}
		
		// Non-serial ports are rejected before any of the line settings are stored.
		if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
			throw new EftPosCommException(portName + " nije serijski (RS232) port");
		}
		
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowcontrol = flowcontrol;
	}

	/**
	 * Dohvat objekta serijskog porta
	 * 
	 * Korištenje: izvana možemo koristiti pozive za upravljanje serijskom vezom,
	 * odnosno onima kakve nudi RXTX biblioteka i klasa serijske veze.
	 * 
	 * @return serijski port
	 */
	public SerialPort getPort() {
		return this.port;
	}

	@Override
	public void setReadTimeout(TimeUnit timeUnit, long value) throws EftPosCommException {
		try {
			// The value is converted to whole milliseconds, so 5 SECONDS gives 5000 and 500
			// MICROSECONDS gives 0. The port must already be open.
			getPort().enableReceiveTimeout((int) TimeUnit.MILLISECONDS.convert(value, timeUnit));
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		// Shown when setCommParams has not succeeded.
		if (this.portId==null) return "????";
		return this.portId.getName();
	}
	
}
