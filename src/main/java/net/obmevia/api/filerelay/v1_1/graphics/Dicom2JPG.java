/*
 * Servlet entry point that tags the thread logger with the request's log ID and serves the request
 * by running ReceiveDicom2JPG through the shared companion flow.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * DICOM轉JPG服務
 */
public class Dicom2JPG extends HttpServlet {
	private static Logger log = Logger.getLogger(Dicom2JPG.class);

	protected final void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		String uuid = APIUtils.getLogUUID(req);
		// The logger must be set up before process runs, so its log lines carry this request's ID.
		ThreadLocalLogger.getInstance().init(log, uuid);

		try {
			BaseOperateCompanion getDiCom = new ReceiveDicom2JPG();
			getDiCom.process(req, rsp, this.getServletContext());

		} catch (APIException e) {
			// For failed checks, process has already sent the error status. Here the exception is
			// kept on the request instead of being rethrown.
			rsp.setHeader("X-Omni-Status", e.getReturnCode().toString());
			ThreadLocalLogger.getInstance().error(e.getMessage(), e);
			req.setAttribute("key.apiexception", e);
		}
	}
}
