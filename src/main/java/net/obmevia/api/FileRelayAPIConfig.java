/*
 * Holds the relay's settings as constants that are read once, when the interface is first
 * initialized. Most values come from an XML configuration whose path is given by a system
 * property; a few come straight from system properties, and the event settings come from a second
 * XML file. Interface fields are initialized in textual order, so each configuration object is
 * assigned before any constant that reads it. Numeric settings written in KB, MB or minutes are
 * converted here to bytes or milliseconds, so callers use the constants directly.
 */
package net.obmevia.api;

import com.zallenor.utils.ConfigUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.time.FastDateFormat;

public interface FileRelayAPIConfig {

	/**
	 * 是否記錄 action log
	 */
	public static final boolean SAVEACTIONLOG = ConfigUtils.getSystemProperties().getBoolean("com.brireria.cloud.server.enableActionLog", false);

	/**
	 * 特權頻寬網段設定的 key
	 */
	public static final String PRIVILEGEDBANDWIDTHSITE_HOST = "privilegedbandwidthsite.host";

	/**
	 * Shared by every constant below that reads a key. Because it is declared in an interface, it
	 * is implicitly public, static and final.
	 */
	static Configuration conf = ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString("net.obmevia.api.config.webrelay"));

	/**
	 * ServiceId
	 */
	public static final int SERVICEID = 1;
	/**
	 * proxool配置文件路徑
	 */
	public static final String PROXOOL = conf.getString("proxool");

	/**
	 * log4j配置文件路徑
	 */
	public static final String LOG4J = conf.getString("log4j");

	public static final String PATH_CHAMELEON_CONFIG = conf.getString("chameleon");

	/**
	 * Formats in GMT with the US locale, so day and month names stay English whatever the server
	 * locale is. FastDateFormat instances are thread-safe, so this one constant can be shared
	 * across requests.
	 */
	public static final FastDateFormat DATE_FORMAT_GMT = FastDateFormat.getInstance("EEE, dd MMM yyyy HH:mm:ss zzz", TimeZone.getTimeZone("GMT"), Locale.US);

	public static final String EXT_MIMETYPE_MAPPING_PATH = conf.getString("mimetype_config_path", "");

	/**
	 * enable upload file for multi instance in one amos machine.
	 */
	public static final boolean SUPPORTONEAMOSUPLOAD = conf.getBoolean("environment.supportOneAmosUpload", false);

	/**
	 * openShare 最大同時下載數
	 */
	public static final String MAXDOWNLOADSLOT = conf.getString("simpleshare.maxdownloadslot");
	/**
	 * openShare 免登入帳號ID
	 */
	public static final String SIMPLESHAREUSERID = conf.getString("simpleshare.userid");
	/**
	 * openShare 免登入帳號密碼
	 */
	public static final String SIMPLESHAREPASSWORD = conf.getString("simpleshare.password");
	/**
	 * openShare 免登入帳號hash密碼
	 */
	public static final String SIMPLESHAREHASHPASSWORD = conf.getString("simpleshare.hashpassword");

	/**
	 * 臨時檔案存放路徑
	 */
	public static final String TEMPORARYPATH = conf.getString("environment.temporarypath");

	public static final String SD_TEMPORARYPATH = "WebRelay_Tmp";
	
	public static final String SD_COMPANION_FILE_PATH = "WebRelay_CompanionFile";

	/**
	 * Each HTTP client setting falls back to -1, or to null for strings, when its key is absent,
	 * so readers must treat these values as "not set".
	 */
	public static final int http_socket_timeout = conf.getInt("httpclient.http_socket_timeout", -1);
	public static final int http_connection_timeout = conf.getInt("httpclient.http_connection_timeout", -1);
	/**
	 * Read as an int, then widened to long.
	 */
	public static final long http_connection_manager_timeout = conf.getInt("httpclient.http_connection_manager_timeout", -1);
	public static final String http_protocol_content_charset = conf.getString("httpclient.http_protocol_content_charset", null);
	public static final String http_proxy_host = conf.getString("httpclient.proxy.host", null);
	public static final int http_proxy_port = conf.getInt("httpclient.proxy.port", -1);

	public static final int http_connection_poolsize = conf.getInt("httpclient.connection.poolsize", -1);

	/**
	 * Reads the same key twice. getString gives the first value when the key is listed several
	 * times, while the list form below keeps every value; ValidateTokenFilter passes the list form
	 * to the gateway call.
	 */
	public static final String HOST_SERVICEGW_PRIVATE = conf.getString("environment.servicegateway.private");
	public static final List<String> HOST_SERVICEGW_PRIVATES = Arrays.asList(conf.getStringArray("environment.servicegateway.private"));

	public static final String HOST_METADATA_SERVER = conf.getString("environment.metadataserver.private");
	public static final List<String> HOST_METADATA_SERVERS = Arrays.asList(conf.getStringArray("environment.metadataserver.private"));

	public static final String HOST_SERVICEPORTAL_PUBLIC = conf.getString("environment.serviceportal.public");

	public static final boolean ENABLE_SEND_SHARE_DOWNLOAD_NOTICE_MAIL = conf.getBoolean("enable_send_share_download_notice_mail", false);

	public static final String URI_PROPFIND = "/find/propfind/";
	public static final String URI_FOLDER_BROWSER = "/folder/browse/";
	public static final String URI_FOLDER_CREATE = "/folder/create/";
	public static final String URI_FOLDER_RENAME = "/folder/rename/";
	public static final String URI_FOLDER_MOVE = "/folder/move/";
	public static final String URI_FOLDER_REMOVE = "/folder/remove/";
	public static final String URI_FOLDER_UPDATEATTR = "/folder/updateattribute/";
	public static final String URI_FILE_ALLOCATE = "/file/allocate/";
	public static final String URI_FILE_TRUNK = "/file/trunk/";
	public static final String URI_FILE_RENAME = "/file/rename/";
	public static final String URI_FILE_REMOVE = "/file/remove/";
	public static final String URI_FILE_MOVE = "/file/move/";
	public static final String URI_FILE_DOWNLOAD = "/file/download/";
	public static final String URI_FILE_BUFFERDOWNLOAD = "/file/bufferdownload/";
	public static final String URI_FILE_UPDATEATTR = "/file/updateattribute/";
	public static final String URI_FILE_ASSEMBLEBACKUP = "/file/assemblebackupfile/";
	public static final String URI_FILE_FASTDOWNLOAD = "/file/fastdownload/";
	public static final String URI_FILE_FASTTRUNK = "/file/fasttrunk/";

	/**
	 * Multipliers that turn the KB and MB settings below into bytes.
	 */
	public static final int CONSTANT_SIZE_KILOBYTES = 1024;
	public static final int CONSTANT_SIZE_MEGABYTES = 1024 * 1024;

	/**
	 * relay_id
	 */
	public static final String RELAY_ID = ConfigUtils.getSystemProperties().getString("net.obmevia.api.config.webrelay.relay_id");

	/**
	 * file size limit enable
	 */
	public static final boolean FILESIZE_LIMIT_ENABLE = conf.getBoolean("environment.upload.file_size_limit_enable", true);

	/**
	 * 上傳檔案大小限制（MB）
	 */
	public static final int UPLOAD_MAX_FILESIZE = conf.getInt("environment.upload.maxfilesize", 200) * CONSTANT_SIZE_MEGABYTES;

	/**
	 * 上傳Trunk大小(KB)
	 */
	public static final int UPLOAD_TRUNK_SIZE = conf.getInt("environment.upload.trunksize", 256) * CONSTANT_SIZE_KILOBYTES;

	/**
	 * 上傳Buffer大小(KB)
	 */
	public static final int UPLOAD_BUFFER_SIZE = conf.getInt("environment.upload.buffersize", 1024) * CONSTANT_SIZE_KILOBYTES;

	/**
	 * 下載Buffer大小(KB)
	 */
	public static final int DOWNLOAD_BUFFER_SIZE = conf.getInt("environment.download.buffersize", 1024) * CONSTANT_SIZE_KILOBYTES;

	/**
	 * FileBackup Trunk大小(KB)
	 */
	public static final int BACKUP_TRUNK_SIZE = conf.getInt("environment.backup.trunksize", 16) * CONSTANT_SIZE_KILOBYTES;
	/**
	 * A plain count with no unit conversion.
	 */
	public static final int BACKUP_VERSION_DEPTH = conf.getInt("environment.backup.versiondepth", 20);
	/**
	 * 是否啟用隱私掃描
	 */
	public static final boolean PRIVACY_SCAN_ENABLE = conf.getBoolean("config.enable_privacyscan", false);
	/**
	 * 是否啟用病毒掃描
	 */
	public static final boolean VIRUS_SCAN_ENABLE = conf.getBoolean("environment.virusscan.virus_scan_enable", true);

	/**
	 * Cache 更新時間間隔(milli)
	 */
	public static final int CACHE_INTERVAL = conf.getInt("environment.cache.refresh_interval", 30) * 60 * 1000;
	/**
	 * User Token Cache 過期時間(milli)
	 */
	public static final int TOKEN_CACHE_EXPIRED_TIME = conf.getInt("environment.cache.token_cache_expired_time", 30) * 60 * 1000;

	/**
	 * 影片轉檔程式路徑
	 */
	public static final String VIDEO_CONVERTER = conf.getString("environment.videoconverter.programpath");
	/**
	 * 虛擬目錄id
	 */
	public static final int SYSTEM_DUMMY_FOLDER = -4;
	/**
	 * companion file 根目錄
	 */
	public static final int SYSTEM_COMPANIONFILE_ROOT = -9;

	/**
	 * Storage Pair UID
	 */
	public static final String SDP_UID = conf.getString("environment.storagepair.uid", "");
	/**
	 * Storage Pair PASSWD
	 */
	public static final String SDP_PWD = conf.getString("environment.storagepair.pwd", "");

	/**
	 * Each entry is a single IP or a "start-end" range, checked by LockIpFilter. A missing key
	 * gives an empty list, and LockIpFilter then rejects every request.
	 */
	public static final List<String> TRUSTEDSITE_IP = Arrays.asList(conf.getStringArray("trustedsite.host"));

	/**
	 * Uses the key constant declared above instead of a literal.
	 */
	public static final List<String> PRIVILEGEDBANDWIDTHSITE_IP = Arrays.asList(conf.getStringArray(PRIVILEGEDBANDWIDTHSITE_HOST));

	/**
	 * Job Relay Host（Job Web）
	 */
	public static final String HOST_JOBRELAY = conf.getString("environment.jobrelayhost");

	/**
	 * Enable 連接 ActiveDo FFMPEG
	 */
	public static final boolean ACTIVE_FFMPEG_ENABLE = conf.getBoolean("environment.activedoffmpeg.active_ffmpeg_enable", false);

	public static final String AMOS_URL_PATTERN = conf.getString("environment.amos_url");

	public static final String AMOS_PROCESSOR_URL_PATTERN = conf.getString("environment.amos_processor_url");

	/**
	 * The second configuration, whose path comes from its own system property. It is loaded after
	 * conf because it is declared here.
	 */
	static Configuration confPearl = ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString("com.brireria.pearl.config"));

	/**
	 * AMQ event system config.
	 */
	public static final String PEARL_EVENTSYSTEM_URI = confPearl.getString("environment.pearl.amquri", null);
	/**
	 * AMQ event filter name config.
	 */
	public static final String PEARL_EVENTSYSTEM_FILTER = confPearl.getString("environment.pearl.filter.name", null);
}
