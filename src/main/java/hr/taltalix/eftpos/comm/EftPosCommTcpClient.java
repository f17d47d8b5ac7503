package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/**
 * Klasa TCP/IP komunikacijskog prilagodnika.
 * 
 * Implementiran je kao TCP klijent.
 */
public class EftPosCommTcpClient implements EftPosComm {
	
	/**
	 * Klasa objekta adrese TCP porta
	 */
	private InetSocketAddress addr = null;
	
	/**
	 * Objekt TCP klijenta
	 */
	private Socket socket = null;
	
	/**
	 * Vrijeme čekanja na konekciju
	 */
	private int connectTimeOut = 2000;

	/**
	 * Prazni konstruktor
	 */
	public EftPosCommTcpClient() {
	}

	/**
	 * Osnovni konstruktor
	 * 
	 * @param hostName ime host adrese
	 * @param port broj porta
	 */
	public EftPosCommTcpClient(String hostName, int port) {
		setCommParams(hostName, port);
	}

	@Override
	public void open() throws EftPosCommException {
		try {
			// A Socket can connect only once, so a closed one is replaced before reopening.
			if (socket.isClosed()) socket = new Socket();
			socket.connect(addr, connectTimeOut);
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			// Errors on close are ignored, including the NullPointerException thrown when
			// setCommParams was never called.
			socket.close();
		} catch(Exception e) {}
	}

	@Override
	public InputStream getInputStream() throws EftPosCommException {
		InputStream result = null;

		try {
			// A read timeout gives -1 ("nothing yet"), as the serial port's stream does.
			result = new FilterInputStream(socket.getInputStream()) {
				@Override
				public int read() throws IOException {
					try {
						return super.read();
					} catch(SocketTimeoutException e) {
						return -1;
					}
				}
			};
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}

		return result;
	}

	@Override
	public OutputStream getOutputStream() throws EftPosCommException {
		OutputStream result = null;

		try {
			result = socket.getOutputStream();
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}

		return result;
	}

	/**
	 * Postavljanje parametara komunikacije
	 * 
	 * @param hostName ime host adrese
	 * @param port broj porta
	 */
	public void setCommParams(String hostName, int port) {
		socket = new Socket();
		// The host name is looked up here. An unknown host surfaces only later, when open fails.
		addr = new InetSocketAddress(hostName, port);
	}
	
	/**
	 * Postavljanje parametra vremena čekanja
	 * 
	 * @param connectTimeOut vrijeme u milisekundama
	 */
	public void setConnectTimeout(int connectTimeOut) {
		// Takes effect on the next open. Per Socket.connect, 0 waits without limit.
		this.connectTimeOut = connectTimeOut; 
	}
	
	/**
	 * Dohvat objekta socketa
	 * 
	 * Korištenje: izvana možemo koristiti pozive za upravljanje TCP vezom koja
	 * se nude klasi Socket.
	 * 
	 * @return socket TCP klijenta
	 */
	public Socket getSocket() {
		return socket;
	}
	
	@Override
	public void setReadTimeout(TimeUnit timeUnit, long value) throws EftPosCommException {
		try {
			// Allowed before connect. The value is converted to milliseconds, so 3 SECONDS gives
			// 3000, and 0 means no read limit.
			getSocket().setSoTimeout((int) TimeUnit.MILLISECONDS.convert(value, timeUnit));
		} catch(Exception e) {
			throw new EftPosCommException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		if (this.addr==null) return "????";
		return this.addr.toString();
	}
	
}
