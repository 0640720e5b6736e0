/*
 * Builds JDOM request elements for rename, move, remove, download and assemble operations, and
 * turns them into XML text. Every builder starts with the caller's token, scrip and user id from a
 * TokenInfo, then adds the operation's own children in a fixed order. XmlToString serializes the
 * finished tree recursively. Display names travel as Base64 of their UTF-8 bytes, through
 * encodeDisplay and decodeDisplay.
 */
package net.obmevia.api.util;

import com.zallenor.utils.codec.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.obmevia.api.util.modal.TokenInfo;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class DirUtils {

    /**
     * Every Java platform must support UTF-8, so the fallback of returning the input unchanged is
     * not reached in practice.
     */
    public static String decodeDisplay(String encoded) {
        try {
            return decodeDisplay(encoded, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return encoded;
        }
    }
    
    /**
     * Decodes with decodeFast and builds the text in the given charset; an unknown charset name
     * throws.
     */
    public static String decodeDisplay(String encoded, String charset) throws UnsupportedEncodingException {
        return new String(Base64.decodeFast(encoded), charset);
    }
	
	public static String encodeDisplay(String display) {	    
        try {
            return encodeDisplay(display, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return display;
        }
	}
	
    public static String encodeDisplay(String display, String charset) throws UnsupportedEncodingException {
        return Base64.encodeToString(display.getBytes(charset));
    }
    
	/**
	 * Create a XML Dom<br>
	 * for rename request<br>
	 * 
	 * @param newDisplay new display name
	 * 
	 */
	public static Element createRenameRequestXML(TokenInfo token, long id, String newDisplay) {
		// String.valueOf turns a null display into the text null, which is then Base64-encoded
		// like any other name.
		Element reqxml = new Element("rename");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("id").setText(String.valueOf(id)));
		reqxml.addContent(new Element("display").setText(encodeDisplay(String.valueOf(newDisplay))));

		return reqxml;
	}

	/**
	 * Create a XML Dom<br>
	 * for move request<br>
	 */
	public static Element createMoveRequestXML(TokenInfo token, long id, long parentid) {
		Element reqxml = new Element("move");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("id").setText(String.valueOf(id)));
		reqxml.addContent(new Element("parent").setText(String.valueOf(parentid)));

		return reqxml;
	}

	/**
	 * Create a XML Dom<br>
	 * for remove request<br>
	 */
	public static Element createRemoveRequestXML(TokenInfo token, long id) {
		Element reqxml = new Element("remove");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("id").setText(String.valueOf(id)));

		return reqxml;
	}

	/**
	 * Create a XML Dom<br>
	 * for create request of download trunk<br>
	 */
	public static Element createTrunkRequestXML(TokenInfo token, long fileid, int trunkNumber) {
		Element reqxml = new Element("download");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("fileid").setText(String.valueOf(fileid)));
		// Trunk numbers of 1 or less all produce the same request, with no trunk element.
		if (trunkNumber > 1) {
			reqxml.addContent(new Element("trunk").setText(String.valueOf(trunkNumber)));
		}

		return reqxml;
	}

	/**
	 * Create a XML Dom<br>
	 * for create request of download buffer<br>
	 */
	public static Element createBufferRequestXML(TokenInfo token, long fileid, long offset, long length) {
		Element reqxml = new Element("download");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("fileid").setText(String.valueOf(fileid)));
		// blen comes before boff, the reverse of the parameter order; XmlToString keeps this child
		// order.
		reqxml.addContent(new Element("blen").setText(String.valueOf(length)));
		reqxml.addContent(new Element("boff").setText(String.valueOf(offset)));

		return reqxml;
	}

	/**
	 * Create a XML Dom<br>
	 * for create request of download buffer<br>
	 */
	public static Element createBufferRequestXML(TokenInfo token, long fileid, long offset, long length, String transid) {
		// Delegates with an empty computer sequence, so the computerseq element is still sent,
		// just empty.
		return createBufferRequestXML(token, fileid, offset, length, transid, "");
	}
	public static Element createBufferRequestXML(TokenInfo token, long fileid, long offset, long length, String transid, String computerSeq) {
		Element reqxml = new Element("download");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("fileid").setText(String.valueOf(fileid)));
		reqxml.addContent(new Element("blen").setText(String.valueOf(length)));
		reqxml.addContent(new Element("boff").setText(String.valueOf(offset)));
		reqxml.addContent(new Element("computerseq").setText(computerSeq));
		reqxml.addContent(new Element("transid").setText(transid));
		
		return reqxml;
	}

	public static Element createAssembleFileRequestXML(TokenInfo token, long fileid, String version) {
		// Delegates with an empty computer sequence, so the computerseq element is still present,
		// but empty.
		return createAssembleFileRequestXML(token, fileid, version, "");
	}

	public static Element createAssembleFileRequestXML(TokenInfo token, long fileid, String version, String computerSeq) {
		Element reqxml = new Element("assemblebackupfile");
		reqxml.addContent(new Element("token").setText(token.getToken()));
		reqxml.addContent(new Element("scrip").setText(token.getScrip()));
		reqxml.addContent(new Element("userid").setText(token.getUser()));
		reqxml.addContent(new Element("fileid").setText(String.valueOf(fileid)));
		reqxml.addContent(new Element("computerseq").setText(computerSeq));
		reqxml.addContent(new Element("version").setText(version));
		
		return reqxml;
	}
	
	/**
	 * change XMLElement to String
	 */
	@SuppressWarnings("unchecked")
	public static String XmlToString(Element xml) {
		// A null element becomes an empty string rather than an exception.
		if (xml == null)
			return "";

		StringBuilder xmlStr = new StringBuilder();
		xmlStr.append("<");
		xmlStr.append(xml.getName());
		xmlStr.append(">");
		// Recursive: an element with child elements writes only those children and drops its own
		// text, while a leaf writes its escaped text. Attributes and an XML declaration are never
		// written. For example, a remove request gives
		// <remove><token>t</token>...<id>5</id></remove>.
		Iterator<Element> items = xml.getChildren().iterator();
		if (items.hasNext()) {
			while (items.hasNext()) {
				Element el = items.next();
				xmlStr.append(XmlToString(el));
			}
		} else {
			// Escaping turns characters such as < and & into entities, so a leaf's text cannot
			// break the surrounding markup.
			xmlStr.append(new XMLOutputter().escapeElementEntities(xml.getText()));
		}

		xmlStr.append("</");
		xmlStr.append(xml.getName());
		xmlStr.append(">");
		return xmlStr.toString();
	}

}
