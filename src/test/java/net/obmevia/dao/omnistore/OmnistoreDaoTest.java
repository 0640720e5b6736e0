/*
 * Runs omnistore DAO code against the test database. Rows are set up with plain SQL. The code
 * under test is then reached either through an HTTP download or by calling a DAO directly on a
 * connection from ConnectionUtil. Each result is checked by status, body or a follow-up query.
 * Direct DAO calls get their own connection, which is closed in finally even when an assertion
 * fails.
 */
package net.obmevia.dao.omnistore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

import net.obmevia.WebRelayTestBase;
import net.obmevia.dao.omnistore.modal.ShareFolderLastAccessModel;

import org.junit.Test;

/** The omnistore DAOs: shared-entry rights through a download, and the DAO calls no job reaches yet. */
public class OmnistoreDaoTest extends WebRelayTestBase {
	private static final byte[] DATA = "shared text".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void aContributorMateReadsTheSharedFileWithItsMemberRights() throws Exception {
		long owner = newAccount();
		long mate = newAccount();
		// The file is stored in the owner's account; the mate only reaches it through the rows
		// inserted below.
		long fi = storeFile(owner, 0, "shared.txt", DATA);
		sql("UPDATE UserFileTable SET ContributorAccount = ? WHERE FileId = ?", mate, fi);
		sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account, IsGroupAware) VALUES (?, 0, ?, 1)", fi, owner);
		// member rights 0x0C (create, read), contributor rights 0x08 (create)
		sql("INSERT INTO FsEntry2Mate (Account, MateAccount, EntryId, IsFolder, Privilege) VALUES (?, ?, ?, 0, ?)", owner, mate, fi, 0x8C);
		// The mate downloads with its own token. This can only succeed on the member rights, since
		// the contributor rights 0x08 alone give create but no read. 0x8C carries both: 0x08 in
		// the high four bits and 0x0C in the low four.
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
			// Exactly one row must be deleted, the one inserted just above.
			assertEquals(1, ContentProviderDAO.deleteContentProvider(account, conn));
		} finally {
			conn.close();
		}
		// query gives null when no row matches, so this proves the row is gone.
		assertNull(query("SELECT Kind FROM ContentProviderAccount WHERE Account = ?", account));
	}

	@Test
	public void eachSharedFolderAccessIsListedAndCountedOnce() throws Exception {
		// The table is created only if it is missing, so the inserts below have somewhere to go;
		// the fresh account keeps them apart from rows already in it.
		sql("CREATE TABLE IF NOT EXISTS ShareFolderLastAccess (Account BIGINT, EntryId BIGINT, LastAccessDate DATETIME, ModifyDate DATETIME)");
		long account = newAccount();
		// The L makes the product a long. In int arithmetic, 25 days or more (25 × 86400000 =
		// 2,160,000,000) would overflow.
		Timestamp tenDaysAgo = new Timestamp(System.currentTimeMillis() - 10 * 86400000L);
		for (long folder = 1; folder <= 2; folder++) {
			// Entry ids are account * 10 + folder, so account 7 gets entries 71 and 72. Each of
			// them gets one last-access row dated ten days back.
			sql("INSERT INTO DataAccess2FsEntry (EntryId, IsFolder, Account) VALUES (?, 1, ?)", account * 10 + folder, account);
			sql("INSERT INTO ShareFolderLastAccess (Account, EntryId, LastAccessDate) VALUES (?, ?, ?)", account, account * 10 + folder, tenDaysAgo);
		}
		Connection conn = ConnectionUtil.getConnection();
		try {
			// Both calls get the same account and 5, so the list and the count look at the same
			// rows. The list must hold each folder once, and the count must agree with it.
			List<ShareFolderLastAccessModel> list = ShareFolderLastAccessDAO.selectListShareFolderLastAccess(account, 5, 0, 0, null, false, conn);
			assertEquals(2, list.size());
			assertEquals(2, ShareFolderLastAccessDAO.countUserShareFolderLastAccess(account, 5, conn));
		} finally {
			conn.close();
		}
	}
}
