/*
 * Serves a text-extracted "companion" of a stored user file over HTTP. GetFullTextCompanionRequest
 * validates the request, checks access and cache headers, and loads the source file plus any
 * existing companion. service maps the request's error codes to HTTP statuses and, when a
 * companion record exists, streams it from its two storage locations. Otherwise fetchCompanionFile
 * parses the source into new storage, streams the result and records it in the database; if that
 * fails, a bundled default text file is sent instead. Every failure ends as an APIException stored
 * in the request attribute "key.apiexception" rather than thrown out of the servlet.
 */
package net.obmevia.api.companion;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.api.io.DualFileOutputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.codec.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.companion.factory.ContentForText;
import net.obmevia.api.companion.factory.ContentForXHTML;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.graphics.ResizedPhotoResponse;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.CompanionFileDAO;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetFullTextCompanion extends HttpServlet {
	private static Logger log = Logger
			.getLogger(GetFullTextCompanion.class);
	/**
	 * Resolved through the servlet context's real path and sent as the body whenever building a
	 * companion fails.
	 */
	private final String defaultTxt = "/companion/defaulttext.txt";

	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		String uuid = "";

		// The UUID attribute is set upstream. It is only a log prefix, so it stays empty when
		// absent and the log lines then carry no prefix.
		if (req.getAttribute("webrelay.UUID") != null) {
			uuid = (String) req.getAttribute("webrelay.UUID") + ", ";
		}

		log.info(uuid + "Start");

		GetFullTextCompanionRequest cmReq = null;

		try {
			try {
				cmReq = new GetFullTextCompanionRequest(req);
				cmReq.setUuid(uuid);
				cmReq.setRemoteAddr(req.getRemoteAddr());
			} catch (APIException e) {
				// A -304 code sends 304 and returns without rethrowing, so only "complete" is
				// logged. Every other code sends its status and is rethrown to the outer catch,
				// which logs and stores it. Code 219 covers both a missing record and a file that
				// is not shared, and both become 404.
				switch (e.getErrorCode()) {
				case -304:
					log.info(uuid + "Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				case 2:
					rsp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
					break;
				case 219:
					rsp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
					break;
				case 417:
					rsp.sendError(HttpServletResponse.SC_EXPECTATION_FAILED,
							e.getMessage());
					break;
				default:
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							e.getMessage());
					break;
				}
				throw e;
			}

			// log4j returns null from getLevel when this logger has no level of its own, so only
			// an explicit INFO level gives the short form; anything else logs the full debug form.
			if (log.getLevel() == Level.INFO) {
				log.info(uuid + "Request => " + cmReq.toString());
			} else {
				log.info(uuid + "Request => " + cmReq.toDebugString());
			}

			// The request constructor already throws code 2 when no account is present, so this
			// branch only logs.
			if (cmReq.getAccountInfo() == null) {
				log.error(uuid + "Fetch Account & UserId fail");
			}

			if (cmReq.getCompanionFile() == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("Companion file not found, preparing to create it!");
				log.info(uuid + msg.toString());

				// On success fetchCompanionFile has already written the response. On failure the
				// default text is sent under a record that is never stored, and the original
				// exception is rethrown so it is still logged and stored.
				try {
					fetchCompanionFile(cmReq, rsp);
				} catch (APIException ex) {
					File fi = new File(getServletContext()
							.getRealPath(defaultTxt));
					UserFileTable companion = new UserFileTable();
					companion.setAccount(cmReq.getAccountInfo().getAccount());
					companion.setFilesize(fi.length());
					// -9 is the same parent value given to generated companions in
					// fetchCompanionFile.
					companion.setParent(-9);
					companion.setRawfilename(fi.getName());
					companion.setFileextension("txt");
					companion.setAttribute(FileTools.makeFileAttribute());
					companion.setIsinfected(0);
					companion.setVirusPatternFileVersion(SystemVariablesDAO
							.getInstance().getValue(
									"virus_pattern_file_version"));
					companion.setTotalTrunk(1);
					companion.setVersion(1);
					companion.setUploadIP(cmReq.getRemoteAddr());
					companion.setStatus(0);

					FileInputStream in = null;
					try {
						log.debug(uuid
								+ "Sending default text file to client");
						in = new FileInputStream(fi);
						ResizedPhotoResponse response = new ResizedPhotoResponse(
								companion, rsp, String.valueOf(cmReq
										.getPreview()));
						response.SendResponseWithAll(in, fi.getName(),
								companion.getTime(), "UTF-8",
								cmReq.getUserAgent());
						log.info(uuid
								+ "Sent default text file to client OK");
					} catch (Exception e) {
						StringBuilder errMsg = new StringBuilder();
						errMsg.append("Sending default text file to client error:")
								.append(e.getMessage());
						log.error(uuid + errMsg.toString());
					} finally {
						IOUtils.closeQuitely(in);
					}

					throw ex;
				}
			} else {
				log.debug(uuid + "Got companion file, send it back to client directly ("
						+ cmReq.getCompanionFile().getFileid() + ")");
				// Request Companion FileInputStream
				log.debug(uuid + "Send response to client:"
						+ cmReq.getCompanionFile().getFileid());

				DualFileInputStream in = null;
				StringBuilder msg = new StringBuilder();
				// The two storage copies are handed to DualFileInputStream together with the
				// expected size.
				String[] loc = new String[] {
						cmReq.getCompanionFile().getLocation1(),
						cmReq.getCompanionFile().getLocation2() };

				try {
					in = new DualFileInputStream(loc, cmReq.getCompanionFile()
							.getFilesize());
					ResizedPhotoResponse response = new ResizedPhotoResponse(
							cmReq.getCompanionFile(), rsp, String.valueOf(cmReq
									.getPreview()));
					// The charset is detected from the content because none is passed. The
					// modification time comes from the source user file, which is the time the
					// request compares against If-Modified-Since.
					response.isAutoDetectCharset(true);
					response.SendResponseWithAll(in, cmReq.getCompanionFile()
							.getRawfilename(), cmReq.getUserFile().getTime(),
							null, cmReq.getUserAgent());

					msg.append("Got companion File,");
					msg.append("send it back to client directly (")
							.append(cmReq.getCompanionFile().getFileid())
							.append(") OK");
					log.info(uuid + msg.toString());
				} catch (Exception e) {
					msg.delete(0, msg.toString().length());
					msg.append("Send response to client:").append(
							cmReq.getCompanionFile().getFileid());

					// ClientAbortException from the Tomcat connector means the client
					// disconnected, so it is logged as a warning without a stack trace.
					if (e instanceof ClientAbortException) {
						// ignore client abort error, just log it as warning
						// message
						msg.append(", Warning:Client Abort");
					} else {
						msg.append(", Error:").append(e.getMessage());
						e.printStackTrace();
					}

					// Part of the body may already have been sent, and the servlet API rejects
					// sendError on a committed response.
					if (!rsp.isCommitted()) {
						rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
								msg.toString());
					}
					throw new APIException(999,
							msg.toString());
				} finally {
					IOUtils.closeQuitely(in);
				}
			}
		} catch (APIException ae) {
			log.error(uuid + ae.getMessage());
			// The exception is left for an upstream component to read, and the method returns
			// normally.
			req.setAttribute("key.apiexception", ae);
			return;
		} finally {
			log.info(uuid + "complete");
		}
	}

	/**
	 * Picks an extension from the kind and derives the companion name, then finds a readable
	 * source copy and parses it into new dual storage. It validates the output, builds the record,
	 * streams it to the client and then inserts the record. Any failure is thrown as an
	 * APIException: 220 if the source is unreadable or the write fails, 227 for empty output,
	 * otherwise 999.
	 */
	private void fetchCompanionFile(GetFullTextCompanionRequest cmReq,
			HttpServletResponse rsp) throws APIException {
		StringBuilder msg = new StringBuilder();
		String ext = "txt";

		// Kind 3 only changes the extension to pdf; its content still goes through the default
		// text parser below.
		switch (cmReq.getKind()) {
		case 1:
			ext = "xml";
			break;
		case 2:
			ext = "htm";
			break;
		case 3:
			ext = "pdf";
			break;
		default:
			ext = "txt";
			break;
		}

		String masterName = cmReq.getUserFile().getRawfilename();
		String rawExt = cmReq.getUserFile().getFileextension();

		// Strips ".ext" using trimmed lengths. For example, "report.docx" with extension "docx"
		// gives 11 - (4 + 1) = 6, so "report", and kind 2 then names the companion "report.htm".
		// With no extension, "notes" becomes "notes.txt".
		if (rawExt != null && rawExt.trim().length() > 0) {
			masterName = masterName.substring(0,
					masterName.trim().length() - (rawExt.trim().length() + 1));
		}

		String companionFile = masterName + "." + ext;
		String[] loc = new String[] { cmReq.getUserFile().getLocation1(),
				cmReq.getUserFile().getLocation2() };
		String location = null;

		// Each location is probed by opening and closing it; the first one that opens is used. If
		// both fail, the method throws code 220.
		for (int i = 0; i < loc.length; i++) {
			try {
				FileInputStream fi = new FileInputStream(loc[i]);
				location = loc[i];
				fi.close();
				fi = null;
				break;
			} catch (FileNotFoundException e) {
				// No op.
			} catch (IOException e) {
				// No op.
			}
		}

		if (location == null) {
			msg.delete(0, msg.length());
			msg.append("Can not source file");
			log.error(cmReq.getUuid() + msg.toString());
			throw new APIException(220,
					msg.toString());
		}

		DualFileOutputStream fo = null;

		try {
			// A failure to create storage is thrown as code 999 carrying only the IO message.
			fo = new DualFileOutputStream(FileRelayAPIConfig.RELAY_ID,
					FileRelayAPIConfig.HOST_METADATA_SERVERS, "WebRelay_Tmp",
					cmReq.getUuid());
			fo.setScanVirus(FileRelayAPIConfig.VIRUS_SCAN_ENABLE);
		} catch (IOException e) {
			msg.delete(0, msg.length());
			msg.append("Can not create companion file on storage:").append(
					e.getMessage());
			log.error(cmReq.getUuid() + msg.toString());
			throw new APIException(999,
					e.getMessage());
		}

		try {
			switch (cmReq.getKind()) {
			case 1:
				ContentForXHTML.doParsingXML(location, fo, log, cmReq.getUuid());
				break;
			case 2:
				ContentForXHTML
						.doParsingHTML(location, fo, log, cmReq.getUuid());
				break;
			default:
				ContentForText.doParsing(location, fo, log, cmReq.getUuid());
				break;
			}

			// close(true) finalizes both copies. The APIException path below instead calls
			// close(false) and deletes both temporary copies before rethrowing.
			fo.close(true);
			log.info(cmReq.getUuid() + "Upload companion file to storage OK");
		} catch (IOException e) {
			msg.delete(0, msg.length());
			msg.append("Write companion file (")
					.append(fo.getLocation1());
			msg.append(",").append(fo.getLocation2()).append(")");
			msg.append(" error:").append(e.getMessage());
			log.error(cmReq.getUuid() + msg.toString());
			throw new APIException(220,
					msg.toString(), e);
		} catch (APIException e) {
			msg.delete(0, msg.length());
			msg.append("File (").append(cmReq.getFileId()).append(") ");
			msg.append("Message:").append(e.getMessage());
			log.error(cmReq.getUuid() + msg.toString());

			try {
				fo.close(false);
				FileUpload.removeTempFile(fo.getLocation1());
				FileUpload.removeTempFile(fo.getLocation2());
			} catch (IOException ex) {
				// do nothing.
			}

			throw e;
		}

		// An unsuccessful upload also deletes both copies and throws code 999.
		if (fo != null && fo.isSuccessful()) {
			File file = new File(fo.getLocation1());

			// Only the first copy's length is checked. Empty output means the parser produced
			// nothing, so both copies are deleted and code 227 is thrown.
			if (file.length() <= 0) {
				FileUpload.removeTempFile(fo.getLocation1());
				FileUpload.removeTempFile(fo.getLocation2());

				msg.delete(0, msg.length());
				msg.append("Companion file parsing error: unsupport format");
				log.error(cmReq.getUuid() + msg.toString());
				throw new APIException(227, msg.toString());
			}

			UserFileTable companion = new UserFileTable();
			companion.setAccount(cmReq.getAccountInfo().getAccount());
			companion.setFilesize(fo.getFileSize());

			try {
				// The display name is the Base64 of the UTF-8 companion name. If encoding fails,
				// the display name is simply left unset.
				companion.setDisplay(Base64.encodeToBase64String(companionFile,
						"utf-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore this error.
			}

			companion.setParent(-9);
			companion.setLocation1(fo.getLocation1());
			companion.setLocation2(fo.getLocation2());
			companion.setRawfilename(companionFile);
			companion.setFileextension(ext);
			companion.setAttribute(FileTools.makeFileAttribute());
			companion.setIsinfected(fo.isInfected() ? 1 : 0);
			companion.setVirusPatternFileVersion(SystemVariablesDAO
					.getInstance().getValue("virus_pattern_file_version"));
			// The chunk count is derived from the final stored size.
			companion.setTotalTrunk(FileUpload.getTotalTrunk(fo.getFileSize()));
			companion.setVersion(1);
			companion.setUploadIP(cmReq.getRemoteAddr());
			companion.setStatus(0);

			// The last-write time is read back from the attribute string that makeFileAttribute
			// just built. A non-numeric value aborts with code 999.
			String lastWriteTime = FileTools.fetchLastWriteTime(companion
					.getAttribute());

			if (lastWriteTime != null) {
				try {
					companion.setLastChangeTime(Long.parseLong(lastWriteTime));
				} catch (NumberFormatException nfe) {
					msg.delete(0, msg.length());
					msg.append("Converting LastAccessTime (")
							.append(lastWriteTime).append(") error:")
							.append(nfe.getMessage());
					log.error(cmReq.getUuid() + msg.toString(), nfe);
					throw new APIException(999,
							msg.toString(), nfe);
				}
			}

			// The client receives the first copy before the database insert, so a later insert
			// failure happens after the body has been written.
			try {
				log.debug(cmReq.getUuid() + "Sending companion file to client");
				FileInputStream in = new FileInputStream(fo.getLocation1());
				ResizedPhotoResponse response = new ResizedPhotoResponse(
						companion, rsp, String.valueOf(cmReq.getPreview()));
				response.isAutoDetectCharset(true);
				response.SendResponseWithAll(in, companionFile, cmReq
						.getUserFile().getTime(), null, cmReq.getUserAgent());
				in.close();
				log.info(cmReq.getUuid() + "Sent companion file to client OK");
			} catch (Exception e) {
				msg.delete(0, msg.length());
				msg.append("Sending companion file to client error:").append(
						e.getMessage());
				log.error(cmReq.getUuid() + msg.toString());
				throw new APIException(999,
						msg.toString(), e);
			}

			// Insert metadata into DB
			try {
				log.debug(cmReq.getUuid() + "Prepared to insert db, CompanionFile:"
						+ companion.toDebugString());
				// Links the new record to the source file id and the kind. On SQLException both
				// stored copies are deleted before code 999 is thrown.
				CompanionFileDAO.InsertCompanionFile(companion,
						cmReq.getFileId(), cmReq.getKind());
				log.info(cmReq.getUuid() + "Insert companion file into db OK, CompanionFileId:"
						+ companion.getFileid());
			} catch (SQLException e) {
				FileUpload.removeTempFile(fo.getLocation1());
				FileUpload.removeTempFile(fo.getLocation2());

				msg.delete(0, msg.length());
				msg.append("Insert companion file into db error:").append(
						e.getMessage());
				log.error(cmReq.getUuid() + msg.toString());
				throw new APIException(999,
						msg.toString(), e);
			}
		} else {
			FileUpload.removeTempFile(fo.getLocation1());
			FileUpload.removeTempFile(fo.getLocation2());

			msg.delete(0, msg.length());
			msg.append("Upload companion file to storage fail");
			throw new APIException(999,
					msg.toString());
		}
	}
}
