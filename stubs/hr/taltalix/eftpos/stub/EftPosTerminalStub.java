/*
 * STAND-IN for an EFT POS card terminal (a device, not rebuilt here). It plays the terminal on a
 * loopback TCP port for the tests and the README's example, speaking either protocol as the
 * library defines it: STX, body, ETX, LRC (XOR after STX up to and including ETX); ACK and NACK.
 *
 * java stubs/hr/taltalix/eftpos/stub/EftPosTerminalStub.java hypo|zaba PORT [decline=CODE] [operator=14|100] [silent] [garbled] [noise]
 *
 *   decline=CODE  the terminal declines every transaction with CODE (Hypo: e.g. 51; Zaba: not 10)
 *   operator=N    Zaba: first a reply with code 14 (authorization) or 100 (discount), then the final one
 *   silent        ACKs each request and never answers it
 *   garbled       the reply has a good LRC but an unreadable field (Hypo: amount; Zaba: expiry)
 *   noise         each reply goes out first with a wrong LRC; a NACKed reply is sent again after 500 ms
 */
package hr.taltalix.eftpos.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class EftPosTerminalStub implements Runnable {
	private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15;
	private static final String FS = "\u001c";
	private static final String TERMINAL_ID = "EFT00001", MERCHANT_ID = "100000001";
	/** the card the customer inserts when the request carries none */
	private static final String CARD_PAN = "4111111111111111", CARD_EXPIRY = "2712";

	private final boolean zaba;
	private final ServerSocket server;
	private String decline = null;
	private String operator = null;
	private boolean silent = false;
	private boolean garbled = false;
	private boolean noise = false;
	private int requests = 0;
	private int lastID = 0;
	/** Hypo: approved transaction ID -> amount */
	private final Map<String, String> approved = new HashMap<>();
	/** Zaba: reply fields of the last approved transaction */
	private String[] lastApproved = null;
	private final Random random = new Random();

	public EftPosTerminalStub(String... args) throws IOException {
		zaba = args[0].equalsIgnoreCase("zaba");
		if (!zaba && !args[0].equalsIgnoreCase("hypo")) throw new IllegalArgumentException("Nepoznat protokol: " + args[0]);
		for (int i = 2; i < args.length; i++) {
			if (args[i].startsWith("decline=")) decline = args[i].substring(8);
			else if (args[i].startsWith("operator=")) operator = args[i].substring(9);
			else if (args[i].equals("silent")) silent = true;
			else if (args[i].equals("garbled")) garbled = true;
			else if (args[i].equals("noise")) noise = true;
			else throw new IllegalArgumentException("Nepoznata opcija: " + args[i]);
		}
		server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Upotreba: EftPosTerminalStub hypo|zaba PORT [decline=CODE] [operator=14|100] [silent] [garbled] [noise]");
			System.exit(2);
		}
		EftPosTerminalStub stub = new EftPosTerminalStub(args);
		System.out.println("EFT POS terminal (stand-in, " + args[0] + ") na 127.0.0.1:" + stub.getPort());
		stub.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** number of requests received with a good LRC */
	public synchronized int getRequests() {
		return requests;
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Serves frames on one connection until the peer closes it. */
	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String body;
			while ((body = readFrame(in, out)) != null) {
				synchronized (this) {
					requests++;
				}
				System.out.println("TERMINAL RX: " + body.replace(FS, "|"));
				out.write(ACK);
				out.flush();
				if (silent) continue;
				if (zaba) zaba(body, in, out);
				else hypo(body, in, out);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("TERMINAL: veza je prekinuta - " + e.getMessage());
		}
	}

	private void hypo(String body, InputStream in, OutputStream out) throws IOException, InterruptedException {
		String id = body.substring(0, 3);
		String[] f = body.substring(body.indexOf('.') + 1).split(FS, -1);
		String code = "00", amount = f[2], transID;
		synchronized (this) {
			transID = String.format("%06d", ++lastID);
			if (id.equals("VOD")) {
				amount = approved.remove(f[6]);
				if (amount == null) {
					amount = "";
					code = "12";
				}
			}
			if (decline != null) code = decline;
			if (code.equals("00") && !id.equals("VOD")) approved.put(transID, amount);
		}
		String packed = transID;
		if (code.equals("00")) packed += String.format("%06d", random.nextInt(1000000))
				+ new SimpleDateFormat("ddMMHHmm").format(new Date()) + issuer(CARD_PAN);
		String exp = CARD_EXPIRY.substring(2) + CARD_EXPIRY.substring(0, 2);
		if (!reply(in, out, id + "11.")) return;
		if (!reply(in, out, id + "12." + String.join(FS, code, "", "", garbled ? "X" : amount, "", mask(CARD_PAN), exp, "",
				packed, f[7], TERMINAL_ID) + FS)) return;
		// the acknowledgement frame: readFrame NACKs it while its LRC is wrong
		if (readFrame(in, out) == null) return;
		out.write(ACK);
		out.flush();
	}

	private void zaba(String body, InputStream in, OutputStream out) throws IOException, InterruptedException {
		String[] f = body.split(FS, -1);
		boolean isVoid = f[0].equals("6");
		String[] r;
		synchronized (this) {
			if (isVoid) {
				r = lastApproved;
				lastApproved = null;
			} else {
				String pan = CARD_PAN, exp = CARD_EXPIRY;
				int eq = f[4].indexOf('=');
				if (eq > 0) {
					pan = f[4].substring(0, eq).replaceAll("\\D", "");
					exp = f[4].substring(eq + 1, eq + 5);
				}
				String auth = f[0].equals("8") ? f[2] : String.format("%06d", random.nextInt(1000000));
				r = new String[] {mask(pan), issuer(pan), exp.substring(2) + "/" + exp.substring(0, 2), "", f[1],
						String.valueOf(++lastID), "", new SimpleDateFormat("yyMMddHHmm").format(new Date()), auth,
						"10", TERMINAL_ID, MERCHANT_ID, "TRANSAKCIJA ODOBRENA"};
			}
		}
		if (r == null) {
			r = new String[] {"", "", "00/00", "", "", "", "", "", "", "12", TERMINAL_ID, MERCHANT_ID, "NEMA TRANSAKCIJE ZA PONI\u0160TENJE"};
		} else if (decline != null && !isVoid) {
			r[9] = decline;
			r[12] = "ODBIJENO - NEMA SREDSTAVA NA RA\u010cUNU";
		} else if (operator != null && !isVoid) {
			r[9] = operator;
			if (!reply(in, out, zabaReply(r))) return;
			Thread.sleep(1000); // the operator types on the terminal
			r[9] = "10";
			if (operator.equals("100")) {
				// 10 % discount: ;requested;authorized;discount;first rate
				long requested = Long.parseLong(r[4]), authorized = requested * 90 / 100;
				r[4] = ";" + requested + ";" + authorized + ";10;" + authorized;
			}
		}
		if (garbled) r[2] = r[2].replace("/", "");
		if (!reply(in, out, zabaReply(r)) || !r[9].equals("10")) return;
		if (!isVoid) synchronized (this) {
			lastApproved = r.clone();
		}
		out.write(ACK);
		out.flush();
	}

	/** Zaba reply; the text goes out with the terminal's byte codes for the Croatian letters. */
	private static String zabaReply(String[] r) {
		String text = r[12];
		String letters = "\u0110\u0111\u017d\u017e\u010c\u010d\u0106\u0107\u0160\u0161";
		int[] codes = {212, 211, 200, 199, 203, 191, 176, 168, 224, 225};
		for (int i = 0; i < codes.length; i++) text = text.replace(letters.charAt(i), (char) codes[i]);
		return String.join(FS, Arrays.copyOf(r, 12)) + FS + text + FS;
	}

	private static String mask(String pan) {
		return "*".repeat(pan.length() - 4) + pan.substring(pan.length() - 4);
	}

	private static String issuer(String pan) {
		return pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "MAESTRO";
	}

	/** Reads one frame and returns its body, or null when the peer closes; NACKs a bad LRC. */
	private static String readFrame(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int ch;
			while ((ch = in.read()) != STX) if (ch == -1) return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((ch = in.read()) != ETX) {
				if (ch == -1) return null;
				body.write(ch);
			}
			int lrc = in.read();
			if (lrc == -1) return null;
			if (lrc == lrc(body.toByteArray())) return body.toString(StandardCharsets.ISO_8859_1);
			System.out.println("TERMINAL: neispravan LRC, NACK");
			out.write(NACK);
			out.flush();
		}
	}

	/** Sends a reply until it is ACKed, 3 times in all; a NACKed one goes out again after a pause. */
	private boolean reply(InputStream in, OutputStream out, String body) throws IOException, InterruptedException {
		for (int i = 0; i < 3; i++) {
			if (i > 0) Thread.sleep(500);
			send(out, body, noise && i == 0);
			if (awaitAck(in)) return true;
		}
		return false;
	}

	private static boolean awaitAck(InputStream in) throws IOException {
		int ch;
		while ((ch = in.read()) != -1) {
			if (ch == ACK) return true;
			if (ch == NACK) return false;
		}
		return false;
	}

	private static int lrc(byte[] body) {
		int lrc = ETX;
		for (byte b : body) lrc ^= b & 0xff;
		return lrc;
	}

	private static void send(OutputStream out, String body, boolean wrongLrc) throws IOException {
		System.out.println("TERMINAL TX: " + body.replace(FS, "|"));
		byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
		out.write(STX);
		out.write(b);
		out.write(ETX);
		out.write(wrongLrc ? lrc(b) ^ 0xff : lrc(b));
		out.flush();
	}
}
