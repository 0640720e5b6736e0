/*
 * Drives the relay over HTTP as a client would. Each test makes fresh accounts, uploads a file
 * through upload, then asks for a snapshot or for conversion progress. It checks the answer
 * together with the CompanionFileTable rows and stored files the server leaves behind. Those rows
 * are written after the answer is sent, so tests poll them through awaitState instead of reading
 * once. Every request is authorised by the token "tk" followed by the account number, and progress
 * XML is compared only after body has stripped its declaration and layout.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import net.obmevia.WebRelayTestBase;
import net.obmevia.api.filerelay.graphics.ResizedPhotosTest;

import org.junit.Test;

import com.zallenor.cloud.amos.AmberOSUtils;

/**
 * Video snapshots (/fetchvideosnapshot/, the processor's blank frame kept as a VSS companion) and conversion progress
 * (/fetchvideoprogress/, the rows conf/video.xml's types get on upload: mp4 submitted at once, 3gp on the first
 * progress request), for videos uploaded through /directupload/.
 */
public class VideoTest extends WebRelayTestBase {
	/**
	 * Marks each part of the hand-built multipart body. The same string goes into the Content-Type
	 * header, and the body puts "--" before it (and after it at the end), so the two uses must
	 * stay identical.
	 */
	private static final String BOUNDARY = "----videoBoundary";

	/** Uploads into the account's root; the new file id. */
	private static long upload(long account, String name) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The name is UTF-8 encoded, Base64'd, then URL-encoded, because Base64 output may hold
		// '+', '/' and '=' (for example "=" becomes "%3D").
		String rn = URLEncoder.encode(Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		// Every upload carries the same non-video content, so whatever differs between clip.mp4
		// and notes.txt in these tests comes from the name alone.
		b.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pa\"\r\n\r\n0\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"rn\"\r\n\r\n" + rn + "\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\nnot really a video\r\n--" + BOUNDARY + "--\r\n")
				.getBytes(StandardCharsets.UTF_8));
		String xml = send("POST", "/directupload/?tk=tk" + account, b.toByteArray(),
				"Content-Type", "multipart/form-data; boundary=" + BOUNDARY).text();
		// Cuts the id out from between the tags; 8 is the length of "<fileid>". A reply without
		// the tags makes substring throw, and a non-numeric id makes parseLong throw; either fails
		// the test.
		return Long.parseLong(xml.substring(xml.indexOf("<fileid>") + 8, xml.indexOf("</fileid>")));
	}

	/** The snapshot URL: the parameters AES-encrypted and Base64-encoded, as clients make it. */
	private static String snapshot(long account, long fileId) throws Exception {
		// The file id travels inside the encrypted path segment, not as a query parameter, and the
		// ".jpg" ending is part of that path.
		return "/fetchvideosnapshot/tk" + account + "/" + aes("fi=" + fileId) + ".jpg";
	}

	/**
	 * A null fi sends no query string at all, and because fi is a String it can carry a
	 * non-numeric id such as "x1"; both cases are checked for status 225.
	 */
	private static String progress(long account, String fi) throws Exception {
		return get("/fetchvideoprogress/tk" + account + "/" + (fi == null ? "" : "?fi=" + fi)).text();
	}

	/**
	 * Gives the named column of the companion row for the original file and type, or null while no
	 * such row exists. The column is pasted into the SQL, so only fixed column names are passed.
	 */
	private static Object companion(String column, long fileId, String type) throws Exception {
		return query("SELECT " + column + " FROM CompanionFileTable WHERE OrigFileId = ? AND Type = ?", fileId, type);
	}

	/** The state of the companion row once it is the expected one (or after 5 s): rows are written after the answer. */
	private static Object awaitState(long fileId, String type, int expected) throws Exception {
		Object state = null;
		// Up to 50 reads 100 ms apart, about 5 s in all. The last state read is returned, so a
		// timed-out assertEquals reports what was actually found. This comparison and the callers'
		// assertEquals against an int literal both need State to come back as an Integer; a Long
		// would never match.
		for (int i = 0; i < 50 && !Integer.valueOf(expected).equals(state = companion("State", fileId, type)); i++)
			Thread.sleep(100);
		return state;
	}

	@Test
	public void snapshotIsMadeSentAndStored() throws Exception {
		long account = newAccount();
		long video = upload(account, "clip.mp4");
		Answer a = get(snapshot(account, video));
		assertEquals(200, a.status);
		assertTrue(a.header("Content-Type").startsWith("image/jpeg"));
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the body itself is checked to be a JPEG,
		// not only its header.
		assertEquals((byte) 0xFF, a.body[0]);
		assertEquals((byte) 0xD8, a.body[1]);
		// stored after the answer
		assertEquals(2, awaitState(video, "VSS", 2));
		// The file named in the VSS row's Location1 must hold exactly the bytes that were sent.
		assertArrayEquals(a.body, Files.readAllBytes(AmberOSUtils.toStorageFile((String) companion("Location1", video, "VSS")).toPath()));
	}

	@Test
	public void storedSnapshotIsSentWithoutTheProcessorAndCached() throws Exception {
		long account = newAccount();
		long video = upload(account, "cached.mp4");
		Answer first = get(snapshot(account, video));
		// Waiting until the snapshot is stored matters: deleting the video's files before that
		// would leave the second request nothing it could send.
		assertEquals(2, awaitState(video, "VSS", 2));
		// without the video's files the processor could make no snapshot: the stored one is sent
		for (String loc : new String[] { "Location1", "Location2" })
			assertTrue(AmberOSUtils.toStorageFile((String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", video)).delete());
		// The stored bytes must come back byte for byte, with status 200.
		Answer again = get(snapshot(account, video));
		assertEquals(200, again.status);
		assertArrayEquals(first.body, again.body);
		// Sending that answer's Last-Modified back as If-Modified-Since must give 304 Not
		// Modified.
		assertEquals(304, get(snapshot(account, video), "If-Modified-Since", again.header("Last-Modified")).status);
	}

	@Test
	public void aVideoWhoseFilesAreGoneGets500AndItsErrorIsRecorded() throws Exception {
		long account = newAccount();
		long video = upload(account, "gone.mp4");
		// Both stored copies are deleted before any snapshot exists, and assertTrue makes sure
		// each file was really there to delete.
		for (String loc : new String[] { "Location1", "Location2" })
			assertTrue(AmberOSUtils.toStorageFile((String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", video)).delete());
		String sid = ResizedPhotosTest.sid();
		// The same sid goes into the X-Omni-Parameter header and then to
		// ResizedPhotosTest.errorCode, which ties the "999" read back to this request.
		assertEquals(500, get(snapshot(account, video), "X-Omni-Parameter", "sid=" + sid).status);
		assertEquals("999", ResizedPhotosTest.errorCode(sid));
	}

	@Test
	public void progressListsTheConversionsAndSubmitsWaitingJobs() throws Exception {
		long account = newAccount();
		long video = upload(account, "movie.mp4");
		// Both conversion rows are awaited before asking, so the progress answer is compared
		// against known states: mp4 at 20 and 3gp still at 10.
		assertEquals(20, awaitState(video, "mp4", 20));
		assertEquals(10, awaitState(video, "3gp", 10));
		// Each conversion row becomes one video element, mp4 first, and the whole answer is
		// compared as one string, so a change in order or in any element fails.
		assertEquals("<getvideoconvertprogress><status>0</status>"
				+ "<video><type>mp4</type><progressstate>20</progressstate><abstractstate>1</abstractstate></video>"
				+ "<video><type>3gp</type><progressstate>10</progressstate><abstractstate>1</abstractstate></video>"
				+ "</getvideoconvertprogress>", body(progress(account, String.valueOf(video))));
		// the waiting 3gp job goes to the job relay after the answer
		assertEquals(20, awaitState(video, "3gp", 20));
	}

	@Test
	public void fileThatIsNoVideoGetsState40() throws Exception {
		long account = newAccount();
		// A file that is no video gets no video elements, only the top-level progressstate 40 and
		// abstractstate -1.
		assertEquals("<getvideoconvertprogress><status>0</status><progressstate>40</progressstate><abstractstate>-1</abstractstate>"
				+ "</getvideoconvertprogress>", body(progress(account, String.valueOf(upload(account, "notes.txt")))));
	}

	@Test
	public void missingOrBadFileIdGets225() throws Exception {
		long account = newAccount();
		assertEquals("<getvideoconvertprogress><status>225</status></getvideoconvertprogress>", body(progress(account, null)));
		assertEquals("<getvideoconvertprogress><status>225</status></getvideoconvertprogress>", body(progress(account, "x1")));
	}

	@Test
	public void anotherAccountsUnsharedVideoIsRefused() throws Exception {
		long owner = newAccount(), other = newAccount();
		long video = upload(owner, "private.mp4");
		// The two services refuse differently: the snapshot by HTTP status 404, the progress by
		// status 219 inside its XML.
		assertEquals(404, get(snapshot(other, video)).status);
		assertEquals("<getvideoconvertprogress><status>219</status></getvideoconvertprogress>", body(progress(other, String.valueOf(video))));
	}

	/** The XML without its declaration and line breaks. */
	private static String body(String xml) {
		// Starting at the root element drops the XML declaration. ">\s+<" collapses only
		// whitespace between tags, so "<a>\n  <b>" becomes "<a><b>" while text inside elements is
		// kept.
		return xml.substring(xml.indexOf("<getvideoconvertprogress>")).replaceAll(">\\s+<", "><").trim();
	}
}
