/*
 * Exercises the chunked upload through its three endpoints with small UTF-8 texts. Each test uses
 * a new account whose token is tk followed by the account number. init answers XML with status,
 * transid, offset, fileid and latestchecksum tags; resume posts raw bytes for a transaction;
 * finish turns the transaction into a UserFileTable row with two storage copies. The helpers at
 * the end build the parameters (na is the Base64 of the name, URL-encoded; sg is the SHA-512 hex;
 * fs is the size) and read back answers, storage files and the event log.
 */
package net.obmevia.api.filerelay.binaryio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zallenor.cloud.amos.AmberOSUtils;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

/**
 * The chunked upload: /initbinaryupload/, /resumebinaryupload/ (body = bytes), /finishbinaryupload/. Folder 0 is the
 * account's root (the USER_ROOT pseudo folder).
 */
public class BinaryUploadTest extends WebRelayTestBase {

	@Test
	public void uploadsANewFileInChunks() throws Exception {
		long acct = newAccount();
		// The data is 30 bytes, sent as 0 to 12, 12 to 25 and 25 to 30, so the server must append
		// each chunk after the previous one.
		byte[] data = bytes("first chunk|second chunk|third");
		Answer a = init(acct, "na=" + na("report.txt") + "&pa=0&sg=" + sha512(data) + "&fs=" + data.length);
		assertEquals("0", tag(a, "status"));
		String tx = tag(a, "transid");
		assertEquals("0", tag(a, "offset"));
		assertEquals("0", tag(resume(acct, tx, Arrays.copyOfRange(data, 0, 12)), "status"));
		assertEquals("0", tag(resume(acct, tx, Arrays.copyOfRange(data, 12, 25)), "status"));
		assertEquals("0", tag(resume(acct, tx, Arrays.copyOfRange(data, 25, data.length)), "status"));
		a = finish(acct, tx, "");
		assertEquals("0", tag(a, "status"));
		long fileId = Long.parseLong(tag(a, "fileid"));

		assertEquals("report.txt", query("SELECT RawFileName FROM UserFileTable WHERE FileId = ? AND Account = ? AND Parent = 0", fileId, acct));
		assertEquals((long) data.length, ((Number) query("SELECT FileSize FROM UserFileTable WHERE FileId = ?", fileId)).longValue());
		assertStored(data, fileId);
		// appended chunks give no server checksum, so none is stored (not the first chunk's)
		assertNull(query("SELECT Checksum FROM UserFileTable WHERE FileId = ?", fileId));
		// The transaction row is gone once finish succeeds.
		assertNull(query("SELECT TransactionId FROM UploadTransaction WHERE TransactionId = ?", tx));
		assertTrue(eventLogged(fileId));
	}

	@Test
	public void aStoredSizeAndChecksumAreAnInstantUpload() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("the same content twice " + acct);
		long first = upload(acct, "one.txt", 0, data);
		Object csid = query("SELECT CSID FROM ChecksumTable WHERE Checksum = ? AND FileSize = ?", sha512(data), data.length);
		assertEquals(csid, query("SELECT CSID FROM UserFileTable WHERE FileId = ?", first));
		assertEquals(1, ((Number) query("SELECT Counter FROM ChecksumTable WHERE CSID = ?", csid)).intValue());

		long folder = newFolder(acct, "docs");
		// Same checksum and size in another folder: init answers a file id and no transid, so
		// nothing is sent, and the ChecksumTable counter goes from 1 to 2.
		Answer a = init(acct, "na=" + na("two.txt") + "&pa=" + folder + "&sg=" + sha512(data) + "&fs=" + data.length);
		assertEquals("0", tag(a, "status"));
		assertNull(tag(a, "transid"));
		long second = Long.parseLong(tag(a, "fileid"));
		assertEquals(csid, query("SELECT CSID FROM UserFileTable WHERE FileId = ? AND Parent = ?", second, folder));
		assertEquals(2, ((Number) query("SELECT Counter FROM ChecksumTable WHERE CSID = ?", csid)).intValue());
		assertStored(data, second);
	}

	@Test
	public void aNewVersionKeepsTheOldOneAsDiffTrunk() throws Exception {
		long acct = newAccount();
		byte[] v1 = bytes("version one " + acct), v2 = bytes("version two, longer " + acct);
		long fileId = upload(acct, "v.txt", 0, v1);
		// fi names the file to replace. init answers the current version's checksum as
		// latestchecksum, which finish must echo back as lsg.
		Answer a = init(acct, "na=" + na("v.txt") + "&pa=0&fi=" + fileId + "&sg=" + sha512(v2) + "&fs=" + v2.length);
		String tx = tag(a, "transid");
		assertEquals(sha512(v1), tag(a, "latestchecksum"));
		assertEquals("0", tag(resume(acct, tx, v2), "status"));
		a = finish(acct, tx, "&lsg=" + sha512(v1));
		assertEquals("0", tag(a, "status"));
		assertEquals(String.valueOf(fileId), tag(a, "fileid"));

		assertEquals(2, ((Number) query("SELECT Version FROM UserFileTable WHERE FileId = ?", fileId)).intValue());
		// Version 1 stays in FileDiffTrunk with its own size, while the file row moves to version
		// 2 with the new content.
		assertEquals((long) v1.length, ((Number) query("SELECT FileSize FROM FileDiffTrunk WHERE FileId = ? AND Version = 1", fileId)).longValue());
		assertStored(v2, fileId);
	}

	@Test
	public void initAgainWithTheTransactionAnswersTheStoredOffset() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("interrupted after the first chunk " + acct);
		String params = "na=" + na("resumed.txt") + "&pa=0&sg=" + sha512(data) + "&fs=" + data.length;
		String tx = tag(init(acct, params), "transid");
		resume(acct, tx, Arrays.copyOfRange(data, 0, 14));

		// Passing tx to init resumes the upload. The same transaction comes back with offset 14,
		// the bytes already received, and the rest is sent from there.
		Answer a = init(acct, params + "&tx=" + tx);
		assertEquals("0", tag(a, "status"));
		assertEquals(tx, tag(a, "transid"));
		assertEquals("14", tag(a, "offset"));
		resume(acct, tx, Arrays.copyOfRange(data, 14, data.length));
		assertStored(data, Long.parseLong(tag(finish(acct, tx, ""), "fileid")));
	}

	@Test
	public void initChecksNameFolderSizeAndQuota() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("name clash " + acct);
		upload(acct, "taken.txt", 0, data);
		String sg = "&sg=" + sha512(data) + "&fs=" + data.length;
		// Expected statuses: 211 without na; 218 for a folder id that does not exist or belongs to
		// another account; 214 for a name already taken with other content.
		assertEquals("211", tag(init(acct, "pa=0" + sg), "status"));
		assertEquals("218", tag(init(acct, "na=" + na("x.txt") + "&pa=987654321" + sg), "status"));
		assertEquals("218", tag(init(acct, "na=" + na("x.txt") + "&pa=" + newFolder(newAccount(), "other") + sg), "status"));
		assertEquals("214", tag(init(acct, "na=" + na("taken.txt") + "&pa=0&sg=" + sha512(bytes("other")) + "&fs=5"), "status"));

		// 10 * 1048576 + 1 = 10485761 bytes, one byte over 10 MiB. It passes while
		// UPLOAD_SINGLE_FILESIZE_ENABLE is 0 and gets 221 once the flag is 1; the flag is reset in
		// finally for the other tests.
		String tooBig = "na=" + na("big.bin") + "&pa=0&sg=ab&fs=" + (10 * 1048576 + 1);
		assertEquals("0", tag(init(acct, tooBig), "status"));
		sql("UPDATE SystemVariables SET VarValue = '1' WHERE Name = 'UPLOAD_SINGLE_FILESIZE_ENABLE'");
		try {
			assertEquals("221", tag(init(acct, tooBig), "status"));
		} finally {
			sql("UPDATE SystemVariables SET VarValue = '0' WHERE Name = 'UPLOAD_SINGLE_FILESIZE_ENABLE'");
		}

		// 1073741824 bytes is 1 GiB used, after which even a 1-byte file is refused with 224.
		sql("UPDATE UserQuotaTable SET UsedQuota = 1073741824 WHERE Account = ?", acct);
		assertEquals("224", tag(init(acct, "na=" + na("full.txt") + "&pa=0&sg=ab&fs=1"), "status"));
	}

	@Test
	public void aChecksumThatDoesNotMatchIsRefused() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("checked content " + acct);
		String params = "na=" + na("c.txt") + "&pa=0&fs=" + data.length + "&sg=";
		String tx = tag(init(acct, params + sha512(data)), "transid");
		// Running init again on a known transaction with another checksum is refused with 250.
		assertEquals("250", tag(init(acct, params + sha512(bytes("else")) + "&tx=" + tx), "status"));

		// efu: the checksum made while receiving must equal the one declared at init
		tx = tag(init(acct, params + sha512(bytes("declared otherwise"))), "transid");
		resume(acct, tx, data);
		assertEquals("270", tag(finish(acct, tx, "&efu=true"), "status"));

		// a new version names the checksum of the version it replaces
		long fileId = upload(acct, "d.txt", 0, data);
		byte[] v2 = bytes("replacement " + acct);
		tx = tag(init(acct, "na=" + na("d.txt") + "&pa=0&fi=" + fileId + "&sg=" + sha512(v2) + "&fs=" + v2.length), "transid");
		resume(acct, tx, v2);
		// lsg here names the new content instead of the replaced version, so finish refuses with
		// 250 and the version stays 1.
		assertEquals("250", tag(finish(acct, tx, "&lsg=" + sha512(v2)), "status"));
		assertEquals(1, ((Number) query("SELECT Version FROM UserFileTable WHERE FileId = ?", fileId)).intValue());
	}

	@Test
	public void anUnknownTransactionOrTokenIsRefused() throws Exception {
		long acct = newAccount();
		String params = "na=" + na("t.txt") + "&pa=0&sg=ab&fs=2";
		// An unknown transaction id gives 251 at each of the three steps.
		assertEquals("251", tag(init(acct, params + "&tx=1-nosuchtransaction"), "status"));
		assertEquals("251", tag(resume(acct, "1-nosuchtransaction", bytes("ab")), "status"));
		assertEquals("251", tag(finish(acct, "1-nosuchtransaction", ""), "status"));

		// Without a token, or with one that matches no account, the request gets HTTP 403 instead
		// of an XML status.
		assertEquals(403, get("/initbinaryupload/?" + params).status);
		assertEquals(403, get("/initbinaryupload/?tk=nosuchtoken&" + params).status);
		assertEquals(403, send("POST", "/resumebinaryupload/?tx=1-x", bytes("ab"), "Content-Type", "application/octet-stream").status);
		// the token may also come as header or as the first path segment
		assertEquals("0", tag(get("/initbinaryupload/?" + params, "x-token", "tk" + acct), "status"));
		// Here the token is the first path segment and only the transaction is unknown, so the XML
		// status 251 shows the token was accepted.
		assertEquals("251", tag(get("/finishbinaryupload/tk" + acct + "/?tx=1-x"), "status"));
	}

	@Test
	public void aChunkIsStoredWhenThePackageRowIsGone() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("no package row " + acct);
		String tx = tag(init(acct, "na=" + na("nopkg.txt") + "&pa=0&sg=" + sha512(data) + "&fs=" + data.length), "transid");
		// the package row goes away before the chunk comes, so the chunk has no package info
		sql("DELETE FROM UserServiceQuota WHERE Account = ?", acct);
		assertEquals("0", tag(resume(acct, tx, data), "status"));
		// The chunk is read back from the transaction's Location1 file rather than from a file
		// row, since finish is never called.
		String loc = (String) query("SELECT Location1 FROM UploadTransaction WHERE TransactionId = ?", tx);
		assertArrayEquals(data, Files.readAllBytes(AmberOSUtils.toStorageFile(loc).toPath()));
	}

	@Test
	public void theUploadLimitHoldsForTheServicesWithTheirOwnLimit() throws Exception {
		long acct = newAccount();
		byte[] data = bytes("grows past the limit " + acct);
		String tx = tag(init(acct, "na=" + na("huge.bin") + "&pa=0&sg=" + sha512(data) + "&fs=" + data.length), "transid");
		resume(acct, tx, data);
		// the received copies grow (sparse) past the 200 MB upload limit of the settings
		for (String col : new String[] { "Location1", "Location2" })
			try (RandomAccessFile f = new RandomAccessFile(AmberOSUtils.toStorageFile(
					(String) query("SELECT " + col + " FROM UploadTransaction WHERE TransactionId = ?", tx)), "rw")) {
				// setLength extends each copy to 201 * 1048576 = 210763776 bytes without writing
				// any data.
				f.setLength(201L * 1048576);
			}
		// fs declared the small size, so the 221 here comes from the grown copies.
		assertEquals("221", tag(finish(acct, tx, "&sid=10014"), "status"));
	}

	// --- helpers ---

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static String sha512(byte[] b) throws Exception {
		StringBuilder s = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, giving 128 characters for SHA-512.
		for (byte x : MessageDigest.getInstance("SHA-512").digest(b))
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static String na(String name) throws Exception {
		// Base64 may contain +, / and =, so the result is URL-encoded for the query string.
		return URLEncoder.encode(Base64.getEncoder().encodeToString(bytes(name)), "UTF-8");
	}

	static String tag(Answer a, String t) {
		// Only the first match counts. The result is null when the tag is missing, which lets
		// tests assert that an answer had no transid.
		Matcher m = Pattern.compile("<" + t + ">([^<]*)</" + t + ">").matcher(a.text());
		return m.find() ? m.group(1) : null;
	}

	static Answer init(long acct, String params) throws Exception {
		return get("/initbinaryupload/?tk=tk" + acct + "&" + params);
	}

	static Answer resume(long acct, String tx, byte[] chunk) throws Exception {
		return send("POST", "/resumebinaryupload/?tk=tk" + acct + "&tx=" + tx, chunk, "Content-Type", "application/octet-stream");
	}

	static Answer finish(long acct, String tx, String more) throws Exception {
		return get("/finishbinaryupload/?tk=tk" + acct + "&tx=" + tx + more);
	}

	/** Uploads in one chunk and answers the file id. */
	static long upload(long acct, String name, long folder, byte[] data) throws Exception {
		String tx = tag(init(acct, "na=" + na(name) + "&pa=" + folder + "&sg=" + sha512(data) + "&fs=" + data.length), "transid");
		assertEquals("0", tag(resume(acct, tx, data), "status"));
		Answer a = finish(acct, tx, "");
		// The answer text is the assertion message, so a failure shows the server's XML.
		assertEquals(a.text(), "0", tag(a, "status"));
		return Long.parseLong(tag(a, "fileid"));
	}

	static long newFolder(long acct, String name) throws Exception {
		sql("INSERT INTO UserFolderTable (Account, Parent, RawFolderName, RootFolderId) VALUES (?, 0, ?, 0)", acct, name);
		// Relies on the new folder having the account's highest FolderId.
		return ((Number) query("SELECT MAX(FolderId) FROM UserFolderTable WHERE Account = ?", acct)).longValue();
	}

	/** Both storage copies of the file hold the data. */
	static void assertStored(byte[] data, long fileId) throws Exception {
		for (String col : new String[] { "Location1", "Location2" }) {
			String loc = (String) query("SELECT " + col + " FROM UserFileTable WHERE FileId = ?", fileId);
			assertNotNull(col, loc);
			assertArrayEquals(col, data, Files.readAllBytes(AmberOSUtils.toStorageFile(loc).toPath()));
		}
		// The two locations must differ, so the file has two separate copies rather than one path
		// stored twice.
		assertTrue(!query("SELECT Location1 FROM UserFileTable WHERE FileId = ?", fileId)
				.equals(query("SELECT Location2 FROM UserFileTable WHERE FileId = ?", fileId)));
	}

	/** The pearl stand-in logged the event (it is sent after the answer, so wait a little). */
	static boolean eventLogged(long fileId) throws Exception {
		File log = new File(System.getProperty("service.logging.root"), "webrelay.log");
		// Makes up to 50 passes with a 100 ms sleep after each miss, about five seconds in all.
		// The trailing comma after the id keeps entryId=12 from matching entryId=123.
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
				if (line.contains("enqueued Event[type=FsEntryOperation") && line.contains("entryId=" + fileId + ","))
					return true;
		return false;
	}
}
