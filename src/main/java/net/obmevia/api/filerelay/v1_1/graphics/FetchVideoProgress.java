/*
 * Reports video conversion progress for the file whose id arrives in request parameter "fi" and
 * writes the answer as an XML document rooted at "getvideoconvertprogress". service sets up
 * per-request logging and hands off to coreAction. coreAction checks the ffmpeg flag, parses the
 * id, loads the file record and checks access through checkRights. It then loads or creates one
 * companion record per configured job type and submits conversion jobs for the records it creates.
 * After the XML is written, checkResend submits jobs again for records left in state 10 or 50.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.dao.omnistore.model.UserFileModel;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;
import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.directio.DriveVideoConvert;
import net.obmevia.api.filerelay.directio.LoadVideoConfiguration;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.CompanionFileDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class FetchVideoProgress extends HttpServlet {

	private static Logger log=Logger.getLogger(FetchVideoProgress.class);
	/**
	 * Root element name shared by both XML writers of the inner response class.
	 */
	private static final String rootName = "getvideoconvertprogress";

	@Override
	protected final void service(HttpServletRequest req,
			HttpServletResponse rsp) throws ServletException, IOException {
		String uuid = APIUtils.getLogUUID(req);
		// The per-request log id is bound to the thread before any work, so every log line of this
		// request carries it.
		ThreadLocalLogger.getInstance().init(log, uuid);
		try {
			this.coreAction(req, rsp);
		} catch (Exception e) {
			ThreadLocalLogger.getInstance().error(e);
			req.setAttribute("key.apiexception", new APIException(999,e));
			new FetchVideoProgressResponse(rsp).sendResponse(999);
		}
	}

	protected void coreAction(HttpServletRequest req,
			HttpServletResponse rsp) throws ServletException, IOException {
		
		// Log prefix stays empty when the request has no "webrelay.UUID" attribute; otherwise it
		// becomes the id followed by ", ".
		String uuid="";
		if ( req.getAttribute("webrelay.UUID") != null ) {
			uuid = (String)req.getAttribute("webrelay.UUID") + ", ";
		}
		
		log.info(StringUtils.strcat(uuid," get video progress"));
		UserFileModel fileModel = null;
		FetchVideoProgressResponse vPrRes = new FetchVideoProgressResponse(rsp);
		
		if( !FileRelayAPIConfig.ACTIVE_FFMPEG_ENABLE ){
			// A disabled ffmpeg flag yields status 235; because the status is not 0, the XML
			// carries only the status element.
			req.setAttribute("key.apiexception", new APIException(235,"configuration: ACTIVE_FFMPEG_ENABLE == false!"));
			log.debug(StringUtils.strcat(uuid," configuration: ACTIVE_FFMPEG_ENABLE == false!"));
			vPrRes.sendResponse(235);
			return;

		}else{
			
			//get paramter FileId
			String paramFileId = req.getParameter("fi");
			if (org.apache.commons.lang.StringUtils.isBlank(paramFileId)) {
				req.setAttribute("key.apiexception", new APIException(225,"argument fi cann't be empty!"));
				log.debug(StringUtils.strcat(uuid," argument fi cann't be empty!"));
				vPrRes.sendResponse(225);
				return;
			}
			
			//to number FileId
		
			Long fileId = null;
			try {
				// Non-numeric input such as "12a" makes parseLong throw, which is answered with
				// the same code 225 as a blank value.
				fileId = Long.parseLong(paramFileId);
			} catch (Exception e) {
				req.setAttribute("key.apiexception", new APIException(225,"argument fi must be a number!"));
				log.debug(StringUtils.strcat(uuid," argument fi must be a number!"));
				vPrRes.sendResponse(225);
				return;
			}

			LoadVideoConfiguration config = new LoadVideoConfiguration();
			// The queue and type lists are used as parallel lists: the queue for a type is the
			// entry at that type's index in the type list.
			List<String> queueList = config.getJobQueue();
			List<String> typeList = config.getJobType();
			

			try {
				fileModel = UserFileTableDAO.getByFileId(fileId);

				if (null == fileModel) {
					req.setAttribute("key.apiexception", new APIException(219,"This file not find!"));
					log.debug(StringUtils.strcat(uuid," This file not find!"));
					vPrRes.sendResponse(219);
					return;
				} else if ( !FileTools.isffmpegFileExtension(fileModel.getRawFileName())){
					log.debug(StringUtils.strcat(uuid," File extension not supported!"));
					// An unsupported extension is answered with status 0 and progress 40, which
					// the single-value writer renders as progressstate 40 with abstractstate -1.
					vPrRes.sendResponse(0,40);
					return;
				}else{
					// checkRights reports refusal by throwing APIException, whose error code is
					// sent by the catch below.
					checkRights(req,fileModel,fileId,vPrRes);
				}
				
			} catch (SQLException e) {
				req.setAttribute("key.apiexception", new APIException(999,e));
				log.error(StringUtils.strcat(uuid," SQLException..."),e);
				vPrRes.sendResponse(999);
				return;
			} catch (APIException e) {
				req.setAttribute("key.apiexception", e);
				log.error(StringUtils.strcat(uuid," APIException..."),e);
				vPrRes.sendResponse(e.getErrorCode());
				return;
			} 
				

			// One slot per configured type, in the same order as the type list, so the XML lists
			// types in configuration order.
			CompanionFileModal[] companionFileModal = new CompanionFileModal[typeList.size()];
			try {
				for (int i = 0; i < typeList.size(); i++) {
					companionFileModal[i] = CompanionFileDAO.getCompanionFileByIdType(fileId,typeList.get(i));

					// Only types with no stored companion record get a new record and a conversion
					// job.
					if ((null == companionFileModal[i]) && (FileTools.isffmpegFileExtension(fileModel.getRawFileName()))) {
						
						companionFileModal[i] = new CompanionFileModal();
						companionFileModal[i].setOrigFileId(fileId);
						companionFileModal[i].setType(typeList.get(i));
						companionFileModal[i].setCompanionID(UUID.randomUUID().toString());
						// New records start in state 10, are inserted before the job is submitted,
						// and use a random UUID as companion id.
						companionFileModal[i].setState(10);
						CompanionFileDAO.insertCompanionFileTable(companionFileModal[i]);

						try {
							// The queue is found through the type's position; for example a type
							// at index 1 uses the second queue.
							DriveVideoConvert.doConvertJob(fileId,queueList.get(typeList.indexOf(companionFileModal[i].getType())),companionFileModal[i]);
						} catch (APIException e) {
							log.error(StringUtils.strcat(uuid," SubmitJob is Fail!"),e);
							
							// A failed submission ends the request only when it happens on the
							// last type; the response then lists all records built so far. Earlier
							// failures are logged and the loop moves on.
							if( i >= (typeList.size() - 1) ){
								req.setAttribute("key.apiexception", new APIException(999,e));
								log.error(StringUtils.strcat(uuid," APIException..."), e);
								log.debug(StringUtils.strcat(uuid,String.valueOf(fileId), ", Successful!"));
								vPrRes.sendResponse(0,companionFileModal);
								return;
							}
						} 
					}
				}

			} catch (SQLException e) {
				req.setAttribute("key.apiexception", new APIException(999,e));
				log.error(StringUtils.strcat(uuid," SQLException..."),e);
				vPrRes.sendResponse(999);
				return;
			} 
			
			// The answer is written before checkResend runs, so resubmission happens after the
			// client already has its response.
			vPrRes.sendResponse(0,companionFileModal);
			log.debug(StringUtils.strcat(uuid,String.valueOf(fileId), ", Successful!"));

			this.checkResend(companionFileModal, fileId, queueList, typeList,uuid);

			return;
		}
		 
	}
	/**
	 * Throws APIException 999 when the request carries no AccountInfo, and 219 when the caller's
	 * account differs from the file's account and the file is not shared with that account and
	 * user.
	 */
	public void checkRights(HttpServletRequest req,UserFileModel fileModel,Long fileId,FetchVideoProgressResponse vPrRes) throws IOException, SQLException, APIException{
		String uuid = (String)req.getAttribute("webrelay.UUID");
		AccountInfo aInfo = (AccountInfo)req.getAttribute("webrelay.AccountInfo");
		if ( aInfo == null ) {
			String errstr = "Fetch Account fail";
			req.setAttribute("key.apiexception", new APIException(999,errstr));
			log.error(StringUtils.strcat(uuid," ",errstr));
			throw new APIException(999,errstr);
		}
		if (aInfo.getAccount() != fileModel.getAccount()) {
			if(!UserFileTableDAO.checkFileSharable(aInfo.getAccount(),aInfo.getUserid(),fileId)){
				log.error(StringUtils.strcat(uuid," The video is not the owner, and file is not sharing. Access deny!"));
				throw new APIException(219,"The video is not the owner, and file is not sharing. Access deny!");
			}
		}
	}
	/**
	 * Reads the in-memory states, including records created earlier in the same request, and
	 * submits a job again for each record in state 10 or 50; each failure is logged and the loop
	 * continues with the next record.
	 */
	public void checkResend(CompanionFileModal[] companionFileModal, Long fileId,
			List<String> queueList, List<String> typeList,String uuid) {
		for (int i = 0; i < companionFileModal.length; i++) {
			if (companionFileModal[i].getState() == 10
					|| companionFileModal[i].getState() == 50) {
				try {
					DriveVideoConvert.doConvertJob(
							fileId,
							queueList.get(typeList.indexOf(companionFileModal[i]
									.getType())), companionFileModal[i]);
				} catch (APIException e) {
					log.error(StringUtils.strcat(uuid,"SubmitJob is Fail! "), e);
				} catch (IOException e) {
					log.error(StringUtils.strcat(uuid,"SubmitJob is Fail! "), e);
				}
			}
		}

	}
	
	/**
	 * Builds and writes the XML answer; status defaults to 999 and progress to 10 for the
	 * overloads that omit them.
	 */
	private class FetchVideoProgressResponse {
		private HttpServletResponse response;
		private int status = 999;
		private int progress = 10;
		
		public FetchVideoProgressResponse (HttpServletResponse rsp) {
			response = rsp;
		}
		
		public void setStatus (int status) {
			this.status = status;
		}
		
		public void setProgress (int progress) {
			this.progress = progress;
		}
		
		public void sendResponse () throws IOException {
			sendResponse(status, progress);
		}
		
		public void sendResponse (int status) throws IOException {
			this.sendResponse(status, progress);
		}
		
		/**
		 * The progressstate and abstractstate elements are added only for status 0, and
		 * abstractstate is always -1 in this form.
		 */
		public void sendResponse(int status, int progress) throws IOException{
			Element root = new Element(rootName);
			root.addContent( new Element("status").setText(String.valueOf(status)));
			
			if(status == 0){ 
				root.addContent(new Element("progressstate").setText(String.valueOf(progress)));
				root.addContent(new Element("abstractstate").setText("-1"));
			}
			
			Document doc = new Document(root);
			OutputStream out = response.getOutputStream();
			try {
				JDomXmlUtil.writeXML(doc, out);
				
			} finally {
				// Closing the stream in finally ends the response body even when writing fails, so
				// each path sends one answer and returns.
				if (null!=out) out.close();
			}
		}
		
		
		/**
		 * Writes one "video" element per companion record with its type, its state as
		 * progressstate and, when set, its remark as resolution.
		 */
		public void sendResponse(int status, CompanionFileModal[] companionFileModal) throws IOException {
			Element root = new Element(rootName);
			root.addContent( new Element("status").setText(String.valueOf(status)));
			
			for (int i=0 ; i<companionFileModal.length ;i++){
				Element subroot = new Element("video");
				subroot.addContent(new Element("type").setText(companionFileModal[i].getType()));
				subroot.addContent(new Element("progressstate").setText(String.valueOf(companionFileModal[i].getState())));
				if (null!=companionFileModal[i].getRemark()) {
					subroot.addContent(new Element("resolution").setText(companionFileModal[i].getRemark()));
				}
				
				// Maps detailed states to a summary: 0 becomes 0, states 10 to 30 become 1 and
				// states 40 to 80 become -1. For example, state 20 yields abstractstate 1, and any
				// other state gets no abstractstate element.
				switch (companionFileModal[i].getState()) {
				case 0:
					subroot.addContent(new Element("abstractstate").setText("0"));
					break;
					
				case 10://(10 狀態初始)
				case 20:
				case 30:
					subroot.addContent(new Element("abstractstate").setText("1"));
					break;
				case 40://(40 非支援格式)
				case 50:
				case 60:
				case 70:
				case 80:
					subroot.addContent(new Element("abstractstate").setText("-1"));
					break;
				}
				root.addContent(subroot);

			}
			
			Document doc = new Document(root);
			OutputStream out = response.getOutputStream();
			try {
				JDomXmlUtil.writeXML(doc, out);
				
			} finally {
				if (null!=out) out.close();
			}
		}	
	}


}
