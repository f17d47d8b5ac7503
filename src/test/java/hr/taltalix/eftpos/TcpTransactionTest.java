/*
 * Runs each provider's full transaction cycle over TCP against EftPosTerminalStub instances, one
 * per provider call, which option words make declined, silent, garbled, noisy or waiting for the
 * operator. create retries while the provider is still busy, await polls the return code until it
 * settles or 15 s pass, and purchase demands code 0 and the full amount. The tests check return
 * codes, error texts, response fields and the stub's request count. All stubs of a test are closed
 * after it, and SerialLinkTest reuses the static helpers.
 */
package hr.taltalix.eftpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.taltalix.eftpos.comm.EftPosComm;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;
import hr.taltalix.eftpos.providers.EftPosHypo;
import hr.taltalix.eftpos.providers.EftPosZaba;
import hr.taltalix.eftpos.stub.EftPosTerminalStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Transactions of both providers over TCP/IP, against the terminal stand-in. */
class TcpTransactionTest {

	/**
	 * JUnit makes a new instance for each test method by default, so each test starts with an
	 * empty list.
	 */
	private final List<EftPosTerminalStub> stubs = new ArrayList<>();

	/** a provider on EftPosCommTcpClient to a new stand-in that speaks its protocol */
	private EftPos provider(String protocol, String... options) throws Exception {
		// The stub's arguments are protocol, port "0" and the options, e.g. provider("zaba",
		// "decline=05") builds {"zaba", "0", "decline=05"}.
		String[] args = new String[options.length + 2];
		args[0] = protocol;
		args[1] = "0";
		System.arraycopy(options, 0, args, 2, options.length);
		EftPosTerminalStub stub = new EftPosTerminalStub(args);
		new Thread(stub).start();
		stubs.add(stub);
		EftPosComm comm = new EftPosCommTcpClient("127.0.0.1", stub.getPort());
		EftPos pos = protocol.equals("zaba") ? new EftPosZaba(comm) : new EftPosHypo(comm);
		// A 10 s terminal timeout is shorter than await's 15 s deadline, so a silent terminal
		// shows code 4 before await gives up.
		pos.setPosTimeOut(TimeUnit.SECONDS, 10);
		return pos;
	}

	private EftPosTerminalStub stub() {
		// The latest stub, i.e. the one behind the last provider call.
		return stubs.get(stubs.size() - 1);
	}

	@AfterEach
	void closeStubs() throws Exception {
		for (EftPosTerminalStub stub : stubs) stub.close();
	}

	/** createTransaction, trying again while the worker of the last one still frees the provider */
	static Transaction create(EftPos pos, int type) throws Exception {
		// Up to 101 attempts 20 ms apart, about 2 s; after that the last EftPosThreadException is
		// rethrown, and other exceptions pass through at once.
		for (int i = 0; ; i++) {
			try {
				return pos.createTransaction(type);
			} catch (EftPosThreadException e) {
				if (i == 100) throw e;
				Thread.sleep(20);
			}
		}
	}

	/** polls while the code is 5 (and 3, when the terminal waits for the operator) */
	static int await(EftPos pos, boolean pastOperator) throws Exception {
		// At the deadline the current code is returned as it is, e.g. a stuck 5, so the caller's
		// assertion fails instead of the test hanging.
		long end = System.currentTimeMillis() + 15000;
		int code;
		// With pastOperator false a code 3 ends the wait, which lets a test catch the operator
		// prompt.
		while (((code = pos.getTransactionResponse().getReturnCode()) == 5 || (pastOperator && code == 3))
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		return code;
	}

	/** a purchase that must end in code 0 */
	static Response purchase(EftPos pos, double amount) throws Exception {
		create(pos, Transaction.PURCHASE).setAmount(amount);
		pos.startTransaction();
		// The terminal's error text becomes the failure message if the code is not 0.
		assertEquals(0, await(pos, true), pos.getTransactionResponse().getErrorText());
		// Exact double equality holds because the amount comes back as the same value, e.g. 12.5
		// in and 12.5 out.
		assertEquals(amount, pos.getTransactionResponse().getAuthorizedAmount());
		return pos.getTransactionResponse();
	}

	static void assertMessage(Class<? extends Exception> type, String message, Executable call) {
		assertEquals(message, assertThrows(type, call).getMessage());
	}

	@Test
	void paymentHypo() throws Exception {
		EftPos pos = provider("hypo");
		create(pos, Transaction.PURCHASE);
		// Starting without an amount throws before anything is sent, and the response stays at 99.
		assertMessage(EftPosInvalidDataException.class, "Nije definiran iznos transakcije", pos::startTransaction);
		assertEquals(99, pos.getTransactionResponse().getReturnCode());

		Response r = purchase(pos, 12.5);
		assertEquals("00", r.getErrorCode());
		assertEquals("Transakcija potvrđena", r.getErrorText());
		// The stub makes up these values, so only their lengths are fixed.
		assertEquals(6, r.getTransactionID().length());
		assertEquals(6, r.getAuthorizationCode().length());
		assertEquals("************1111", r.getPAN());
		assertEquals("2712", r.getExpiryDate());
		assertEquals("VISA", r.getCardIssuer());

		create(pos, Transaction.REFUND).setAmount(5);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		// r is still the purchase's response object, so this passes only because the provider
		// fills that same object with the refund's 5.0.
		assertEquals(5.0, r.getAuthorizedAmount());

		Transaction t = create(pos, Transaction.INSTALMENT);
		t.setAmount(100);
		// Rate 1 is rejected and not stored, so the valid 6 set next is the one sent.
		assertMessage(EftPosInvalidDataException.class, "Broj rata mora biti između 2 i 99", () -> t.setRateNumber(1));
		t.setRateNumber(6);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals(100.0, r.getAuthorizedAmount());
		// Three requests reached the stub (purchase, refund and instalment), because the rejected
		// start sent nothing.
		assertEquals(3, stub().getRequests());

		// a reply with a wrong LRC is NACKed and sent again; meanwhile the caller sees no failure
		purchase(provider("hypo", "noise"), 12.5);
	}

	@Test
	void voidHypo() throws Exception {
		EftPos pos = provider("hypo");
		String id = purchase(pos, 12.5).getTransactionID();
		create(pos, Transaction.VOID).setTransactionID(id);
		pos.startTransaction();
		assertEquals(0, await(pos, false));

		create(pos, Transaction.VOID).setTransactionID(id);
		pos.startTransaction();
		// The second void of the same ID is declined with code 1 and error code 12.
		assertEquals(1, await(pos, false));
		assertEquals("12", pos.getTransactionResponse().getErrorCode());
		assertEquals("Neispravna transakcija", pos.getTransactionResponse().getErrorText());
	}

	@Test
	void paymentZaba() throws Exception {
		EftPos pos = provider("zaba");
		Response r = purchase(pos, 12.5);
		assertEquals("TRANSAKCIJA ODOBRENA", r.getErrorText());
		// The Zaba stub numbers its transactions "1", "2" and so on, which the later check of "2"
		// relies on.
		assertEquals("1", r.getTransactionID());
		assertEquals(6, r.getAuthorizationCode().length());

		Transaction t = create(pos, Transaction.PURCHASE);
		t.setAmount(12.5);
		// A 15-digit card number fails the check, so the 16-digit one set next is the first one
		// stored.
		assertMessage(EftPosInvalidDataException.class, "Broj kartice mora imati ili 14 ili 16 znakova",
				() -> t.setPAN("543210987654321"));
		t.setPAN("5432109876543210");
		t.setExpiryDate("2712");
		t.setValidationCode("123");
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals("************3210", r.getPAN());
		assertEquals("2712", r.getExpiryDate());
		assertEquals("MASTERCARD", r.getCardIssuer());
		assertEquals("2", r.getTransactionID());

		create(pos, Transaction.REFUND).setAmount(5);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals(5.0, r.getAuthorizedAmount());

		Transaction i = create(pos, Transaction.INSTALMENT);
		i.setAmount(100);
		i.setRateNumber(6);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals(100.0, r.getAuthorizedAmount());

		purchase(provider("zaba", "noise"), 12.5);
	}

	@Test
	void completionZaba() throws Exception {
		EftPos pos = provider("zaba");
		create(pos, Transaction.PRE_AUTH).setAmount(40);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		String auth = pos.getTransactionResponse().getAuthorizationCode();

		Transaction t = create(pos, Transaction.COMPLETE_PRE_AUTH);
		t.setAmount(40);
		// A completion without an authorization code is rejected at start, before any request is
		// sent.
		assertMessage(EftPosInvalidDataException.class, "Nije definiran autorizacijski kod transakcije", pos::startTransaction);
		t.setAuthorizationCode(auth);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals(auth, pos.getTransactionResponse().getAuthorizationCode());
		// Two requests: the pre-authorization and the completion.
		assertEquals(2, stub().getRequests());
	}

	@Test
	void voidZaba() throws Exception {
		EftPos pos = provider("zaba");
		String id = purchase(pos, 12.5).getTransactionID();
		// Prefixing "7" makes an ID that is not the last transaction's, e.g. "1" becomes "71"; the
		// rejection happens at start, so the count below stays at the purchase's 1.
		create(pos, Transaction.VOID).setTransactionID("7" + id);
		EftPosInvalidDataException e = assertThrows(EftPosInvalidDataException.class, pos::startTransaction);
		assertTrue(e.getMessage().contains("nije moguće poništiti - nije zadnja transakcija"), e.getMessage());
		assertEquals(1, stub().getRequests());

		create(pos, Transaction.VOID).setTransactionID(id);
		pos.startTransaction();
		assertEquals(0, await(pos, false));
		assertEquals(id, pos.getTransactionResponse().getTransactionID());
	}

	@Test
	void operatorInputZaba() throws Exception {
		// Each step pairs the stub's operator option with the prompt text expected while the code
		// is 3.
		String[][] steps = {{"14", "Nazovite banku,pa unesite autorizaciju na POS terminalu"},
				{"100", "POS terminal čeka na iznos popusta"}};
		Response r = null;
		for (String[] step : steps) {
			EftPos pos = provider("zaba", "operator=" + step[0]);
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
			assertEquals(3, await(pos, false));
			r = pos.getTransactionResponse();
			assertEquals(step[1], r.getErrorText());
			// The second await also waits through code 3, until the terminal finishes after the
			// operator step.
			assertEquals(0, await(pos, true));
		}
		// r is the response of the last step, and its amounts fit 10 % off 12.5: 12.5 × 0.9 =
		// 11.25.
		assertEquals(12.5, r.getRequestedAmount());
		assertEquals(11.25, r.getAuthorizedAmount());
		assertEquals(10.0, r.getDiscount());
	}

	@Test
	void declined() throws Exception {
		EftPos hypo = provider("hypo", "decline=51");
		create(hypo, Transaction.PURCHASE).setAmount(12.5);
		// Both providers are started before either is awaited, so their transactions run at the
		// same time on separate stubs.
		hypo.startTransaction();
		EftPos zaba = provider("zaba", "decline=05");
		create(zaba, Transaction.PURCHASE).setAmount(12.5);
		zaba.startTransaction();

		assertEquals(1, await(hypo, false));
		assertEquals("51", hypo.getTransactionResponse().getErrorCode());
		assertEquals("Nema dovoljno novca na računu", hypo.getTransactionResponse().getErrorText());
		assertEquals(1, await(zaba, false));
		assertEquals("ODBIJENO - NEMA SREDSTAVA NA RAČUNU", zaba.getTransactionResponse().getErrorText());

		// a reply with a good LRC that cannot be read fails, and the provider is free again
		for (String protocol : new String[] {"hypo", "zaba"}) {
			EftPos pos = provider(protocol, "garbled");
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
			assertEquals(1, await(pos, false));
			assertEquals("Primljen je neispravan odgovor", pos.getTransactionResponse().getErrorText());
			// create succeeds within its retry window after a failed reply, which shows the
			// provider became free again.
			create(pos, Transaction.PURCHASE);
		}
	}

	@Test
	void cancel() throws Exception {
		for (String protocol : new String[] {"hypo", "zaba"}) {
			EftPos pos = provider(protocol, "silent");
			// Stopping before any start throws instead of doing nothing.
			assertMessage(EftPosThreadException.class, "Transakcija nije pokrenuta", pos::stopTransaction);
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
			// The pause lets the worker send its request to the silent stub before the stop.
			Thread.sleep(300);
			pos.stopTransaction();
			assertEquals(1, await(pos, false));
			assertEquals("Prekinuto je slanje transakcije", pos.getTransactionResponse().getErrorText());
			create(pos, Transaction.PURCHASE);
			// A new create brings the return code back to 99.
			assertEquals(99, pos.getTransactionResponse().getReturnCode());
		}
	}

	@Test
	void noAnswer() throws Exception {
		EftPos hypo = provider("hypo", "silent");
		EftPos zaba = provider("zaba", "silent");
		for (EftPos pos : new EftPos[] {hypo, zaba}) {
			// The timeout must be set while no transaction runs, since oneAtATime shows that
			// setPosTimeOut throws while the provider is busy.
			pos.setPosTimeOut(TimeUnit.SECONDS, 2);
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
		}
		assertEquals(4, await(hypo, false));
		assertEquals("Nije primljen odgovor (STX)", hypo.getTransactionResponse().getErrorText());
		// Only the Zaba code is checked here, not its error text.
		assertEquals(4, await(zaba, false));
	}

	@Test
	void debugMode() throws Exception {
		EftPos hypo = provider("hypo");
		EftPos zaba = provider("zaba");
		long start = System.currentTimeMillis();
		for (EftPos pos : new EftPos[] {hypo, zaba}) {
			pos.setDebug(true);
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
		}
		assertEquals(0, await(hypo, false));
		// Debug mode takes at least 5 s in total, sends nothing (every stub counts 0 below) and
		// returns fixed sample card data with the requested amount.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals("4244000000000065", hypo.getTransactionResponse().getPAN());
		assertEquals("Transakcija potvrđena", hypo.getTransactionResponse().getErrorText());
		assertEquals(12.5, hypo.getTransactionResponse().getAuthorizedAmount());
		assertEquals(0, await(zaba, false));
		assertEquals("P O T V R Đ E N A", zaba.getTransactionResponse().getErrorText());
		assertEquals(12.5, zaba.getTransactionResponse().getAuthorizedAmount());
		for (EftPosTerminalStub stub : stubs) assertEquals(0, stub.getRequests());
	}

	@Test
	void oneAtATime() throws Exception {
		for (String protocol : new String[] {"hypo", "zaba"}) {
			EftPos pos = provider(protocol, "silent");
			create(pos, Transaction.PURCHASE).setAmount(12.5);
			pos.startTransaction();
			String busy = "EftPos je zauzet...";
			// While a transaction runs, all four calls fail with the same message, while
			// getTransactionResponse still answers and shows 5.
			assertMessage(EftPosThreadException.class, busy, () -> pos.createTransaction(Transaction.PURCHASE));
			assertMessage(EftPosThreadException.class, busy, pos::startTransaction);
			assertMessage(EftPosThreadException.class, busy, () -> pos.setComm(new EftPosCommTcpClient()));
			assertMessage(EftPosThreadException.class, busy, () -> pos.setPosTimeOut(TimeUnit.SECONDS, 1));
			assertEquals(5, pos.getTransactionResponse().getReturnCode());
			// Stopping frees the provider, and the transaction ends with code 1.
			pos.stopTransaction();
			assertEquals(1, await(pos, false));
		}
	}
}
