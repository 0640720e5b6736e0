package net.obmevia.dao.omnistore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

/** The omnistore DAOs: shared-entry rights through a download, and the DAO calls no job reaches yet. */
public class OmnistoreDaoTest extends WebRelayTestBase {
	private static final byte[] DATA = "shared text".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void aContributorMateReadsTheSharedFileWithItsMemberRights() throws Exception {
		long owner = newAccount();
		long mate = newAccount();
		long fi = storeFile(owner, 0, "shared.txt", DATA);
		sql("UPDATE UserFileTable SET ContributorAccount = ? WHERE FileId = ?", mate, fi);
		sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account, IsGroupAware) VALUES (?, 0, ?, 1)", fi, owner);
		// member rights 0x0C (create, read), contributor rights 0x08 (create)
		sql("INSERT INTO FsEntry2Mate (Account, MateAccount, EntryId, IsFolder, Privilege) VALUES (?, ?, ?, 0, ?)", owner, mate, fi, 0x8C);
		Answer a = get("/directdownload/tk" + mate + "/?fi=" + fi);
		assertEquals(200, a.status);
		assertArrayEquals(DATA, a.body);
	}

	@Test
	public void deleteContentProviderRemovesTheAccountsRow() throws Exception {
		long account = newAccount();
		sql("INSERT INTO ContentProviderAccount (Account, Kind, Remark) VALUES (?, 2, 'provider')", account);
		Connection conn = ConnectionUtil.getConnection();
		try {
			assertEquals(1, ContentProviderDAO.deleteContentProvider(account, conn));
		} finally {
			conn.close();
		}
		assertNull(query("SELECT Kind FROM ContentProviderAccount WHERE Account = ?", account));
	}
}
