/*
 * Passes reply frames built by TransactionFramesTest.frame straight to ResponseHypo.parse and
 * ResponseZaba.parse, with no terminal involved, and checks the fields each one sets. The Hypo
 * cases cover the message ID and type, a packed ID and date field of full or short length, and the
 * error-code texts. The Zaba cases cover pipe-separated fields, the amount list after ';', text
 * character conversion and a rejected expiry date.
 */
package hr.taltalix.eftpos.providers;

import static hr.taltalix.eftpos.providers.TransactionFramesTest.assertInvalid;
import static hr.taltalix.eftpos.providers.TransactionFramesTest.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ResponseParseTest {

	@Test
	void hypoReply() throws Exception {
		ResponseHypo r = new ResponseHypo();
		// Amount digits are minor units, so 000000001250 gives 12.5; expiry 1227 comes back as
		// 2712; the packed field yields IDs 000042 and 709407, then 17121252 with its first two
		// pairs swapped and the current two-digit year in front.
		r.parse(frame("PUR12.00|||000000001250||************1111|1227||00004270940717121252VISA|0021P12345|EFT00001|"));
		assertEquals("PUR", r.getMessageID());
		assertEquals("12", r.getMessageType());
		assertEquals("00", r.getErrorCode());
		assertEquals("Transakcija potvrđena", r.getErrorText());
		assertEquals(12.5, r.getRequestedAmount());
		assertEquals(12.5, r.getAuthorizedAmount());
		assertEquals(12.5, r.getFirstRateAmount());
		assertEquals("************1111", r.getPAN());
		assertEquals("2712", r.getExpiryDate());
		assertEquals("000042", r.getTransactionID());
		assertEquals("709407", r.getAuthorizationCode());
		assertEquals(new SimpleDateFormat("yy").format(new Date()) + "12171252", r.getTransactionDateAndTime());
		assertEquals("VISA", r.getCardIssuer());
		assertEquals("0021P12345", r.getMerchantID());
		assertEquals("EFT00001", r.getTerminalID());

		// a short packed field stops after what it holds
		r.parse(frame("PUR12.51||||||||00004212|"));
		assertEquals("Nema dovoljno novca na računu", r.getErrorText());
		assertEquals("000042", r.getTransactionID());
		assertEquals("12", r.getAuthorizationCode());
		assertEquals("", r.getTransactionDateAndTime());

		// The letters before the digits form the message ID and the digits before '.' form the
		// type, so "AB." has an empty type.
		r.parse(frame("AB."));
		assertEquals("AB", r.getMessageID());
		assertEquals("", r.getMessageType());
		r.parse(frame("VOD11."));
		assertEquals("VOD", r.getMessageID());
		assertEquals("11", r.getMessageType());

		// Unknown codes such as X1 and 77 share one generic text, while two spaces mean an
		// interrupted transaction.
		String[][] codes = {{"TO", "Prekid veze"}, {"  ", "Transakcija je prekinuta"}, {"X1", "Neuspjela transakcija"},
				{"77", "Neuspjela transakcija"}, {"12", "Neispravna transakcija"}};
		for (String[] code : codes) {
			r.parse(frame("PUR12." + code[0] + "|"));
			assertEquals(code[0], r.getErrorCode());
			assertEquals(code[1], r.getErrorText());
		}
	}

	@Test
	void zabaReply() throws Exception {
		ResponseZaba r = new ResponseZaba();
		// The issuer is the text after '=', "12/27" is turned into 2712, and 1250 gives 12.5.
		r.parse(frame("************1111|07=VISA|12/27||1250|84|IVAN HORVAT|2612171252|716055|10|EFT00001|100000001|"
				+ "\u00d4\u00d3\u00c8\u00c7\u00cb\u00bf\u00b0\u00a8\u00e0\u00e1 OK|"));
		assertEquals("************1111", r.getPAN());
		assertEquals("VISA", r.getCardIssuer());
		assertEquals("2712", r.getExpiryDate());
		assertEquals(12.5, r.getAuthorizedAmount());
		assertEquals("84", r.getTransactionID());
		assertEquals("IVAN HORVAT", r.getCardHolder());
		assertEquals("2612171252", r.getTransactionDateAndTime());
		assertEquals("716055", r.getAuthorizationCode());
		assertEquals("10", r.getErrorCode());
		assertEquals("EFT00001", r.getTerminalID());
		assertEquals("100000001", r.getMerchantID());
		assertEquals("ĐđŽžČčĆćŠš OK", r.getErrorText());

		// the amount list: requested, authorized, discount (as it is), first rate
		r.parse(frame("|MAESTRO|01/30||;1250;1125;10;300|85||||10||||"));
		assertEquals("MAESTRO", r.getCardIssuer());
		assertEquals(12.5, r.getRequestedAmount());
		assertEquals(11.25, r.getAuthorizedAmount());
		assertEquals(10.0, r.getDiscount());
		assertEquals(3.0, r.getFirstRateAmount());
		// Spaces before the first ';' are accepted, and a list of two amounts sets only requested
		// and authorized.
		r.parse(frame("||01/30||  ;1250;1125|"));
		assertEquals(12.5, r.getRequestedAmount());
		assertEquals(11.25, r.getAuthorizedAmount());

		// An expiry without the slash, such as 1227, makes parse throw.
		assertInvalid("Neispravan datum isteka kartice", () -> r.parse(frame("|VISA|1227||1250|")));
	}
}
