package net.obmevia.api.filerelay.directio;

import com.zallenor.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obmevia.api.FileRelayAPIConfig;

import org.apache.commons.configuration.Configuration;

public class LoadVideoConfiguration {
	
	private Configuration confVideo = null;
	private List<String> job_queue = null;
	private List<String> job_type = null;
	private List<Boolean> doConvert = null;
	
	/**
	 * When ACTIVE_FFMPEG_ENABLE is off, nothing is loaded and all three lists stay null. Otherwise
	 * the XML file named by net.obmevia.video.config is read. The lists are matched by index, so
	 * job.queue entries, their value attributes and job.type entries must line up in the same
	 * order.
	 */
	public LoadVideoConfiguration(){
		if(FileRelayAPIConfig.ACTIVE_FFMPEG_ENABLE){
			confVideo = ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString("net.obmevia.video.config"));
			doConvert = new ArrayList<Boolean>();
			// Only the exact string "true" enables conversion for a queue.
			for (Object property: confVideo.getList("job.queue[@value]")) {
				addDoConvert("true".equals(property));
			}			
			setJobQueue(Arrays.asList(confVideo.getStringArray("job.queue")));
			setJobType(Arrays.asList(confVideo.getStringArray("job.type")));
		}
	}

	public List<String> getJobQueue() {
		return job_queue;
	}

	public void setJobQueue(List<String> job_queue) {
		this.job_queue = job_queue;
	}

	public List<String> getJobType() {
		return job_type;
	}

	public void setJobType(List<String> job_type) {
		this.job_type = job_type;
	}
	
	public List<Boolean> getDoConvert() {
		return doConvert;
	}

	public void addDoConvert(Boolean doConvert) {
		this.doConvert.add(doConvert);
	}
}
