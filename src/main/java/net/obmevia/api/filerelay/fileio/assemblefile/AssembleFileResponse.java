/*
 * Carries the result of locating a file version: a primary path, an optional second path, a size
 * and an optional time. Chained constructors set progressively more of these, so fields left out
 * stay null.
 */
package net.obmevia.api.filerelay.fileio.assemblefile;

import java.util.Date;

public class AssembleFileResponse {
    private String _filePath;

    private String filePath2;

    private long _fileSize;

    private Date _time = null;

    public AssembleFileResponse(String filePath, long fileSize) {
        this._filePath = filePath;
        this._fileSize = fileSize;
    }

    public AssembleFileResponse(String filePath, long fileSize, Date time) {
        this(filePath, fileSize);
        this._time = time;
    }

    public AssembleFileResponse(String filePath, long fileSize, Date time,
            String filePath2) {
        this(filePath, fileSize, time);
        this.filePath2 = filePath2;
    }

    /**
     * The result always has two entries. When there is no second path, the first path fills both
     * slots, so callers can index [1] without a null check.
     */
    public String[] getFilePathArr() {
        if (filePath2 != null) {
            return new String[] { _filePath, filePath2 };
        } else {
            return new String[] { _filePath, _filePath };
        }
    }

    public String getFilePath() {
        return _filePath;
    }

    public long getFileSize() {
        return _fileSize;
    }

    public Date getTime() {
        return _time;
    }
}
