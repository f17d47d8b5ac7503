/*
 * Runs purchases through EftPosCommSerial on real pseudo-terminals. Before all tests, one
 * EftPosTerminalStub per protocol runs on its own thread, and socat joins a pty, linked at a short
 * path, to that stub's TCP port. The two paths are put in gnu.io.rxtx.SerialPorts before any port
 * lookup. socat must be on the PATH, and afterwards the bridges are stopped before the stubs.
 */
package hr.taltalix.eftpos;

import static hr.taltalix.eftpos.TcpTransactionTest.assertMessage;
import static hr.taltalix.eftpos.TcpTransactionTest.purchase;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.io.SerialPort;

import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.providers.EftPosHypo;
import hr.taltalix.eftpos.providers.EftPosZaba;
import hr.taltalix.eftpos.stub.EftPosTerminalStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transactions through EftPosCommSerial on ptys that socat bridges to the terminal stand-in. */
class SerialLinkTest {

	// short paths: the native code of nrjavaserial aborts on a long one
	private static final String HYPO_PORT = "/tmp/eft" + ProcessHandle.current().pid() + "h";
	/**
	 * The pid keeps parallel test JVMs on different paths, and the trailing letter keeps the two
	 * protocols apart.
	 */
	private static final String ZABA_PORT = "/tmp/eft" + ProcessHandle.current().pid() + "z";
	private static final List<EftPosTerminalStub> stubs = new ArrayList<>();
	private static final List<Process> bridges = new ArrayList<>();

	@BeforeAll
	static void bridge() throws Exception {
		// read once, at the first CommPortIdentifier call of the JVM
		System.setProperty("gnu.io.rxtx.SerialPorts", HYPO_PORT + File.pathSeparator + ZABA_PORT);
		for (String protocol : new String[] {"hypo", "zaba"}) {
			// The stub is given port "0", and the port it really listens on is read back with
			// getPort for socat.
			EftPosTerminalStub stub = new EftPosTerminalStub(protocol, "0");
			new Thread(stub).start();
			stubs.add(stub);
			String link = protocol.equals("hypo") ? HYPO_PORT : ZABA_PORT;
			// raw and echo=0 stop the pty from changing or reflecting the bytes the driver writes,
			// and inheritIO sends socat's errors to the test output.
			bridges.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + stub.getPort())
					.inheritIO().start());
			// Starting the process does not wait for the link, so this polls up to 100 times at 50
			// ms, about 5 s, before failing.
			for (int i = 0; i < 100 && !new File(link).exists(); i++) Thread.sleep(50);
			assertTrue(new File(link).exists(), "socat nije napravio " + link);
		}
	}

	@AfterAll
	static void close() throws Exception {
		// socat goes first, so each pty is gone before its stub closes.
		for (Process bridge : bridges) bridge.destroy();
		for (EftPosTerminalStub stub : stubs) stub.close();
	}

	private static EftPosCommSerial serial(String port) throws EftPosCommException {
		return new EftPosCommSerial(port, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE,
				SerialPort.FLOWCONTROL_NONE);
	}

	@Test
	void serialLink() throws Exception {
		EftPos hypo = new EftPosHypo(serial(HYPO_PORT));
		hypo.setPosTimeOut(TimeUnit.SECONDS, 10);
		purchase(hypo, 12.5);
		// A second purchase on the same provider sends over the serial port that the first one
		// used.
		purchase(hypo, 7.2);
		EftPos zaba = new EftPosZaba(serial(ZABA_PORT));
		zaba.setPosTimeOut(TimeUnit.SECONDS, 10);
		purchase(zaba, 12.5);

		// The path is neither in the SerialPorts property nor on disk, and the message must match
		// exactly.
		assertMessage(EftPosCommException.class, "/tmp/eftNONE ne postoji", () -> serial("/tmp/eftNONE"));
	}
}
