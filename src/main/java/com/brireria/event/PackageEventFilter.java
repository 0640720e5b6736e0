/*
 * Decides whether an event should run. It looks up the package ID of the event's account and
 * accepts it only if that ID appears in EventConfig's package list or in its event-aware package
 * ID array. Both are fetched from EventConfig once, in the constructor, while the account lookup
 * through UserServiceQuotaDAO happens on every handle call.
 */
package com.brireria.event;

import com.brireria.cloud.pearl.BusinessLogicFilter;

import java.util.List;

import net.obmevia.api.EventConfig;
import net.obmevia.dao.omnistore.UserServiceQuotaDAO;

/**
 * 对business logic来进行筛选,筛选规则：只有在EventConfig的packageList或eventAwarePackageIds下的包Id才执行相应的事件
 */
public class PackageEventFilter implements BusinessLogicFilter  {
	private int[] eventAwarePkgIds;
	private List<Integer> packageList;
	
	public PackageEventFilter() {
		Integer[] pkgIds = EventConfig.getInstance().getEventAwarePackageIds();
		eventAwarePkgIds = transformIntegerArray(pkgIds);
		packageList = EventConfig.getInstance().getPackageList();
	}
	
	/**
	 * eventData.getAccount() 得到的是用户账号
	 * 获取用户的套餐ID
	 */ 
	@Override
	public boolean handle(OmniEventAware eventData) throws Exception {
		if(null == eventData) 
			throw new IllegalArgumentException("PackageEventFilter.handle(eventData): input argument eventData cann't be null!");
		
		long account = eventData.getAccount();
		int pacakgeId = UserServiceQuotaDAO.getPackageIdByAccount(account);
		// A null packageList is skipped rather than failing; contains autoboxes the int, so values
		// are compared.
		if(null != packageList && packageList.contains(pacakgeId))
			return true;
		
		for(int evtAwareId : eventAwarePkgIds)
			if(pacakgeId == evtAwareId) return true;

		return false;
	}

	private int[] transformIntegerArray(Integer[] intObjArr) {
		// Null or empty input gives an empty array, so the loop in handle never runs and
		// eventAwarePkgIds is never null.
		if(null == intObjArr || intObjArr.length == 0)  return new int[]{};
		
		final int size = intObjArr.length;
		int[] intArr = new int[size];
		for(int i=0; i<intArr.length; i++)
			intArr[i] = intObjArr[i];
		return intArr;
	}
}
