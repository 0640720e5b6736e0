/*
 * Rebuilds a file as it stood at an earlier version in a local temporary file, or looks up a
 * stored version's trunk folder paths. assembleBackupFile reads the version's diff-trunk records
 * and copies the current head copy from the AmberOS store into a new temporary folder. It then
 * goes through the records in list order. For each record it resizes the local file to that
 * record's size and overwrites trunk-sized regions with the snippets listed under the record's
 * folders. getVersionedFile skips assembly and returns the recorded paths from the database row.
 * Both results come back as AssembleFileResponse.
 */
package net.obmevia.api.filerelay.fileio.assemblefile;

import com.zallenor.api.amos.EntryElemForListFiles;
import com.zallenor.api.amos.EntryListElemForListFiles;
import com.zallenor.api.amos.ListFilesResponse;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.BaseFileDiffTrunkModelDAO;
import com.zallenor.dao.omnistore.model.FileDiffTrunkModel;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.util.GenerateMessageId;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.FileDiffTrunkDAO;
import net.obmevia.dao.omnistore.modal.FileDiffTrunk;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.log4j.Logger;

public class AssembleFile {

    /**
     * Passing a null connection makes the main overload call the DAO variant that gets its own
     * connection.
     */
    public static AssembleFileResponse assembleBackupFile(UserFileTable ufile,
            int version, Logger log, ServletContext ctx) throws Exception {
        return AssembleFile.assembleBackupFile(ufile, version, log, ctx, null);
    }

    /**
     * The connection is closed in finally on every path. An empty result becomes APIException 219
     * and an SQLException is wrapped as code 999. Only the first row is used, and its two trunk
     * folder paths go into the four-argument response.
     */
    public static AssembleFileResponse getVersionedFile(UserFileTable ufile,
            int version) throws APIException {
        BaseFileDiffTrunkModelDAO dao = BaseFileDiffTrunkModelDAO.getInstance();
        Connection conn = null;
        ArrayList<FileDiffTrunkModel> voList;
        try {
            conn = ConnectionUtil.getConnection();
            voList = dao.findByFileidAndVersion(conn, ufile.getFileid(), version);
            if (voList.isEmpty()) {
                throw new APIException(219,
                        StringUtils.objcat("wanted file version #", version,
                                " doesn't exist!"));
            }
        } catch (SQLException e) {
            throw new APIException(999, e);
        } finally {
            DBUtils.closeQuietly(conn);
        }

        FileDiffTrunkModel vo = voList.get(0);
        return new AssembleFileResponse(vo.getTrunkFolderPath1(),
                vo.getFileSize(), vo.getCreateTime(), vo.getTrunkFolderPath2());
    }

    public static AssembleFileResponse assembleBackupFile(UserFileTable ufile,
            int version, Logger log, ServletContext ctx, Connection conn)
            throws Exception {
        List<FileDiffTrunk> fdList = null;
        Date versionTime = null;

        try {
            // A caller-supplied connection is used as-is and is not closed here, so the caller
            // keeps ownership of it.
            if (conn != null) {
                fdList = FileDiffTrunkDAO.getBunchFileDiffTrunkByVersion(
                        ufile.getFileid(), version, conn);
            } else {
                fdList = FileDiffTrunkDAO.getBunchFileDiffTrunkByVersion(
                        ufile.getFileid(), version);
            }
        } catch (SQLException e) {
            // Read failures are printed and logged, then rethrown unchanged, so nothing below runs
            // without the record list.
            e.printStackTrace();
            StringBuilder msg = new StringBuilder();
            msg.append("Fetch older version information error:").append(
                    e.getMessage());
            log.error(msg.toString());
            throw e;
        }

        // The path is built with backslashes. For example, TEMPORARYPATH "D:\tmp" becomes
        // "D:\tmp\<folder id>", and no extra separator is added if the setting already ends in
        // one.
        StringBuilder oldVerFile = new StringBuilder();
        String tmpFolder = GenerateMessageId.Generate();
        String tmpFileName = GenerateMessageId.Generate();
        oldVerFile.append(FileRelayAPIConfig.TEMPORARYPATH);
        if (FileRelayAPIConfig.TEMPORARYPATH.charAt(FileRelayAPIConfig.TEMPORARYPATH
                .length() - 1) != '\\') {
            oldVerFile.append("\\");
        }
        oldVerFile.append(tmpFolder);

        try {
            FileTools.folderCreate(oldVerFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
            StringBuilder msg = new StringBuilder();
            msg.append("Create temporary folder error:(")
                    .append(oldVerFile.toString()).append(")");
            log.error(msg.toString());
            throw e;
        }

        oldVerFile.append("\\").append(tmpFileName);

        AmosFileInputStream source = null;
        FileOutputStream target;

        try {
            // The head copy's two SMB locations are turned into HTTP URLs with the single-file
            // pattern, using a token read from the servlet context.
            String loc1 = AmberOSUtils.smbPath2AmosHttpURL(
                    FileRelayAPIConfig.AMOS_URL_PATTERN, ufile.getLocation1());
            String loc2 = AmberOSUtils.smbPath2AmosHttpURL(
                    FileRelayAPIConfig.AMOS_URL_PATTERN, ufile.getLocation2());
            AmberOSToken amosToken = AmosUtils.getAmosToken(ctx);
            source = AmberOSFacade.getInstance(amosToken)
                    .createFileInputStream(loc1, loc2);
        } catch (IOException e) {
            StringBuilder msg = new StringBuilder();
            msg.append("Open file error:").append(e.getMessage());
            log.error(msg.toString());
            throw e;
        }
        try {
            target = new FileOutputStream(oldVerFile.toString());
        } catch (FileNotFoundException e) {
            // The source stream is closed here by hand because the finally block below does not
            // cover a failure to create the target.
            try {
                source.close();
            } catch (IOException e1) {
            }
            StringBuilder msg = new StringBuilder();
            msg.append("Create temporary file error:").append(e.getMessage());
            log.error(msg.toString());
            throw e;
        }

        // On a copy error both streams are closed, and the finally block closes them a second
        // time.
        try {
            IOUtils.copyIO(source, target);
        } catch (IOException e) {
            try {
                target.close();
            } catch (IOException e1) {
            }
            try {
                source.close();
            } catch (IOException e1) {
            }
            StringBuilder msg = new StringBuilder();
            msg.append("Copy head version to local disk error:").append(
                    e.getMessage());
            log.error(msg.toString());
            throw e;
        } finally {
            if (target != null)
                target.close();

            if (source != null)
                source.close();
        }

        RandomAccessFile file = null;

        // The file is opened read-write on top of the head copy, so trunk writes replace bytes in
        // place rather than building from empty.
        file = new RandomAccessFile(oldVerFile.toString(), "rw");
        // The size starts as the head size. With no records the response reports this size and a
        // null time.
        long fileSize = ufile.getFilesize();
        try {
            AmberOSToken token = AmosUtils.getAmosToken(ctx);
            // Order matters: each later record's size wins and its trunks overwrite earlier bytes,
            // so the returned size is the last record's.
            for (int i = 0; i < fdList.size(); i++) {
                FileDiffTrunk fd = fdList.get(i);

                /* Records version file size */
                fileSize = fd.getFileSize();

                // String.replace changes every "file" in the pattern to "files", which gives the
                // folder-listing form used to enumerate snippets.
                String filesPattern = FileRelayAPIConfig.AMOS_URL_PATTERN.replace("file", "files");
                String loc1 = AmberOSUtils.smbPath2AmosHttpURL(filesPattern, fd.getFolderPath1());
                String loc2 = AmberOSUtils.smbPath2AmosHttpURL(filesPattern, fd.getFolderPath2());
                ListFilesResponse filesRsp = AmberOSFacade.getInstance(token)
                            .listVersionedFileSnippet(loc1, loc2);
                EntryListElemForListFiles entryListElem = filesRsp.getEntrylist();
                ArrayList<EntryElemForListFiles> trunkList = entryListElem.getEntry();

                // The time is set only by the record whose version equals the requested one; if no
                // record matches it stays null.
                if (fd.getVersion() == version) {
                    versionTime = fd.getCreateTime();
                }

                // The length is set before writing, so a shorter version drops the trailing bytes
                // left by the head copy or by earlier records.
                file.setLength(fileSize);

                for (EntryElemForListFiles fileSnippetLoc : trunkList) {
                    // A fresh buffer is allocated for each snippet.
                    byte[] buf = new byte[FileRelayAPIConfig.DOWNLOAD_BUFFER_SIZE];
                    String majorName = fileSnippetLoc.getName();

                    String loc = AmberOSUtils.smbPath2AmosHttpURL(
                            FileRelayAPIConfig.AMOS_URL_PATTERN,
                            fileSnippetLoc.getLocation());

                    AmosFileInputStream fis = AmberOSFacade.getInstance(token)
                            .createFileInputStream(loc);
                    try {
                        // The name is cut at its last ".t", so "3.t" becomes "3". Because pos must
                        // be greater than zero, a name that starts with ".t" is left whole, and
                        // Integer.valueOf then throws NumberFormatException.
                        int pos = majorName.lastIndexOf(".t");
                        if (pos > 0)
                            majorName = majorName.substring(0, pos);

                        // Trunks are numbered from 1: with a trunk size of 1048576, trunk "3" is written
                        // at offset 2097152. The offset is a long, so trunks past 2 GiB land in place.
                        long offset = (Integer.valueOf(majorName) - 1L)
                                * FileRelayAPIConfig.BACKUP_TRUNK_SIZE;

                        file.seek(offset);
                        int len = 0;
                        // Each snippet is streamed until read returns -1 and written sequentially
                        // from the seek offset.
                        while (-1 != (len = fis.read(buf))) {
                            file.write(buf, 0, len);
                        }
                    } finally {
                        // Each snippet stream is closed even when parsing or writing fails.
                        fis.close();
                    }
                }
            }
        } finally {
            // The local file is closed whether assembly finishes or throws, so the returned path
            // refers to a closed file.
            file.close();
        }

        // The response carries the local path, the last record's size and the matched version
        // time.
        return new AssembleFileResponse(oldVerFile.toString(), fileSize,
                versionTime);
    }

}
