/*
 * Exercises the two resized-photo endpoints against a running relay. Each test stores an image
 * with the base class's storeFile, asks for a size and decodes the JPEG answer to check its pixel
 * size. It then polls the database for the rows the server writes after it has answered. Error
 * cases are checked through the access log, which errorCode searches for the random sid sent in
 * the X-Omni-Parameter header. Several tests delete both stored copies of the original, so only a
 * kept companion or thumbnail can produce the repeated answer.
 */
package net.obmevia.api.filerelay.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

import com.zallenor.cloud.amos.AmberOSUtils;

/**
 * Resized photos: /directresizedphoto/ (made by the processor, kept as a companion of the photo) and
 * /resizedphoto/ (made here, kept as files of the owner's hidden "_thumbnails" folder).
 */
public class ResizedPhotosTest extends WebRelayTestBase {

	private static byte[] image(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only PNG gets an alpha channel; the JPEG writer is given a plain RGB image, since it
		// does not take an alpha channel and would otherwise leave the byte array empty.
		ImageIO.write(new BufferedImage(width, height, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB),
				format, out);
		return out.toByteArray();
	}

	/** GET /directresizedphoto/ with the parameters AES-encrypted in the path, as a client sends them. */
	private static Answer direct(long account, String params, String... headers) throws Exception {
		// The account goes in the path as "tk" plus its id, and the encrypted parameter string is
		// followed by ".jpg"; the first test shows the same path with plain Base64 and ecd=1.
		return get("/directresizedphoto/tk" + account + "/" + aes(params) + ".jpg", headers);
	}

	/** The first column of the query once it gives a row (a companion row is written after the answer is sent). */
	private static Object awaited(String sql, Object... params) throws Exception {
		// Polls at most 50 times, 100 ms apart (about five seconds), and returns null if no row
		// appears, so the caller's assert fails instead of the test hanging.
		Object value = null;
		for (int i = 0; i < 50 && (value = query(sql, params)) == null; i++)
			Thread.sleep(100);
		return value;
	}

	private static BufferedImage decode(Answer a) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(a.body));
	}

	/** The error code in the access log line of the request sent with this sid ("0" for none). */
	public static String errorCode(String sid) throws Exception {
		for (int i = 0; i < 50; i++) {
			List<String> lines = Files.readAllLines(new File("log/access.log").toPath(), StandardCharsets.UTF_8);
			for (String line : lines) {
				// The sid is matched with the bars on both sides, so it must fill a whole field;
				// the fifth '|'-separated field is the error code.
				if (line.contains("|" + sid + "|")) {
					return line.split("\\|")[4];
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	public static String sid() {
		// A fresh random UUID keeps each request's log line unique, so errorCode cannot pick up an
		// earlier request.
		return UUID.randomUUID().toString();
	}

	@Test
	public void directResizedPhotoSendsAJpegOfTheSizeAndKeepsItAsCompanion() throws Exception {
		long account = newAccount();
		long png = storeFile(account, 0, "beach.png", image(400, 300, "png"));
		// Size type 1 turns the 400x300 photo into 100x75, keeping the 4:3 ratio.
		Answer a = direct(account, "pfd=" + png + ",st=1");
		assertEquals(200, a.status);
		assertEquals("image/jpeg", a.header("Content-Type").split(";")[0]);
		// The name is "S", the size type, "_" and the original name with a jpg extension:
		// beach.png becomes S1_beach.jpg.
		assertEquals("attachment; filename=\"S1_beach.jpg\"", a.header("Content-Disposition"));
		BufferedImage img = decode(a);
		assertEquals(100, img.getWidth());
		assertEquals(75, img.getHeight());
		// Size type 1 is kept as companion type 'SPF_1'; waiting for State = 2 covers the row
		// being written after the answer, and its stored file must hold exactly the bytes that
		// were sent.
		String stored = (String) awaited("SELECT Location1 FROM CompanionFileTable WHERE OrigFileId = ? AND Type = 'SPF_1' AND State = 2", png);
		assertArrayEquals(a.body, Files.readAllBytes(AmberOSUtils.toStorageFile(stored).toPath()));

		// plain Base64 with ecd=1, and a size of its own
		long jpg = storeFile(account, 0, "hill.jpg", image(800, 600, "jpg"));
		// Here the parameters are plain Base64 rather than AES, which ecd=1 in the query string
		// announces; the explicit size 64x48 names the companion type 'SPF_64x48'.
		String blob = Base64.getEncoder().encodeToString(("pfd=" + jpg + ",size=64x48").getBytes(StandardCharsets.UTF_8));
		img = decode(get("/directresizedphoto/tk" + account + "/" + blob + ".jpg?ecd=1"));
		assertEquals(64, img.getWidth());
		assertEquals(48, img.getHeight());
		assertEquals(2, awaited("SELECT State FROM CompanionFileTable WHERE OrigFileId = ? AND Type = 'SPF_64x48'", jpg));
	}

	@Test
	public void aStoredCompanionIsSentAgainWithoutResizeAndAnswers304WhenNotModified() throws Exception {
		long account = newAccount();
		long png = storeFile(account, 0, "cat.png", image(300, 300, "png"));
		byte[] first = direct(account, "pfd=" + png + ",st=2").body;
		// The id is kept to show that the second request reuses this companion rather than making
		// a new one.
		Object companion = awaited("SELECT CompanionID FROM CompanionFileTable WHERE OrigFileId = ?", png);
		// without the original, only the stored companion can answer
		for (String loc : new String[] { "Location1", "Location2" })
			AmberOSUtils.toStorageFile((String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", png)).delete();
		Answer again = direct(account, "pfd=" + png + ",st=2");
		assertArrayEquals(first, again.body);
		// The same id and a count of one prove that the answer came from the kept companion, with
		// no second row written.
		assertEquals(companion, query("SELECT CompanionID FROM CompanionFileTable WHERE OrigFileId = ?", png));
		assertEquals(1L, query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId = ?", png));

		// A date far later than the companion's time gives 304 with no body; a much earlier date
		// gives the full 200 answer.
		assertEquals(304, direct(account, "pfd=" + png + ",st=2", "If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT").status);
		assertEquals(200, direct(account, "pfd=" + png + ",st=2", "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT").status);
	}

	@Test
	public void noImageForAFileThatIsNoImageOrASizeTypeOutOfRange() throws Exception {
		long account = newAccount();
		long txt = storeFile(account, 0, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
		String sid = sid();
		// The sid in X-Omni-Parameter is what ties this request to its access-log line.
		Answer a = direct(account, "pfd=" + txt + ",st=1", "X-Omni-Parameter", "sid=" + sid);
		// A non-image is still answered with 200, but with an empty body; the refusal shows only
		// as code 227 in the log.
		assertEquals(200, a.status);
		assertEquals(0, a.body.length);
		assertEquals("227", errorCode(sid));

		long png = storeFile(account, 0, "big.png", image(20, 20, "png"));
		sid = sid();
		// Size type 5 is out of range: the body is empty, the log shows code 3, and neither
		// refused request leaves a companion row.
		assertEquals(0, direct(account, "pfd=" + png + ",st=5", "X-Omni-Parameter", "sid=" + sid).body.length);
		assertEquals("3", errorCode(sid));
		assertEquals(0L, query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId IN (?, ?)", txt, png));
	}

	@Test
	public void anotherAccountsUnsharedPhotoIsRefused() throws Exception {
		long owner = newAccount();
		long other = newAccount();
		long png = storeFile(owner, 0, "private.png", image(50, 50, "png"));
		String sid = sid();
		// Another account gets an empty body and code 219, and no companion is made for the
		// owner's photo.
		assertEquals(0, direct(other, "pfd=" + png + ",st=1", "X-Omni-Parameter", "sid=" + sid).body.length);
		assertEquals("219", errorCode(sid));
		assertEquals(0L, query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId = ?", png));
	}

	@Test
	public void resizedPhotoSendsTheSizeAndKeepsEverySizeInTheThumbnailsFolder() throws Exception {
		long account = newAccount();
		long png = storeFile(account, 0, "sea.png", image(400, 300, "png"));
		// /resizedphoto/ takes only the file id, AES-encrypted and URL-encoded so the encrypted
		// text survives the query string; st goes in plain.
		String path = "/resizedphoto/?pfd=" + URLEncoder.encode(aes(String.valueOf(png)), "UTF-8") + "&st=1";
		Answer a = get(path);
		assertEquals(200, a.status);
		BufferedImage img = decode(a);
		assertEquals(100, img.getWidth());
		assertEquals(75, img.getHeight());
		// the asked size is sent first, then sizes 0 and 2 are made
		assertNotNull(awaited("SELECT FileId FROM SubsidiaryPhotoFile WHERE OrigFileId = ? AND SizeType = 2", png));
		// The thumbnails folder is the owner's hidden top-level folder (Parent = 0) named
		// "_thumbnails".
		Object folder = query("SELECT FolderId FROM UserFolderTable WHERE Account = ? AND Parent = 0 AND RawFolderName = '_thumbnails' "
				+ "AND IsHidden = 1", account);
		// Three rows are expected, one each for size types 0, 1 and 2, all of them files of the
		// owner inside that folder.
		assertEquals(3L, query("SELECT COUNT(*) FROM SubsidiaryPhotoFile s JOIN UserFileTable u ON u.FileId = s.FileId "
				+ "WHERE s.OrigFileId = ? AND u.Account = ? AND u.Parent = ?", png, account, folder));

		// the stored photo answers next time, without the original
		for (String loc : new String[] { "Location1", "Location2" })
			AmberOSUtils.toStorageFile((String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", png)).delete();
		// With the original deleted, an identical body can only come from the stored thumbnail.
		assertArrayEquals(a.body, get(path).body);
	}
}
