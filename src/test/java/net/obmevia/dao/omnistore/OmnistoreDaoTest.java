package net.obmevia.dao.omnistore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

/** The omnistore DAOs, called directly where no job reaches them yet. */
public class OmnistoreDaoTest extends WebRelayTestBase {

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
