/*
 * Numeric status codes for the file relay, grouped by range: 0 is success, 1 to 5 are version,
 * authentication, payload and authorization failures, 200 to 271 are file, folder, share, backup
 * and upload errors, 999 is a general error, and 310 to 390 are the AMBERS_ codes. RelayUtil
 * throws APIException with 5 on a scrip mismatch and 2 for wrapped failures, the same numbers as
 * AUTHORIZATION_FAIL_INT and AUTHENTICATION_FAIL_INT here.
 */
package net.obmevia.api;

public interface FileRelayErrorConstant {

	// status code 0xx
	int	GENERAL_SUCCESSFUL_INT					= 0;
	int	VERSION_IS_NOT_SUPPORTED_INT			= 1;
	int	AUTHENTICATION_FAIL_INT					= 2;
	int	PAYLOAD_IS_NOT_VALIDATE_INT				= 3;
	int	AUTHORIZATION_FAIL_INT					= 5;

	// status code 2xx
	int	READONLY_OPERATION_INT					= 200;
	int	NAME_ERROR_INT							= 210;
	int	NAME_EMPTY_INT							= 211;
	int	NAME_INVALID_CHAR_INT					= 212;
	int	NAME_LENGTH_EXCEED_INT					= 213;
	int	NAME_DUPLICATE_INT						= 214;
	int	MOVE_DEST_SAME_WITH_SOURCE_INT			= 215;
	int	MOVE_DEST_FOLDER_NOT_EXISTED_INT		= 216;
	int	FOLDER_CREATE_ERROR_INT					= 217;
	int	FOLDER_NOT_EXISTED_INT					= 218;
	int	FILE_NOT_EXISTED_INT					= 219;
	int	FILE_IO_ERROR_INT						= 220;
	int	SINGLE_FILE_SIZE_EXCEED_INT				= 221;
	int	DAILY_UPLOAD_EXCEED_INT					= 222;
	int	PARENT_FOLDER_NOT_EXISTED_INT			= 223;
	int	USER_SPACE_EMPTY_INT					= 224;
	int	ILLEGAL_ARGUMENT_INT					= 225;
	int	USER_STATE_FROZEN_INT					= 226;
	int	UNSUPPORTED_FILE_TYPE_INT				= 227;
	int	CLIENT_ABORT_INT						= 228;
	int GENERAL_SHARE_ERROR_INT					= 230;
	int SHARE_GROUP_EXCEED_INT					= 231;
	int SHARE_GROUP_MEMBER_EXCEED_INT			= 232;
	int	ILLEGAL_OPERATION_INT					= 235;
	int BACKUP_GENERAL_ERROR_INT				= 240;
	int BACKUPCOMPUTER_NUMBER_EXCEED_INT		= 241;
	int	INSUFFICIENT_CAPACITY_INT				= 242;
	/**
	 * These two lack the _INT suffix but are plain int codes like the rest.
	 */
	int INSUFFICIENT_PRIVILEGE					= 245;
	int	PRIVACY_CONCERNED_FILE					= 246;
	int FILE_SIGNATURE_NOT_MATCH_INT			= 250;
	int TRANSACTION_ID_NOT_EXISTED_INT			= 251;
	int TRANSACTION_FILE_ID_NOT_EXISTED_INT		= 252;
	int	TRY_TO_ACCESS_BACKUP_FOLDER_INT			= 253;
	int	TARGET_VERSIONED_FILE_NOT_EXIST_INT		= 254;
	int SHARE_DOWNLOAD_OVER_QUOTA_INT			= 261;
	int UPLOAD_FILE_CHECKSUM_ERROR				= 270;
	int UPLOAD_FILE_SIZE_ERROR					= 271;
	int	GENERAL_ERROR_INT						= 999;

	//amber error code
	int AMBERS_FLWRER=310;//someone else is writing file
	int AMBERS_FLEXST=320;//the folder/file existed
	int AMBERS_FLNOTF=330;//no such file or folder
	int AMBERS_DIRDCF=340;//delete the folder failed
	int AMBERS_DISKFU=350;//the disk   space is out of limit
	int AMBERS_NOPERM=360;//permission denied
	int AMBERS_MOVEER=370;//move the folder/file failed
	int AMBERS_NOFILE=380;
	int AMBERS_NODIRY=390;
	
}
