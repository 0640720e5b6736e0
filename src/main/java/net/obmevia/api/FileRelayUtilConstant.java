/*
 * Holds the relay's settings as constants read from an XML configuration: an encryption flag,
 * names of logging and pool setup, share and mail settings, HTTP client tuning, and the two
 * gateway hosts. The hosts are joined with fixed paths into full gateway URLs, while the URI_
 * fields are request paths without a host. The rest are fixed protocol values such as a header
 * name, service ids and lengths. Each field is resolved in text order, so any field that reads
 * conf or a host must come after it.
 */
package net.obmevia.api;

import com.zallenor.utils.ConfigUtils;

import org.apache.commons.configuration.Configuration;

/**
 * Every field is computed once, when the interface is initialized, from the file named by
 * net.obmevia.api.config.filerelay. Later edits to the file are not seen.
 */
public interface FileRelayUtilConstant {
	/**
	 * This must stay the first field, because interface fields initialize in the order written and
	 * every setting below reads conf.
	 */
	Configuration conf 															= ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString(
																																	"net.obmevia.api.config.filerelay"));
	/**
	 * Encryption is on unless api.encrypt is set to false.
	 */
	boolean								ENCRYPT_API															= conf.getBoolean("api.encrypt",true); 
	/**
	 * Under the library's default settings, getString without a default yields null for a missing
	 * key, so these fields may be null.
	 */
	String								PROXOOL																= conf.getString("proxool");
	String								LOG4J																		= conf.getString("log4j");
	String								SERVICEPORTAL																		= conf.getString("api.serviceportal");
	/**
	 * Kept as text, not parsed as a number here.
	 */
	String								MAXDOWNLOADSLOT																		= conf.getString("simpleshare.maxdownloadslot");
	String								SIMPLESHAREUSERID																		= conf.getString("simpleshare.userid");
	String								SIMPLESHAREPASSWORD																		= conf.getString("simpleshare.password");
	String								SIMPLESHAREFREETRIAL																		= conf.getString("simpleshare.freepackageid");
	String								SMTPRELAY																		= conf.getString("simpleshare.smtprelay");
	String								EMAILSENDER																		= conf.getString("simpleshare.emailsender");
	/**
	 * Missing HTTP keys fall back to -1, or to null for the text ones below. A value that is not a
	 * valid integer makes getInt throw, which fails initialization of the whole interface.
	 */
	int										http_socket_timeout															= conf.getInt(
																																	"httpclient.http_socket_timeout", -1);
	int										http_connection_timeout													= conf.getInt(
																																	"httpclient.http_connection_timeout", -1);
	/**
	 * Declared long but read with getInt, so the configured value must fit in an int and is then
	 * widened.
	 */
	long									http_connection_manager_timeout									= conf.getInt(
																																	"httpclient.http_connection_manager_timeout", -1);
	String								http_protocol_content_charset										= conf.getString(
																																	"httpclient.http_protocol_content_charset", null);
	String								http_proxy_host																	= conf.getString(
																																	"httpclient.proxy.host", null);
	int										http_proxy_port															= conf.getInt("httpclient.proxy.port",
																																	-1);
	int										http_connection_poolsize												= conf.getInt(
																																	"httpclient.connection.poolsize", -1);

	/**
	 * The public host serves the member token and info calls. The private host serves relay token
	 * validation, health report, activation and deactivation.
	 */
	String								HOST_SERVICEGW_PUBLIC														= conf
																																	.getString("environment.servicegateway.public");
	String								HOST_SERVICEGW_PRIVATE													= conf
																																	.getString("environment.servicegateway.private");

	/**
	 * Built once by string concatenation. If the host key is missing, the null host becomes the
	 * text null at the front, giving null/member/requesttoken/.
	 */
	String								URL_NEWTOKEN																		= HOST_SERVICEGW_PUBLIC
																																	+ "/member/requesttoken/";
	String								URL_RELEASETOKEN																= HOST_SERVICEGW_PUBLIC
																																	+ "/member/releasetoken/";
	String								URL_GETINFO																			= HOST_SERVICEGW_PUBLIC
																																	+ "/member/getinfo/";
	String								URL_VALIDATETOKEN																= HOST_SERVICEGW_PRIVATE
																																	+ "/filerelay/validatetoken/";
	String								URL_SERVICEGW_HB																= HOST_SERVICEGW_PRIVATE
																																	+ "/filerelay/healthreport/";
	String								URL_ACTIVATION																	= HOST_SERVICEGW_PRIVATE
																																	+ "/serviceportal/activation/";
	String								URL_DEACTIVATION																= HOST_SERVICEGW_PRIVATE
																																	+ "/member/deactivation/";
	/**
	 * Request paths without a host. Each starts with a slash, and all but the three amos paths
	 * also end with one.
	 */
	String								URI_PROPFIND																		= "/find/propfind/";
	String								URI_FOLDER_BROWSER															= "/folder/browse/";
	String								URI_FOLDER_CREATE																= "/folder/create/";
	String								URI_FOLDER_RENAME																= "/folder/rename/";
	String								URI_FOLDER_MOVE																	= "/folder/move/";
	String								URI_FOLDER_REMOVE																= "/folder/remove/";
	String								URI_FOLDER_UPDATEATTR														= "/folder/updateattribute/";
	String								URI_FILE_ALLOCATE																= "/file/allocate/";
	String								URI_FILE_TRUNK																	= "/file/trunk/";
	String								URI_FILE_RENAME																	= "/file/rename/";
	String								URI_FILE_REMOVE																	= "/file/remove/";
	String								URI_FILE_MOVE																		= "/file/move/";
	String								URI_FILE_DOWNLOAD																= "/file/download/";
	String								URI_FILE_BUFFERDOWNLOAD														= "/file/bufferdownload/";
	String								URI_FILE_UPDATEATTR																= "/file/updateattribute/";
	
	String								URI_AMOS																		= "/amos/file";
	String								URI_AMOS_LIST_FILES																	= "/amos/files";
	
	String 								URI_AMOS_PROCESSOR=																"/amosproc/file";
	
	String								AES_PUBLIC_KEY																	= "<AES_KEY>";

	String								SYSTEM_HEADER																		= "X-Omni-Parameter";

	/**
	 * Service ids are kept as digit strings, not as numbers.
	 */
	String								LIVE_UPDATE_SID																	= "10005";
	
	//sid
	String								WEBSTORAGE_DESKTOP_WEB												= "10014";
	String								WEBSTORAGE_MOBILE_WEB												= "10015";
	int										SHA1_512_RESULT_LEN													= 128;

	String								DEFAULT_PIC_EXT																	= "jpg";
	int										BANDWIDTH_FACTOR																= 128;
}
