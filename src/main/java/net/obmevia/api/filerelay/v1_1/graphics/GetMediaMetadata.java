/*
 * Servlet that answers media metadata requests by handing every HTTP method to a
 * ReceiveMediaMetadata handler, after binding the thread-local logger to a per-request log UUID.
 * An APIException is not rethrown: its return code goes into the X-Omni-Status header, it is
 * logged, and it is stored as the key.apiexception request attribute.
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

public class GetMediaMetadata extends HttpServlet {
	
	private static Logger log = Logger.getLogger(GetMediaMetadata.class);

	@Override
	protected final void service(final HttpServletRequest req,
			final HttpServletResponse rsp) throws ServletException, IOException {
		String uuid = APIUtils.getLogUUID(req);
		ThreadLocalLogger.getInstance().init(log, uuid);
		try {
			BaseOperateCompanion getMediaMetadata = new ReceiveMediaMetadata();
			getMediaMetadata.process(req, rsp, getServletContext());

		} catch (APIException e) {
			rsp.setHeader("X-Omni-Status", e.getReturnCode().toString());
			ThreadLocalLogger.getInstance().error(e.getMessage(), e);
			req.setAttribute("key.apiexception", e);
		}
	}
}
