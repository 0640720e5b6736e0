/*
 * Builds multipart bodies by hand, posts them to /servletupload/, and checks the Location of the
 * 302 answer and the rows left in UserFileTable. The v field is built with AESCipher, Base64 and
 * URL encoding, and its decrypted lines decide who signs in. The order of parts matters, because a
 * file part placed before v is refused.
 */
package net.obmevia.api.filerelay;

import static net.obmevia.api.filerelay.v1_1.directio.DirectDownloadTest.DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

import com.zallenor.utils.crypto.AESCipher;

/**
 * The share relay's multipart upload: it signs in with the user id and password of the "v" field and
 * answers with a redirect to the upload status page.
 */
public class ServletUploadTest extends WebRelayTestBase {
	private static final String BOUNDARY = "----suBoundary";
	private static final String STATUS = "/simpleshare/operations/uploadStatus.jsp?s=";

	/** The "v" field as ServletUpload reads it: "user id\npassword", AES, Base64, URL-encoded. */
	private static String v(String userId) throws Exception {
		return vOf(userId + "\nsecret");
	}

	/** The "v" field of these lines. */
	private static String vOf(String lines) throws Exception {
		// The bytes are encrypted, then Base64-encoded, then URL-encoded, since Base64 output may
		// hold +, / and =.
		byte[] enc = AESCipher.getInstance("AES_KEY_PLACEHLD".getBytes()).encrypt(lines.getBytes(StandardCharsets.UTF_8));
		return URLEncoder.encode(Base64.getEncoder().encodeToString(enc), "UTF-8");
	}

	/** Posts the parts in order (name, value pairs; the value of "file" is the file name, its content DATA); returns Location. */
	private static String upload(String... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The test i + 1 < length keeps to whole pairs, so a trailing name without a value is
		// skipped.
		for (int i = 0; i + 1 < parts.length; i += 2) {
			boolean file = parts[i].equals("file");
			b.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (file ? "; filename=\"" + parts[i + 1] + "\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// Only the part named file carries DATA and a filename; the other parts carry their
			// value as UTF-8 text.
			b.write(file ? DATA : parts[i + 1].getBytes(StandardCharsets.UTF_8));
			b.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		b.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		Answer a = send("POST", "/servletupload/", b.toByteArray(), "Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		assertEquals(302, a.status);
		return a.header("Location");
	}

	@Test
	public void uploadStoresTheFileInTheFolder() throws Exception {
		long acct = newAccount();
		sql("INSERT INTO UserFolderTable (Account, Parent, RawFolderName) VALUES (?, 0, 'docs')", acct);
		Object folder = query("SELECT FolderId FROM UserFolderTable WHERE Account = ?", acct);
		String location = upload("v", v("user" + acct), "parent", folder.toString(), "file", "up.bin");
		Object fi = query("SELECT FileId FROM UserFileTable WHERE Account = ? AND Parent = ? AND RawFileName = 'up.bin'", acct, folder);
		// The status page gets 0, the folder as f and the new file id as n.
		assertEquals(STATUS + "0&f=" + folder + "&n=" + fi, location);
		assertArrayEquals(DATA, get("/directdownload/tk" + acct + "/?fi=" + fi).body);
	}

	@Test
	public void fileBeforeTheSignInAndUnknownUserAreRefused() throws Exception {
		long acct = newAccount();
		assertEquals(STATUS + "2", upload("file", "a.bin", "v", v("user" + acct), "parent", "0"));
		// Here parent comes before the file and the refusal carries f=0. In the call above, the
		// file came first and no f was added.
		assertEquals(STATUS + "2&f=0", upload("v", v("nobody" + acct), "parent", "0", "file", "b.bin"));
		// a user id without password line signs nobody in
		assertEquals(STATUS + "2&f=0", upload("v", vOf("user" + acct), "parent", "0", "file", "c.bin"));
		assertNull(query("SELECT FileId FROM UserFileTable WHERE Account = ?", acct));
	}

	@Test
	public void aHashedPasswordAloneSignsIn() throws Exception {
		long acct = newAccount();
		// The second line, the password, is empty and a third line holds the hashed password; that
		// alone signs in.
		String location = upload("v", vOf("user" + acct + "\n\nhashed"), "parent", "0", "file", "h.bin");
		Object fi = query("SELECT FileId FROM UserFileTable WHERE Account = ? AND RawFileName = 'h.bin'", acct);
		assertEquals(STATUS + "0&f=0&n=" + fi, location);
	}
}
