/*
 * Streams an upload to a pair of remote storage paths through the storage facade. It writes first
 * into a dated temporary folder and moves the file to its final paths on close. The main
 * constructor picks the pair in one of three ways: it reuses the original paths of a rescued file,
 * checks a pair already set on the UploadFileModel, or asks the metadata servers for a new pair in
 * setMetadataServer. checkAmosPath records any size already stored. Writes go to the upload
 * stream, through a SHA-512 DigestOutputStream when a checksum is wanted, and close(true) then
 * moves the file, runs the requested scans and marks the stream successful.
 */
package net.obmevia.api.filerelay;

import com.brireria.cloud.amos.processor.client.AmberProcessorFacade;
import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.NewPathResponse;
import com.zallenor.api.metadata.Path;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmberOSFileUploadOutputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.RelayAPIConfig;
import net.obmevia.api.filerelay.utils.AmosUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Callers build it with a constructor, write bytes, then call close or close(boolean) before
 * reading the size, checksum, scan results or final location.
 */
public class AmosFileOutputStream extends OutputStream implements RelayAPIConfig {

	private static final Logger log = Logger.getLogger(AmosFileOutputStream.class);

	private UploadFileModel req = null;
	/**
	 * Starts at the size already stored at the target, as found by checkAmosPath, then grows by
	 * every byte written, so it counts stored plus written bytes.
	 */
	private long _size;
	/**
	 * Bytes the upload stream reports as received, read once in close(boolean).
	 */
	private long transmitLength;
	/**
	 * True only after the virus scan in close(true) reports the file as not clean.
	 */
	private boolean _infected = false;
	private ScanResult privacyScanResult = null;
	/**
	 * Set at the end of close(boolean); any exception thrown before then leaves it false.
	 */
	private boolean _successful;
	/**
	 * Makes close(boolean) run once; later calls return at once.
	 */
	private boolean _closed = false;
	/**
	 * Wraps out so each written byte is hashed into md and passed on; null when no checksum is
	 * taken.
	 */
	private DigestOutputStream digest = null;
	private MessageDigest md = null;
	/**
	 * Opened by makeOutputStream, either as a plain upload or as an append stream.
	 */
	private AmberOSFileUploadOutputStream out;
	private AmberOSFacade facade;
	private AmberProcessorFacade procFacade;
	/**
	 * Empty, or File.separator followed by the constructor's prefix; setMetadataServer inserts it
	 * before the metadata folder when building the final paths.
	 */
	private String targetFolderPrifix;

	/**
	 * Resolves the storage token from the servlet context through AmosUtils; the other short
	 * constructors likewise build an UploadFileModel from relayId, tmpFolder and uuid and pass a
	 * null prefix where none is given.
	 */
	public AmosFileOutputStream(String relayId, String tmpFolder, String uuid, ServletContext ctx, String targetFolderPrifix, Integer storageType) throws RestAPIException, APIException, IOException {
		this(new UploadFileModel(relayId, tmpFolder, uuid), AmosUtils.getAmosToken(ctx), targetFolderPrifix, storageType);
	}

	public AmosFileOutputStream(String relayId, String tmpFolder, String uuid, AmberOSToken amosToken, String targetFolderPrifix, Integer storageType) throws RestAPIException, APIException, IOException {
		this(new UploadFileModel(relayId, tmpFolder, uuid), amosToken, targetFolderPrifix, storageType);
	}

	public AmosFileOutputStream(String relayId, String tmpFolder, String uuid, ServletContext ctx, Integer storageType) throws RestAPIException, APIException, IOException {
		this(new UploadFileModel(relayId, tmpFolder, uuid), AmosUtils.getAmosToken(ctx), null, storageType);
	}

	public AmosFileOutputStream(String relayId, String tmpFolder, String uuid, AmberOSToken amosToken, Integer storageType) throws RestAPIException, APIException, IOException {
		this(new UploadFileModel(relayId, tmpFolder, uuid), amosToken, null, storageType);
	}

	public AmosFileOutputStream(UploadFileModel request, ServletContext ctx, Integer storageType) throws RestAPIException, APIException, IOException {
		this(request, ctx, null, storageType);
	}

	public AmosFileOutputStream(UploadFileModel request, ServletContext ctx, String targetFolderPrifix, Integer storageType) throws RestAPIException, APIException, IOException {
		this(request, AmosUtils.getAmosToken(ctx), targetFolderPrifix, storageType);
	}

	/**
	 * Chooses where the file will be written and opens the upload stream. A rescue with the same
	 * checksum first tries to reuse the original paths. Otherwise, or if that pair is unavailable
	 * on both tries, a model without locations gets a new pair from the metadata servers and a
	 * model with locations has them checked. A checksum digest is then set up if needed.
	 */
	public AmosFileOutputStream(UploadFileModel request, AmberOSToken amosToken, String targetFolderPrifix, Integer storageType) throws RestAPIException, APIException, IOException {
		ThreadLocalLogger.getInstance().info(request.getUuid() + "AmosFileOutputStream CSTR");
		// A prefix of "archive" becomes File.separator + "archive"; null or blank gives an empty
		// string so path building can always append it.
		if (StringUtils.isNotBlank(targetFolderPrifix))
			this.targetFolderPrifix = File.separator + targetFolderPrifix;
		else
			this.targetFolderPrifix = "";
		req = request;
		facade = AmberOSFacade.getInstance(amosToken);
		procFacade = AmberProcessorFacade.getInstance(amosToken);
		ThreadLocalLogger.getInstance().info(req.getUuid() + "AmosFileOutputStream got facade");
		// Stays true unless the rescue pair answers as available; in that case the paths are
		// derived locally and the metadata branch below is skipped.
		boolean isRequestFromMD = true;
		StringBuilder msg = new StringBuilder();
		
		ThreadLocalLogger.getInstance().info(req.getUuid() + com.zallenor.utils.StringUtils.objcat(new Object[] { "IsRescue:", req.isRescue(), ", IsRescueSameChecksum:", req.isRescueSameChecksum() }));
		if (req.isRescue() && req.isRescueSameChecksum()) {
			// Rescue paths are derived from the original locations, so they must be present; code
			// 220 is used for every location error in this constructor.
			if (req.getOrgLocation() == null) {
				throw new APIException(220, "File original location can not be empty while rescuing file!");
			}
			
			// second attempt uses the reversed pair id
			int i = 0;
			// At most two tries, with i at 0 and then 1.
			do {
				try {
					MetadataAPI.isAvailable(FileRelayAPIConfig.HOST_METADATA_SERVERS, req.getPairId());
					// Reached only when isAvailable returns without throwing.
					isRequestFromMD = false;
					break;
				} catch (Exception e) {
					// Only the first failure is silent. The second is logged, with the status code
					// when it is an APIException, and the constructor then falls back to the
					// metadata branch.
					if (i == 0) {
						req.setPairId(new StringBuilder(req.getPairId()).reverse().toString());
					} else {
						msg.delete(0, msg.length());
						msg.append("Checking storage pair (").append(req.getPairId()).append(") availability ");
						if (e instanceof APIException)
							msg.append("fail, status:").append(((APIException) e).getErrorCode()).append(", message:").append(e.getMessage());
						else
							msg.append("error:").append(e.getMessage());
						log.error(req.getUuid() + msg.toString(), e);
					}
				}
			} while (++i < 2);
			msg.delete(0, msg.length());
			msg.append("IsRequestFromMD:").append(isRequestFromMD);
			log.info(req.getUuid()+msg.toString());
			if (!isRequestFromMD) {
				ArrayList<String> ips = new ArrayList<String>();
				String folder = null;
				String fn = null;
				// Each original location is split at the first "$\". For \\hostA\d$\a\b\f.txt the
				// share part is \\hostA\d$, the file name is f.txt and the folder is \a\b\. The
				// name and folder come only from the first location, while every location adds its
				// share part.
				for (int j = 0; j < req.getOrgLocation().size(); j++) {
					String loc = req.getOrgLocation().get(j);
					int pos = loc.indexOf("$\\");
					ips.add(j, loc.substring(0, pos + 1));
					if (fn == null) {
						int p = loc.lastIndexOf("\\");
						fn = loc.substring(p + 1);
						folder = loc.substring(pos + 1, loc.length() - fn.length());
					}
				}
				// A random UUID without dashes is appended so the rescued copy gets a fresh name,
				// e.g. f.txt_ followed by 32 hex digits.
				UUID oneTimeTicket = UUID.randomUUID();
				String sysuuid = oneTimeTicket.toString();
				sysuuid = sysuuid.replace("-", "");
				fn = fn + "_" + sysuuid;
				// The temporary folder is File.separator, the model's temporary folder, a
				// separator, the current GMT date as yyyyMMdd, then the original folder, so the
				// example gives Temp, the date and \a\b\ under each share.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
				StringBuilder tmp_folder = new StringBuilder(File.separator);
				tmp_folder.append(req.getTemporaryFolder()).append(File.separator).append(dateFormat.format(date.getTime())).append(folder);
				// Only the first two shares are used, so at least two original locations are
				// needed.
				String loc1 = ips.get(0) + tmp_folder + fn;
				String loc2 = ips.get(1) + tmp_folder + fn;
				req.setLocation(new ArrayList<String>(Arrays.asList(loc1, loc2)));
				String httpath1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation1());
				String httpath2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation2());
				// Records any existing size at each path before the upload stream is opened.
				checkAmosPath(httpath1);
				checkAmosPath(httpath2);
				out = makeOutputStream(httpath1, httpath2);
			}
		}
		ThreadLocalLogger.getInstance().info(req.getUuid() + "isRequestFromMD:"+isRequestFromMD);
		if (isRequestFromMD) {
			// No locations yet means a new upload: setMetadataServer allocates a pair, fills both
			// location lists and the pair id, and opens out.
			if (req.getLocation() == null) {
				ThreadLocalLogger.getInstance().info(req.getUuid() + "setMetadataServer()");
				setMetadataServer(FileRelayAPIConfig.HOST_METADATA_SERVERS, req.getTemporaryFolder(), storageType);
				ThreadLocalLogger.getInstance().info(req.getUuid() + "setMetadataServer() done");
			} else {

				ThreadLocalLogger.getInstance().info(req.getUuid() + "req.getLocation() != null");
				// Reusing given paths needs two temporary paths, two final paths and a pair id,
				// since close(true) moves both entries.
				if (req.getOrgLocation() == null || req.getOrgLocation().size() < 2 || req.getLocation().size() < 2 || req.getPairId() == null || req.getPairId().length() == 0) {
					throw new APIException(220, "File location is not complete!");
				}
				try {
					MetadataAPI.isAvailable(FileRelayAPIConfig.HOST_METADATA_SERVERS, req.getPairId());
					ThreadLocalLogger.getInstance().info(req.getUuid() + "MetadataAPI.isAvailable() done");
					String httpath1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation1());
					String httpath2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation2());
					// With this setting both paths are checked in one getFileInfo call through the
					// varargs checkAmosPath; otherwise each is checked alone.
					if (FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD) {
						checkAmosPath(httpath1, httpath2);
					} else {
						checkAmosPath(httpath1);
						ThreadLocalLogger.getInstance().info(req.getUuid() + "checkAmosPath() done " + httpath1);
						checkAmosPath(httpath2);
						ThreadLocalLogger.getInstance().info(req.getUuid() + "checkAmosPath() done " + httpath2);
					}
					out = makeOutputStream(httpath1, httpath2);
					ThreadLocalLogger.getInstance().info(req.getUuid() + "makeOutputStream() done");
				} catch (APIException e) {
					throw new APIException(220,
							com.zallenor.utils.StringUtils.objcat(new Object[] { "Checking storage pair (", req.getPairId(), ") healthy error." }), e);
				}
			}
		}
		// _size is zero here unless a target already holds bytes and this is not a rescue, so a
		// checksum is taken only when the target holds nothing yet.
		if (req.isNeedChecksum() && _size == 0) {
			try {
				md = MessageDigest.getInstance("SHA-512");
				digest = new DigestOutputStream(out, md);
			} catch (NoSuchAlgorithmException ex) {
				// Without SHA-512 the upload goes on unhashed and getChecksum returns null.
				req.isNeedChecksum(false);
			}
		}
		ThreadLocalLogger.getInstance().info(req.getUuid() + "AmosFileOutputStream() done");
	}

	/**
	 * Picks the append stream or the plain upload stream from the model's isAppend flag.
	 */
	private AmberOSFileUploadOutputStream makeOutputStream(String httpath1, String httpath2) throws RestAPIException {
		return req.isAppend() ? facade.createFileAppendOutputStream(httpath1, httpath2) : facade.createFileUploadOutputStream(httpath1, httpath2);
	}

	@Override
	public void write(int b) throws IOException {
		// The digest passes each byte on to out after hashing it, so exactly one of the two
		// streams is written here.
		if (req.isNeedChecksum() && digest != null)
			digest.write(b);
		else
			out.write(b);
		// Counted here rather than read back from out, so getFileSize reflects bytes handed over
		// even before close.
		_size++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Delegates so the size and digest handling lives in one method.
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (req.isNeedChecksum() && digest != null)
			digest.write(b, off, len);
		else
			out.write(b, off, len);
		_size += len;
	}

	@Override
	public void close() throws IOException {
		// close(true) treats the upload as complete, so the move and scans run; RestAPIException
		// is wrapped because OutputStream.close only declares IOException.
		try {
			close(true);
		} catch (RestAPIException e) {
			throw new IOException(e);
		}
	}

	/**
	 * With status false it closes the stream and records the received length but leaves the file
	 * in its temporary paths and runs no scans; isSuccessful still becomes true.
	 */
	public void close(boolean status) throws IOException, RestAPIException {
		if (_closed)
			return;

		_closed = true;
		ThreadLocalLogger.getInstance().info(req.getUuid() + "AmosFileOutputStream close()");
		// Closing the DigestOutputStream also closes out, so only one of them is closed.
		if (req.isNeedChecksum() && digest != null)
			digest.close();
		else
			out.close();
		// Read after closing so every byte the stream received is counted.
		transmitLength = out.getReceivedLength();
		if (status) {
			// The move either returns true or throws, so after it the model's locations switch to
			// the final paths, which the scans and getLocation then use.
			if (targetFileRename(facade, req.location, req.orgLocation, req.uuid)) {
				req.setLocation(req.getOrgLocation());
			}
			ThreadLocalLogger.getInstance().info(req.getUuid() + "targetFileRename done");
			// Both scans run on the first final path only.
			String amosprocURL = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN, req.getLocation().get(0));
			if (req.isScanVirus() && status) {
				try {
					// A virus-scan failure fails the close and leaves isSuccessful false, whereas
					// a privacy-scan failure below is only logged.
					_infected = !procFacade.scanVirus(amosprocURL).isClean();
				} catch (RestAPIException e) {
					throw new IOException("scan virus error on " + amosprocURL, e);
				}
				ThreadLocalLogger.getInstance().info(req.getUuid() + "scanVirus done");
			}

			// Needs both the request flag and the global PRIVACY_SCAN_ENABLE; on error
			// privacyScanResult stays null.
			if (req.getScanPrivacy() && status && FileRelayAPIConfig.PRIVACY_SCAN_ENABLE) {
				try {
					privacyScanResult = procFacade.scanPrivacy(amosprocURL);
				} catch (Exception e) {
					log.error("privacy scan error on " + amosprocURL, e);
				}
				ThreadLocalLogger.getInstance().info(req.getUuid() + "scanPrivacy done");
			}
		}
		_successful = true;
	}

	public ScanResult getPrivacyScanResult() {
		return privacyScanResult;
	}

	public long getFileSize() {
		return _size;
	}

	public long getTransmitLength() {
		return transmitLength;
	}

	/**
	 * Before close(true) these are the temporary paths and after it the final ones; getLocation1
	 * and getLocation2 read entries 0 and 1.
	 */
	public ArrayList<String> getLocation() {
		return req.getLocation();
	}

	public String getLocation1() {
		return getLocation().get(0);
	}

	public String getLocation2() {
		return getLocation().get(1);
	}

	public ArrayList<String> getOrgLocation() {
		return req.getOrgLocation();
	}

	public String getPairId() {
		return req.getPairId();
	}

	/**
	 * Looks up all paths in one getFileInfo call. If the response says the file exists, _size
	 * takes the reported size, and a rescue resets a positive size to zero so it counts from the
	 * start. Any RestAPIException becomes code 220.
	 */
	private void checkAmosPath(String... path) throws APIException {
		String[] urls = new String[path.length];
		for (int i = 0; i < path.length; i++) {
			String url = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, path[i]);
			urls[i] = url;
		}
		try {
			FileInfoResponse info = facade.getFileInfo(urls);
			if (info.getExists()) {
				_size = info.getSize();
			}
			if (_size > 0 && req.isRescue()) {
				_size = 0L;
			}
		} catch (RestAPIException e) {
			throw new APIException(220, e);
		}
	}

	/**
	 * Same lookup for one path. An empty path raises IOException. An IO-error return code is
	 * ignored when SUPPORTONEAMOSUPLOAD is on, which leaves _size unchanged, and other errors
	 * become code 220.
	 */
	private void checkAmosPath(String path) throws IOException, APIException {
		if (StringUtils.isEmpty(path))
			throw new IOException("File path can't be empty!");
		try {
			FileInfoResponse info = facade.getFileInfo(new String[] { AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, path) });
			if (info.getExists()) {
				_size = info.getSize();
			}
			if (_size > 0 && req.isRescue()) {
				_size = 0L;
			}
		} catch (RestAPIException e) {
			// For Sun One Amos Support
			if (e.getReturnCode() != ReturnCode.APIEXP_IO_ERR || !FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD) {
				throw new APIException(220, e);
			}
		}
	}

	/**
	 * Meaningful only after close(true) with virus scanning on; false otherwise.
	 */
	public boolean isInfected() {
		return _infected;
	}

	public boolean isSuccessful() {
		return _successful;
	}

	public boolean isScanVirus() {
		return req.isScanVirus();
	}

	/**
	 * Takes effect only if set before close(true), which reads the flag.
	 */
	public void setScanVirus(boolean virus) {
		req.IsScanVirus(virus);
	}

	/**
	 * Like setScanVirus, read by close(true) together with PRIVACY_SCAN_ENABLE.
	 */
	public void setScanPrivacy(boolean privacyScanEnable) {
		req.setScanPrivacy(privacyScanEnable);
	}

	public boolean isScanPrivacy() {
		return req.scanPrivacy;
	}

	public String getUuid() {
		return req.getUuid();
	}

	public void setUuid(String uuid) {
		req.setUuid(uuid);
	}

	/**
	 * Call after the stream is closed. MessageDigest.digest finishes the hash and resets md, so a
	 * second call returns the hash of no input. Returns null when no digest was set up.
	 */
	public String getChecksum() {
		String checksum = null;
		if (md != null) {
			byte[] chk = md.digest();
			if (chk != null)
				checksum = ByteUtils.getHexString(chk);
		}
		return checksum;
	}

	/**
	 * Digest reported by the upload stream itself, apart from the local SHA-512; null when no
	 * stream was opened.
	 */
	public String getAmosChecksum() {
		if (out != null) {
			return out.getMessageDigest();
		}
		return null;
	}

	/**
	 * Asks the metadata servers for a new storage pair up to three times. Each try fills the
	 * temporary locations, the final locations and the pair id, checks both temporary paths and
	 * opens out. An APIException in a try starts the next one; after the third, an IOException
	 * carrying the last message is thrown.
	 */
	protected void setMetadataServer(List<String> servers, String tmpFolder, Integer storageType) throws IOException, RestAPIException {
		// With no servers no pair can be requested, so this fails before any try.
		if (servers == null || servers.size() == 0) {
			String msg = "Metadata Server IP is empty";
			log.debug(req.getUuid() + msg);
			throw new IOException(msg);
		}
		FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
		int i = 0;
		do {
			try {
				log.debug(req.getUuid() + "Retrieving StoragePair from Metadata");
				NewPathResponse nprsp = MetadataAPI.newPath(servers, FileRelayAPIConfig.RELAY_ID, storageType);
				ArrayList<Path> paths = nprsp.getPath();
				String tmp_folder = new StringBuilder(File.separator).append(tmpFolder).append(File.separator).append(dateFormat.format(date.getTime())).append(nprsp.getFolder())
						.toString();
							
				ArrayList<String> loc = null;
				// Existing lists are cleared and refilled in place, so any holder of the model's
				// list sees the new paths.
				if (req.getLocation() == null) {
					loc = new ArrayList<String>();
				} else {
					loc = req.getLocation();
					loc.clear();
				}
				// Temporary path: two backslashes, host, drive, the dated temp folder, a separator
				// and the file name; entry 1 uses the second storage of the pair.
				loc.add(0, com.zallenor.utils.StringUtils.strcat(new CharSequence[] { "\\\\", paths.get(0).getHost(), paths.get(0).getDrive(), tmp_folder, File.separator, nprsp.getFile() }));
				loc.add(1, com.zallenor.utils.StringUtils.strcat(new CharSequence[] { "\\\\", paths.get(1).getHost(), paths.get(1).getDrive(), tmp_folder, File.separator, nprsp.getFile() }));
				req.setLocation(loc);
				ArrayList<String> orgLoc = null;
				if(req.getOrgLocation() == null){
					orgLoc = new ArrayList<String>();
				}else{
					orgLoc = req.getOrgLocation();
					orgLoc.clear();
				}
				// Final path: same host and drive, but targetFolderPrifix and the metadata folder
				// replace the temp folder; close(true) moves the file here.
				orgLoc.add(0, com.zallenor.utils.StringUtils.strcat(new CharSequence[] { "\\\\", paths.get(0).getHost(), paths.get(0).getDrive(), targetFolderPrifix, nprsp.getFolder(), File.separator, nprsp.getFile() }));
				orgLoc.add(1, com.zallenor.utils.StringUtils.strcat(new CharSequence[] { "\\\\", paths.get(1).getHost(), paths.get(1).getDrive(), targetFolderPrifix, nprsp.getFolder(), File.separator, nprsp.getFile() }));
				req.setOrgLocation(orgLoc);
				req.setPairId(nprsp.getPairid());
			 	log.debug("tmploc:" + loc);
			 	log.debug("orgloc:" + orgLoc);
				String httpath1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation1());
				String httpath2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, getLocation2());
				checkAmosPath(httpath1);
				checkAmosPath(httpath2);
				out = makeOutputStream(httpath1, httpath2);
				// the pair is kept on whichever try its paths check out and its stream opens
				if (out == null) {
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append("allocate new space error:");
					sbMsg.append(" MetadataServer=").append(FileRelayAPIConfig.HOST_METADATA_SERVERS);
					sbMsg.append(", RelayId=").append(FileRelayAPIConfig.RELAY_ID);
					log.debug(req.getUuid() + sbMsg.toString());
					throw new IOException(sbMsg.toString());
				}
				// Leaves the loop after the first pair whose paths check out.
				break;
			} catch (APIException e) {
				// i is 2 on the third try, so only the last failure is thrown; earlier ones are
				// dropped and a new pair is requested.
				if (i >= 2) {
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append("allocate new space error:");
					sbMsg.append(" MetadataServer=").append(FileRelayAPIConfig.HOST_METADATA_SERVERS);
					sbMsg.append(", RelayId=").append(FileRelayAPIConfig.RELAY_ID);
					sbMsg.append(", Message:").append(e.getMessage());
					log.debug(req.getUuid() + sbMsg.toString());
					throw new IOException(sbMsg.toString(), e);
				}
			}
		} while (++i < 3);
	}

	/**
	 * Failed moves are written to this logger, apart from the class logger.
	 */
	private static final Logger movelog = Logger.getLogger("moveerror");

	/**
	 * Moves the file from the temporary paths to the final ones and returns true; it fails by
	 * throwing, never by returning false. When both temporary URLs are equal and both final URLs
	 * are equal, only one move is requested; otherwise both are moved in one call.
	 */
	public static boolean targetFileRename(AmberOSFacade facade, ArrayList<String> location, ArrayList<String> orgLocation, String uuid) throws RestAPIException {
		log.debug(uuid + "Renaming destination file path from temporary folder to real folder");
		
		String httppath1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, location.get(0));
		String httppath2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, location.get(1));
		String orghttppath1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, orgLocation.get(0));
		String orghttppath2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, orgLocation.get(1));
		try{
			if(httppath1!=null && httppath1.equals(httppath2) && orghttppath1!=null && orghttppath1.equals(orghttppath2)){
				facade.moveFile(new String[]{httppath1}, new String[]{orghttppath1});
			} else{
				facade.moveFile(new String[]{httppath1, httppath2}, new String[]{orghttppath1, orghttppath2});
			}
			log.debug(uuid + "Renaming destination file path from temporary folder to real folder OK");
			return true;
		} catch (RestAPIException e) {
			// On failure the existence of all four paths is looked up for the log, and the error
			// is rethrown with the same return code and the longer message.
			FileInfoResponse rsp1 = getFileInfo(facade, httppath1);
			FileInfoResponse rsp2 = getFileInfo(facade, httppath2);
			FileInfoResponse rsp3 = getFileInfo(facade, orghttppath1);
			FileInfoResponse rsp4 = getFileInfo(facade, orghttppath2);
			
			StringBuilder sb = new StringBuilder(e.getMessage());
			sb.append(" ");
			sb.append(location.get(0));
			sb.append(":");
			// A null response, from a tolerated IO error, is logged as false.
			sb.append(rsp1 !=null ? rsp1.getExists() : false);
			sb.append(location.get(1));
			sb.append(":");
			sb.append(rsp2 !=null ? rsp2.getExists() : false);
			sb.append(orgLocation.get(0));
			sb.append(":");
			sb.append(rsp3 !=null ? rsp3.getExists() : false);
			sb.append(orgLocation.get(1));
			sb.append(":");
			sb.append(rsp4 !=null ? rsp4.getExists() : false);
			movelog.warn(sb);
			throw new RestAPIException(e.getReturnCode(), sb.toString());
		}
	}
	
	/**
	 * Returns null instead of throwing for an IO-error return code when SUPPORTONEAMOSUPLOAD is
	 * on; other errors propagate.
	 */
	private static FileInfoResponse getFileInfo(AmberOSFacade facade, String path) throws RestAPIException{
		// For Sun One Amos Support
		try{
			return facade.getFileInfo(new String[]{path});
		}catch (RestAPIException e) {
			if (FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD && e.getReturnCode() == ReturnCode.APIEXP_IO_ERR) {
				return null;
			} 
			throw e;
		}
	}
	
	/**
	 * Mutable request state shared with the stream: the temporary and final path pairs, the pair
	 * id, the uuid prefixed to log lines, and the flags for checksum, rescue, append and scans.
	 */
	public static class UploadFileModel {
		private String pairId = null;
		/**
		 * Temporary paths written during upload; replaced by orgLocation after a successful move.
		 */
		private ArrayList<String> location = null;
		/**
		 * Final paths; for a rescue they are also the source of the shares and folder.
		 */
		private ArrayList<String> orgLocation = null;
		private boolean isScanVirus = false;
		private String uuid = "";
		private String temporaryFolder = "Temp";
		private boolean isLimitedUploadSize = false;
		private long maxFileSize = 0;
		private boolean isNeedChecksum = false;
		private boolean isRescue = false;
		private boolean rescueSameChecksum = false;
		private Long fileSize = null;
		private boolean isAppend = false;
		private boolean scanPrivacy = false;

		public UploadFileModel() {
		}

		public UploadFileModel(String relayId) {
			this(relayId, null);
		}

		public UploadFileModel(String relayId, String tmpFolder) {
			this(relayId, tmpFolder, null);
		}

		/**
		 * A null tmpFolder or uuid keeps the defaults "Temp" and the empty string.
		 */
		public UploadFileModel(String relayId, String tmpFolder, String uuid) {
			if (tmpFolder != null)
				this.temporaryFolder = tmpFolder;
			if (uuid != null)
				this.uuid = uuid;
		}

		public String getPairId() {
			return pairId;
		}

		public ArrayList<String> getLocation() {
			return location;
		}

		public ArrayList<String> getOrgLocation() {
			return orgLocation;
		}

		public boolean isScanVirus() {
			return isScanVirus;
		}

		public String getUuid() {
			return uuid;
		}

		public String getTemporaryFolder() {
			return temporaryFolder;
		}

		public boolean isLimitedUploadSize() {
			return isLimitedUploadSize;
		}

		public long getMaxFileSize() {
			return maxFileSize;
		}

		public boolean isNeedChecksum() {
			return isNeedChecksum;
		}

		public boolean isRescue() {
			return isRescue;
		}

		public Long getFileSize() {
			return fileSize;
		}

		public boolean isRescueSameChecksum() {
			return rescueSameChecksum;
		}

		/**
		 * Returns the outer class logger.
		 */
		public Logger getLogger() {
			return log;
		}

		public void setPairId(String pairId) {
			this.pairId = pairId;
		}

		public void setLocation(ArrayList<String> location) {
			this.location = location;
		}

		public void setOrgLocation(ArrayList<String> orgLocation) {
			this.orgLocation = orgLocation;
		}

		public void IsScanVirus(boolean isScanVirus) {
			this.isScanVirus = isScanVirus;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

		public void setTemporaryFolder(String temporaryFolder) {
			this.temporaryFolder = temporaryFolder;
		}

		public void isLimitedUploadSize(boolean isLimitedUploadSize) {
			this.isLimitedUploadSize = isLimitedUploadSize;
		}

		public void setMaxFileSize(long maxFileSize) {
			this.maxFileSize = maxFileSize;
		}

		/**
		 * Setting this false after construction makes write and close bypass digest.
		 */
		public void isNeedChecksum(boolean isNeedChecksum) {
			this.isNeedChecksum = isNeedChecksum;
		}

		public void isRescue(boolean isRescue) {
			this.isRescue = isRescue;
		}

		public void isRescueSameChecksum(boolean rescueSameChecksum) {
			this.rescueSameChecksum = rescueSameChecksum;
		}

		public void setFileSize(Long fileSize) {
			this.fileSize = fileSize;
		}

		public boolean isAppend() {
			return isAppend;
		}

		public void setIsAppend(boolean append) {
			isAppend = append;
		}

		public boolean getScanPrivacy() {
			return scanPrivacy;
		}

		public void setScanPrivacy(boolean scanPrivacy) {
			this.scanPrivacy = scanPrivacy;
		}

		@Override
		public String toString() {
			// The append, rescue-checksum and privacy flags are not included.
			StringBuilder sb = new StringBuilder("SmbDualFileOutputStreamRequest=>");
			sb.append(", PairId:").append(pairId);
			sb.append(", location:").append(location);
			sb.append(", orgLocation:").append(orgLocation);
			sb.append(", isScanVirus:").append(isScanVirus);
			sb.append(", isLimitedUploadSize:").append(isLimitedUploadSize);
			sb.append(", MaxFileSize:").append(maxFileSize);
			sb.append(", uuid:").append(uuid);
			sb.append(", IsNeedChecksum:").append(isNeedChecksum);
			sb.append(", IsRescue:").append(isRescue);
			sb.append(", OrigFileSize:").append(fileSize);
			sb.append(", temporaryFolder:").append(temporaryFolder);
			return sb.toString();
		}
	}
}
