/*
 * Serves a request for a media file's metadata as an XML companion file. checkRequest parses and
 * validates the query into params, which setParameter then turns into fields, so they must run in
 * that order. handleAmosProcessorAndCompanionFile gets a token and fetches the metadata from the
 * AmosProcessor at the file's first location, retrying at the second. It then streams the metadata
 * as XML through an AmosFileOutputStream and passes that stream to insertCompanionFile. The type
 * key is fixed as MMD_0, so no size or serial parameter takes part.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.brireria.cloud.amos.processor.client.AmberProcessorFacade;
import com.brireria.utils.metadata.ACMetadata;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.log.ThreadLocalLogger;
import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ReceiveMediaMetadata extends BaseOperateCompanion {

	/**
	 * Filled by checkRequest. setParameter reads it and so needs checkRequest to have run first.
	 */
	private Map<String, String> params;

	private long paramFileId;

	private int preview = 0;

	private int urlEncoded;

	private boolean fue = false;

	/**
	 * Fixed type key returned by getType. Unlike the DICOM variant, it carries no per-request
	 * part, and it is not added to the file name.
	 */
	private final String TYPE = "MMD_0";

	private final String FILEID_PARAM = "fi";

	private final String PREVIEW_PARAM = "pv";

	private final String FILEURLENCODE_PARAM = "fue";

	@Override
	protected void checkRequest(HttpServletRequest req) throws APIException {
		params = RequestParser.splitParameter(req, null);

		if (StringUtils.isBlank(params.get(FILEID_PARAM)))
			throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + FILEID_PARAM + " cann't be empty!",
					ReturnCode.WRELAY_SCEXPF);
	}

	@Override
	protected void setParameter(HttpServletRequest req) throws APIException {
		paramFileId = turn2Long(params.get(FILEID_PARAM));

		if (!StringUtils.isBlank(params.get(PREVIEW_PARAM))) {
			preview = NumberUtils.toInt(params.get(PREVIEW_PARAM), 0);
		}

		// fue comes from the raw request parameter, not from params, and only the value 1 enables
		// it.
		if (!StringUtils.isBlank(req.getParameter(FILEURLENCODE_PARAM))) {
			urlEncoded = NumberUtils.toInt(req.getParameter(FILEURLENCODE_PARAM), 0);
			fue = (1 == urlEncoded);
		}

	}

	@Override
	protected long getFileId() {
		return paramFileId;
	}

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getPreview() {
		return String.valueOf(preview);
	}

	@Override
	protected boolean getUrlEncoded() {
		return fue;
	}
	
	@Override
	protected String getChangeFileName(UserFileTable userFileTable) {

		String ext = "xml";
		String masterName = userFileTable.getRawfilename();

		// The name clip.mp4 becomes clip.xml. A name with no dot gets .xml appended, and one that
		// starts with a dot, such as .mov, keeps it whole and gives .mov.xml.
		int pos = masterName.lastIndexOf(".");
		if (pos > 0)
			masterName = masterName.substring(0, pos);
		return masterName + "." + ext;
	}
	
	@Override
	protected CompanionFileModal handleAmosProcessorAndCompanionFile(UserFileTable userFileTable,ServletContext ctx) throws APIException, IOException {

		AmberOSToken amosToken = null;
		try {
			amosToken = AmosUtils.getAmosToken(ctx);
		} catch (APIException e) {
			// Keeps the token error's code but reports it as WRELAY_AMBTKF.
			throw new APIException(e.getErrorCode(), e, ReturnCode.WRELAY_AMBTKF);
		}

		// get metadata from AmosProcessor
		ACMetadata metadata = getACMetadata(userFileTable, amosToken);

		// 上傳metadata至Amos
		AmosFileOutputStream fo = uploadFile2Amos(userFileTable, amosToken, metadata);
		
		return insertCompanionFile(userFileTable.getFileid(), amosToken, fo);
	}

	private ACMetadata getACMetadata(UserFileTable userFileTable, AmberOSToken amosToken) throws APIException{

		// 格式化URL
		String url1 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation1());
		String url2 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation2());
		
		ACMetadata metadata = null;

		try {
			// 第一次取metadata
			metadata = AmberProcessorFacade.getInstance(amosToken).getMetadata(url1);
			ThreadLocalLogger.getInstance().info(
					com.zallenor.utils.StringUtils.strcat("location1 = ", url1,
							", get metadata success!"));

		} catch (RestAPIException e) {
			// Only a RestAPIException from location1 triggers the retry; other exceptions
			// propagate. A failure at both locations is reported as WRELAY_METAER.
			try {
				ThreadLocalLogger.getInstance().error("(RestAPIException)get metadata location1 fail!", e);
				// 若第一次取metadata失敗，則試第二次
				ThreadLocalLogger.getInstance().info("get metadata location1 fail!, try location2!");
				metadata = AmberProcessorFacade.getInstance(amosToken).getMetadata(url2); // 第二次
				ThreadLocalLogger.getInstance().info(
						com.zallenor.utils.StringUtils.strcat("location2 = ", url2,
								", get metadata success!"));
			} catch (RestAPIException e1) {
				ThreadLocalLogger.getInstance().error("(RestAPIException)get metadata location2 fail!", e1);
				// 若第二次取metadata也失敗，則拋出API處理的Exception
				throw new APIException(999, "can't get metadata by try twice, get metadata fail!", e1,
						ReturnCode.WRELAY_METAER);
			}
		}

		return metadata;
	}

	private AmosFileOutputStream uploadFile2Amos(UserFileTable userFileTable, AmberOSToken amosToken, ACMetadata metadata)
			throws APIException, IOException {

		Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByAccount(
				userFileTable.getAccount());

		// 取出storageType
		ThreadLocalLogger.getInstance().info(
				com.zallenor.utils.StringUtils.objcat("get storageType = ", storageType));

		AmosFileOutputStream fo = null;
		XMLEventWriter xmlew = null;

		try {

			fo = new AmosFileOutputStream(FileRelayAPIConfig.RELAY_ID, "WebRelay_Tmp", ThreadLocalLogger.getInstance()
					.getUuid(), amosToken, "WebRelay_CompanionFile", storageType);

			// The metadata is written as UTF-8 XML events directly into the upload stream. The
			// writer is flushed before fo so that its buffered events reach the stream.
			xmlew = StaxUtils.createXMLEventWriter(fo, "utf-8");
			metadata.writeToXMLEventWriter(xmlew);
			xmlew.flush();

			// An IOException from flushing is not caught here and leaves through the method's
			// throws clause.
			fo.flush();
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error("(RestAPIException)new AmosFileOutputStream fail!", e);

			throw new APIException(999, "new AmosFileOutputStream fail!", e, ReturnCode.WRELAY_AMBFOF);
		} catch (XMLStreamException e) {
			ThreadLocalLogger.getInstance().error("(XMLStreamException)write to XMLEventWriter fail!", e);

			throw new APIException(999, "write to XMLEventWriter fail!", e, ReturnCode.WRELAY_WXMLEF);
		} finally {
			// Both closes run whether or not writing succeeded, and fo is closed before the
			// writer. A failure closing the writer throws WRELAY_CXMLEF, which under Java's
			// finally rules replaces any exception already leaving the try.
			if (null != fo)
				IOUtils.closeQuitely(fo);

			if (null != xmlew) {
				try {
					xmlew.close();
				} catch (XMLStreamException e) {
					ThreadLocalLogger.getInstance().error("(XMLStreamException)XMLEventWriter close fail!", e);
					throw new APIException(999, "XMLEventWriter close fail!", e, ReturnCode.WRELAY_CXMLEF);
				}
			}

		}

		// The returned stream has already been closed in the finally block.
		return fo;
	}

	private long turn2Long(String str) throws APIException {
		try {
			long param = Long.parseLong(str);
			// Zero is accepted and negatives are rejected. Non-numeric or out-of-range text gives
			// error code 3 with WRELAY_NOTVAL.
			if (0 > param)
				throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + FILEID_PARAM
						+ " must be a positive number!", ReturnCode.WRELAY_SCEXPF);
			return param;
		} catch (NumberFormatException e) {
			throw new APIException(3, "argument " + FILEID_PARAM + " must be a number!", ReturnCode.WRELAY_NOTVAL);

		}
	}

}
