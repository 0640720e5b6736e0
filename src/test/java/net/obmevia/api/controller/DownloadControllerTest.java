/*
 * Sends cookie-only requests to /downloadcontroller/ for own files, for older versions kept in
 * FileDiffTrunk and for share codes. It checks the streamed bytes and their headers, and checks
 * the refusals, which come as a 302 to /simplemessage/ with an fe code. The session cookie of one
 * answer is reused to show that the download slot row is removed after sending.
 */
package net.obmevia.api.controller;

import static net.obmevia.api.filerelay.v1_1.directio.DirectDownloadTest.DATA;
import net.obmevia.api.filerelay.v1_1.directio.DirectDownloadTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.UUID;

import net.obmevia.WebRelayTestBase;

import com.zallenor.cloud.amos.AmberOSUtils;

import org.junit.Test;

/**
 * The share relay: the download controller reads cookies only and forwards to /download/, which
 * streams the file and frees the session's download slot.
 */
public class DownloadControllerTest extends WebRelayTestBase {

	private static Answer download(String cookies) throws Exception {
		return get("/downloadcontroller/", "Cookie", cookies);
	}

	private static void assertRefused(String fe, Answer a) {
		assertEquals(302, a.status);
		// Only the end of Location is checked, so the host and context part may vary.
		assertTrue(a.header("Location"), a.header("Location").endsWith("/simplemessage/?fe=" + fe));
	}

	@Test
	public void ownFileOlderVersionAndSharedFileAreSent() throws Exception {
		long acct = newAccount();
		long fi = DirectDownloadTest.storeFile(acct, "notes.txt", DATA);
		// opt=2 addresses the caller's own file by token and file id; opt=1 further down goes by
		// share code alone.
		String own = "token=tk" + acct + "; fileid=" + fi + "; opt=2";
		Answer a = download(own);
		assertEquals(200, a.status);
		assertArrayEquals(DATA, a.body);
		assertEquals("attachment; filename=notes.txt", a.header("Content-Disposition"));
		// Firefox gets the name as a quoted encoded word, MSIE quoted and URL-encoded
		assertEquals("attachment; filename=\"=?UTF-8?B?bm90ZXMudHh0?=\"", get("/downloadcontroller/", "Cookie", own,
				"User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0").header("Content-Disposition"));
		assertEquals("attachment; filename=\"notes.txt\"", get("/downloadcontroller/", "Cookie", own,
				"User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)").header("Content-Disposition"));

		// version 1 was kept whole; the slot the session held is freed once it is sent
		String[] v1 = storeBytes(UUID.randomUUID() + ".v1", "first version".getBytes(StandardCharsets.US_ASCII));
		// FileSize 13 is the length of "first version", which the Content-Length check below
		// expects.
		sql("INSERT INTO FileDiffTrunk (FileId, Version, TrunkFolderPath1, TrunkFolderPath2, FileSize) VALUES (?, 1, ?, ?, 13)", fi, v1[0], v1[1]);
		// The first answer's Set-Cookie carries the session id. Its name=value part is sent back
		// so that the next download runs in that session.
		String session = a.header("Set-Cookie").split(";")[0];
		String sessionId = session.substring(session.indexOf('=') + 1);
		sql("INSERT INTO SlotManager (MachineId, SessionId) VALUES ('127.0.0.1', ?)", sessionId);
		a = download(session + "; " + own + "; ve=1");
		assertEquals("first version", a.text());
		assertEquals("13", a.header("Content-Length"));
		assertNull(query("SELECT SessionId FROM SlotManager WHERE SessionId = ?", sessionId));

		// a guest with the share code of a shared file gets it as the simple-share user
		sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account) VALUES (?, 0, ?)", fi, acct);
		sql("INSERT INTO FsEntryShareCode (EntryId, ShareCode) VALUES (?, ?)", fi, "sc" + fi);
		assertArrayEquals(DATA, download("sharecode=sc" + fi + "; opt=1").body);
	}

	@Test
	public void anotherAccountsFileAndUnknownFilesAreRefused() throws Exception {
		long owner = newAccount();
		long other = newAccount();
		long fi = DirectDownloadTest.storeFile(owner, "s.txt", DATA);
		// Another account's file gives fe=2. An unknown file id and a version that was never
		// stored (ve=2) both give fe=999.
		assertRefused("2", download("token=tk" + other + "; fileid=" + fi + "; opt=2"));
		assertRefused("999", download("token=tk" + owner + "; fileid=987654321; opt=2"));
		assertRefused("999", download("token=tk" + owner + "; fileid=" + fi + "; opt=2; ve=2"));
		// With preview=1 the unknown file gives the body 0 instead of the redirect.
		assertEquals("0", download("token=tk" + owner + "; fileid=987654321; opt=2; preview=1").text().trim());
		// a file whose stored copies are gone is refused, not sent as an empty success
		long gone = DirectDownloadTest.storeFile(owner, "gone.txt", DATA);
		for (String column : new String[] { "Location1", "Location2" })
			AmberOSUtils.toStorageFile((String) query("SELECT " + column + " FROM UserFileTable WHERE FileId = ?", gone)).delete();
		assertRefused("999", download("token=tk" + owner + "; fileid=" + gone + "; opt=2"));

		// the code of an expired share finds no file
		sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account, ExpiredTime) VALUES (?, 0, ?, ?)", fi, owner,
				new Timestamp(System.currentTimeMillis() - 60000));
		sql("INSERT INTO FsEntryShareCode (EntryId, ShareCode) VALUES (?, ?)", fi, "sc" + fi);
		assertRefused("999", download("sharecode=sc" + fi + "; opt=1"));
	}
}
