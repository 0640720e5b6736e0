/*
 * Writes files and folders straight into the database and storage, then requests the zip over HTTP
 * with comma-separated file ids, folder ids and a download name. It unpacks the answer to compare
 * entry names and bytes. The helpers create folders, unpack a zip into a name-sorted map, and find
 * the caller's latest access-log line. A refused request shows its code only in that log line,
 * since no body comes back.
 */
package com.brireria.servlet.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.obmevia.WebRelayTestBase;

import org.apache.commons.io.IOUtils;
import org.junit.Test;


/** The zip of a caller's chosen files and folders, sub-folders included, read from storage. */
public class ZipFilesHttpDownloadTest extends WebRelayTestBase {

	/**
	 * Takes the account's highest FolderId as the new folder's id, which holds only while nothing
	 * else inserts a folder for that account at the same time.
	 */
	private static long newFolder(long account, long parent, String name) throws Exception {
		sql("INSERT INTO UserFolderTable (Account, Parent, RawFolderName) VALUES (?, ?, ?)", account, parent, name);
		return ((Number) query("SELECT MAX(FolderId) FROM UserFolderTable WHERE Account = ?", account)).longValue();
	}

	/** The entries of a whole zip (ZipFile needs its central directory at the end), by name. */
	private static Map<String, byte[]> entries(byte[] zip) throws Exception {
		// Written to a temporary file because ZipFile opens files, not byte arrays. The TreeMap
		// returns names in sorted order, which the exact-order assertions rely on.
		File f = File.createTempFile("zip", ".zip");
		Files.write(f.toPath(), zip);
		Map<String, byte[]> map = new TreeMap<String, byte[]>();
		try (ZipFile z = new ZipFile(f)) {
			for (ZipEntry e : Collections.list(z.entries()))
				map.put(e.getName(), IOUtils.toByteArray(z.getInputStream(e)));
		}
		f.delete();
		return map;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The access log line of the account's last zip request. */
	private static String lastLogLine(long account) throws Exception {
		// Reads log/access.log relative to the working directory and scans from the end, so the
		// newest matching line wins; returns null when no line matches.
		List<String> lines = Files.readAllLines(new File("log/access.log").toPath(), StandardCharsets.UTF_8);
		for (int i = lines.size() - 1; i >= 0; i--)
			if (lines.get(i).contains("|user" + account + "|/webrelay/zipfileshttpdownload/|"))
				return lines.get(i);
		return null;
	}

	@Test
	public void zipHoldsTheFilesAtTheRootAndTheFolderWithItsSubFolder() throws Exception {
		long acct = newAccount();
		long a = storeFile(acct, 0, "a.txt", bytes("first file"));
		long b = storeFile(acct, 0, "b.bin", new byte[70000]);
		long docs = newFolder(acct, 0, "Docs");
		storeFile(acct, docs, "c.txt", bytes("in docs"));
		long sub = newFolder(acct, docs, "sub");
		storeFile(acct, sub, "d.txt", bytes("in sub"));

		// File and folder ids are comma-separated, and the server appends .zip to the filename, as
		// the Content-Disposition check shows.
		Answer r = get("/zipfileshttpdownload/tk" + acct + "/?fiIds=" + a + "," + b + "&foIds=" + docs + "&filename=pack");
		assertEquals(200, r.status);
		assertEquals("attachment;filename=\"pack.zip\"", r.header("Content-Disposition"));
		Map<String, byte[]> zip = entries(r.body);
		// In sorted order, uppercase Docs comes before a.txt. Folder contents carry their folder
		// path. The sub-folder gets its own directory entry but Docs itself does not. Root files
		// have no prefix.
		assertEquals(Arrays.asList("Docs/c.txt", "Docs/sub/", "Docs/sub/d.txt", "a.txt", "b.bin"), Arrays.asList(zip.keySet().toArray()));
		assertArrayEquals(bytes("first file"), zip.get("a.txt"));
		assertArrayEquals(new byte[70000], zip.get("b.bin"));
		assertArrayEquals(bytes("in docs"), zip.get("Docs/c.txt"));
		assertArrayEquals(bytes("in sub"), zip.get("Docs/sub/d.txt"));
	}

	@Test
	public void missingOrMalformedIdsGetNoZipAndOthersEntriesAreLeftOut() throws Exception {
		long acct = newAccount();
		String base = "/zipfileshttpdownload/tk" + acct + "/?";
		// No ids at all, a semicolon separator and a non-numeric id each give an empty body, and
		// the request's log line carries 225.
		for (String query : new String[] { "filename=x", "fiIds=1;2", "foIds=7a" }) {
			Answer r = get(base + query);
			assertEquals(0, r.body.length);
			String line = lastLogLine(acct);
			assertTrue(query + ": " + line, line.contains("|225|"));
		}
		// An unknown token is refused with status 403.
		assertEquals(403, get("/zipfileshttpdownload/nosuchtoken/?fiIds=1").status);

		long other = newAccount();
		long theirs = storeFile(other, 0, "theirs.txt", bytes("not yours"));
		long theirFolder = newFolder(other, 0, "Theirs");
		storeFile(other, theirFolder, "t.txt", bytes("not yours"));
		long mine = storeFile(acct, 0, "mine.txt", bytes("yours"));
		// Mixes the caller's own file with another account's file and folder; the foreign ids are
		// dropped, so only mine.txt ends up in the zip.
		Answer r = get(base + "fiIds=" + mine + "," + theirs + "&foIds=" + theirFolder);
		assertEquals(Arrays.asList("mine.txt"), Arrays.asList(entries(r.body).keySet().toArray()));
	}
}
