/*
 * Read-only snapshot, set once by the constructor, of an account's package id and capacity
 * together with its used quota and quota state; it has no setters and does no arithmetic on the
 * values.
 */
package net.obmevia.dao.omnistore.modal;

public class UserCapacityAndQuotaModal {
	private int packageId;
	private long packageCapacity;
	private long usedQuota;
	private int state;

	public UserCapacityAndQuotaModal(int packageId, long packageCapacity, long usedQuota, int state) {
		this.packageId = packageId;
		this.packageCapacity = packageCapacity;
		this.usedQuota = usedQuota;
		this.state = state;
	}

	public int getPackageId() {
		return packageId;
	}

	public long getPackageCapacity() {
		return packageCapacity;
	}

	public long getUsedQuota() {
		return usedQuota;
	}

	public int getState() {
		return state;
	}
}
