/*
 * Submits a conversion job for one file to a named job-relay queue, sending the text fileid=<id>
 * with the current request's user token. A relay status of 0 moves the companion row from the
 * state 10 written by manageConvertJob to 20. Any other status, or a failed row update, is only
 * logged and leaves the row as it was.
 */
package net.obmevia.api.filerelay.directio;

import com.zallenor.api.jobrelay.JobRelayAPI;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.api.APIException;
import com.zallenor.server.api.jobrelay.SubmitJobRequest;
import com.zallenor.server.api.jobrelay.SubmitJobResponse;
import com.zallenor.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.ValidateTokenFilter;
import net.obmevia.dao.omnistore.CompanionFileDAO;

import org.apache.log4j.Logger;

public class DriveVideoConvert {
	
	private static Logger log = Logger.getLogger(DriveVideoConvert.class);
		
	public static void doConvertJob(Long fileId ,String queue, CompanionFileModal companionFileModal)throws APIException, IOException {
		SubmitJobResponse resp = null;
		String message = StringUtils.strcat("fileid=", String.valueOf(fileId));
		String token = ValidateTokenFilter.getUserToken();
		SubmitJobRequest subReq = new SubmitJobRequest(queue, message);
		// An APIException or IOException from the submit reaches the caller, which logs it and
		// moves on to the next queue.
		resp = JobRelayAPI.submitJob(FileRelayAPIConfig.HOST_JOBRELAY, token, subReq, true);
		if(resp.getStatus() == 0){
			log.info("SubmitJob is success! Jobuuid = " +  resp.getJobuuid() + ", Queue = " + queue);
			
			// job delivered to the relay
			companionFileModal.setState(20);
			try {
				CompanionFileDAO.updateCompanionFileTable(companionFileModal);
			} catch (SQLException e) {
				log.error("Update to CompanionFileTable Fail, Queue = " + queue );
			}
		}else{
			log.error("SubmitJob is Fail! Queue = " + queue );
		}
	}

}
