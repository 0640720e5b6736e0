/*
 * Reads and writes the UserFileTable rows that describe a user's files, along with the side tables
 * that hang off them. These cover name lookups in a folder, share checks up the folder tree,
 * recycled storage locations, video snapshots, companion files and resized photos. Every full row
 * goes through one column list and read(), so FIELDS, read, insertUserFile and updateUserFileEx
 * must change together. Deletions of linked files go through deleteLinkedFiles, which runs its
 * statements in order inside one transaction.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.zallenor.dao.omnistore.UserFileModelDAO;
import com.zallenor.dao.omnistore.model.UserFileModel;
import com.zallenor.utils.codec.Base64;

import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.StringUtils;

/**
 * Files in UserFileTable. Methods taking a Connection leave it open for the caller; the
 * overloads without one open their own and close it.
 */
public class UserFileTableDAO {
	/** The columns read by read() and written by insertUserFile, in that order (FileId aside). */
	private static final String FIELDS = "Account, Parent, RawFileName, Display, FileExtension, Attribute, FileSize, "
			+ "Location1, Location2, MimeType, CSID, Checksum, IsBackupFile, IsEncrypted, IsOrigDeleted, IsDeleted, IsInfected, "
			+ "PrivacyNorms, SID, Time, LastChangeTime, TimeForSyncCheck, Version, Status, TotalTrunk, MachineName, fInfo, "
			+ "UploadIP, VirusPatternFileVersion, RootFolderId, ContributorAccount";
	/**
	 * Ends with a space so a WHERE clause can be appended directly. FileId and LastScanTime come
	 * first and are not in FIELDS, because the insert leaves both to the database.
	 */
	private static final String COLUMNS = "SELECT FileId, LastScanTime, " + FIELDS + " FROM UserFileTable ";
	private static final String SELECT_BY_FILEID = COLUMNS + "WHERE FileId = ?";
	private static final String SELECT_BY_ACCOUNT_FILEID = COLUMNS + "WHERE Account = ? AND FileId = ?";
	/**
	 * Matches live rows only. ORDER BY IsOrigDeleted, FileId puts a row with IsOrigDeleted 0 first
	 * and, among equals, the lowest FileId.
	 */
	private static final String FIND_FILE_BY_NAME = "SELECT TOP 1 FileId, IsOrigDeleted FROM UserFileTable "
			+ "WHERE Account = ? AND Parent = ? AND RawFileName = ? AND IsDeleted = 0 ORDER BY IsOrigDeleted, FileId";
	private static final String FIND_FOLDER_BY_NAME = "SELECT TOP 1 FolderId, IsOrigDeleted FROM UserFolderTable "
			+ "WHERE Account = ? AND Parent = ? AND RawFolderName = ? AND IsDeleted = 0 ORDER BY IsOrigDeleted, FolderId";
	private static final String SELECT_ACCOUNT = "SELECT Account FROM UserFileTable WHERE FileId = ?";
	/**
	 * findFileId appends the account filter and the ORDER BY, so this string must end inside the
	 * WHERE clause.
	 */
	private static final String FIND_ID_BY_FOLDER_NAME = "SELECT TOP 1 FileId FROM UserFileTable WHERE Parent = ? AND RawFileName = ?";
	private static final String FIND_NAMES_LIKE = "SELECT RawFileName FROM UserFileTable "
			+ "WHERE Account = ? AND Parent = ? AND RawFileName LIKE ? AND IsDeleted = 0";
	private static final String SELECT_PARENT = "SELECT Parent FROM UserFolderTable WHERE FolderId = ?";
	private static final String IS_SHARED = "SELECT COUNT(*) FROM DataAccess2FsEntry d WHERE d.EntryId = ? AND d.IsFolder = ? "
			+ "AND (d.ExpiredTime IS NULL OR d.ExpiredTime > CURRENT_TIMESTAMP)";
	private static final String IS_MATE = "SELECT COUNT(*) FROM FsEntry2Mate m WHERE m.EntryId = ? AND m.IsFolder = ? "
			+ "AND (m.MateAccount = ? OR (m.MateAccount < 0 AND m.Anonymous = ?))";
	/**
	 * Holds 31 placeholders, one per FIELDS column in order; the 20th is Time, where COALESCE
	 * stores the current time in place of a null.
	 */
	private static final String INSERT = "INSERT INTO UserFileTable (" + FIELDS + ") "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(?, CURRENT_TIMESTAMP), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Has no WHERE clause: updateUserFileEx appends the optional SET parts and then the WHERE, and
	 * binds parameters in that same order.
	 */
	private static final String UPDATE_CONTENT = "UPDATE UserFileTable SET Attribute = ?, FileSize = ?, Location1 = ?, "
			+ "Location2 = ?, CSID = ?, Checksum = ?, IsInfected = ?, PrivacyNorms = ?, TotalTrunk = ?, LastChangeTime = ?, "
			+ "TimeForSyncCheck = ?, MachineName = ?, fInfo = ?, UploadIP = ?, VirusPatternFileVersion = ?, Version = ?, "
			+ "ContributorAccount = ?, RootFolderId = COALESCE(?, RootFolderId), SID = COALESCE(?, SID), LastScanTime = DEFAULT";
	private static final String INSERT_RECYCLED = "INSERT INTO RecycledLocations (Location1, Location2, IsFolder) VALUES (?, ?, ?)";
	private static final String UPDATE_ATTRIBUTE = "UPDATE UserFileTable SET Attribute = ?, LastChangeTime = ?, "
			+ "TimeForSyncCheck = ?, MachineName = ?, fInfo = ? WHERE Account = ? AND FileId = ?";

	/** Returned by getAccountByFileId when the file has no row. */
	private static final long NOT_FOUND = -999L;

	public static UserFileTable GetUserFileByFileId(long fileId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return GetUserFileByFileId(fileId, conn);
		}
	}

	/**
	 * The row (deleted ones too), or null.
	 */
	public static UserFileTable GetUserFileByFileId(long fileId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_FILEID)) {
			stmt.setLong(1, fileId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? read(rs) : null;
			}
		}
	}

	public static UserFileTable getUserFileByIdAndAccount(long account, long fileId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return getUserFileByIdAndAccount(account, fileId, conn);
		}
	}

	/**
	 * The row if it belongs to the account (deleted ones too), or null.
	 */
	public static UserFileTable getUserFileByIdAndAccount(long account, long fileId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ACCOUNT_FILEID)) {
			stmt.setLong(1, account);
			stmt.setLong(2, fileId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? read(rs) : null;
			}
		}
	}

	public static Long[] checkFileNameExisted(long account, Long parent, String rawFileName, String display) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return checkFileNameExisted(account, parent, rawFileName, display, conn);
		}
	}

	/**
	 * Looks for a live file, then a live subfolder, with this name in the folder. Returns
	 * {status (1 found, 0 not), fileId or 0, folderId or 0, IsOrigDeleted of the one found or 0}.
	 * The name is compared by RawFileName / RawFolderName; display is not used.
	 */
	public static Long[] checkFileNameExisted(long account, Long parent, String rawFileName, String display, Connection conn) throws SQLException {
		// The slots are 0 status, 1 file id, 2 folder id and 3 IsOrigDeleted. Files are queried
		// first and the first hit returns at once, so a folder is looked for only when no file
		// matches. Example: a folder 7 with IsOrigDeleted 1 and no file of that name gives {1, 0,
		// 7, 1}.
		Long[] ret = {Long.valueOf(0), Long.valueOf(0), Long.valueOf(0), Long.valueOf(0)};
		String[] finds = {FIND_FILE_BY_NAME, FIND_FOLDER_BY_NAME};
		for (int i = 0; i < finds.length; i++) {
			try (PreparedStatement stmt = conn.prepareStatement(finds[i])) {
				stmt.setLong(1, account);
				// parent must not be null, since it is unboxed here.
				stmt.setLong(2, parent.longValue());
				stmt.setString(3, rawFileName);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						ret[0] = Long.valueOf(1);
						// i is 0 for the file query and 1 for the folder query, so the id lands in
						// slot 1 or slot 2.
						ret[1 + i] = Long.valueOf(rs.getLong(1));
						ret[3] = Long.valueOf(rs.getLong(2));
						return ret;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * True when the file, or a folder above it, has a share record that has not expired, or is
	 * shared with the account (or with the user id as an anonymous mate).
	 */
	public static boolean checkFileSharable(long account, String userId, long fileId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// A deleted file is read here too, and none of the share queries look at IsDeleted.
			UserFileTable file = GetUserFileByFileId(fileId, conn);
			if (file == null) {
				return false;
			}
			// The file's own entry is checked first, as a file (IsFolder false); the walk then
			// checks each ancestor as a folder.
			if (isShared(fileId, false, account, userId, conn)) {
				return true;
			}
			long folderId = file.getParent();
			// bounded walk up the folder tree (guards against a parent loop)
			for (int depth = 0; folderId > 0 && depth < 256; depth++) {
				// Example: for file 10 in folder 5, whose parent is 2, whose parent is 0, the code
				// checks file 10, then folders 5 and 2, and stops at 0. At most 256 folders are
				// checked.
				if (isShared(folderId, true, account, userId, conn)) {
					return true;
				}
				try (PreparedStatement stmt = conn.prepareStatement(SELECT_PARENT)) {
					stmt.setLong(1, folderId);
					try (ResultSet rs = stmt.executeQuery()) {
						// A folder without a row ends the walk by setting the id to 0.
						folderId = rs.next() ? rs.getLong(1) : 0;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Runs two counts on the same connection: a live share record on the entry, then a mate entry.
	 * Either one above zero is enough.
	 */
	private static boolean isShared(long entryId, boolean isFolder, long account, String userId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(IS_SHARED)) {
			stmt.setLong(1, entryId);
			stmt.setBoolean(2, isFolder);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next() && rs.getLong(1) > 0) {
					return true;
				}
			}
		}
		// The mate query runs only when no live share record was found.
		try (PreparedStatement stmt = conn.prepareStatement(IS_MATE)) {
			stmt.setLong(1, entryId);
			stmt.setBoolean(2, isFolder);
			stmt.setLong(3, account);
			stmt.setString(4, userId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() && rs.getLong(1) > 0;
			}
		}
	}

	/**
	 * The owner of the file, or -999 when the file has no row.
	 */
	public static long getAccountByFileId(long fileId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_ACCOUNT)) {
			stmt.setLong(1, fileId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getLong(1) : NOT_FOUND;
			}
		}
	}

	/**
	 * For pseudo folders, whose ids every account shares.
	 */
	public static Long getFileIdByAccountAndFolderAndRawFileName(long account, long folderId, String rawFileName) throws SQLException {
		return findFileId(Long.valueOf(account), folderId, rawFileName);
	}

	public static Long getFileIdByFolderAndRawFileName(long folderId, String rawFileName) throws SQLException {
		return findFileId(null, folderId, rawFileName);
	}

	/**
	 * The newest live file with that name in the folder (and of the account, when one is given),
	 * else the newest deleted one, else 0.
	 */
	private static Long findFileId(Long account, long folderId, String rawFileName) throws SQLException {
		// Example: with an account, the SQL ends in WHERE Parent = ? AND RawFileName = ? AND
		// Account = ? ORDER BY IsDeleted, FileId DESC, so the account is parameter 3. IsDeleted 0
		// sorts first, and the highest FileId wins among equals. Without an account, only two
		// parameters are bound.
		String sql = FIND_ID_BY_FOLDER_NAME + (account == null ? "" : " AND Account = ?") + " ORDER BY IsDeleted, FileId DESC";
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setLong(1, folderId);
			stmt.setString(2, rawFileName);
			if (account != null) {
				stmt.setLong(3, account.longValue());
			}
			try (ResultSet rs = stmt.executeQuery()) {
				// Returns 0, not null, when nothing matches.
				return Long.valueOf(rs.next() ? rs.getLong(1) : 0);
			}
		}
	}

	/**
	 * pattern is a name with "%" where the serial goes, e.g. "report (%).pdf". Of the live files
	 * in the folder matching it, returns the name with the highest numeric serial (the first
	 * match when none has a number), or null when nothing matches.
	 */
	public static String getFileNameWithSerialByAccountParentRawFileName(long account, long parent, String pattern) throws SQLException {
		// pattern must contain '%'; without one, indexOf gives -1 and substring throws. The same
		// pattern goes to LIKE unchanged, so its '%' matches any text there.
		int pos = pattern.indexOf('%');
		String prefix = pattern.substring(0, pos);
		String suffix = pattern.substring(pos + 1);
		String best = null;
		long bestSerial = -1;
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(FIND_NAMES_LIKE)) {
			stmt.setLong(1, account);
			stmt.setLong(2, parent);
			stmt.setString(3, pattern);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					long serial = -1;
					// Example for "report (%).pdf": the prefix is "report (" and the suffix
					// ").pdf". "report (10).pdf" leaves the middle "10" and serial 10, while
					// "report (x).pdf" gets serial -1.
					if (name.length() >= prefix.length() + suffix.length()) {
						String middle = name.substring(prefix.length(), name.length() - suffix.length());
						// At most 18 digits are accepted, so parseLong can't overflow a long.
						if (middle.matches("[0-9]{1,18}")) {
							serial = Long.parseLong(middle);
						}
					}
					// Strict > keeps the first row among equal serials, and the first row is
					// always taken. A name without a number is therefore returned only when no
					// matching name has one.
					if (best == null || serial > bestSerial) {
						best = name;
						bestSerial = serial;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Inserts the file and returns its new FileId. A null Time is stored as the current time, a null
	 * extension as the one of the name.
	 */
	public static Long insertUserFile(UserFileTable f, Connection conn) throws SQLException {
		// RETURN_GENERATED_KEYS asks the driver for the identity value of the new row, which is
		// read back after executeUpdate.
		try (PreparedStatement stmt = conn.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
			int i = 1;
			stmt.setLong(i++, f.getAccount());
			stmt.setLong(i++, f.getParent());
			stmt.setString(i++, f.getRawfilename());
			stmt.setString(i++, f.getDisplay());
			// the uploads leave the extension to the database: the part of the name after its last dot
			stmt.setString(i++, f.getFileextension() != null ? f.getFileextension()
					: StringUtils.substringAfterLast(f.getRawfilename(), "."));
			stmt.setString(i++, f.getAttribute());
			stmt.setLong(i++, f.getFilesize());
			stmt.setString(i++, f.getLocation1());
			stmt.setString(i++, f.getLocation2());
			stmt.setString(i++, f.getMimetype());
			stmt.setObject(i++, f.getCSID(), Types.BIGINT);
			stmt.setString(i++, f.getChecksum());
			stmt.setInt(i++, f.getIsbackup());
			stmt.setInt(i++, f.getIsencrypted());
			stmt.setInt(i++, f.getIsorigdeleted());
			stmt.setInt(i++, f.getIsdeleted());
			stmt.setInt(i++, f.getIsinfected());
			stmt.setInt(i++, f.getPrivacyNorms());
			stmt.setString(i++, f.getSID());
			stmt.setTimestamp(i++, toTimestamp(f.getTime()));
			stmt.setObject(i++, f.getLastChangeTime(), Types.BIGINT);
			stmt.setObject(i++, f.getTimeForSyncCheck(), Types.BIGINT);
			stmt.setInt(i++, f.getVersion());
			stmt.setInt(i++, f.getStatus());
			stmt.setInt(i++, f.getTotalTrunk());
			stmt.setString(i++, f.getMachineName());
			stmt.setString(i++, f.getfInfo());
			stmt.setString(i++, f.getUploadIP());
			stmt.setString(i++, f.getVirusPatternFileVersion());
			stmt.setObject(i++, f.getRootFolderId(), Types.BIGINT);
			stmt.setObject(i++, f.getContributorAccount(), Types.BIGINT);
			stmt.executeUpdate();
			try (ResultSet rs = stmt.getGeneratedKeys()) {
				if (!rs.next()) {
					throw new SQLException("No FileId generated for " + f.getRawfilename());
				}
				return Long.valueOf(rs.getLong(1));
			}
		}
	}

	/**
	 * Replaces the content of file f.getFileid(): attribute, size, locations, checksum, scan
	 * results, sync fields, version and contributor. A null RootFolderId or SID keeps the stored
	 * one. With updateName, Parent, RawFileName and Display are written too. Time is set to
	 * f.getTime() when given; when it is null, to the current time if touchTime, else kept.
	 * LastScanTime becomes now. Returns the number of rows changed.
	 */
	public static int updateUserFileEx(UserFileTable f, Connection conn, boolean updateName, boolean touchTime) throws SQLException {
		// The SET parts are appended in the order they are bound below: the 19 fixed ones, then
		// Parent, RawFileName and Display, then Time, then FileId. Example: updateName true with a
		// null time gives 23 parameters, with FileId as the 23rd; touchTime then changes only the
		// SQL, not the count.
		StringBuilder sql = new StringBuilder(UPDATE_CONTENT);
		if (updateName) {
			sql.append(", Parent = ?, RawFileName = ?, Display = ?");
		}
		// The Time choice here must match the bind near the end, which adds a placeholder only
		// when f.getTime() is not null.
		if (f.getTime() != null) {
			sql.append(", Time = ?");
		} else if (touchTime) {
			sql.append(", Time = CURRENT_TIMESTAMP");
		}
		sql.append(" WHERE FileId = ?");
		try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
			int i = 1;
			stmt.setString(i++, f.getAttribute());
			stmt.setLong(i++, f.getFilesize());
			stmt.setString(i++, f.getLocation1());
			stmt.setString(i++, f.getLocation2());
			stmt.setObject(i++, f.getCSID(), Types.BIGINT);
			stmt.setString(i++, f.getChecksum());
			stmt.setInt(i++, f.getIsinfected());
			stmt.setInt(i++, f.getPrivacyNorms());
			stmt.setInt(i++, f.getTotalTrunk());
			stmt.setObject(i++, f.getLastChangeTime(), Types.BIGINT);
			stmt.setObject(i++, f.getTimeForSyncCheck(), Types.BIGINT);
			stmt.setString(i++, f.getMachineName());
			stmt.setString(i++, f.getfInfo());
			stmt.setString(i++, f.getUploadIP());
			stmt.setString(i++, f.getVirusPatternFileVersion());
			stmt.setInt(i++, f.getVersion());
			stmt.setObject(i++, f.getContributorAccount(), Types.BIGINT);
			stmt.setObject(i++, f.getRootFolderId(), Types.BIGINT);
			stmt.setString(i++, f.getSID());
			if (updateName) {
				stmt.setLong(i++, f.getParent());
				stmt.setString(i++, f.getRawfilename());
				stmt.setString(i++, f.getDisplay());
			}
			if (f.getTime() != null) {
				stmt.setTimestamp(i++, toTimestamp(f.getTime()));
			}
			// FileId is always the last parameter. The WHERE matches by FileId only, not by
			// account.
			stmt.setLong(i, f.getFileid());
			return stmt.executeUpdate();
		}
	}

	/**
	 * Hands the locations a file no longer uses to RecycledLocations, for removal from storage.
	 */
	public static boolean UpdateRecyledLocation(StorageLocationModal location, Connection conn) throws SQLException {
		// Writes one row per call on the caller's connection; whether the row lasts depends on the
		// caller's commit.
		try (PreparedStatement stmt = conn.prepareStatement(INSERT_RECYCLED)) {
			stmt.setString(1, location.getLocation1());
			stmt.setString(2, location.getLocation2());
			stmt.setBoolean(3, location.isFolder());
			return stmt.executeUpdate() > 0;
		}
	}

	public static void updateAttributeFromUserFile(Connection conn, String attribute, long account, Long fileId,
			long lastWriteTime, long timeForSyncCheck, String machineName, String fInfo) throws SQLException {
		// Returns nothing, so an unknown fileId or another account's file updates no row without
		// raising an error. fileId must not be null, since it is unboxed.
		try (PreparedStatement stmt = conn.prepareStatement(UPDATE_ATTRIBUTE)) {
			stmt.setString(1, attribute);
			stmt.setLong(2, lastWriteTime);
			stmt.setLong(3, timeForSyncCheck);
			stmt.setString(4, machineName);
			stmt.setString(5, fInfo);
			stmt.setLong(6, account);
			stmt.setLong(7, fileId.longValue());
			stmt.executeUpdate();
		}
	}

	/**
	 * The column names match FIELDS plus FileId and LastScanTime, so every query built from
	 * COLUMNS can use this method.
	 */
	private static UserFileTable read(ResultSet rs) throws SQLException {
		UserFileTable f = new UserFileTable();
		f.setFileid(Long.valueOf(rs.getLong("FileId")));
		f.setAccount(rs.getLong("Account"));
		f.setParent(rs.getLong("Parent"));
		f.setRawfilename(rs.getString("RawFileName"));
		f.setDisplay(rs.getString("Display"));
		f.setFileextension(rs.getString("FileExtension"));
		f.setAttribute(rs.getString("Attribute"));
		f.setFilesize(rs.getLong("FileSize"));
		f.setLocation1(rs.getString("Location1"));
		f.setLocation2(rs.getString("Location2"));
		f.setMimetype(rs.getString("MimeType"));
		f.setCSID(rs.getObject("CSID", Long.class));
		f.setChecksum(rs.getString("Checksum"));
		f.setIsbackup(rs.getInt("IsBackupFile"));
		f.setIsencrypted(rs.getInt("IsEncrypted"));
		f.setIsorigdeleted(rs.getInt("IsOrigDeleted"));
		f.setIsdeleted(rs.getInt("IsDeleted"));
		f.setIsinfected(rs.getInt("IsInfected"));
		f.setPrivacyNorms(rs.getInt("PrivacyNorms"));
		f.setSID(rs.getString("SID"));
		f.setTime(rs.getTimestamp("Time"));
		f.setLastChangeTime(rs.getObject("LastChangeTime", Long.class));
		// A NULL TimeForSyncCheck becomes 0, while LastChangeTime, CSID, RootFolderId and
		// ContributorAccount stay null.
		Long syncCheck = rs.getObject("TimeForSyncCheck", Long.class);
		f.setTimeForSyncCheck(syncCheck == null ? 0 : syncCheck.longValue());
		f.setVersion(rs.getInt("Version"));
		f.setStatus(rs.getInt("Status"));
		f.setTotalTrunk(rs.getInt("TotalTrunk"));
		f.setMachineName(rs.getString("MachineName"));
		f.setfInfo(rs.getString("fInfo"));
		f.setUploadIP(rs.getString("UploadIP"));
		f.setVirusPatternFileVersion(rs.getString("VirusPatternFileVersion"));
		f.setRootFolderId(rs.getObject("RootFolderId", Long.class));
		f.setContributorAccount(rs.getObject("ContributorAccount", Long.class));
		f.setLastScanTime(rs.getTimestamp("LastScanTime"));
		return f;
	}

	private static Timestamp toTimestamp(Date date) {
		// Makes a copy with the same milliseconds; null passes through, so the SQL side supplies
		// the default.
		return date == null ? null : new Timestamp(date.getTime());
	}

	/** The file as the DAO library's model (parent, name, owner), or null. */
	public static UserFileModel getByFileId(long fileId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Delegates to the library DAO on a connection opened and closed here.
			return UserFileModelDAO.getInstance().findById(conn, fileId);
		}
	}

	/**
	 * Each linked-file query selects full rows through COLUMNS, so read() can turn them into
	 * UserFileTable objects.
	 */
	private static final String SELECT_VIDEO_SNAPSHOT = COLUMNS + "WHERE FileId IN (SELECT FileId FROM VideoSnapshotFile WHERE OrigFileId = ?)";
	/**
	 * The file rows are deleted before the link rows because this subquery reads the link table;
	 * in the other order it would find no ids and leave the files behind.
	 */
	private static final String DELETE_VIDEO_SNAPSHOT_FILE = "DELETE FROM UserFileTable WHERE FileId IN "
			+ "(SELECT FileId FROM VideoSnapshotFile WHERE OrigFileId = ?)";
	private static final String DELETE_VIDEO_SNAPSHOT_LINK = "DELETE FROM VideoSnapshotFile WHERE OrigFileId = ?";
	private static final String SELECT_COMPANION_BY_KIND = COLUMNS + "WHERE FileId IN (SELECT FileId FROM CompanionFile WHERE OrigFileId = ? AND Kind = ?)";
	private static final String DELETE_COMPANION_FILES = "DELETE FROM UserFileTable WHERE FileId IN (SELECT FileId FROM CompanionFile WHERE OrigFileId = ?)";
	private static final String DELETE_COMPANION_LINKS = "DELETE FROM CompanionFile WHERE OrigFileId = ?";

	/**
	 * The video and, when it has one, its snapshot file (VideoSnapshotFile); empty when the video has no row.
	 */
	public static List<UserFileTable> getFileAndVideoSnapshotById(long fileId) throws SQLException {
		return getFileAndLinkedFile(fileId, SELECT_VIDEO_SNAPSHOT, fileId);
	}

	/**
	 * The file and, when it has one, its companion of the kind (the older scheme, table CompanionFile);
	 * empty when the file has no row.
	 */
	public static List<UserFileTable> getCompanionFileByIdAndKind(long fileId, int kind) throws SQLException {
		return getFileAndLinkedFile(fileId, SELECT_COMPANION_BY_KIND, fileId, kind);
	}

	/** The file and the first row the linking query finds with these parameters; empty when the file has no row. */
	private static List<UserFileTable> getFileAndLinkedFile(long fileId, String sql, Object... params) throws SQLException {
		// The file is added first, so index 0 is always the file itself and index 1, when present,
		// is the linked one.
		List<UserFileTable> files = new ArrayList<UserFileTable>();
		try (Connection conn = ConnectionUtil.getConnection()) {
			UserFileTable file = GetUserFileByFileId(fileId, conn);
			if (file == null) {
				return files;
			}
			files.add(file);
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					// Parameters are bound in the order given, and setObject takes the SQL type
					// from the boxed long or int.
					stmt.setObject(i + 1, params[i]);
				}
				try (ResultSet rs = stmt.executeQuery()) {
					// Only one linked row is returned, even if the link table holds several.
					if (rs.next()) {
						files.add(read(rs));
					}
				}
			}
		}
		return files;
	}

	/** Drops the snapshot files of the video and their links; true when a link was dropped. */
	public static boolean deleteVideoSnapshotByFileId(long fileId) throws SQLException {
		return deleteLinkedFiles(fileId, DELETE_VIDEO_SNAPSHOT_FILE, DELETE_VIDEO_SNAPSHOT_LINK);
	}

	/** Drops every companion of the file (older scheme), their rows and links; false when it had none. */
	public static boolean deleteCompanionFileById(long fileId) throws SQLException {
		return deleteLinkedFiles(fileId, DELETE_COMPANION_FILES, DELETE_COMPANION_LINKS);
	}

	/** Runs the statements, each with the file id as its one parameter, in one transaction; true when the last changed a row. */
	private static boolean deleteLinkedFiles(long fileId, String... sqls) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Auto-commit is off, so all the statements commit together or, on any SQLException,
			// roll back together.
			conn.setAutoCommit(false);
			try {
				int changed = 0;
				for (String sql : sqls) {
					try (PreparedStatement stmt = conn.prepareStatement(sql)) {
						stmt.setLong(1, fileId);
						// Only the last statement's count survives, so the result reflects the
						// link-table deletion.
						changed = stmt.executeUpdate();
					}
				}
				conn.commit();
				return changed > 0;
			} catch (SQLException e) {
				conn.rollback();
				throw e;
			}
		}
	}

	/**
	 * The account's live files among the given ids (digit strings), by FileId: an id of another
	 * account's file or of a deleted one is left out.
	 */
	public static List<UserFileTable> getFilesByAccount(long account, List<String> fileIds) throws SQLException {
		List<UserFileTable> files = new ArrayList<UserFileTable>();
		// An empty list returns at once, since IN () is not valid SQL.
		if (fileIds.isEmpty()) {
			return files;
		}
		// Example: three ids give FileId IN (?, ?, ?), bound from parameter 2 because the account
		// is parameter 1.
		String sql = COLUMNS + "WHERE Account = ? AND IsDeleted = 0 AND FileId IN (" + StringUtils.repeat("?", ", ", fileIds.size())
				+ ") ORDER BY FileId";
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setLong(1, account);
			for (int i = 0; i < fileIds.size(); i++) {
				// Every id must be a decimal number, or parseLong throws NumberFormatException. A
				// repeated id still returns its row once.
				stmt.setLong(i + 2, Long.parseLong(fileIds.get(i)));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					files.add(read(rs));
				}
			}
		}
		return files;
	}

	/**
	 * Each DELETE_PHOTOS statement has exactly one placeholder, the OrigFileId, so
	 * deleteLinkedFiles binds it as parameter 1 in all three. They run in order: the locations are
	 * copied while the photo rows still exist, then the rows go, then the links that the
	 * subqueries read.
	 */
	private static final String PHOTOS_OF = "SELECT FileId FROM SubsidiaryPhotoFile WHERE OrigFileId = ?";
	/** Hands the photos' locations to RecycledLocations, then drops the photo files and their links. */
	private static final String[] DELETE_PHOTOS = {
			"INSERT INTO RecycledLocations (Location1, Location2, IsFolder) SELECT Location1, Location2, 0 FROM UserFileTable "
					+ "WHERE FileId IN (" + PHOTOS_OF + ")",
			"DELETE FROM UserFileTable WHERE FileId IN (" + PHOTOS_OF + ")",
			"DELETE FROM SubsidiaryPhotoFile WHERE OrigFileId = ?" };

	/**
	 * The file and, when it has one, its resized photo of that size type; empty when the file has no row.
	 */
	public static List<UserFileTable> getFileAndSubsidiaryPhotoByIdAndSize(long fileId, int sizeType) throws SQLException {
		List<UserFileTable> files = new ArrayList<UserFileTable>();
		// The original and the photo are read on separate connections, each opened and closed by
		// its own call.
		UserFileTable file = GetUserFileByFileId(fileId);
		if (file != null) {
			files.add(file);
			// A link whose photo row is missing yields no second entry.
			UserFileTable photo = SubsidiaryPhotoFileDAO.getSubsidiaryPhotoByFileIdSizeId(fileId, sizeType);
			if (photo != null) {
				files.add(photo);
			}
		}
		return files;
	}

	/**
	 * Deletes the resized photos of the file (every size type), in one transaction.
	 */
	public static boolean deleteAllSubsidiaryPhotoByFileId(long fileId) throws SQLException {
		// Returns true even when the file had no photos; a failure arrives as an SQLException
		// after the rollback.
		deleteLinkedFiles(fileId, DELETE_PHOTOS);
		return true;
	}

	/**
	 * The account's live file with that name (Base64 of its UTF-8 name) in the folder, or -1.
	 */
	public static long getFileIdByFileName(long account, long folderId, String base64Name) throws SQLException {
		// Unlike checkFileNameExisted, this looks only for files, never folders, and the name
		// arrives Base64 encoded.
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(FIND_FILE_BY_NAME)) {
			stmt.setLong(1, account);
			stmt.setLong(2, folderId);
			stmt.setString(3, Base64.decodeFastToString(base64Name));
			try (ResultSet rs = stmt.executeQuery()) {
				// FIND_FILE_BY_NAME sorts IsOrigDeleted 0 first, so -1 here means there is no live
				// file of that name, or only ones whose IsOrigDeleted is set.
				return rs.next() && rs.getInt(2) == 0 ? rs.getLong(1) : -1;
			}
		}
	}
}
