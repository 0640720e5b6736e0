/*
 * Carries the same relay settings as FileRelayUtilConstant, plus a system property switch and
 * lists of file extensions grouped by kind. The settings come from the XML file named by
 * net.obmevia.api.config.filerelay, loaded here by a separate loadXML call when this interface
 * initializes. The extension groups are lowercase arrays, each also wrapped as a List view, and
 * filetypes gathers all fourteen arrays in a fixed order.
 */
package net.obmevia.api;

import com.zallenor.utils.ConfigUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;

public interface RelayAPIConfig {
	/**
	 * Read straight from the system properties, not from the XML file, and false when the property
	 * is absent.
	 */
	boolean								SKIPSIDPROGKEYCHECK													= ConfigUtils.getSystemProperties().getBoolean(
																																	"com.brireria.cloud.skipSidProgKeyCheck", false);
	/**
	 * This must precede every field that reads conf, since interface fields initialize in the
	 * order written.
	 */
	Configuration conf 															= ConfigUtils.loadXML(ConfigUtils.getSystemProperties().getString(
																																	"net.obmevia.api.config.filerelay"));
	/**
	 * From here through URI_FILE_UPDATEATTR, the keys, defaults and paths match
	 * FileRelayUtilConstant one for one. A change to any of them has to be made in both interfaces
	 * to keep them equal.
	 */
	boolean								ENCRYPT_API															= conf.getBoolean("api.encrypt",true); 
	String								PROXOOL																= conf.getString("proxool");
	String								LOG4J																		= conf.getString("log4j");
	String								SERVICEPORTAL																		= conf.getString("api.serviceportal");
	String								MAXDOWNLOADSLOT																		= conf.getString("simpleshare.maxdownloadslot");
	String								SIMPLESHAREUSERID																		= conf.getString("simpleshare.userid");
	String								SIMPLESHAREPASSWORD																		= conf.getString("simpleshare.password");
	String								SIMPLESHAREFREETRIAL																		= conf.getString("simpleshare.freepackageid");
	String								SMTPRELAY																		= conf.getString("simpleshare.smtprelay");
	String								EMAILSENDER																		= conf.getString("simpleshare.emailsender");
	int										http_socket_timeout															= conf.getInt(
																																	"httpclient.http_socket_timeout", -1);
	int										http_connection_timeout													= conf.getInt(
																																	"httpclient.http_connection_timeout", -1);
	/**
	 * As in FileRelayUtilConstant, this long is filled by getInt, so the value must fit in an int.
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

	String								HOST_SERVICEGW_PUBLIC														= conf
																																	.getString("environment.servicegateway.public");
	String								HOST_SERVICEGW_PRIVATE													= conf
																																	.getString("environment.servicegateway.private");

	/**
	 * A missing host key puts the literal text null at the front of each joined URL.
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
	

	/**
	 * Extensions are stored lowercase without a dot, so a case-sensitive match on a name such as
	 * DOCX finds nothing unless it is lowered first.
	 */
	String[] ZOHO_TYPE = new String[] { "doc", "docx", "rtf", "odt", "sxw", "html", "txt","xls", "xlsx", "ods", "sxc", "wpd", "csv", "tsv",
																			"ppt", "pptx", "pps", "odp", "sxi", "pdf"};

	/**
	 * This overlaps ZOHO_TYPE but is not the same set: it adds htm, xml and epub and leaves out
	 * formats such as sxw, csv and pps.
	 */
	String[] DOCUMENT_TYPE = new String[] { "html","htm", "xml", "xls", "ppt", "doc", "xlsx", "pptx", "docx", "odt", "ods", 
																					"odp", "pdf","epub", "rtf", "txt"};
	
	/**
	 * The SUB_ groups split documents by kind. However, SUB_PAGE_TYPE also holds php, jsp, asp,
	 * aspx and js, and SUB_PPT_TYPE holds pps, none of which appear in DOCUMENT_TYPE.
	 */
	String[] SUB_DOC_TYPE = new String[]{"doc","docx"};
	String[] SUB_XLS_TYPE = new String[]{"xls","xlsx"};
	String[] SUB_PPT_TYPE = new String[]{"ppt","pptx","pps"};
	String[] SUB_PDF_TYPE = new String[]{"pdf"};
	String[] SUB_PAGE_TYPE = new String[]{"htm","html","php","jsp","asp","aspx","js"};
	String[] SUB_PUB_TYPE = new String[]{"epub"};	

	/**
	 * Only these exact extensions count in each group, so variants such as jpeg and jpg, or mpeg
	 * and mpg, are each listed separately.
	 */
	String[] IMAGE_TYPES = new String[] { "jpeg", "jpg", "bmp","png","gif" };
	String[] MOVIE_TYPES = new String[] { "avi", "mp4", "mpeg", "mpg", "m4v","mov","vob", "vcd", "svcd", "rm", "rmvb","wmv","3gp","3gpp","flv" };
	String[] MUSIC_TYPES = new String[] { "mp3","m4a" };
	String[] CONTACT_TYPES = new String[] { "contact" };
	String[] MY_FAVORITE_TYPES = new String[] { "lnk" };
	String[] COMPRESS_TYPES = new String[] { "zip" };

	/**
	 * Arrays.asList gives fixed-size views backed by the arrays above. Calling add or remove
	 * throws UnsupportedOperationException, and a change to an element of the public array shows
	 * up in its list. The raw List type returns elements as Object.
	 */
	List DOC_TYPES_LIST = Arrays.asList(DOCUMENT_TYPE);
	List IMAGE_TYPES_LIST = Arrays.asList(IMAGE_TYPES);
	List MOVIE_TYPES_LIST = Arrays.asList(MOVIE_TYPES);
	List MUSIC_TYPES_LIST = Arrays.asList(MUSIC_TYPES);
	List CONTACT_TYPES_LIST = Arrays.asList(CONTACT_TYPES);
	List MY_FAVORITE_TYPES_LIST = Arrays.asList(MY_FAVORITE_TYPES);
	List ZOHO_TYPES_LIST = Arrays.asList(ZOHO_TYPE);
	List COMPRESS_TYPES_LIST = Arrays.asList(COMPRESS_TYPES);
	List SUB_DOC_TYPES_LIST = Arrays.asList(SUB_DOC_TYPE);
	List SUB_XLS_TYPES_LIST = Arrays.asList(SUB_XLS_TYPE);
	List SUB_PPT_TYPES_LIST = Arrays.asList(SUB_PPT_TYPE);
	List SUB_PDF_TYPES_LIST = Arrays.asList(SUB_PDF_TYPE);
	List SUB_PAGE_TYPES_LIST = Arrays.asList(SUB_PAGE_TYPE);
	List SUB_EPUB_TYPES_LIST = Arrays.asList(SUB_PUB_TYPE);	

	/**
	 * Holds the same fourteen array objects, not copies, in this order, so row 0 is documents and
	 * row 13 is epub. An extension can sit in several rows, for example doc in rows 0, 6 and 8.
	 */
	String[][] filetypes = new String[][] { DOCUMENT_TYPE, IMAGE_TYPES,
																					MOVIE_TYPES, MUSIC_TYPES,CONTACT_TYPES,MY_FAVORITE_TYPES,ZOHO_TYPE,COMPRESS_TYPES,SUB_DOC_TYPE,SUB_XLS_TYPE,SUB_PPT_TYPE,SUB_PDF_TYPE,SUB_PAGE_TYPE,SUB_PUB_TYPE };

}
