/*
 * Reserved folder ids: the user root is 0, and the special folders take negative values from -1
 * down to -11.
 */
package net.obmevia.api;

public interface FileRelayPseudoFolders {
	long	DELETE_COLLECTION			= -11;
	long	COMPANION_FOLDER			= -9;
	long	OEO_LA_FOLDER				= -7;
	long	SYNC_CENTER_ROOT			= -5;
	long	DUMMY_FOLDER				= -4;
	long	BACKUP_SERVICE_ROOT			= -3;
	long	ENCRYPTION_FOLDER			= -1;
	long	USER_ROOT					= 0;
}
