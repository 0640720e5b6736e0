/*
 * Lazily built singleton holding event filter settings read from the XML file named by the
 * com.brireria.pearl.config system property. It holds a filter name, package ids listed in that
 * file, and a second package id list read from another XML file whose path the first file gives.
 */
package net.obmevia.api;

import com.zallenor.utils.ConfigUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class EventConfig {
	private static EventConfig econfig;
	public String event_filter = null;
	private Integer[] eventAwarePackageIds;
	private List<Integer> packageList;

	/**
	 * When com.brireria.pearl.config is blank, every field stays null, including the package id
	 * array and list.
	 */
	private EventConfig() {
		if (!StringUtils.isBlank(ConfigUtils.getSystemProperties().getString("com.brireria.pearl.config"))) {
			Configuration conf = ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString("com.brireria.pearl.config"));
			event_filter = conf.getString("environment.pearl.filter.name", null);
			// A missing filter name or path key becomes null, but a missing id list becomes an
			// empty array rather than null.
			List<Object> strEventAwarePackageIds = conf.getList("environment.pearl.filter.param.value", null);
			this.eventAwarePackageIds = transformObjList2IntegerArray(strEventAwarePackageIds);
			ThreadLocalLogger.getInstance().info(com.zallenor.utils.StringUtils.objcat(new Object[] { "All EventAware PackageId: ", eventAwarePackageIds }));
			String path = conf.getString("environment.pearl.filter.param.whilePackagePath", null);
			// Without the path key packageList stays null, while an empty whileList gives an empty
			// list.
			this.packageList = null == path ? null : extract2List(path);
		}
	}

	public Integer[] getEventAwarePackageIds() {
		return eventAwarePackageIds;
	}

	/**
	 * Drops entries that are blank or not all digits: ["12", "a3", "", "-4"] gives [12], since
	 * isNumeric rejects the minus sign. Entries must be Strings, and a digit string beyond int
	 * range still throws NumberFormatException.
	 */
	private Integer[] transformObjList2IntegerArray(List<Object> inList) {
		if (null == inList)
			return new Integer[0];

		List<Integer> outList = new ArrayList<Integer>();

		String value = null;
		for (Object input : inList) {
			value = (String) input;
			if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value))
				outList.add(new Integer(Integer.parseInt(value)));
		}

		return outList.toArray(new Integer[outList.size()]);
	}

	public static EventConfig getInstance() {
		if (null == econfig)
			econfig = new EventConfig();

		return econfig;
	}

	public String getEvent_filter() {
		return event_filter;
	}
	
	private List<Integer> extract2List(String path) {
		Configuration conf = ConfigUtils.loadXML(path);
		
		List<Integer> packageList = new ArrayList<Integer>();
		
		// Values are parsed with no filtering, so a non-numeric packageId throws
		// NumberFormatException.
		for (Object obj : conf.getList("whileList.packageId")) {
			packageList.add(Integer.valueOf((String)obj));
		}
		
		return packageList;	
	}

	public List<Integer> getPackageList() {
		return packageList;
	}

}
