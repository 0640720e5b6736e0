/*
 * User state codes, each a distinct power of two from 1 to 32, so every state occupies its own bit
 * and several can share one int as flags.
 */
package net.obmevia.api;

public interface UserStateContant {
	int	OMNISTORE_USERSTATE_CANDIDATE		= 1;
	int	OMNISTORE_USERSTATE_NORMAL			= 2;
	int	OMNISTORE_USERSTATE_COUNTING_DOWN	= 4;
	int	OMNISTORE_USERSTATE_FROZEN			= 8;
	int	OMNISTORE_USERSTATE_EXTENSION		= 16;
	int	OMNISTORE_USERSTATE_CLOSE			= 32;
}
