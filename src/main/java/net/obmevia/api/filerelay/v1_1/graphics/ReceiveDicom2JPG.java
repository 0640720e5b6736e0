/*
 * Serves a request for a companion file derived from a stored DICOM file. The result is either one
 * frame rendered as a JPEG at a requested size, or an XML document holding the frame count.
 * checkRequest parses the query into params and validates it, and setParameter then turns those
 * values into fields and builds the type key, so the two must run in that order.
 * handleAmosProcessorAndCompanionFile asks the AmosProcessor at the file's first location and
 * falls back to its second. It uploads the result through an AmosFileOutputStream and passes that
 * stream to insertCompanionFile. The countMode flag, set from the su parameter, chooses between
 * the JPEG path and the count path throughout.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.brireria.cloud.amos.processor.client.AmosDicom2JpgInputStream;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.ClienletDicom2JPG;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ReceiveDicom2JPG extends BaseOperateCompanion {

	/**
	 * Query parameters split from the request by checkRequest. setParameter reads them, so it
	 * needs checkRequest to have run first.
	 */
	private Map<String, String> params;

	private long paramFileId;

	private int urlEncoded;

	private boolean fue = false;

	private int preview = 0;

	/**
	 * Width at index 0 and height at index 1, both positive. initSize fills it only outside count
	 * mode, and getDicom2JPG and getDicom2JPGLoc2 read it.
	 */
	private int[] resolution;

	private int serialNumber;

	private String size;

	/**
	 * Type key for the companion file, also used as the prefix of its name. It is DI_SUM in count
	 * mode and otherwise DI_<size>_<sn>, for example DI_640x480_3.
	 */
	private StringBuilder type;

	private final String FILEID_PARAM = "fi";

	private final String PREVIEW_PARAM = "pv";

	private final String SIZE = "size";

	private final String SN = "sn";

	private final String FILEURLENCODE_PARAM = "fue";

	private static final String DELI = "x";

	private final String SUM = "su";

	/**
	 * True only when su parses to 1. Any other value, including a non-numeric one, parses to 0 and
	 * selects the JPEG path.
	 */
	private boolean countMode = false;

	// Return code meaning the serial number is out of range
	private static final ReturnCode[] STOP_CODE = new ReturnCode[] { ReturnCode.AMBERS_METAER };

	@Override
	protected void checkRequest(HttpServletRequest req) throws APIException {
		params = RequestParser.splitParameter(req, null);

		if (StringUtils.isBlank(params.get(FILEID_PARAM)))
			throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + FILEID_PARAM + " cann't be empty!",
					ReturnCode.WRELAY_SCEXPF);

		// In count mode size and sn are not required, since only the frame count is produced.
		countMode = (1 == NumberUtils.toInt(params.get(SUM), 0));

		if (!countMode) {

			if (StringUtils.isBlank(params.get(SIZE)))
				throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument res cann't be empty!",
						ReturnCode.WRELAY_SCEXPF);

			if (StringUtils.isBlank(params.get(SN)))
				throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + SN + " cann't be empty!",
						ReturnCode.WRELAY_SCEXPF);
		}

	}

	@Override
	protected void setParameter(HttpServletRequest req) throws APIException {
		// turn2Long accepts 0 and rejects negative or non-numeric ids; a blank id has already been
		// rejected in checkRequest.
		paramFileId = turn2Long(params.get(FILEID_PARAM));

		if (!StringUtils.isBlank(params.get(PREVIEW_PARAM))) {
			preview = NumberUtils.toInt(params.get(PREVIEW_PARAM), 0);
		}

		// fue is read from the raw request parameter rather than from params. Only the value 1
		// turns it on, and a non-numeric value leaves it false.
		if (!StringUtils.isBlank(req.getParameter(FILEURLENCODE_PARAM))) {
			urlEncoded = NumberUtils.toInt(req.getParameter(FILEURLENCODE_PARAM), 0);
			fue = (1 == urlEncoded);
		}

		if (countMode)
			type = new StringBuilder("DI_SUM");
		else {

			if (!StringUtils.isBlank(params.get(SIZE))) {
				// initSize validates the WxH format before size is stored, so size only ever holds
				// accepted text.
				initSize(params.get(SIZE));
				size = params.get(SIZE);
			}

			if (!StringUtils.isBlank(params.get(SN)))
				serialNumber = checkDigital(params.get(SN), SN);

			type = new StringBuilder("DI_");
			// Uses the size text exactly as given, so size 640x480 and sn 3 give DI_640x480_3.
			type.append(size).append("_").append(serialNumber);
		}

	}

	@Override
	protected long getFileId() {
		return paramFileId;
	}

	@Override
	protected String getType() {
		return type.toString();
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

		String masterName = userFileTable.getRawfilename();

		// The check pos > 0 keeps a name that starts with a dot, such as .dcm, whole, while
		// scan.dcm becomes scan.
		int pos = masterName.lastIndexOf(".");
		if (pos > 0)
			masterName = masterName.substring(0, pos);

		// With type DI_640x480_3 and raw name scan.dcm the result is DI_640x480_3_scan.jpg; in
		// count mode it is DI_SUM_scan.xml.
		if (countMode)
			return com.zallenor.utils.StringUtils.strcat(type, "_", masterName, ".xml");
		else
			return com.zallenor.utils.StringUtils.strcat(type, "_", masterName, ".", "jpg");
	}

	@Override
	protected CompanionFileModal handleAmosProcessorAndCompanionFile(UserFileTable userFileTable,
			ServletContext ctx) throws APIException, IOException {

		AmberOSToken amosToken = null;
		try {
			amosToken = AmosUtils.getAmosToken(ctx);
		} catch (APIException e) {
			// A token failure keeps the original error code but is reported as WRELAY_AMBTKF.
			throw new APIException(e.getErrorCode(), e, ReturnCode.WRELAY_AMBTKF);
		}

		AmosFileOutputStream fo = null;

		if (!countMode) {
			// get the DICOM image as JPG from AmosProcessor
			BufferedImage image = getDicom2JPG(userFileTable, amosToken);

			// 上傳DICOM2JPG至Amos
			fo = uploadImage2Amos(userFileTable, amosToken, image);
		}

		else {
			// get the DICOM image count from AmosProcessor
			int total = getDicomImageCount(userFileTable, amosToken);

			// 上傳ImageCount XML至Amos
			fo = uploadXml2Amos(userFileTable, amosToken, total);
		}

		// Both paths hand an upload stream that was already closed inside its upload method to
		// insertCompanionFile, together with the source file id.
		return insertCompanionFile(userFileTable.getFileid(), amosToken, fo);
	}

	private AmosFileOutputStream uploadXml2Amos(UserFileTable userFileTable, AmberOSToken amosToken, int total)
			throws APIException {

		// Builds a dicom root with one total child, so a count of 12 gives
		// <dicom><total>12</total></dicom>.
		Element rootElement = new Element("dicom");
		Document document = new Document(rootElement);

		Element element = new Element("total");
		element.addContent(String.valueOf(total));

		rootElement.addContent(element);

		XMLOutputter outputter = new XMLOutputter();

		String xml = outputter.outputString(document);

		Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByAccount(
				userFileTable.getAccount());

		// 取出storageType
		ThreadLocalLogger.getInstance().info(
				com.zallenor.utils.StringUtils.objcat("get storageType = ", storageType));

		AmosFileOutputStream fo = null;
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(xml.getBytes("UTF-8"));

			// Creating, copying and closing all sit inside the try. An IOException from the copy
			// or from close therefore goes to closeUnfinished and is reported as APIEXP_IO_ERR,
			// while a RestAPIException is reported as WRELAY_AMBFOF.
			fo = new AmosFileOutputStream(FileRelayAPIConfig.RELAY_ID, "WebRelay_Tmp", ThreadLocalLogger.getInstance()
					.getUuid(), amosToken, "WebRelay_CompanionFile", storageType);
			IOUtils.copyIO(in, fo);
			fo.close();
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error("(RestAPIException)new AmosFileOutputStream fail!", e);

			throw new APIException(999, "new AmosFileOutputStream fail!", e, ReturnCode.WRELAY_AMBFOF);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("(IOException)new AmosFileOutputStream fail!", e);
			closeUnfinished(fo);

			throw new APIException(999, "new AmosFileOutputStream fail!", e, ReturnCode.APIEXP_IO_ERR);

		} finally {
			// The in-memory input is closed on every path; fo is closed inside the try on success.
			IOUtils.closeQuitely(in);
		}

		return fo;
	}

	private int getDicomImageCount(UserFileTable userFileTable, AmberOSToken amosToken) throws APIException {

		// Stays 0 only if getImageCount itself returns 0, because every failure path throws
		// instead.
		int total = 0;

		// 格式化URL
		String url1 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation1());
		String url2 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation2());

		ClienletDicom2JPG dicom2JPG = null;
		try {

			// 第一次取ImageCount
			dicom2JPG = new ClienletDicom2JPG(amosToken, url1);
			total = dicom2JPG.getImageCount();
			ThreadLocalLogger.getInstance().info(
					com.zallenor.utils.StringUtils.strcat("location1 = ", url1,
							", get DICOM2JPG ImageCount success!"));

		} catch (Exception e) {
			// Any exception from location1, not only RestAPIException or IOException, leads to the
			// retry at location2. On the retry only those two types are converted to
			// WRELAY_DI2JER, and any other exception propagates unchanged.
			ThreadLocalLogger.getInstance().error("(RestAPIException)get DICOM2JPG ImageCount location1 fail!", e);
			// 若第一次取ImageCount失敗，則試第二次
			ThreadLocalLogger.getInstance().info("get DICOM2JPG ImageCount location1 fail!, try location2!");

			try {
				dicom2JPG = new ClienletDicom2JPG(amosToken, url2);
				total = dicom2JPG.getImageCount(); // 第二次
				ThreadLocalLogger.getInstance().info(
						com.zallenor.utils.StringUtils.strcat("location2 = ", url2,
								", get DICOM2JPG ImageCount success!"));
			} catch (RestAPIException e1) {
				ThreadLocalLogger.getInstance().error("(RestAPIException)get DICOM2JPG ImageCount location2 fail!", e1);
				// 若第二次取ImageCount也失敗，則拋出API處理的Exception
				throw new APIException(999, "can't get DICOM2JPG ImageCount by try twice, get DICOM2JPG ImageCount fail!", e1,
						ReturnCode.WRELAY_DI2JER);
			} catch (IOException e1) {
				ThreadLocalLogger.getInstance().error("(IOException)get DICOM2JPG ImageCount location2 fail!", e1);
				// 若第二次取ImageCount也失敗，則拋出API處理的Exception
				throw new APIException(999, "can't get DICOM2JPG ImageCount by try twice, get DICOM2JPG ImageCount fail!", e1,
						ReturnCode.WRELAY_DI2JER);
			}
		}

		return total;

	}

	private AmosFileOutputStream uploadImage2Amos(UserFileTable userFileTable, AmberOSToken amosToken, BufferedImage image)
			throws APIException {

		Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByAccount(
				userFileTable.getAccount());

		// 取出storageType
		ThreadLocalLogger.getInstance().info(
				com.zallenor.utils.StringUtils.objcat("get storageType = ", storageType));

		AmosFileOutputStream fo = null;
		try {

			fo = new AmosFileOutputStream(FileRelayAPIConfig.RELAY_ID, "WebRelay_Tmp", ThreadLocalLogger.getInstance()
					.getUuid(), amosToken, "WebRelay_CompanionFile", storageType);
			// Encodes the image as JPEG straight into the upload stream. close stays inside the
			// try so that its IOException also reaches closeUnfinished.
			ImageIO.write(image, "jpg", fo);

			fo.close();
			return fo;
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error("(RestAPIException)new AmosFileOutputStream fail!", e);

			throw new APIException(999, "new AmosFileOutputStream fail!", e, ReturnCode.WRELAY_AMBFOF);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("(IOException)new AmosFileOutputStream fail!", e);
			closeUnfinished(fo);

			throw new APIException(999, "new AmosFileOutputStream fail!", e, ReturnCode.APIEXP_IO_ERR);
		}
	}

	/**
	 * Closes an upload stream that failed without moving its file to the companion folder (a no-op
	 * when it was closed already).
	 */
	private void closeUnfinished(AmosFileOutputStream fo) {
		if (null != fo) {
			try {
				fo.close(false);
			} catch (Exception e) {
				// the upload has failed already, and that error is the one reported
			}
		}
	}

	private long turn2Long(String str) throws APIException {
		try {
			long param = Long.parseLong(str);
			// Zero passes and -5 is rejected as not positive. Text such as 12abc, or a value
			// beyond the long range, raises NumberFormatException and is reported with error code
			// 3 and WRELAY_NOTVAL.
			if (0 > param)
				throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + FILEID_PARAM
						+ " must be a positive number!", ReturnCode.WRELAY_SCEXPF);
			return param;
		} catch (NumberFormatException e) {
			throw new APIException(3, "argument " + FILEID_PARAM + " must be a number!", ReturnCode.WRELAY_NOTVAL);

		}
	}

	private void initSize(String size) throws APIException {
		// Splits at the first x, so 640x480 gives width 640 and height 480. The inputs x480 (index
		// 0), 640x, 0x480 and 640x480x2 (height text 480x2 does not parse) all fall through to the
		// exception.
		int index = size.indexOf(DELI);
		if (0 < index) {
			int width = NumberUtils.toInt(size.substring(0, index), -1);
			int height = NumberUtils.toInt(size.substring(index + 1), -1);
			if (0 < width && 0 < height) {
				resolution = new int[] { width, height };
				return;
			}
		}
		throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument res format not accepted!",
				ReturnCode.WRELAY_SCEXPF);
	}

	private int checkDigital(String str, String parameter) throws APIException {
		try {
			int number = Integer.parseInt(str);
			// Zero is accepted. The APIException for a negative value is rethrown as is, so the
			// generic catch below only reports parse failures such as abc or a value past the int
			// range.
			if (0 > number)
				throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + parameter
						+ " must be a positive number!", ReturnCode.WRELAY_SCEXPF);
			return number;
		} catch (APIException e) {
			throw e;
		} catch (Exception e) {
			throw new APIException(HttpServletResponse.SC_EXPECTATION_FAILED, "argument " + parameter
					+ " must be a digital!", ReturnCode.WRELAY_SCEXPF);
		}
	}

	/**
	 * Reads resolution and serialNumber from setParameter, so it is only called outside count
	 * mode, where both are set.
	 */
	private BufferedImage getDicom2JPG(UserFileTable userFileTable, AmberOSToken amosToken) throws APIException {
		// 格式化URL
		String url1 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation1());
		String url2 = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
				userFileTable.getLocation2());

		AmosDicom2JpgInputStream in = null;
		try {
			// 第一次取DICOM2JPG
			ClienletDicom2JPG dicom2JPG = new ClienletDicom2JPG(amosToken, url1);
			in = dicom2JPG.getImageInputStream(serialNumber, resolution[0], resolution[1], STOP_CODE);
			ThreadLocalLogger.getInstance().info(
					com.zallenor.utils.StringUtils.strcat("location1 = ", url1,
							", get DICOM2JPG success!"));
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error("(RestAPIException)get DICOM2JPG location1 fail!", e);

			// if is out of serial number
			if (ReturnCode.AMBERS_METAER == e.getReturnCode()) {
				throw new APIException(999, "out of serial number, get DICOM2JPG fail!", e, ReturnCode.WRELAY_METAER);
			}

			// 若第一次取DICOM2JPG失敗，則試第二次
			ThreadLocalLogger.getInstance().info("get DICOM2JPG location1 fail!, try location2!");
			in = getDicom2JPGLoc2(amosToken, url2);
		} catch (IOException e) {
			// An I/O failure at location1 always leads to the retry at location2.
			ThreadLocalLogger.getInstance().error("(IOException)get DICOM2JPG location1 fail!", e);

			// 若第一次取DICOM2JPG失敗，則試第二次
			ThreadLocalLogger.getInstance().info("get DICOM2JPG location1 fail!, try location2!");
			in = getDicom2JPGLoc2(amosToken, url2); // 第二次
		}

		try {
			// in holds the stream from whichever location succeeded, since both failure paths have
			// already thrown. ImageIO.read returns null rather than throwing when no installed
			// reader recognises the data.
			return ImageIO.read(in);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("(IOException)get DICOM2JPG location2 fail!", e);
			// 若讀取DICOM2JPG失敗，則拋出API處理的Exception
			throw new APIException(999, "can't get DICOM2JPG by try twice, get DICOM2JPG fail!", e, ReturnCode.APIEXP_IO_ERR);
		} finally {
			// ImageIO.read leaves the stream open
			IOUtils.closeQuitely(in);
		}
	}

	private AmosDicom2JpgInputStream getDicom2JPGLoc2(AmberOSToken amosToken, String url2) throws APIException {
		AmosDicom2JpgInputStream in = null;
		try {
			ClienletDicom2JPG dicom2JPG = new ClienletDicom2JPG(amosToken, url2);
			in = dicom2JPG.getImageInputStream(serialNumber, resolution[0], resolution[1], STOP_CODE);
			ThreadLocalLogger.getInstance().info(
					com.zallenor.utils.StringUtils.strcat("location2 = ", url2,
							", get DICOM2JPG success!"));

		} catch (RestAPIException e) {
			// Here an out-of-range serial number is not singled out; like any other
			// RestAPIException it becomes WRELAY_DI2JER.
			ThreadLocalLogger.getInstance().error("(RestAPIException)get DICOM2JPG location2 fail!", e);
			// 若第二次取DICOM2JPG失敗，則拋出API處理的Exception
			throw new APIException(999, "can't get DICOM2JPG by try twice, get DICOM2JPG fail!", e,
					ReturnCode.WRELAY_DI2JER);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("(IOException)get DICOM2JPG location2 fail!", e);
			// 若第二次取DICOM2JPG失敗，則拋出API處理的Exception
			throw new APIException(999, "can't get DICOM2JPG by try twice, get DICOM2JPG fail!", e,
					ReturnCode.WRELAY_DI2JER);
		}

		return in;
	}

}
