/*
 * Serves the full-text companion of a stored user file over HTTP. The companion file name is built
 * from the user file's raw name and the requested kind. If a companion record exists, its stored
 * copy is streamed back. Otherwise fetchCompanionFile builds one, either by reusing a plain-text
 * original or by uploading extracted text, then sends it and inserts its record. If building fails
 * with an APIException, a bundled default text file is sent instead. Errors end up as HTTP
 * statuses plus a "key.apiexception" request attribute, and a per-thread bench timer is marked at
 * each stage and logged in the final block.
 */
package net.obmevia.api.filerelay.v1_1.companion;

import com.brireria.cloud.amos.processor.client.AmberProcessorFacade;
import com.brireria.cloud.amos.processor.client.AmosFullTextCompanionInputStream;
import com.brireria.utils.ACBenchTimer;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.v1_1.graphics.CompanionResponse;
import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetFullTextCompanion extends HttpServlet 
{
	private static Logger log = Logger.getLogger(GetFullTextCompanion.class);
	/**
	 * Context-relative path of the fallback text sent when building a companion fails; it is
	 * resolved with getRealPath on each use.
	 */
	private static final String defaultTxt = "/companion/defaulttext.txt";
	/**
	 * Only this exact MIME string makes the original file its own companion; "text/plain;
	 * charset=UTF-8" would not match.
	 */
	private static final String TEXT_PLAIN = "text/plain";

	/**
	 * Each request takes one of three paths: an early error status, streaming an existing
	 * companion, or building a new one. All of them run the final block that logs the thread
	 * timer.
	 */
	@Override
	protected void service(HttpServletRequest req,HttpServletResponse rsp) throws ServletException, IOException
	{
		// Prefix for every log line: empty when the relay attribute is absent, otherwise the id
		// followed by ", ".
		String uuid = "";
		if (req.getAttribute("webrelay.UUID")!=null)
			uuid = (String)req.getAttribute("webrelay.UUID") + ", ";
		
		log.info(uuid+"GetFullTextCompanion (v1.1) Start");
		AmberOSToken amosToken = null;
		
		StringBuilder msg = new StringBuilder();
		// Starts a per-thread timer that the stage marks below add to; the outer finally logs it
		// even on the early 304 return.
		ACBenchTimer.initAndStartThreadTimer("getfulltext");
		try
		{
			GetFullTextCompanionRequest cmReq = null;
			try
			{
				amosToken = AmosUtils.getAmosToken(getServletContext());
				cmReq = new GetFullTextCompanionRequest(req,amosToken,log,uuid);
				ACBenchTimer.markThreadTimer("read db");
				cmReq.setRemoteAddr(req.getRemoteAddr());
			}
			catch (APIException e2)
			{
				// Request parsing errors become statuses: 219 gives 404, 417 gives 417, 2 gives
				// 403, anything else 500. Those are logged and rethrown to the outer handler. -304
				// sends 304 and returns at once, without logging an error or setting the request
				// attribute.
				switch(e2.getErrorCode())
				{
				case 219:
				
					rsp.sendError(HttpServletResponse.SC_NOT_FOUND, e2.getMessage());
					break;
				case 417:
					rsp.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, e2.getMessage());
					break;
				case 2:
					rsp.sendError(HttpServletResponse.SC_FORBIDDEN,e2.getMessage());
					break;
				case -304:
					log.info(uuid+"Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				default:
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e2.getMessage());
					break;
				}
				log.error(uuid+e2.getMessage());
				throw e2;
			}
			
			// Passes true whenever this logger's own level is anything other than INFO.
			log.info(uuid+"Request => "+cmReq.toDebugString(log.getLevel()!=Level.INFO));
			// Missing account info is only logged; processing continues.
			if (cmReq.getAccountInfo() == null)
				log.error(uuid+"Fetch Account & UserId fail");
			
			// Only the last extension is replaced, and only when the dot is not the first
			// character. Kind 2 with "report.v2.docx" gives "report.v2.htm", "notes" with kind 0
			// gives "notes.txt", and ".profile" gives ".profile.txt".
			String ext = catchFileFormat(cmReq.getKind());
			String masterName = cmReq.getUserFile().getRawfilename();
			int pos = masterName.lastIndexOf(".");
			if(pos>0)masterName = masterName.substring(0, pos);
			cmReq.setCompanionFileName(masterName + "." + ext);
			
			// No companion record: the owner's storage type is looked up by file id so the upload
			// lands in matching storage.
			if (cmReq.getCompanionFile() == null)
			{
				msg.delete(0, msg.length());
				msg.append("Companion file not found, preparing to create it!");
				log.info(uuid+msg.toString());
				
				try
				{
					long fileId = cmReq.getFileId();
					Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByFileOwner(fileId);
					
					log.info(uuid+"fetchCompanionFile() init");
					fetchCompanionFile(cmReq,rsp,ext,amosToken,storageType);
					log.info(uuid+"fetchCompanionFile() done");
				}
				catch (APIException ex)
				{
					// Fallback when building fails: the default file's length is sent with UTF-8
					// and no time value. Sending errors are only logged, and the original
					// exception is still rethrown so the outer handler records it.
					File fi = new File(getServletContext().getRealPath(defaultTxt));
					
					CompanionFileModal companion = new CompanionFileModal();
					companion.makeClean();
					companion.setFileSize(fi.length());
					msg.delete(0, msg.length());
					msg.append("Sending default text file to client ");
					
					try
					{
						log.debug(uuid+msg.toString());
						FileInputStream in = new FileInputStream(fi);
						CompanionResponse response = new CompanionResponse(companion,rsp,String.valueOf(cmReq.getPreview()));
						if (response.SendResponseWithAll(in,fi.getName(),null,"UTF-8",cmReq.getUserAgent(), cmReq.isForceUrlEncode()).isSucceed())
						{
							msg.append("successful!");
							log.info(uuid+msg.toString());
						}
						else
						{
							msg.append("fail!");
							log.error(uuid+msg.toString());
						}
						in.close();
						
						ACBenchTimer.markThreadTimer("send default");
					}
					catch (Exception ex2)
					{
						msg.append("error:").append(ex2.getMessage());
						log.error(uuid+msg.toString());
					}
					
					throw ex;
				}
			}
			else
			{
				msg.delete(0, msg.length());
				msg.append("Got companion file (").append(cmReq.getCompanionFile().getCompanionID()).append("), send it back to client directly ");
				log.debug(uuid+msg.toString());
				
				// Both stored locations are converted to HTTP URLs and read through one stream,
				// using the charset saved in the companion's arguments.
				String[] loc = {cmReq.getCompanionFile().getLocation1(),cmReq.getCompanionFile().getLocation2()};
				String[] locationArr = {
						AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc[0]),
						AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc[1])
				};
				
				// A companion inserted by fetchCompanionFile carries "CharSet=<detected>" here;
				// null lets the response rely on auto-detection.
				String charset = fetchCharset(cmReq.getCompanionFile().getArguments());
				log.info(StringUtils.strcat(uuid," charset=",charset));
				
				InputStream in = null;
				try
				{
					in = AmberOSFacade.getInstance(amosToken).createFileInputStream(locationArr);
					CompanionResponse response = new CompanionResponse(cmReq.getCompanionFile(),rsp,String.valueOf(cmReq.getPreview()));
					response.isAutoDetectCharset(true);
					if (response.SendResponseWithAll(in,cmReq.getCompanionFileName(),cmReq.getUserFile().getTime(),charset,cmReq.getUserAgent(), cmReq.isForceUrlEncode()).isSucceed())
					{
						msg.append("successful!");
						log.info(uuid+msg.toString());
					}
					else
					{
						msg.append("fail!");
						log.error(uuid+msg.toString());
					}
					
					ACBenchTimer.markThreadTimer("send rsp");
				}
				catch (Exception e)
				{
					// A client disconnect is reported as a warning in the message, but it still
					// goes through the same error path, including the 999 rethrow.
					if (e instanceof ClientAbortException)
						msg.append(", Warning:Client Abort");
					else
						msg.append(", Error:").append(e.getMessage());
					log.error(uuid+msg.toString(),e);
					
					if (!rsp.isCommitted())
						rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,msg.toString());
					// The error status is sent unless the answer has begun. Throwing here lets the
					// outer handler record the failure without rethrowing it to the container.
					throw new APIException(999,msg.toString());
				}
				finally
				{
					// Closes the storage stream whether sending succeeded, failed or threw.
					IOUtils.closeQuitely(in);
				}
			}
		}
		catch (APIException ae)
		{
			// Every APIException from parsing, building or sending ends here. It is stored for
			// later handlers, and the method returns normally, so the container sees no exception.
			log.error(StringUtils.strcat(uuid,ae.getMessage()), ae);
			req.setAttribute("key.apiexception", ae);
			return;
		}
		catch(Throwable e){
			// Any other throwable is recorded as a 999 APIException and rethrown wrapped, with the
			// uuid, message and stack trace text in the message.
			log.error(StringUtils.strcat(uuid,e.getMessage()), e);
			req.setAttribute("key.apiexception", new APIException(999,e.getMessage()));
			throw new RuntimeException(StringUtils.objcat(
					"uuid:",uuid,
					" msg:",e.getMessage(),
					" stack:",Arrays.toString(e.getStackTrace())) ,e );	
		}
		finally
		{
			log.info(uuid+"finally 237");
			ACBenchTimer.logThreadTimer();
		}
	}

	/**
	 * Maps kind 1 to xml, 2 to htm and 3 to pdf; every other value gives txt.
	 */
	private String catchFileFormat(int type){
		String ext = "txt";
		switch(type){
		case 1: ext = "xml";
		break;
		case 2: ext = "htm";
		break;
		case 3: ext = "pdf";
		break;
		default: ext = "txt";
		break;
		}
		return ext;
	}
	
	/**
	 * Runs three phases in order: build the companion, stream it to the client, then insert its
	 * record. Failures in the first two throw APIException, which service answers with the default
	 * text. Insert failures are only logged, so the client still receives the file.
	 */
	private void fetchCompanionFile(GetFullTextCompanionRequest cmReq, 
			HttpServletResponse rsp, 
			String ext,
			AmberOSToken amosToken,
			Integer storageType) throws APIException
	{
		StringBuilder msg = new StringBuilder();
		
		// Reading for the processor uses the processor URL pattern; the later read for the client
		// uses the plain storage pattern.
		String[] loc = {cmReq.getUserFile().getLocation1(),cmReq.getUserFile().getLocation2()};
		String[] locationArr = {
				AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN , loc[0]),
				AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN , loc[1])
		};
		
		boolean isTextFile = false;
		
		CompanionFileModal companion = new CompanionFileModal();
		companion.makeClean();
		companion.setOrigFileId(cmReq.getFileId());
		companion.setType(cmReq.getCompanionType());
		
		AmosFullTextCompanionInputStream ftcin = null;
		AmosFileOutputStream fo = null;
		try
		{	
			// The MIME query and the extraction call each get their own parameter list; only the
			// second carries the requested kind.
			List<HttpUtil.NameValuePair> paramList= new ArrayList<HttpUtil.NameValuePair>();   
			paramList.add(new HttpUtil.NameValuePair("td","1"));
			AmberProcessorFacade procFacade = AmberProcessorFacade.getInstance(AmosUtils.getAmosToken(getServletContext()));
			String mimeType =procFacade.getMIMEType(locationArr, paramList);
			isTextFile = mimeType!=null && TEXT_PLAIN.equals(mimeType);	
			
			log.info(StringUtils.objcat(cmReq.getUuid(),"minetype=",mimeType,"isTextFile=",isTextFile));
			
			paramList = new ArrayList<HttpUtil.NameValuePair>();
			paramList.add(new HttpUtil.NameValuePair("kind",String.valueOf(cmReq.getKind())));
		
			// The extracted text is copied into a temporary storage file with virus scanning off.
			// fo is closed explicitly before isSuccessful and its locations are read, and closed
			// again quietly in finally.
			if(!isTextFile){
				log.info(StringUtils.strcat(cmReq.getUuid(),"!isTextFile"));
				ftcin = new AmosFullTextCompanionInputStream(amosToken,"processor/fulltext",locationArr, paramList);
				
				ACBenchTimer.markThreadTimer("gettext");
				
				// Save the companion file to a location which Amos can read
				fo = new AmosFileOutputStream(FileRelayAPIConfig.RELAY_ID,
						"WebRelay_Tmp",// Temp Directory
						cmReq.getUuid(),   // Reference ID
						getServletContext(),
						"WebRelay_CompanionFile",
						storageType);
				fo.setScanVirus(false);
				IOUtils.copyIO(ftcin,fo);
				fo.close();
				ACBenchTimer.markThreadTimer("send to amos");
				
				log.info(StringUtils.strcat(cmReq.getUuid(),"Upload companion file to storage OK"));
				if (fo.isSuccessful())
				{
					// The size is read back from storage. 0 or less, including the -1 default,
					// means no text came out, which gives 227.
					long fileSize = -1;
					try
					{
						fileSize = AmosUtils.getFileSize(amosToken, fo.getLocation1(), fo.getLocation2());
					}
					catch (RestAPIException e)
					{
						msg.delete(0, msg.length());
						msg.append(e.getMessage());
						log.error(cmReq.getUuid()+msg.toString());
						
						throw new APIException(999, msg.toString());
					}
					
					if (fileSize <= 0)
					{
	    				String message = StringUtils.strcat(cmReq.getUuid(), ", ", "Companion file parsing error: unsupport format");
	    				log.error(message);
	    				
	    				throw new APIException(227, message);						
					}
					
					companion.setFileSize(fo.getFileSize());
					companion.setLocation1(fo.getLocation1());
					companion.setLocation2(fo.getLocation2());
				}
			}
			else{
				// Plain-text originals serve as their own companion: their size and both locations
				// are reused and the record is marked as the original file.
				log.info(StringUtils.strcat(cmReq.getUuid()," set companion"));
				companion.setFileSize(cmReq.getUserFile().getFilesize());
				log.info(StringUtils.strcat(cmReq.getUuid()," set getFilesize"));
			    companion.setLocation1(cmReq.getUserFile().getLocation1());
			    log.info(StringUtils.strcat(cmReq.getUuid()," set getLocation1"));
			    companion.setLocation2(cmReq.getUserFile().getLocation2());
			    log.info(StringUtils.strcat(cmReq.getUuid()," set getLocation2"));
			    companion.setIsOrigFile(true);
			    log.info(StringUtils.strcat(cmReq.getUuid()," set companion done"));
			}
		}
		catch (IOException e)
		{
			log.error(StringUtils.strcat(cmReq.getUuid(),e.getMessage()), e);
			throw new APIException(999,e);
		}
		catch (RestAPIException e)
		{
			log.error(StringUtils.strcat(cmReq.getUuid(),e.getMessage()), e);
			throw new APIException(999,e);
		}
		catch (Throwable e)
		{
			log.error(StringUtils.strcat(cmReq.getUuid(),e.getMessage()), e);
			throw new APIException(999,e);
		}finally{
			IOUtils.closeQuitely(ftcin,fo);
			log.info(cmReq.getUuid()+"finally 362");
		}
		
		
		companion.setState(2);

		msg.delete(0, msg.length());
		msg.append("Sending companion file to client ");
		// Starts null so the response detects the charset. The detected value is read back and
		// saved in the record for fetchCharset to reuse on later direct serving.
		String charSet = null;
		log.info(cmReq.getUuid()+msg.toString());
		
		try
		{
			String compFile1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, companion.getLocation1());
			String compFile2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, companion.getLocation2());
			String[] compFiles = {compFile1,compFile2};
			
			// The companion is re-read from storage even for a freshly uploaded file, with the
			// user file's last scan time passed as its time value.
			AmosFileInputStream in = AmberOSFacade.getInstance(amosToken).createFileInputStream(compFiles);
			try{
				// Send HTTP Response
				CompanionResponse response = new CompanionResponse(companion,rsp,String.valueOf(cmReq.getPreview()));
				response.isAutoDetectCharset(true);
				CompanionResponse.CompanionResponseModel crm = response.SendResponseWithAll(in,cmReq.getCompanionFileName(),cmReq.getUserFile().getLastScanTime(),charSet,cmReq.getUserAgent(), cmReq.isForceUrlEncode());
				charSet = crm.getCharSet();
				if (crm.isSucceed())
				{
					msg.append("successful!");
					log.info(cmReq.getUuid()+msg.toString());
				}
				else
				{
					msg.append("fail!");
					log.error(cmReq.getUuid()+msg.toString());
				}
			}finally{
				IOUtils.closeQuitely(in);
			}
			ACBenchTimer.markThreadTimer("send to client");
		}
		catch (Throwable e){
			msg.append("error:").append(e.getMessage());
			log.error(cmReq.getUuid()+msg.toString());
			throw new APIException(999,msg.toString(),e);
		}
		
		
		msg.delete(0, msg.length());
		msg.append("Insert companion file (").append(cmReq.getCompanionType()).append(") into CompanionFileTable ");
		log.debug(cmReq.getUuid()+msg.toString());
		
		if (charSet!=null){
			companion.setArguments("CharSet=" + charSet);
		}
			
		// SQL errors on connect or insert are rethrown only to the catch below, which logs them.
		// An insert count of 0 is logged as a failure, and the method returns normally either way.
		try{
			Connection conn = null;
			try{
				conn = ConnectionUtil.getConnection();
			}catch (SQLException e){
				msg.delete(0,msg.length());
				msg.append("Open db connection error:").append(e.getMessage());
				log.error(cmReq.getUuid()+msg.toString());
				throw e;
			}
			
			try{
				if (companion.insert(conn) > 0){
					ACBenchTimer.markThreadTimer("insert db");
					msg.append("successful!");
					log.info(cmReq.getUuid()+msg.toString());
				}
				else{
					msg.append("fail!");
					log.error(cmReq.getUuid()+msg.toString());
				}
			}
			catch (SQLException e){
				msg.append("error:").append(e.getMessage());
				log.error(cmReq.getUuid()+msg.toString());
				throw e;
			}finally{
				try{
					DBUtils.close(conn);
				}catch (SQLException e){
					msg.append("Closing db connection error:").append(e.getMessage());
					log.error(cmReq.getUuid()+msg.toString());
				}
			}

		}
		catch(Exception e){
			log.error(
					StringUtils.strcat(cmReq.getUuid(),e.getMessage()," - insert companion failed!"), e);
			
		}
			
	}
	/**
	 * Splits on commas and then on "=", and returns the trimmed value of the first key equal to
	 * "charset" in any case. For example, " mode=x , CharSet = UTF-8 " gives "UTF-8". Parts
	 * without exactly one "=", such as "charset=a=b", are skipped, and null or blank input gives
	 * null.
	 */
	protected String fetchCharset(String argument) {
		String charSet=null;
		
		if(argument!=null && argument.trim().length()>0)
		{
			String[] arg=argument.trim().split(",");
			if(arg!=null && arg.length>0)
			{
				for(String argPart:arg)
				{
					String[] keyValue=argPart.split("=");
					if(keyValue!=null && keyValue.length==2)
					{
						if(keyValue[0].trim().equalsIgnoreCase("charset"))
						{
							charSet=keyValue[1].trim();
							break;
						}
					}
				}
			}
		}
		return charSet;
	}

}
