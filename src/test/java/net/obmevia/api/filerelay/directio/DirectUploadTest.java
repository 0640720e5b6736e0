/*
 * Posts hand-built multipart bodies to /directupload/ with the token in the query. It checks the
 * XML status, the stored rows and copies, the redirect to a response URL, the refusals, and
 * /fetchuploadprogress/ read with the upload's session cookie. Each upload uses folder 0, a Base64
 * and URL-encoded name in rn, and progress id 7.
 */
package net.obmevia.api.filerelay.directio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

import com.zallenor.cloud.amos.AmberOSUtils;

/**
 * Direct (multipart) upload into the account's root, folder 0 (the USER_ROOT pseudo folder: FileUpload
 * takes a pseudo folder as its own root and looks up no folder row), and the progress of that upload
 * read back in the same session.
 */
public class DirectUploadTest extends WebRelayTestBase {
	private static final String BOUNDARY = "----dirupBoundary";

	/** A multipart body: the form fields (name, value pairs) first, then the file part. */
	private static byte[] form(String fileName, byte[] content, String... fields) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Fields go first as name, value pairs; a trailing unpaired name is skipped, and the file
		// part always comes last.
		for (int i = 0; i + 1 < fields.length; i += 2)
			b.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		b.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		b.write(content);
		// The CRLF before the closing boundary belongs to the delimiter, so it is not part of the
		// stored bytes.
		b.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return b.toByteArray();
	}

	/** Uploads into folder 0 with progress id 7 (fields pa, rn, pr, then the extra ones). */
	private static Answer upload(long account, String name, byte[] content, String... extra) throws Exception {
		String rn = URLEncoder.encode(Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		// The six base entries come first, then the extras; for example, u and its URL add two
		// entries for 8 in all.
		String[] fields = new String[6 + extra.length];
		String[] base = { "pa", "0", "rn", rn, "pr", "7" };
		System.arraycopy(base, 0, fields, 0, 6);
		System.arraycopy(extra, 0, fields, 6, extra.length);
		return send("POST", "/directupload/?tk=tk" + account, form(name, content, fields),
				"Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + 7);
		return b;
	}

	private static String tag(Answer a, String tag) {
		String xml = a.text();
		int s = xml.indexOf("<" + tag + ">"), e = xml.indexOf("</" + tag + ">");
		// s + tag.length() + 2 skips the opening tag, which is its name plus < and >. The result
		// is null when either tag is missing.
		return s < 0 || e < 0 ? null : xml.substring(s + tag.length() + 2, e);
	}

	private static Object fileId(long account, String name) throws Exception {
		// Answers null when no such row exists, which the refusal tests rely on.
		return query("SELECT FileId FROM UserFileTable WHERE Account = ? AND Parent = 0 AND RawFileName = ?", account, name);
	}

	@Test
	public void uploadStoresTheFileAndLogsTheAction() throws Exception {
		long account = newAccount();
		byte[] content = bytes(300000);
		Answer a = upload(account, "report.txt", content);
		assertEquals(a.text(), "0", tag(a, "status"));
		assertEquals("report.txt", tag(a, "rawfilename"));
		long fileId = Long.parseLong(tag(a, "fileid"));
		assertEquals(fileId, ((Number) fileId(account, "report.txt")).longValue());
		assertEquals(300000L, ((Number) query("SELECT FileSize FROM UserFileTable WHERE FileId = ?", fileId)).longValue());
		for (String loc : new String[] { "Location1", "Location2" }) {
			String location = (String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", fileId);
			assertArrayEquals(content, Files.readAllBytes(AmberOSUtils.toStorageFile(location).toPath()));
		}
		// the action log is written after the answer is sent
		Object action = null;
		for (int i = 0; i < 50 && (action = query("SELECT ActionType FROM UserActionLog WHERE OwnerAccount = ? AND EntryId = ?",
				account, fileId)) == null; i++)
			Thread.sleep(100);
		assertEquals("UPLOAD", action);
	}

	@Test
	public void uploadWithResponseUrlRedirectsThere() throws Exception {
		long account = newAccount();
		Answer a = upload(account, "a.txt", bytes(10), "u", "http://127.0.0.1/done");
		assertEquals(302, a.status);
		// The response URL gets s=0, f=0 for the folder and n for the new file id.
		assertEquals("http://127.0.0.1/done?s=0&f=0&n=" + fileId(account, "a.txt"), a.header("Location"));
		// the folder's display name goes into the query URL-encoded
		a = upload(account, "b.txt", bytes(10), "u", "http://127.0.0.1/done", "d", "My docs & more #1");
		// The space becomes +, & becomes %26 and # becomes %23, and d comes before n.
		assertEquals("http://127.0.0.1/done?s=0&f=0&d=My+docs+%26+more+%231&n=" + fileId(account, "b.txt"), a.header("Location"));
	}

	@Test
	public void sameNameIsRefusedUnlessAutoRename() throws Exception {
		long account = newAccount();
		assertEquals("0", tag(upload(account, "same.txt", bytes(10)), "status"));
		// A second file with the same name gets 214. With ar=1 the server picks the name same
		// (1).txt and stores the 30-byte content under it.
		assertEquals("214", tag(upload(account, "same.txt", bytes(20)), "status"));
		Answer renamed = upload(account, "same.txt", bytes(30), "ar", "1");
		assertEquals("0", tag(renamed, "status"));
		assertEquals("same (1).txt", tag(renamed, "rawfilename"));
		assertEquals(30L, ((Number) query("SELECT FileSize FROM UserFileTable WHERE FileId = ?", fileId(account, "same (1).txt"))).longValue());
	}

	@Test
	public void overQuotaClosedAccountAndTooBigFileAreRefused() throws Exception {
		long full = newAccount();
		sql("UPDATE UserQuotaTable SET UsedQuota = 1073741824 WHERE Account = ?", full);
		assertEquals("224", tag(upload(full, "q.txt", bytes(10)), "status"));

		long closed = newAccount();
		// This service state row makes the upload answer 226.
		sql("INSERT INTO AccountServiceState (Account, ServiceId, State) VALUES (?, 1, 32)", closed);
		assertEquals("226", tag(upload(closed, "c.txt", bytes(10)), "status"));

		// package 2 allows 1 MB per file once the single-file size limit is on
		long small = newAccount();
		// MERGE inserts or replaces package 2, so the test also runs on a database where that
		// package already exists.
		sql("MERGE INTO Package (PackageId, PackageDisplay, PackageCapacity, MaxFileSize) KEY (PackageId) VALUES (2, 'small', 1073741824, 1)");
		sql("UPDATE UserServiceQuota SET PackageId = 2 WHERE Account = ?", small);
		sql("UPDATE SystemVariables SET VarValue = '1' WHERE Name = 'UPLOAD_SINGLE_FILESIZE_ENABLE'");
		try {
			// 1100000 bytes is over 1 MB (1048576 bytes) and is refused with 221, while 1000000
			// stays under and is stored. The flag is turned back off in finally.
			assertEquals("221", tag(upload(small, "big.bin", bytes(1100000)), "status"));
			assertEquals("0", tag(upload(small, "fits.bin", bytes(1000000)), "status"));
		} finally {
			sql("UPDATE SystemVariables SET VarValue = '0' WHERE Name = 'UPLOAD_SINGLE_FILESIZE_ENABLE'");
		}
		assertNull(fileId(full, "q.txt"));
		assertNull(fileId(closed, "c.txt"));
		assertNull(fileId(small, "big.bin"));
	}

	@Test
	public void progressOfTheUploadInTheSameSession() throws Exception {
		long account = newAccount();
		byte[] content = bytes(2500000);
		Answer up = upload(account, "p.bin", content);
		String cookie = up.header("Set-Cookie").split(";")[0];
		// The same form body is rebuilt only to learn its length, which the finished progress
		// answer repeats in its last two values.
		int length = form("p.bin", content, "pa", "0", "rn",
				URLEncoder.encode(Base64.getEncoder().encodeToString("p.bin".getBytes(StandardCharsets.UTF_8)), "UTF-8"),
				"pr", "7").length;
		assertEquals("progress('x',0," + length + "," + length + ");",
				get("/fetchuploadprogress/?pr=7&pgid=x", "Cookie", cookie).text());
		// An unknown progress id gives 999 and zeros. With no pr at all the answer gives 3, and
		// its first value is null although pgid=x was sent.
		assertEquals("progress('x',999,0,0);", get("/fetchuploadprogress/?pr=999&pgid=x", "Cookie", cookie).text());
		assertEquals("progress('null',3,0,0);", get("/fetchuploadprogress/?pgid=x", "Cookie", cookie).text());
	}
}
