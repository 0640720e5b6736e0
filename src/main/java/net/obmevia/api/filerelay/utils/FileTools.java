/*
 * Static file helpers for the relay. They create Windows-style folder chains and delete temporary
 * files along with their folders. They write and read the small XML fragment that holds file
 * times, hash files with SHA-512, and guess text charsets, preferring UTF-8 and BIG5. A lookup of
 * video extensions is also kept. makeFileAttribute and fetchLastWriteTime share one format: the
 * first emits sibling elements, and the second wraps them in a root element to read lastwritetime
 * back.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.test.ByteCountOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class FileTools {
		
		public static void folderCreate(String folderPath) throws IOException{
			// The path is split only on backslashes, and each prefix is created in turn; "a\b\c"
			// creates "a", then "a\b", then "a\b\c".
			StringTokenizer pathList = new StringTokenizer(folderPath, "\\");
			StringBuilder path = new StringBuilder();
			while(pathList.hasMoreTokens()){
				if (path.toString().length() > 0)
					path.append("\\");
				
				path.append(pathList.nextToken());
				File f = new File(path.toString());

				// A folder that already exists is fine; a mkdir failure on a missing one aborts
				// with IOException.
				if ( !f.exists() && ! f.mkdir() ){
					StringBuilder msg = new StringBuilder();
					msg.append("Create folder (").append(path.toString()).append(") fail!");
					throw new IOException(msg.toString());
				}
			}
		}


		public static void removeTemporaryFile(String filePath) {
			removeTemporaryFile(filePath, "");
		}

		public static void removeTemporaryFile(String filePath, String uuid) {
			removeTemporaryFile(filePath, uuid, null);
		}
		
		public static void removeTemporaryFile(String filePath,  Logger log) {
			removeTemporaryFile(filePath, "", log);
		}

		/**
		 * The uuid is only a log prefix (null counts as empty), and nothing is logged when log is
		 * null.
		 */
		public static void removeTemporaryFile(String filePath, String uuid, Logger log) {
			File file = new File(filePath);
			String fileName = file.getName();
			
			if (uuid == null) uuid = "";
			
			if (file.delete()) {
				if (log != null)
					log.info(uuid+"Delete temporary file (" + filePath + ") successful!");
			} else {
				if (log != null)
					log.info(uuid+"Delete temporary file (" + filePath + ") fail!");
			}
			
			// Cutting at pos-1 drops the separator before the name, so "t\abc\x.jpg" gives the
			// folder "t\abc".
			int pos = filePath.lastIndexOf(fileName);
			if ( pos > 0){
				String pathName = filePath.substring(0, pos-1);
				file = new File(pathName);
				// File.delete removes only an empty directory, so a folder still holding other
				// files stays.
				if (file.isDirectory()){
					if (! file.delete() && (log != null))
						log.error(uuid+"Delete folder (" + pathName + ") fail!");
				}
			}
			
		}
		

	/**
	 * Blank input returns null; otherwise the fragment is wrapped in one root element so that
	 * several sibling elements parse as a single document.
	 */
	@SuppressWarnings("deprecation")
	public static String fetchLastWriteTime(String attribute)
	throws APIException {
		if (attribute == null 
				|| attribute.trim().length() ==0) return null;
		
		String lastWriteTime = null;
		StringBuilder msg = new StringBuilder();
		StringBuilder attr = new StringBuilder();
		// Any parse failure is raised as APIException with code 999.
		attr.append("<attribute>").append(attribute).append("</attribute>");
		SAXBuilder sax = new SAXBuilder(false);
		Document doc = null;
		try {
			doc = sax.build(new ByteArrayInputStream(attr.toString().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			msg.delete(0, msg.length());
			msg.append("Parsing attribute field data error:").append(
					e.getMessage());
			throw new APIException(999,
					msg.toString(), e);
		} catch (JDOMException e) {
			msg.delete(0, msg.length());
			msg.append("Parsing attribute field data error:").append(
					e.getMessage());
			throw new APIException(999,
					msg.toString(), e);
		} catch (IOException e) {
			msg.delete(0, msg.length());
			msg.append("Parsing attribute field data error:").append(
					e.getMessage());
			throw new APIException(999,
					msg.toString(), e);
		}
		if (doc != null) {
			// Returns the text of lastwritetime, or null if the fragment lacks it. For
			// makeFileAttribute(100), the result is "100".
			lastWriteTime = doc.getRootElement().getChildText("lastwritetime");
		}
		return lastWriteTime;
		
	}
	
	public static String generateChecksum(String path)
			throws APIException {
		if (path == null || path.trim().length() == 0) {
			StringBuilder msg = new StringBuilder();
			msg.append("File path (").append(path)
					.append(") can not be empty!");
			throw new APIException(999, msg
					.toString());
		}

		File file = new File(path);
		return generateChecksum(file);
	}
	
	/**
	 * A missing file gives code 219, and other failures give code 999.
	 */
	public static String generateChecksum(File file) throws APIException {
		if (!file.exists()) {
			throw new APIException(219, file.getPath() + " doesn't existed!");
		}

		DigestInputStream dis = null;
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			throw new APIException(999,e);
		}

		try {
			
			// The whole file is read through the digest stream into a byte-count sink, so the
			// digest covers every byte; the result is lowercase or uppercase hex as ByteUtils
			// formats it.
			dis =  new DigestInputStream(new FileInputStream(file),md);
			IOUtils.copyIO(dis, new ByteCountOutputStream());

			byte[] checksum = md.digest();
			return ByteUtils.getHexString(checksum);
		} catch (IOException ex) {
			throw new APIException(999,ex);
		} finally {
			IOUtils.closeQuitely(dis);
		}
	}
	
	/**
	 * Epoch millis do not depend on the calendar's time zone, so this is plain Unix seconds.
	 */
	public static long fetchNowInSecond(){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = (cal.getTimeInMillis()/1000);
		return now;
	}

	public static String makeFileAttribute(){
		return makeFileAttribute(fetchNowInSecond());
	}
	
	/**
	 * All three times get the same value, and no root element is added, so the fragment is meant
	 * for embedding or for fetchLastWriteTime.
	 */
	public static String makeFileAttribute(long now){
		StringBuilder sb = new StringBuilder();
		sb.append("<creationtime>").append(now).append("</creationtime>");
		sb.append("<lastaccesstime>").append(now).append("</lastaccesstime>");
		sb.append("<lastwritetime>").append(now).append("</lastwritetime>");		
		return sb.toString();
	}
	
	
	public static String charSetDetect(String fileLocation) throws IOException{
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(fileLocation));
			return charSetDetect(bis);
		} finally {
			IOUtils
					.closeQuitely(bis);
		}
	}
	
	public static String charSetDetect(String [] fileLocation) throws IOException{
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new DualFileInputStream(fileLocation));
			return charSetDetect(bis);
		} finally {
			IOUtils
					.closeQuitely(bis);
		}
	}
	
	/**
	 * Both path overloads delegate here, and each closes its own stream afterwards.
	 */
	public static String charSetDetect(BufferedInputStream bis) throws IOException{
		String charSet = null;
		
		CharsetDetector detect = new CharsetDetector();
		detect.setText(bis);
		// The first UTF-8 or BIG5 candidate in detector order wins; failing that, the top single
		// guess is used.
		for (CharsetMatch cm : detect.detectAll()) {

			if ("UTF-8".equals(cm.getName().toUpperCase())) {
				charSet = cm.getName();
				break;
			} else if ("BIG5".equals(cm.getName().toUpperCase())) {
				charSet = cm.getName();
				break;
			}

		}
		if (charSet == null)
			charSet = detect.detect().getName();
		return charSet;
	}
	
	private static final Set<String> extSet = new HashSet<String>();
	
	
	static {
		// Each extension appears both with and without its dot, so the lookup matches whether or
		// not the input kept one.
		extSet.addAll(Arrays.asList(new String[] { ".avi", ".mp4", ".mpeg",
				".mpg", ".flv", ".wmv", ".rmvb", ".vob", ".vcd", ".svcd",
				".rm", ".mkv", ".divx", ".mov", ".3gp", ".3gpp", ".m4v" }));
		
		extSet.addAll(Arrays.asList(new String[] { "avi", "mp4", "mpeg",
				"mpg", "flv", "wmv", "rmvb", "vob", "vcd", "svcd",
				"rm", "mkv", "divx", "mov", "3gp", "3gpp", "m4v" }));
	}
	
	// 是否可大部分Player播放
	public static boolean isffmpegFileExtension(final String fileName){
		// Blank names are never video.
		if(StringUtils.isBlank(fileName))
			return false;
		String ext = fileName;
		{
			// The extension is taken from the last dot, dot included, and a name with no dot is
			// compared whole, so "mp4" also matches.
			int lastDotIdx = fileName.lastIndexOf(".");
			if (-1 != lastDotIdx) {
				ext = fileName.substring(lastDotIdx);
			}
		}
		// The lookup is case-sensitive, so ".MP4" is not found.
		return extSet.contains(ext);
	}
	
	
}
