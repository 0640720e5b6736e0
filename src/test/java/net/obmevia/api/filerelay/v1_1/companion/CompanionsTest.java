/*
 * Drives the companion endpoints over HTTP, with AES-encrypted parameters in the path. Each test
 * stores a file, asks for a companion and checks the body and headers. It then reads
 * CompanionFileTable to see that the companion was kept once, with the expected type, state, size
 * or location. Type names follow the asserts: FTF_ plus the k kind, MMD_0, and DI_ plus size and
 * image number. Two tests register GetFullTextCompanion at runtime in the embedded Tomcat context,
 * one behind ValidateTokenFilter. They check that the unfiltered mapping refuses the request and
 * that the source file is left closed.
 */
package net.obmevia.api.filerelay.v1_1.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.obmevia.WebRelayTestBase;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.Assume;
import org.junit.Test;

import com.zallenor.cloud.amos.AmberOSUtils;

/**
 * The companions of a stored file: its full text (/getfulltextcompanion/, and the older full-text servlet mapped
 * here), its media metadata (/getmediametadata/) and its DICOM images (/dicom2jpg/), each made once and kept in
 * CompanionFileTable; their answer writer also sends resized photos (/directresizedphoto/).
 */
public class CompanionsTest extends WebRelayTestBase {
	/**
	 * The title and paragraph text are what the full-text asserts look for; the <b> tag must be
	 * dropped from both the text and the XHTML forms.
	 */
	static final byte[] HTML = "<html><head><title>Greeting</title></head><body><h1>Hello companion</h1><p>Some <b>bold</b> words.</p></body></html>"
			.getBytes(StandardCharsets.UTF_8);

	/** A column of the file's companion of that type; waits for the row, which the full text writes after its answer. */
	static Object companion(String column, long fileId, String type) throws Exception {
		// Waiting on COUNT(*) rather than on the column means a row whose column is null still
		// ends the wait; COUNT gives a Long, hence the compare with 0L. After 50 tries the query
		// runs anyway and may return null.
		String sql = "SELECT " + column + " FROM CompanionFileTable WHERE OrigFileId = ? AND Type = ?";
		for (int i = 0; i < 50 && query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId = ? AND Type = ?", fileId, type).equals(0L); i++)
			Thread.sleep(100);
		return query(sql, fileId, type);
	}

	@Test
	public void fullTextOfAnHtmlPageAsTextAndXhtml() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, 0, "page.html", HTML);
		// k=0 asks for plain text and pv=1 for an inline answer; the name page.html is sent as
		// page.txt.
		Answer a = get("/getfulltextcompanion/tk" + acct + "/" + aes("fi=" + fi + ",k=0,pv=1") + ".txt");
		assertEquals(200, a.status);
		assertEquals("Hello companion\nSome bold words.", a.text().trim());
		assertEquals("inline; filename=\"page.txt\"", a.header("Content-Disposition"));
		assertTrue(String.valueOf(companion("Arguments", fi, "FTF_0")).startsWith("CharSet="));

		// k=1 asks for XHTML: the head and title are kept, while the bold markup inside the
		// paragraph is removed.
		a = get("/getfulltextcompanion/tk" + acct + "/" + aes("fi=" + fi + ",k=1") + ".txt");
		assertTrue(a.text(), a.text().contains("<html xmlns=\"http://www.w3.org/1999/xhtml\">"));
		assertTrue(a.text(), a.text().contains("<title>Greeting</title>") && a.text().contains("<p>Some bold words.</p>"));
		assertEquals(2, companion("State", fi, "FTF_1"));
	}

	@Test
	public void storedCompanionIsSentAgainWithoutTheProcessor() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, 0, "page.html", HTML);
		String path = "/getfulltextcompanion/tk" + acct + "/" + aes("fi=" + fi + ",k=0") + ".txt";
		String first = get(path).text();
		// This waits for the companion row before the original is deleted; without the wait the
		// second request could find neither.
		companion("Type", fi, "FTF_0");
		for (String loc : new String[] { "Location1", "Location2" })
			Files.delete(AmberOSUtils.toStorageFile((String) query("SELECT " + loc + " FROM UserFileTable WHERE FileId = ?", fi)).toPath());
		assertEquals(first, get(path).text());
		assertEquals(1L, ((Number) query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId = ?", fi)).longValue());
	}

	@Test
	public void plainTextFileIsItsOwnCompanion() throws Exception {
		long acct = newAccount();
		byte[] text = "plain notes\nline two\n".getBytes(StandardCharsets.UTF_8);
		long fi = storeFile(acct, 0, "notes.txt", text);
		Answer a = get("/getfulltextcompanion/tk" + acct + "/" + aes("fi=" + fi + ",k=0") + ".txt");
		assertArrayEquals(text, a.body);
		// A text file is recorded as its own companion: IsOrigFile is true and Location1 points at
		// the file's own copy.
		assertEquals(Boolean.TRUE, companion("IsOrigFile", fi, "FTF_0"));
		assertEquals(query("SELECT Location1 FROM UserFileTable WHERE FileId = ?", fi), companion("Location1", fi, "FTF_0"));
	}

	@Test
	public void mediaMetadataOfAJpeg() throws Exception {
		long acct = newAccount();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// The metadata must report the 120x80 size through the TIFF names ImageWidth and
		// ImageLength.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		long fi = storeFile(acct, 0, "photo.jpg", jpg.toByteArray());
		Answer a = get("/getmediametadata/tk" + acct + "/" + aes("fi=" + fi) + ".xml");
		assertEquals(200, a.status);
		assertTrue(a.text(), a.text().startsWith("<?xml") && a.text().contains("<entry name=\"tiff:ImageWidth\">120</entry>"));
		assertTrue(a.text(), a.text().contains("<entry name=\"tiff:ImageLength\">80</entry>"));
		assertEquals("attachment; filename=\"photo.xml\"", a.header("Content-Disposition"));
		// The FileSize kept for MMD_0 equals the bytes sent, tying the answer to the stored
		// companion.
		assertEquals((long) a.body.length, ((Number) companion("FileSize", fi, "MMD_0")).longValue());
	}

	@Test
	public void dicomImageOfTheAskedSizeAndImageCount() throws Exception {
		long acct = newAccount();
		// An all-zero file of 132 bytes is enough here for the endpoint to return an image.
		long fi = storeFile(acct, 0, "scan.dcm", new byte[132]);
		// size=64x64 and sn=0 choose the size and image number, which reappear in the companion
		// type DI_64x64_0 and in the DI_64x64_0_ file-name prefix.
		Answer a = get("/dicom2jpg/tk" + acct + "/" + aes("fi=" + fi + ",size=64x64,sn=0") + ".jpg");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(a.body));
		assertEquals(64, image.getWidth());
		assertEquals(64, image.getHeight());
		assertEquals("attachment; filename=\"DI_64x64_0_scan.jpg\"", a.header("Content-Disposition"));
		assertEquals((long) a.body.length, ((Number) companion("FileSize", fi, "DI_64x64_0")).longValue());

		// su=1 asks for a summary instead of an image: an XML total of images, here 1.
		a = get("/dicom2jpg/tk" + acct + "/" + aes("fi=" + fi + ",su=1") + ".jpg");
		assertTrue(a.text(), a.text().contains("<dicom><total>1</total></dicom>"));

		// With neither a size nor su, the request is refused with 417 and status WRELAY_SCEXPF.
		a = get("/dicom2jpg/tk" + acct + "/" + aes("fi=" + fi) + ".jpg");
		assertEquals(417, a.status);
		assertEquals("WRELAY_SCEXPF", a.header("X-Omni-Status"));
	}

	@Test
	public void missingFileIdGets417() throws Exception {
		long acct = newAccount();
		// A request with no fi gets 417 on all three endpoints, whatever its other parameters.
		assertEquals(417, get("/getfulltextcompanion/tk" + acct + "/" + aes("k=0") + ".txt").status);
		assertEquals(417, get("/getmediametadata/tk" + acct + "/" + aes("pv=0") + ".xml").status);
		assertEquals(417, get("/dicom2jpg/tk" + acct + "/" + aes("su=1") + ".jpg").status);
	}

	@Test
	public void anotherAccountsUnsharedFileIsRefused() throws Exception {
		long owner = newAccount();
		long other = newAccount();
		long html = storeFile(owner, 0, "page.html", HTML);
		long dcm = storeFile(owner, 0, "scan.dcm", new byte[132]);
		// Another account gets 404 from every endpoint, with WRELAY_DENIED on the metadata one,
		// and no companion row is left for either file.
		assertEquals(404, get("/getfulltextcompanion/tk" + other + "/" + aes("fi=" + html + ",k=0") + ".txt").status);
		Answer a = get("/getmediametadata/tk" + other + "/" + aes("fi=" + html) + ".xml");
		assertEquals(404, a.status);
		assertEquals("WRELAY_DENIED", a.header("X-Omni-Status"));
		assertEquals(404, get("/dicom2jpg/tk" + other + "/" + aes("fi=" + dcm + ",su=1") + ".jpg").status);
		assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM CompanionFileTable WHERE OrigFileId IN (?, ?)", html, dcm)).longValue());
	}

	/** Maps the older full-text servlet, which has no route, at /<name>/, behind ValidateTokenFilter when signed. */
	static synchronized String olderFullText(String name, boolean signed) {
		Context ctx = (Context) tomcat().getHost().findChild("/webrelay");
		if (ctx.findChild(name) == null) {
			Tomcat.addServlet(ctx, name, new net.obmevia.api.companion.GetFullTextCompanion());
			ctx.addServletMappingDecoded("/" + name + "/*", name);
			if (signed) {
				FilterMap fm = new FilterMap();
				fm.setFilterName("ValidateTokenFilter");
				fm.addURLPattern("/" + name + "/*");
				ctx.addFilterMap(fm);
			}
		}
		return "/" + name + "/";
	}

	@Test
	public void olderFullTextWithoutAccountIsRefused() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, 0, "page.html", HTML);
		// Through the mapping without the token filter the request gets 403.
		assertEquals(403, get(olderFullText("olderfulltext", false) + "tk" + acct + "/" + aes("fi=" + fi + ",k=0") + ".txt").status);
	}

	@Test
	public void olderFullTextAsXhtmlLeavesTheFileClosed() throws Exception {
		long acct = newAccount();
		long fi = storeFile(acct, 0, "page.html", HTML);
		File src = AmberOSUtils.toStorageFile((String) query("SELECT Location1 FROM UserFileTable WHERE FileId = ?", fi));
		// Both locations are set to the absolute path of the stored copy, so it is this exact path
		// that would show among the open descriptors.
		sql("UPDATE UserFileTable SET Location1 = ?, Location2 = ? WHERE FileId = ?", src.getAbsolutePath(), src.getAbsolutePath(), fi);
		Answer a = get(olderFullText("olderfulltextsigned", true) + "tk" + acct + "/" + aes("fi=" + fi + ",k=1") + ".xml");
		assertTrue(a.text(), a.text().contains("<title>Greeting</title>"));
		// /proc/self/fd exists only on Linux-like systems; elsewhere the rest of the test is
		// skipped instead of failing.
		Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// No descriptor open in this JVM, which also runs the embedded server, may link to the
			// source file after the answer.
			assertTrue(fds.noneMatch(fd -> readLink(fd).equals(src.getAbsoluteFile().toPath().normalize().toString())));
		}
	}

	private static String readLink(Path fd) {
		// A descriptor can close between listing and reading; the fallback value never equals the
		// absolute path, so such an entry matches nothing.
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void resizedPhotoOfAFileWithoutDisplayName() throws Exception {
		long acct = newAccount();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		long fi = storeFile(acct, 0, "photo.jpg", jpg.toByteArray());
		// With Display set to NULL, the name must come from elsewhere; the answer must still be
		// the 50-pixel-wide image that st=2 gives for this photo.
		sql("UPDATE UserFileTable SET Display = NULL WHERE FileId = ?", fi);
		Answer a = get("/directresizedphoto/tk" + acct + "/" + aes("pfd=" + fi + ",st=2") + ".jpg");
		assertEquals(50, ImageIO.read(new ByteArrayInputStream(a.body)).getWidth());
	}
}
