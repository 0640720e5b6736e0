/*
 * A servlet filter that passes a request on only when its remote address lies within one of the
 * trusted-site entries from FileRelayAPIConfig. Any other request is answered with 403, and an
 * APIException is stored under the "key.apiexception" request attribute.
 */
package net.obmevia.api;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.TransUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LockIpFilter implements Filter {
	private static Logger log = Logger.getLogger(LockIpFilter.class);

	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		HttpServletResponse rsp = (HttpServletResponse) response;
		HttpServletRequest req = (HttpServletRequest) request;
		int flag = 0;
		long startip;
		long endip;
		long remoip;
		long tempip;
		String[] ary = null;
		// The address is converted to a number, so each entry can be matched by a numeric range
		// comparison.
		remoip = TransUtils.Ip2long(request.getRemoteAddr());

		for (String m : FileRelayAPIConfig.TRUSTEDSITE_IP) {
			// an entry is either a single IP or a "start-end" range; one that does not parse is skipped
			if (m.indexOf("-") > -1) {
				// Only the first two parts are used. Ip2long returning -1 marks a part that did
				// not parse.
				ary = m.split("-", -1);
				startip = TransUtils.Ip2long(ary[0]);
				endip = TransUtils.Ip2long(ary[1]);
				if (startip == -1 || endip == -1) {
					log.error("the setting of <trustedsite> inside apiconfig.xml is wrong");
					continue;
				}
			} else {
				startip = TransUtils.Ip2long(m);
				endip = startip;
				if (startip == -1) {
					log.error("the setting of <trustedsite> inside apiconfig.xml is wrong");
					continue;
				}
			}
			// Swaps the ends, so an entry written as "end-start" still matches.
			if (startip > endip) {
				tempip = endip;
				endip = startip;
				startip = tempip;
			}
			// Both ends are inclusive; a single-IP entry matches only an equal address.
			if ((remoip <= endip) && (remoip >= startip)) {
				flag = 1;
				break;
			}
		}
		// The flag stays 0 when the list is empty or no entry matched. The stored exception
		// carries code 502, while the HTTP status sent is 403.
		if (flag != 1) {
			log.error("Exception:RemoteIP("+request.getRemoteAddr()+") not in trusted list");
			req.setAttribute("key.apiexception", new APIException(502,"Exception:RemoteIP("+request.getRemoteAddr()+") not in trusted list"));
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN,"Exception:RemoteIP("+request.getRemoteAddr()+") not in trusted list");
		} else {
			chain.doFilter(request, response);
		}
	}
}
