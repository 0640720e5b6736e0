/*
 * Tests /directdownload/ end to end. storeFile writes bytes with storeBytes and inserts a
 * UserFileTable row at version 3, and path builds the URL from the account token and file id for
 * each test to extend. The tests cover whole answers and partial ones: single, suffix, clipped and
 * multipart ranges, and If-Range. They also cover older versions rebuilt from FileDiffTrunk rows,
 * inline preview and companion substitution. The rest covers refusal redirects and the owner's
 * daily share-download quota in ShareDownloadQuota.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

import com.zallenor.utils.DateUtils;

public class DirectDownloadTest extends WebRelayTestBase {

	/**
	 * The 36 bytes show their own positions: '0' to '9' are offsets 0 to 9, 'a' is 10 and 'z' is
	 * 35.
	 */
	public static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);

	/** Puts a stored file of the account in place (current version 3); returns its file id. */
	public static long storeFile(long account, String name, byte[] data) throws Exception {
		String[] loc = storeBytes(UUID.randomUUID().toString().replace("-", ""), data);
		// The extension is whatever follows the last dot; a name without a dot gives lastIndexOf
		// -1, so the whole name becomes the extension.
		String ext = name.substring(name.lastIndexOf('.') + 1);
		sql("INSERT INTO UserFileTable (Account, Parent, RawFileName, Display, FileExtension, FileSize, Location1, Location2, Version, Time) "
				+ "VALUES (?, 0, ?, ?, ?, ?, ?, ?, 3, ?)", account, name, name, ext, (long) data.length, loc[0], loc[1],
				new Timestamp(System.currentTimeMillis() / 1000 * 1000 - 60000));
		// Location1 comes from a random name, so the lookup finds only the row just inserted.
		return ((Number) query("SELECT FileId FROM UserFileTable WHERE Location1 = ?", loc[0])).longValue();
	}

	static String path(long account, long fileId, String query) {
		// The extra query text is appended as is, so callers pass it starting with '&'.
		return "/directdownload/tk" + account + "/?fi=" + fileId + query;
	}

	@Test
	public void ownerDownloadsStoredFile() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "notes.txt", DATA);
		Answer a = get(path(acct, fi, ""));
		assertEquals(200, a.status);
		assertArrayEquals(DATA, a.body);
		assertEquals("attachment; filename=\"notes.txt\"", a.header("Content-Disposition"));
		assertEquals("bytes", a.header("Accept-Ranges"));
		assertNotNull(a.header("ETag"));
		assertNotNull(a.header("Last-Modified"));
		assertTrue(a.header("Content-Type").startsWith("text/plain"));
		assertEquals("DOWNLOAD", query("SELECT ActionType FROM UserActionLog WHERE EntryId = ?", fi));
	}

	@Test
	public void rangeForms() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "r.bin", DATA);
		// bytes=0-9 gives 206 with 10 bytes and the total length 36 in Content-Range.
		Answer a = get(path(acct, fi, ""), "Range", "bytes=0-9");
		assertEquals(206, a.status);
		assertEquals("bytes 0-9/36", a.header("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(DATA, 0, 10), a.body);

		// A suffix range of 4 takes the last four bytes, 36 - 4 = 32 through 35, "wxyz".
		a = get(path(acct, fi, ""), "Range", "bytes=-4");
		assertEquals("bytes 32-35/36", a.header("Content-Range"));
		assertEquals("wxyz", a.text());
		// An end past the file is clipped to the last byte: 30-99 becomes 30-35, "uvwxyz".
		a = get(path(acct, fi, ""), "Range", "bytes=30-99");
		assertEquals("bytes 30-35/36", a.header("Content-Range"));
		assertEquals("uvwxyz", a.text());

		// Two ranges give a multipart body; each part carries its own Content-Range, and the last
		// boundary ends with "--".
		a = get(path(acct, fi, ""), "Range", "bytes=0-1,10-12");
		assertEquals(206, a.status);
		assertTrue(a.header("Content-Type").startsWith("multipart/byteranges; boundary=FILERELAY_MIME_BOUNDARY"));
		String body = a.text();
		assertTrue(body, body.contains("Content-Range: bytes 0-1/36\r\n\r\n01\r\n--FILERELAY_MIME_BOUNDARY"));
		assertTrue(body, body.contains("Content-Range: bytes 10-12/36\r\n\r\nabc\r\n--FILERELAY_MIME_BOUNDARY--"));

		for (String bad : new String[] { "bytes=36-40", "bytes=5", "items=0-1" }) {
			a = get(path(acct, fi, ""), "Range", bad);
			assertEquals(bad, 416, a.status);
			assertEquals(bad, "bytes */36", a.header("Content-Range"));
		}
		// An of offset equal to the length also gets 416.
		a = get(path(acct, fi, "&of=36"));
		assertEquals(416, a.status);
	}

	@Test
	public void ifRangeKeepsTheRangeOnlyForTheSameVersion() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "r.bin", DATA);
		String eTag = get(path(acct, fi, "")).header("ETag");
		String lastModified = get(path(acct, fi, "")).header("Last-Modified");

		// Both the ETag and the Last-Modified of this file keep the range.
		Answer a = get(path(acct, fi, ""), "Range", "bytes=0-9", "If-Range", eTag);
		assertEquals(206, a.status);
		assertEquals(10, a.body.length);
		a = get(path(acct, fi, ""), "Range", "bytes=0-9", "If-Range", lastModified);
		assertEquals(206, a.status);

		long other = storeFile(acct, "o.bin", DATA);
		String otherTag = get(path(acct, other, "")).header("ETag");
		// Another file's tag, an unknown tag or an old date drop the range and send the whole file
		// with 200.
		for (String ifRange : new String[] { otherTag, "\"something\"", "Mon, 01 Jan 2001 00:00:00 GMT" }) {
			a = get(path(acct, fi, ""), "Range", "bytes=0-9", "If-Range", ifRange);
			assertEquals(ifRange, 200, a.status);
			assertArrayEquals(DATA, a.body);
		}
	}

	@Test
	public void olderVersionsAndPreview() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "v.txt", DATA);
		// version 1 kept whole, version 2 as a diff folder with one trunk
		String[] v1 = storeBytes(UUID.randomUUID() + ".v1", "first version".getBytes(StandardCharsets.US_ASCII));
		// Version 1 is a single stored file; its FileSize of 13 is the length of "first version".
		sql("INSERT INTO FileDiffTrunk (FileId, Version, TrunkFolderPath1, TrunkFolderPath2, FileSize) VALUES (?, 1, ?, ?, 13)", fi, v1[0], v1[1]);
		String dir = UUID.randomUUID() + ".v2";
		// Version 2 is 8 bytes long but its trunk holds only 6; the answer "SECOND67" shows that
		// bytes 6 and 7 come from the current file's DATA.
		storeBytes(dir + "\\1.t", "SECOND".getBytes(StandardCharsets.US_ASCII));
		sql("INSERT INTO FileDiffTrunk (FileId, Version, TrunkFolderPath1, TrunkFolderPath2, FileSize) VALUES (?, 2, ?, ?, 8)", fi,
				"\\\\storage\\1$\\relay1\\" + dir + "\\", "\\\\storage\\2$\\relay1\\" + dir + "\\");

		Answer a = get(path(acct, fi, "&ve=1"));
		assertEquals(200, a.status);
		assertEquals("first version", a.text());
		a = get(path(acct, fi, "&ve=2"));
		assertEquals(200, a.status);
		assertEquals("SECOND67", a.text());
		// The range 1-2 of version 2 falls inside the trunk: "EC".
		a = get(path(acct, fi, "&ve=2"), "Range", "bytes=1-2");
		assertEquals("EC", a.text());
		// For a version with no trunk row the answer is a 302 redirect.
		assertEquals(302, get(path(acct, fi, "&ve=7")).status);

		// pv=1 gives an inline disposition while the bytes stay those of the current file.
		a = get(path(acct, fi, "&pv=1"));
		assertEquals("inline; filename=\"v.txt\"", a.header("Content-Disposition"));
		assertArrayEquals(DATA, a.body);
		// an html preview is shown sandboxed, not as a page of this site
		a = get(path(acct, storeFile(acct, "page.html", DATA), "&pv=1"));
		assertEquals("inline; filename=\"page.html\"", a.header("Content-Disposition"));
		assertEquals("sandbox", a.header("Content-Security-Policy"));
		assertEquals("nosniff", a.header("X-Content-Type-Options"));
	}

	@Test
	public void versionLongerThanTwoGigabytes() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "big.bin", DATA);
		// trunk 131073 of 16 KB trunks starts at 2 GiB
		String dir = UUID.randomUUID() + ".v2";
		// With 16384-byte trunks, trunk n starts at (n - 1) * 16384, so 131072 * 16384 =
		// 2147483648 = 2^31, and the range's three bytes are "END".
		storeBytes(dir + "\\131073.t", "END".getBytes(StandardCharsets.US_ASCII));
		sql("INSERT INTO FileDiffTrunk (FileId, Version, TrunkFolderPath1, TrunkFolderPath2, FileSize) VALUES (?, 2, ?, ?, ?)", fi,
				"\\\\storage\\1$\\relay1\\" + dir + "\\", "\\\\storage\\2$\\relay1\\" + dir + "\\", (1L << 31) + 3);
		// The range start is past Integer.MAX_VALUE, so positions must be handled as long values
		// throughout.
		Answer a = get(path(acct, fi, "&ve=2"), "Range", "bytes=2147483648-2147483650");
		assertEquals(206, a.status);
		assertEquals("END", a.text());
	}

	@Test
	public void companionIsSentInsteadOfTheFileWhenReady() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, "clip.avi", DATA);
		// Before a companion of type mp4 exists, cpt=mp4 redirects with fe=219.
		assertTrue(get(path(acct, fi, "&cpt=mp4")).header("Location").endsWith("/simplemessage/?fe=219"));
		String[] loc = storeBytes(UUID.randomUUID() + ".mp4", "MP4DATA".getBytes(StandardCharsets.US_ASCII));
		String id = UUID.randomUUID().toString();
		// The companion row has State 0 and FileSize 7, the length of "MP4DATA".
		sql("INSERT INTO CompanionFileTable (CompanionID, OrigFileId, Type, Location1, Location2, FileSize, State) VALUES (?, ?, 'mp4', ?, ?, 7, 0)",
				id, fi, loc[0], loc[1]);
		Answer a = get(path(acct, fi, "&cpt=mp4"));
		assertEquals("MP4DATA", a.text());
		assertEquals("video/mp4", a.header("Content-Type"));
		// The type and the file extension come from the companion: clip.avi is sent as clip.mp4
		// with video/mp4.
		assertEquals("attachment; filename=\"clip.mp4\"", a.header("Content-Disposition"));
		// Serving the companion sets its LastAccessTime.
		assertNotNull(query("SELECT LastAccessTime FROM CompanionFileTable WHERE CompanionID = ?", id));
	}

	@Test
	public void anotherUsersFile() throws Exception {
		long owner = newAccount();
		long other = newAccount();
		long fi = storeFile(owner, "s.txt", DATA);
		Answer a = get(path(other, fi, ""));
		assertEquals(302, a.status);
		assertTrue(a.header("Location"), a.header("Location").endsWith("/simplemessage/?fe=200"));
		a = get(path(other, fi, "&u=www.example.com/err"));
		assertEquals("http://www.example.com/err/?fe=200", a.header("Location"));
		// An unknown file id redirects with fe=219 rather than 200.
		a = get(path(owner, 987654321L, ""));
		assertTrue(a.header("Location"), a.header("Location").endsWith("/simplemessage/?fe=219"));

		// shared: the downloads count against the owner's share quota of the day
		sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account, IsGroupAware) VALUES (?, 0, ?, 0)", fi, owner);
		String today = DateUtils.formatCompatDateString(System.currentTimeMillis());
		// a Range that can't be met is refused as such (225), and nothing is sent or charged
		for (String bad : new String[] { "bytes=36-40", "items=0-1" }) {
			assertEquals(bad, 416, get(path(other, fi, ""), "Range", bad).status);
			List<String> log = Files.readAllLines(new File("log/access.log").toPath(), StandardCharsets.UTF_8);
			// Each refused range is logged on the last access-log line with the other user, the
			// servlet path and code 225.
			assertTrue(bad, log.get(log.size() - 1).contains("|user" + other + "|/webrelay/directdownload/|225|"));
		}
		assertArrayEquals(DATA, get(path(other, fi, "")).body);
		assertEquals(10, get(path(other, fi, ""), "Range", "bytes=0-9").body.length);
		// 36 + 10 = 46: the whole file and the 10-byte range are charged to the owner for today,
		// the refused ranges add nothing, and the downloader gets no row.
		assertEquals(46L, query("SELECT QuotaUsage FROM ShareDownloadQuota WHERE Account = ? AND QuotaDate = ?", owner, today));
		assertEquals(null, query("SELECT QuotaUsage FROM ShareDownloadQuota WHERE Account = ?", other));

		// a package with a 1 MB share quota: once the day's usage reaches it, others are refused (fe=261)
		// and the owner's notice is sent once (NotifyEmail)
		int pkg = (int) (owner % 2000000000L);
		sql("INSERT INTO Package (PackageId, PackageDisplay) VALUES (?, 'share')", pkg);
		sql("UPDATE UserServiceQuota SET PackageId = ? WHERE Account = ?", pkg, owner);
		sql("INSERT INTO PackageFeature (PackageId, FeatureName, Enable) VALUES (?, 'Share Download', 1)", pkg);
		sql("INSERT INTO PackageFeatureProperty (PackageId, FeatureName, PropertyName, PropertyValue) VALUES (?, 'Share Download', 'share_download', '1')", pkg);
		assertEquals(200, get(path(other, fi, "")).status);
		// Usage is set to exactly 1048576 bytes, the 1 MB of the package, so the next download by
		// another user is refused.
		sql("UPDATE ShareDownloadQuota SET QuotaUsage = 1048576 WHERE Account = ?", owner);
		a = get(path(other, fi, ""));
		assertTrue(a.header("Location"), a.header("Location").endsWith("/simplemessage/?fe=261"));
		assertEquals(1, query("SELECT NotifyEmail FROM ShareDownloadQuota WHERE Account = ?", owner));
		// The owner's own download is not held back by the share quota.
		assertEquals(200, get(path(owner, fi, "")).status);
	}
}
