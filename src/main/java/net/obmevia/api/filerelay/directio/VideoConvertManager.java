package net.obmevia.api.filerelay.directio;

import com.zallenor.dao.omnistore.RecycledLocationsDAO;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.dao.omnistore.model.RecycledLocations;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.CompanionFileDAO;

import org.apache.log4j.Logger;

public class VideoConvertManager {

	private static Logger log = Logger.getLogger(VideoConvertManager.class);

	/**
	 * Runs once for each configured queue. It replaces the companion row for this file and type
	 * with a new row in state 10. It then submits a convert job only if that row was written and
	 * that queue's doConvert flag is true. typeList and doConvertList are read at the same index,
	 * so they must be at least as long as queueList.
	 */
	public static void manageConvertJob(Long fileId, String fileName) {
		if(FileRelayAPIConfig.ACTIVE_FFMPEG_ENABLE && FileTools.isffmpegFileExtension(fileName)){	
			LoadVideoConfiguration config = new LoadVideoConfiguration();
			List<String> queueList = config.getJobQueue();
			List<String> typeList = config.getJobType();
			List<Boolean> doConvertList = config.getDoConvert();
			
			for(int i=0; i< queueList.size(); i++){
				String queue = queueList.get(i);
				String type = typeList.get(i);
				
				CompanionFileModal companionFileModal = new CompanionFileModal();
				companionFileModal.setOrigFileId(fileId);
				companionFileModal.setType(type);
				companionFileModal.setCompanionID(UUID.randomUUID().toString());
				// waiting for job submission
				companionFileModal.setState(10);

				try {
					// When the existing row has both locations, they are saved to the recycled
					// locations before the row is deleted and reinserted.
					CompanionFileModal moveLocation = CompanionFileDAO.getCompanionFileByIdType(fileId, type);
					if (null != moveLocation && null != moveLocation.getLocation1() && null != moveLocation.getLocation2()) {
						RecycledLocationsDAO.save(new RecycledLocations(moveLocation.getLocation1(), moveLocation.getLocation2(), false));
					}
					CompanionFileDAO.deleteCompanionFileTable(companionFileModal);
					CompanionFileDAO.insertCompanionFileTable(companionFileModal);
					log.info("Insert one rows to CompanionFileTable finish!");
				} catch (SQLException e) {
					log.error("Insert to CompanionFileTable Fail, fileId = " + fileId, e);
					continue;
				}

				try {
					if(doConvertList.get(i)){
						DriveVideoConvert.doConvertJob(fileId, queue, companionFileModal);	
						log.info("Send convert job finish! fileId = " + fileId );
					}
				} catch (Exception e) {
					log.error("JobRelayAPI submitJob fail, fileId = " + fileId, e);	
				}
			}
		}
	}
}
