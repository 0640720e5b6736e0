/*
 * Converts a file on disk to plain text written to a caller's stream. The shorter doParsing
 * overloads funnel into the four-argument one, which uses the class logger when none is given and
 * an empty prefix when no uuid is given. It first sniffs the media type with isTextPlainDoc. Plain
 * text is byte-copied unchanged; anything else is parsed by Tika's auto-detecting parser, and the
 * extracted text is written out as UTF-8. Every failure surfaces as an APIException with a numeric
 * code.
 */
package net.obmevia.api.companion.factory;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.WriteOutContentHandler;

public class ContentForText {

    private static Logger logger = Logger.getLogger(ContentForText.class);

    /**
     * doParsing
     * 
     * @param fileLocation
     *            String
     * @return boolean
     * @throws APIException
     */
    public static boolean doParsing(String fileLocation, OutputStream out)
            throws APIException {
        return doParsing(fileLocation, out, null, "");
    }

    public static boolean doParsing(String fileLocation, OutputStream out,
            Logger log) throws APIException {
        return doParsing(fileLocation, out, log, "");
    }

    /**
     * The uuid is prepended verbatim to each log message, so callers supply their own separator.
     * The method returns true on success; every failure is thrown, never reported as false.
     */
    public static boolean doParsing(String fileLocation, OutputStream out,
            Logger log, String uuid) throws APIException {
        if (log == null) {
            log = logger;
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(fileLocation);
            // BufferedInputStream supports mark/reset, which the Tika detector uses to peek at the
            // head of the file and rewind. Because of that, the copy or parse that follows still
            // starts at the first byte.
            bis = new BufferedInputStream(fis);
            // plain text is copied as is, everything else goes through Tika
            if (isTextPlainDoc(bis)) {
                try {
                    // Copy failures are turned into code 999 here, not the 220 the outer
                    // IOException handler gives. This branch only flushes out, so the caller's
                    // stream stays open.
                    long size = IOUtils.copyIO(bis, out);
                    log.debug("Copy Size:" + size);
                    out.flush();
                } catch (IOException ie) {
                    log.trace(uuid + "Data copy error:" + ie.getMessage());
                    throw new APIException(999,
                            ie.getMessage());
                }
            } else {
                log.trace(uuid + "Parsing file content to text");
                Parser parser = new AutoDetectParser();
                Metadata metadata = new Metadata();

                // Closing this writer also closes out, unlike the plain-text branch. The extracted
                // text is always encoded as UTF-8, whatever the source encoding.
                OutputStreamWriter txtout = new OutputStreamWriter(out,"utf-8");
                parser.parse(bis, new WriteOutContentHandler(txtout), metadata,
                        new ParseContext());
                txtout.flush();
                txtout.close();

                log.trace(uuid + "Metadata:" + metadata);
                log.info(uuid + "Pared file content to text OK");
            }

            return true;
        } catch (IOException e) {
            // IOException, including a missing file, maps to 220; TikaException maps to 227;
            // anything else maps to 999.
            log.trace(uuid + "Parsing file content to text error:"
                    + e.getMessage());
            throw new APIException(220, e.getMessage(),
                    e);
        } catch (TikaException e) {
            log.trace(uuid + "Parsing file content to text error:"
                    + e.getMessage());
            throw new APIException(227, e.getMessage(),
                    e);
        } catch (Exception e) {
            log.trace(uuid + "Parsing file content to text error:"
                    + e.getMessage());
            throw new APIException(999, e.getMessage(), e);
        } finally {
            // When the FileInputStream constructor failed, fis is null and there is nothing to
            // close. Closing bis already closes fis underneath. Close failures are only traced, so
            // they never replace the return value or the exception in flight.
            if (fis != null) {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    fis.close();
                } catch (IOException e) {
                    log.trace(uuid + "Closing file handling error:"
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * isTextPlainDoc
     * 
     * @return boolean
     */
    protected static boolean isTextPlainDoc(InputStream is) throws IOException {
        // Builds a parser only to borrow its detector. The comparison is exact against the whole
        // type string, so text/html, or any type string carrying parameters, counts as not plain.
        // A null detector or a null type also yields false.
        boolean bRet = false;
        AutoDetectParser parser = new AutoDetectParser();
        Detector dt = parser.getDetector();
        if (dt != null) {
            MediaType mt = dt.detect(is, new Metadata());
            if (mt != null) {
                bRet = mt.toString().equals("text/plain");
            }
        }
        return bRet;
    }

}
