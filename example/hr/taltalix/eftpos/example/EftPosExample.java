/*
 * Command-line program that runs one card transaction on a terminal and prints the result. It
 * reads the arguments, opens a TCP link if the second argument has a colon after its first
 * character and a serial link otherwise, and picks the Zaba protocol for "zaba" and the Hypo
 * protocol for any other word. It then fills and starts the transaction and polls the shared
 * response object until its return code is no longer 5 or 3.
 */
package hr.taltalix.eftpos.example;

import gnu.io.SerialPort;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;
import hr.taltalix.eftpos.providers.EftPosHypo;
import hr.taltalix.eftpos.providers.EftPosZaba;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Primjer: jedna transakcija na EFT POS terminalu, kako je poziva blagajnički program.
 *
 * EftPosExample hypo|zaba HOST:PORT|SERIJSKI_PORT TIP IZNOS|ID_TRANSAKCIJE [BROJ_RATA|AUTORIZACIJSKI_KOD] [debug]
 */
public class EftPosExample {

	/**
	 * The argument check accepts only these keys, so CASH_ADVANCE has no command word and cannot
	 * be chosen from the command line.
	 */
	private static final Map<String, Integer> TYPES = Map.of("purchase", Transaction.PURCHASE,
			"refund", Transaction.REFUND, "preauth", Transaction.PRE_AUTH, "complete", Transaction.COMPLETE_PRE_AUTH,
			"instalment", Transaction.INSTALMENT, "void", Transaction.VOID);

	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList(args));
		// List.remove(Object) drops the first "debug" and reports whether it was found, so the
		// flag may stand anywhere and the positional indexes below still hold.
		boolean debug = a.remove("debug");
		if (a.size() < 4 || !TYPES.containsKey(a.get(2))) {
			System.err.println("Upotreba: hypo|zaba HOST:PORT|SERIJSKI_PORT " + TYPES.keySet()
					+ " IZNOS|ID_TRANSAKCIJE [BROJ_RATA|AUTORIZACIJSKI_KOD] [debug]");
			return;
		}

		EftPosComm comm;
		String link = a.get(1);
		int colon = link.lastIndexOf(':');
		if (colon > 0) {
			comm = new EftPosCommTcpClient(link.substring(0, colon), Integer.parseInt(link.substring(colon + 1)));
		} else {
			// RXTX lists a port such as a pty only when this property names it
			System.setProperty("gnu.io.rxtx.SerialPorts", link);
			comm = new EftPosCommSerial(link, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE, SerialPort.FLOWCONTROL_NONE);
		}
		EftPos eftPos = a.get(0).equalsIgnoreCase("zaba") ? new EftPosZaba(comm) : new EftPosHypo(comm);
		eftPos.setDebug(debug);
		eftPos.setPosTimeOut(TimeUnit.SECONDS, 60);

		int type = TYPES.get(a.get(2));
		Transaction transaction = eftPos.createTransaction(type);
		// A void takes the terminal's transaction ID in place of an amount, so the fourth argument
		// is read as text for it and as a number otherwise.
		if (type == Transaction.VOID) transaction.setTransactionID(a.get(3));
		else transaction.setAmount(Double.parseDouble(a.get(3)));
		// The optional fifth argument is the number of instalments for an instalment and the
		// authorization code for any other type.
		if (a.size() > 4) {
			if (type == Transaction.INSTALMENT) transaction.setRateNumber(Integer.parseInt(a.get(4)));
			else transaction.setAuthorizationCode(a.get(4));
		}
		eftPos.startTransaction();

		Response response = eftPos.getTransactionResponse();
		int code;
		boolean prompted = false;
		// The loop checks every 100 ms and shows the operator prompt of code 3 only the first time
		// it appears.
		while ((code = response.getReturnCode()) == 5 || code == 3) {
			if (code == 3 && !prompted) {
				System.out.println(response.getErrorText());
				prompted = true;
			}
			Thread.sleep(100);
		}
		System.out.println("Povratni kod: " + code + ", " + response.getErrorText());
		System.out.println(response);
	}
}
