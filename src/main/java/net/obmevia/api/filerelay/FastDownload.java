/*
 * Downloads a whole stored file into a byte array for a caller holding a service token. The
 * constructors record the token, file row and request details and stamp the parsed version onto
 * the file row. doDownload then streams the file by its id through FastDownloadInputStream into
 * memory, and toString gathers every field for the info log written at the start.
 */
package net.obmevia.api.filerelay;

import com.zallenor.api.filerelay.FastDownloadInputStream;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class FastDownload {

  private static Logger log = Logger.getLogger(FastDownload.class);

  private UserFileTable userFile = null;

  private String preview = "";

  private String computerSeq = "";

  private String version = "";

  private Token token = null;

  /**
   * Preview defaults to "0" here, and the three-argument constructor reaches this one with an
   * empty computerSeq.
   */
  public FastDownload(Token token, UserFileTable userFile, String version, String computerSeq) {
    this(token, userFile, version, computerSeq, "0");
  }

  public FastDownload(Token token, UserFileTable userFile, String version) {
    this(token, userFile, version, "");
  }

  public FastDownload(Token token, UserFileTable userFile, String version, String computerSeq,
      String preview) {
    this.token = token;
    this.userFile = userFile;
    this.version = version;
    this.computerSeq = computerSeq;
    this.preview = preview;
    // The version text is parsed with a fallback of 0, so "3" sets version 3 while "", null or
    // "abc" set 0; a null file row is skipped here and refused later by doDownload.
    if (this.userFile != null)
      this.userFile.setVersion(NumberUtils.toInt(version, 0));
  }

  public byte[] doDownload() throws Exception {
    log.info("FastDownload:" + this.toString());
    // A missing row or a negative file id returns null instead of throwing, so callers must check
    // for null.
    if (userFile == null || userFile.getFileid() < 0) {
      log.warn("UserFile Parameter is null");
      return null;
    }

    ByteArrayOutputStream out = null;
    FastDownloadInputStream in = null;
    try {
      out = new ByteArrayOutputStream();
      in = new FastDownloadInputStream(token, userFile.getFileid(), true);

      // The whole file is held in memory before it is returned; both streams are closed in finally
      // whether the copy succeeds or throws.
      IOUtils.copyIO(in, out);

      return out.toByteArray();
    } catch (IOException e) {
      throw e;
    } finally {
      IOUtils.closeQuitely(in, out);
    }
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("TokenInfo:");
    if (this.token != null) {
      b.append(this.token.toString());
    } else {
      b.append("NULL");
    }
    b.append("\n");

    b.append("FileItemInfo:");
    if (this.userFile != null) {
      b.append(this.userFile.toString());
    } else {
      b.append("NULL");
    }
    b.append("\n");

    b.append("version:");
    b.append(this.version);
    b.append(", computerSeq:");
    b.append(this.computerSeq);
    b.append(", preview:");
    b.append(this.preview);
    return b.toString();
  }

  public Token getToken() {
    return token;
  }

}
