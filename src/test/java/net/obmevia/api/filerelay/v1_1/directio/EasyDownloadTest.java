/*
 * Tests /easydownload/, whose link carries a sync client id in dis and, in sfp, fields encrypted
 * with that client's program key. newSid stores the key the way SyncProgkey keeps it and reloads
 * the cache so the running server sees it. link builds and encrypts the fields. The tests check
 * the download and the error code each bad link redirects with.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.obmevia.WebRelayTestBase;
import net.obmevia.dao.omnistore.SyncProgkeyDAO;

import org.junit.Test;

import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;

public class EasyDownloadTest extends WebRelayTestBase {

	/** A sync client id with its program key, stored as SyncProgkey keeps it and reloaded into the cache. */
	static String newSid(String progKey) throws Exception {
		String sid = "easy" + System.nanoTime();
		// The program key is stored AES-encrypted under a fixed key and Base64-encoded, with State
		// 0 and Aprove 1.
		byte[] stored = AESCipher.getInstance("CHANGE_ME_AESKEY".getBytes("utf-8")).encrypt(progKey.getBytes("utf-8"));
		sql("INSERT INTO SyncProgkey (SID, Progkey, State, Aprove) VALUES (?, ?, 0, 1)", sid, Base64.encodeToString(stored));
		// The cache is reloaded so a lookup made through it finds the row just inserted.
		SyncProgkeyDAO.getInstance().cacheAll(false);
		return sid;
	}

	/** The easy-download link a sync client makes: the fields encrypted with its program key. */
	static String link(String sid, String progKey, String token, long fi, long expiresAt) throws Exception {
		// There are five space-separated fields: sid, token, file id, expiry as yyyyMMddHHmmss in
		// local time, and "0".
		String fields = sid + " " + token + " " + fi + " " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(expiresAt)) + " 0";
		String sfp = new AESEncryption(progKey).encrypt(fields);
		// sfp is URL-encoded so the encrypted text survives the query string.
		return "/easydownload/?dis=" + sid + "&sfp=" + URLEncoder.encode(sfp, "utf-8");
	}

	@Test
	public void easyLinkSendsTheFile() throws Exception {
		long acct = newAccount();
		long fi = DirectDownloadTest.storeFile(acct, "easy.txt", DirectDownloadTest.DATA);
		String sid = newSid("key-" + acct);
		Answer a = get(link(sid, "key-" + acct, "tk" + acct, fi, System.currentTimeMillis() + 600000));
		assertEquals(200, a.status);
		assertArrayEquals(DirectDownloadTest.DATA, a.body);
		assertEquals("attachment; filename=\"easy.txt\"", a.header("Content-Disposition"));
		assertEquals("DOWNLOAD", query("SELECT ActionType FROM UserActionLog WHERE EntryId = ?", fi));
	}

	@Test
	public void badLinksRedirectWithTheirCode() throws Exception {
		long acct = newAccount();
		long fi = DirectDownloadTest.storeFile(acct, "easy.txt", DirectDownloadTest.DATA);
		String sid = newSid("key-" + acct);
		long later = System.currentTimeMillis() + 600000;
		// An expired link gives 219, an unknown dis 5, a wrong key 3, an unknown token 2, and a
		// missing sfp 225.
		String[][] cases = {
				{ link(sid, "key-" + acct, "tk" + acct, fi, System.currentTimeMillis() - 1000), "219" },
				{ link(sid, "key-" + acct, "tk" + acct, fi, later).replace("dis=" + sid, "dis=unknown" + sid), "5" },
				{ link(sid, "other-key", "tk" + acct, fi, later), "3" },
				{ link(sid, "key-" + acct, "tk-nobody", fi, later), "2" },
				{ "/easydownload/?dis=" + sid, "225" } };
		for (String[] c : cases) {
			Answer a = get(c[0]);
			assertEquals(c[0], 302, a.status);
			// Scheme and host are stripped from Location, so the compare holds whatever host the
			// server writes.
			assertEquals(c[0], "/simplemessage/?fe=" + c[1], a.header("Location").replaceFirst("^https?://[^/]+", ""));
		}
		// the error page is one of this site's; another site's address gets the default page
		assertEquals("/err?fe=219", get(cases[0][0] + "&u=" + URLEncoder.encode("/err", "utf-8")).header("Location"));
		String outside = "&u=" + URLEncoder.encode("http://www.example.com/err", "utf-8");
		assertEquals("/simplemessage/?fe=219", get(cases[0][0] + outside).header("Location"));
		// so too after the link is forwarded to the download, here of another account's file
		long theirs = DirectDownloadTest.storeFile(newAccount(), "theirs.txt", DirectDownloadTest.DATA);
		// This link is valid and passes to the download, which refuses another account's file with
		// fe=200; the outside u still leads to the default page.
		assertEquals("/simplemessage/?fe=200", get(link(sid, "key-" + acct, "tk" + acct, theirs, later) + outside).header("Location"));
	}
}
