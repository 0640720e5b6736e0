/*
 * A servlet filter that times each request around the rest of the chain and writes one line of
 * "api name,seconds" to a log kept per API name. Each API name's log4j logger, with its own
 * rolling file appender, is created on first use and cached as a servlet-context attribute. init
 * reads the file settings from filter parameters and falls back to defaults when they are absent.
 */
package net.obmevia.api;

import com.zallenor.utils.log.PeriodRollingFileAppander;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.filerelay.RequestParser;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class PerformanceLogFilter implements Filter {
	private ServletContext ctx;
	private String directory;
	private String datePattern;
	private String suffix;
	private String layout;
	private long period;

	@Override
	public void init(FilterConfig filterConfig)
		throws ServletException {
		ctx = filterConfig.getServletContext();
		// The default folder is built from the servlet context name.
		directory = readParameter(filterConfig, "directory","log/" + ctx.getServletContextName() + "/performance");
		datePattern = readParameter(filterConfig, "datePattern",".yyyyMMdd-HHmm");
		suffix = readParameter(filterConfig, "suffix",".plg");
		layout = readParameter(filterConfig, "layout","%d{yyyy/MM/dd HH:mm:ss},%m%n");
		try{
			// A period that does not parse falls back to 1.
			period = Long.parseLong(readParameter(filterConfig, "period","1"));
		}catch (Exception e) {
			e.printStackTrace();
			period = 1;
		}
	}

	private static String readParameter(FilterConfig filterConfig, String key, String default_value) {
		String value = filterConfig.getInitParameter(key);
		return (value==null)?default_value:value;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException, ServletException {
		// get start time
		long start = System.currentTimeMillis();
		// Does api processing
		chain.doFilter(request, response);
		// Nothing is logged when the chain throws, because this line is then never reached.
		long end = System.currentTimeMillis();
		HttpServletRequest hsq = (HttpServletRequest)request;
		String apiName = RequestParser.FetchAPIName(hsq.getRequestURI());
		StringBuilder sb = new StringBuilder(apiName);
		sb.append(',');
		// Elapsed time in seconds: 1500 ms gives 1.5.
		sb.append((end-start)/1000f);
		Logger log = (Logger)ctx.getAttribute("logger." + apiName);
		// The context attribute is checked again inside the lock, so two first requests for the
		// same name cannot both build an appender.
		if(log == null) synchronized (this) {
			// Only one request creates a name's logger; one that waited here takes it.
			log = (Logger)ctx.getAttribute("logger." + apiName);
			if(log == null) {
				String[] strs = apiName.split("/");
				// The file prefix is the last path segment: "a/b/c" gives "c". An apiName of "/"
				// splits into zero parts, which gives an empty prefix.
				String perfix = (strs.length>0)?strs[strs.length-1]:"";
				Appender app = new PeriodRollingFileAppander(directory, datePattern, perfix, suffix, period);
				app.setLayout(new PatternLayout(layout));
				log = Logger.getLogger(apiName);
				// Logger.getLogger returns the same logger for a name, so any appenders already
				// attached are cleared before this file appender is added.
				log.removeAllAppenders();
				log.setLevel(Level.INFO);
				log.addAppender(app);
				ctx.setAttribute("logger." + apiName, log);
			}
		}
		log.info(sb.toString());
	}
}
