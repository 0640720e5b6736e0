/*
 * Servlet context listener that prepares shared services at startup and stops them at shutdown.
 * contextInitialized runs in a fixed order: the MIME mapping and cross-domain list; the logging
 * root and log4j; the connection pool; the API key; program keys; the optional DB cache with its
 * periodic refresh; privileged IP ranges; the event proxy; and the resource manager. Most failures
 * abort startup by throwing RuntimeException. contextDestroyed stops the refresh thread and shuts
 * down the pool.
 */
package net.obmevia.api;

import com.brireria.bo.factory.ResourceManagerFactory;
import com.brireria.cloud.pearl.EventProxy;
import com.brireria.utils.proxool.ProxoolJAXPConfigurator;
import com.zallenor.dao.omnistore.WebRelayDAOUtils;
import com.zallenor.http.api.APIKey;
import com.zallenor.utils.ConfigUtils;
import com.zallenor.utils.InetRange;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.obmevia.dao.omnistore.SyncProgkeyDAO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;

public class ContextListener implements ServletContextListener {
	private static Logger logger = Logger.getLogger(ContextListener.class);
	/**
	 * A single static thread runs the periodic cache reload; shutdownNow in contextDestroyed stops
	 * it.
	 */
	private final static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		executor.shutdownNow();
		ProxoolFacade.shutdown();
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ExtMimetypeMappingMgr.getInstance().init(
				FileRelayAPIConfig.EXT_MIMETYPE_MAPPING_PATH);
		sce.getServletContext().setAttribute("environment.crossdomain.domain",
				FileRelayAPIConfig.conf.getList("environment.crossdomain.domain"));

		// service.logging.root defaults to log, and a non-empty service_logging_root config value
		// overrides both the default and any preset value; both steps happen before log4j is
		// configured.
		if (StringUtils.isBlank(System.getProperty("service.logging.root"))) {
			System.setProperty("service.logging.root", "log");
		}
		
		if (null != FileRelayAPIConfig.conf.getString("service_logging_root") && !FileRelayAPIConfig.conf.getString("service_logging_root").isEmpty()) {
			System.setProperty("service.logging.root", FileRelayAPIConfig.conf.getString("service_logging_root"));
		}
		DOMConfigurator.configure(FileRelayAPIConfig.conf.getString("log4j"));

		try {
			ProxoolJAXPConfigurator.configure(FileRelayAPIConfig.PROXOOL, false);
		} catch (ProxoolException e) {
			logger.fatal("FAILED to config proxool.", e);
			Throwable cause = e.getCause();
			// A duplicate pool error, recognized by its cause's message, is only warned about and
			// startup continues; any other proxool error aborts startup.
			if (cause == null || cause.getMessage() == null || !cause.getMessage().contains("duplicate pool")) {
				throw new RuntimeException(e);
			} else {
				logger.warn("duplicate pool:" + cause.getMessage());
			}
		}
		try {
			logger.trace("start load api key for user:" + SystemUtils.USER_NAME);
			APIKey key = APIKey.load(FileRelayAPIConfig.conf.getString("apikey"), "Administrators");
			sce.getServletContext().setAttribute(APIKey.class.getName(), key);
			logger.trace("start load api key");
		} catch (Exception e) {
			logger.fatal("FAILED load api key.", e);
			throw new RuntimeException(e);
		}
		try {
			// Runs whatever the enableCache setting is, so program keys are loaded even when the
			// cache is disabled.
			SyncProgkeyDAO.getInstance().cacheAll(false);
		} catch (SQLException e) {
			logger.warn("FAILED to load SyncProgkey.", e);
			throw new RuntimeException(e);
		}

		logger.debug("contextInitialized loading cache...");
		// enableCache defaults to true when the property is absent.
		if (ConfigUtils.getSystemProperties().getBoolean("com.brireria.cloud.server.enableCache", true)) {
			logger.info("cache enabled.");
			try {
				WebRelayDAOUtils.loadCache();
			} catch (Exception e) {
				logger.error("FAILED to load DB cache.", e);
				throw new RuntimeException(e);
			}
			// With an initial delay of 0, the first scheduled reload follows right after the load
			// above. Inside the task, failures are only logged, because an exception escaping a
			// scheduled task cancels all its later runs.
			executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					logger.debug("loading cache...");
					try {
						WebRelayDAOUtils.loadCache();
					} catch (Exception e) {
						logger.error("FAILED to load DB cache.", e);
					}
					try {
						SyncProgkeyDAO.getInstance().cacheAll(false);
					} catch (SQLException e) {
						logger.warn("FAILED to load SyncProgkey.", e);
					}
				}
			}, 0, FileRelayAPIConfig.CACHE_INTERVAL, TimeUnit.MILLISECONDS);
		} else {
			logger.info("cache disable.");
		}

		List<String> list = FileRelayAPIConfig.PRIVILEGEDBANDWIDTHSITE_IP;
		// IP ranges are registered only when the configured list is non-empty.
		if (list != null && list.size() != 0) {
			InetRange inetRange = InetRange.getInetRange("privilegedbandwidthsite.host");
			for (String iprange : list) {
				inetRange.addIPRange(iprange);
			}
		}

		EventProxy.init(FileRelayAPIConfig.PEARL_EVENTSYSTEM_URI, FileRelayAPIConfig.PEARL_EVENTSYSTEM_FILTER, null);

		// Setup Resource Manager
		try {
			logger.info("ResourceManagerFactory.init()");
			ResourceManagerFactory.getInstance()
			        .init(new String[] { FileRelayAPIConfig.PROXOOL });
			logger.info("ResourceManagerFactory.init() done");
		} catch (Exception e) {
			throw new RuntimeException("ResourceManagerFactory.init() error.", e);
		}
	}

}
