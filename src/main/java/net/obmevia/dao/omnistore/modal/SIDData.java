/*
 * Immutable holder whose values are set once by the constructor and never changed, since there are
 * no setters; the nested UserIdList wraps the plain list of user ids.
 */
package net.obmevia.dao.omnistore.modal;

import java.util.List;

/**
 * One row of SyncProgkey: the program key of a sync client id (SID). State 0 means usable;
 * Aprove 1 means every user may use it, otherwise only the users in the id list.
 */
public class SIDData {
	private String progkey;
	private int state;
	private int aprove;
	private UserIdList useridlist;

	/**
	 * Takes the row values in column order and checks none of them, so any state or aprove number
	 * is kept as given.
	 */
	public SIDData(String progkey, int state, int aprove, UserIdList useridlist) {
		this.progkey = progkey;
		this.state = state;
		this.aprove = aprove;
		this.useridlist = useridlist;
	}

	public String getProgkey() {
		return progkey;
	}

	public int getState() {
		return state;
	}

	public int getAprove() {
		return aprove;
	}

	/**
	 * Null when the row has no user list.
	 */
	public UserIdList getUseridlist() {
		return useridlist;
	}

	public static class UserIdList {
		private List<String> id;

		/**
		 * Keeps a reference to the list it is given, not a copy, so later changes to that list
		 * show through getId.
		 */
		public UserIdList(List<String> id) {
			this.id = id;
		}

		public List<String> getId() {
			return id;
		}
	}
}
