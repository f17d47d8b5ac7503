/*
 * Checks that the Hypo and Zaba transaction classes produce the exact request frames their
 * terminal protocols expect, and that setters, createTransaction and startTransaction reject bad
 * or missing values with fixed messages. Expected frames come from the frame helper, built from
 * readable bodies, so each case compares bytes against a body a reader can check by eye. Each
 * EftPos is created per test instance, and startTransaction acts on the transaction that EftPos
 * created most recently.
 */
package hr.taltalix.eftpos.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosCommTcpClient;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TransactionFramesTest {

	/**
	 * JUnit's default lifecycle builds a new test instance per method, so each test starts with
	 * fresh EftPos objects and no current transaction.
	 */
	private final EftPos hypo = new EftPosHypo(new EftPosCommTcpClient());
	private final EftPos zaba = new EftPosZaba(new EftPosCommTcpClient());

	/** STX, the body ('|' stands for FS), ETX and the XOR of the body and ETX */
	static byte[] frame(String body) {
		byte[] b = body.replace('|', '\u001c').getBytes(StandardCharsets.ISO_8859_1);
		byte[] f = new byte[b.length + 3];
		f[0] = 0x02;
		System.arraycopy(b, 0, f, 1, b.length);
		f[b.length + 1] = 0x03;
		// The LRC starts at the ETX value and then XORs in each body byte, leaving STX out. For
		// example, body "1" (0x31) gives 0x03 ^ 0x31 = 0x32.
		f[b.length + 2] = 0x03;
		for (byte x : b) f[b.length + 2] ^= x;
		return f;
	}

	/**
	 * The exception's message must match exactly, so any change to a library message text breaks
	 * these tests.
	 */
	static void assertInvalid(String message, Executable call) {
		assertEquals(message, assertThrows(EftPosInvalidDataException.class, call).getMessage());
	}

	@Test
	void hypoFrames() throws Exception {
		TransactionHypo t = (TransactionHypo) hypo.createTransaction(Transaction.PURCHASE);
		t.setAmount(12.5);
		// Hypo amounts go out as twelve zero-padded digits of cents, so 12.5 becomes 000000001250.
		assertArrayEquals(frame("PUR10.||000000001250|||||0021P12345|"), t.toByteArray());
		t = (TransactionHypo) hypo.createTransaction(Transaction.REFUND);
		t.setAmount(5);
		assertArrayEquals(frame("REF10.||000000000500|||||0021P12345|"), t.toByteArray());
		t.setAmount(12345678);
		// 12345678 needs ten digits in cents, which gives 001234567800 and still fits the
		// twelve-digit field.
		assertArrayEquals(frame("REF10.||001234567800|||||0021P12345|"), t.toByteArray());
		t = (TransactionHypo) hypo.createTransaction(Transaction.INSTALMENT);
		t.setAmount(100);
		t.setRateNumber(6);
		assertArrayEquals(frame("INS10.||000000010000|||||0021P12345||6||"), t.toByteArray());
		t = (TransactionHypo) hypo.createTransaction(Transaction.VOID);
		t.setTransactionID("000123");
		// A VOID leaves the amount empty and carries the transaction ID in the seventh field.
		assertArrayEquals(frame("VOD10.||||||000123|0021P12345|"), t.toByteArray());

		// ACK, then a frame whose LRC starts after STX
		byte[] ack = frame("VOD13.");
		// getAckBytes is an ACK byte followed by a complete frame whose LRC is computed as in
		// frame.
		byte[] expected = new byte[ack.length + 1];
		expected[0] = 0x06;
		System.arraycopy(ack, 0, expected, 1, ack.length);
		assertArrayEquals(expected, t.getAckBytes());
	}

	@Test
	void zabaFrames() throws Exception {
		Transaction t = zaba.createTransaction(Transaction.PURCHASE);
		t.setAmount(12.5);
		// Zaba amounts are plain cents with no padding: 12.5 becomes 1250.
		assertArrayEquals(frame("1|1250||||"), ((TransactionZaba) t).toByteArray());
		t.setPAN("4111111111111111");
		t.setExpiryDate("2712");
		t.setValidationCode("123");
		assertArrayEquals(frame("1|1250|||4111111111111111=2712\u001f123|"), ((TransactionZaba) t).toByteArray());
		t.setTrack2(";4111111111111111=27121010000?");
		// Setting track2 replaces the PAN, expiry and code data in that field.
		assertArrayEquals(frame("1|1250|||;4111111111111111=27121010000?|"), ((TransactionZaba) t).toByteArray());

		// truncated to two decimals; a large amount in plain digits
		t = zaba.createTransaction(Transaction.REFUND);
		t.setAmount(3.456);
		// 3.456 becomes 345 rather than 346, so the amount is truncated, not rounded.
		assertArrayEquals(frame("3|345||||"), ((TransactionZaba) t).toByteArray());
		t = zaba.createTransaction(Transaction.PRE_AUTH);
		t.setAmount(12345678);
		assertArrayEquals(frame("7|1234567800||||"), ((TransactionZaba) t).toByteArray());
		t = zaba.createTransaction(Transaction.COMPLETE_PRE_AUTH);
		t.setAmount(12.5);
		t.setAuthorizationCode("123456");
		assertArrayEquals(frame("8|1250|123456|||"), ((TransactionZaba) t).toByteArray());
		t = zaba.createTransaction(Transaction.INSTALMENT);
		t.setAmount(100);
		t.setRateNumber(6);
		assertArrayEquals(frame("9|10000|6|||"), ((TransactionZaba) t).toByteArray());
		t = zaba.createTransaction(Transaction.VOID);
		t.setTransactionID("42");
		// The Zaba VOID frame carries no transaction ID even though one was set.
		assertArrayEquals(frame("6|||||"), ((TransactionZaba) t).toByteArray());
	}

	@Test
	void checksRejectBadValues() throws Exception {
		Transaction h = hypo.createTransaction(Transaction.INSTALMENT);
		assertInvalid("Iznos transakcije je prevelik", () -> h.setAmount(1e10));
		// 9999999999.99 is accepted while 1e10 is rejected, which marks Hypo's upper bound.
		h.setAmount(9999999999.99);
		assertInvalid("Broj rata mora biti između 2 i 99", () -> h.setRateNumber(1));
		assertInvalid("Broj rata mora biti između 2 i 99", () -> h.setRateNumber(100));
		// A rejected setRateNumber leaves the rate unset.
		assertNull(h.getRateNumber());
		assertInvalid("Autorizacijski kod ne smije biti duži od 6 znakova", () -> h.setAuthorizationCode("1234567"));
		assertInvalid("Neispravan tip transakcije", () -> hypo.createTransaction(Transaction.PRE_AUTH));

		Transaction z = zaba.createTransaction(Transaction.PURCHASE);
		assertInvalid("Iznos transakcije je prevelik", () -> z.setAmount(1e9));
		assertInvalid("Broj kartice mora imati ili 14 ili 16 znakova", () -> z.setPAN("411111111111111"));
		z.setPAN("41111111111111");
		// Month 13, month 00, non-digit characters and a three-character value are all rejected.
		for (String expiry : new String[] {"2713", "2700", "27AB", "271"})
			assertInvalid("Datum isteka kartice mora biti u formatu YYMM", () -> z.setExpiryDate(expiry));
		assertInvalid("Validacijski kod kartice ne smije biti duži od 3 znaka", () -> z.setValidationCode("1234"));
		assertInvalid("Track2 ne smije biti duži od 40 znakova", () -> z.setTrack2("1".repeat(41)));
		// Zaba accepts authorization codes of up to 9 characters, while Hypo accepts up to 6.
		assertInvalid("Autorizacijski kod ne smije biti duži od 9 znakova", () -> z.setAuthorizationCode("1234567890"));
		assertInvalid("Neispravan tip transakcije", () -> zaba.createTransaction(Transaction.CASH_ADVANCE));
	}

	@Test
	void checkFieldsNamesTheMissingField() throws Exception {
		for (EftPos pos : new EftPos[] {hypo, zaba}) {
			Transaction t = pos.createTransaction(Transaction.PURCHASE);
			assertInvalid("Nije definiran iznos transakcije", pos::startTransaction);
			t = pos.createTransaction(Transaction.INSTALMENT);
			t.setAmount(100);
			assertInvalid("Nije definiran broj obroka", pos::startTransaction);
			// This is a fresh VOID with no ID set, so the check reports the missing transaction
			// ID.
			pos.createTransaction(Transaction.VOID);
			assertInvalid("Nije definiran ID transakcije", pos::startTransaction);
		}
		zaba.createTransaction(Transaction.REFUND);
		assertInvalid("Nije definiran iznos transakcije", zaba::startTransaction);
		zaba.createTransaction(Transaction.COMPLETE_PRE_AUTH);
		assertInvalid("Nije definiran autorizacijski kod transakcije", zaba::startTransaction);
	}
}
