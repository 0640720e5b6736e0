/*
 * Eagerly created singleton that maps file extensions to MIME types. init fills the map from an
 * XML file of mapping elements, each with ext and mimetype children, and getMimeTypeByFileExt
 * reads from it. init adds entries without clearing the map, so repeated calls merge files and
 * later ones win for the same extension.
 */
package net.obmevia.api;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ExtMimetypeMappingMgr {
	private static Logger log = Logger.getLogger(ContextListener.class);
	private static ExtMimetypeMappingMgr INSTANCE = new ExtMimetypeMappingMgr();
	private Map<String, String> ext2mimetype = new HashMap<String, String>();

	public static ExtMimetypeMappingMgr getInstance() {
		return INSTANCE;
	}

	/**
	 * The lookup is exact on the key as stored, so case and any leading dot must match the mapping
	 * file.
	 */
	public synchronized String getMimeTypeByFileExt(String fileExt) {
		return ext2mimetype.get(fileExt);
	}

	@SuppressWarnings("unchecked")
	public void init(String configPath) {
		// A blank path, or a file that fails to load or parse, leaves the map unchanged with no
		// exception; parse and load failures are only logged.
		if (StringUtils.isBlank(configPath)) {
			return;
		}
		File mappingFile = new File(configPath);
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities from the mapping file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = buildXmlDoc(mappingFile, builder);
		if (doc == null) {
			return;
		}

		List<Element> elemMapping = doc.getRootElement().getChildren("mapping");
		for (Element mapping : elemMapping) {
			String ext = mapping.getChildText("ext");
			String mimetype = mapping.getChildText("mimetype");
			// A mapping with no ext or mimetype child stores a null key or value, since
			// getChildText returns null and HashMap accepts it.
			this.ext2mimetype.put(ext, mimetype);
			log.info(String.format("file extension (%s) map to MIMEtype %s", ext, mimetype));
		}
	}

	private ExtMimetypeMappingMgr() {
	}

	private Document buildXmlDoc(File mappingFile, SAXBuilder builder) {
		Document doc = null;
		try {
			doc = builder.build(mappingFile);
		} catch (JDOMException e1) {
			log.error("Failed to parse ext to MIMEtype mapping configuration.", e1);
		} catch (IOException e1) {
			log.error("Failed to load ext to MIMEtype mapping configuration.", e1);
		}
		return doc;
	}
}
