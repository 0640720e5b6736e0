/*
 * Converts a file on disk to HTML or XML markup written to a caller's stream. doParsingHTML and
 * doParsingXML only choose the serializer output method and delegate to doParsing. doParsing runs
 * Tika's auto-detecting parser and feeds its SAX events into the transformer handler from
 * getContentHandler, which serializes them into a UTF-8 writer over out. Errors surface as
 * APIException: 220 for I/O, 227 for Tika and 999 for anything else.
 */
package net.obmevia.api.companion.factory;

import com.zallenor.http.api.APIException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;

public class ContentForXHTML {

    /**
     * doParsingHTML
     * 
     * @param fileLocation
     *            String
     * @return boolean
     * @throws APIException
     */
    public static boolean doParsingHTML(String fileLocation, OutputStream out,
            Logger log, String uuid) throws APIException {
        return doParsing(fileLocation, out, "html", log, uuid);
    }

    /**
     * doParsingXML
     * 
     * @param fileLocation
     *            String
     * @return boolean
     * @throws APIException
     */
    public static boolean doParsingXML(String fileLocation, OutputStream out,
            Logger log, String uuid) throws APIException {
        return doParsing(fileLocation, out, "xml", log, uuid);
    }

    /**
     * The logger is used without a null check, so callers must pass one. outputMethod is
     * upper-cased for log text only; the lower-case value goes to the transformer. On success,
     * closing xmlout also closes out.
     */
    public static boolean doParsing(String fileLocation, OutputStream out,
            String outputMethod, Logger log, String uuid) throws APIException {
        try {
            log.trace(uuid + "Parsing file content to " + outputMethod.toUpperCase());
            Parser parser = new AutoDetectParser();
            Metadata metadata = new Metadata();
            OutputStreamWriter xmlout = new OutputStreamWriter(out,"utf-8");
            FileInputStream in = new FileInputStream(fileLocation);
            // The inner finally closes the file even when parsing throws, before the outer
            // handlers translate the exception into an APIException.
            try {
                parser.parse(in, getContentHandler(xmlout, outputMethod), metadata,
                        new ParseContext());
            } finally {
                in.close();
            }
            xmlout.flush();
            xmlout.close();
            log.trace(uuid + "Metadata:" + metadata);
            log.info(uuid + "Pared file content to " + outputMethod.toUpperCase()
                    + " OK");
            return true;
        } catch (IOException e) {
            log.trace(uuid + "Parsing file content to HTML", e);
            throw new APIException(220, e);
        } catch (TikaException e) {
            log.trace(uuid + "Parsing file content to " + outputMethod.toUpperCase(),
                    e);
            throw new APIException(227, e);
        } catch (Exception e) {
            log.trace(uuid + "Parsing file content to " + outputMethod.toUpperCase(),
                    e);
            throw new APIException(999, e);
        }
    }

    // serializes the SAX events with the given output method ("html" or "xml")
    protected static ContentHandler getContentHandler(Writer out,
            String outputMethod) throws TransformerConfigurationException {
        // The cast requires the platform TransformerFactory to support SAX. newTransformerHandler
        // with no stylesheet is an identity transform, so the output is Tika's XHTML events
        // re-serialized as they arrive.
        SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory
                .newInstance();
        TransformerHandler handler = factory.newTransformerHandler();
        // With html the serializer emits HTML syntax; with xml it emits well-formed XML.
        handler.getTransformer().setOutputProperty(OutputKeys.METHOD, outputMethod);
        // The result must be set before the handler receives its first SAX event, which is why it
        // is attached here, before the handler is handed to the parser.
        handler.setResult(new StreamResult(out));
        return handler;
    }

}
