/*
 * Holds one state value fixed by the constructor, with no setter.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * State bit mask of an account for one service: 8 or 32 set means access is denied.
 */
public class AccountServiceState {
	private int state;

	public AccountServiceState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
