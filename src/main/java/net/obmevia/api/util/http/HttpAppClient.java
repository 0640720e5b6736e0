/*
 * Wraps a Commons HttpClient, configured once from FileRelayUtilConstant values, and posts each
 * request as XML with HTTP POST. Each instance owns its own HttpClient, including each one from
 * getInstance. sendRequest returns the body in an HttpAppResponse only for status 200.
 */
package net.obmevia.api.util.http;

import java.io.IOException;

import net.obmevia.api.FileRelayUtilConstant;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class HttpAppClient {
	private static Logger log = Logger.getLogger(HttpAppClient.class);

	private HttpClient client;

	/**
	 * Does not cache: every call builds and configures a fresh client.
	 */
	public static HttpAppClient getInstance() {
		return new HttpAppClient();
	}

	public HttpAppClient() {
		client = new HttpClient();
		setupClient();
	}

	/**
	 * Each timeout is set only when positive, and the charset only when non-null, so zero or null
	 * leaves the HttpClient default. The proxy is used only when there is a host and a positive
	 * port.
	 */
	private void setupClient() {
		if (FileRelayUtilConstant.http_socket_timeout > 0)
			client.getParams().setParameter("http.socket.timeout",
					FileRelayUtilConstant.http_socket_timeout);
		if (FileRelayUtilConstant.http_connection_timeout > 0)
			client.getParams().setParameter("http.connection.timeout",
					FileRelayUtilConstant.http_connection_timeout);
		if (FileRelayUtilConstant.http_connection_manager_timeout > 0)
			client.getParams().setParameter("http.connection-manager.timeout",
					FileRelayUtilConstant.http_connection_manager_timeout);
		if (FileRelayUtilConstant.http_protocol_content_charset != null)
			client.getParams().setParameter("http.protocol.content-charset",
					FileRelayUtilConstant.http_protocol_content_charset);

		if (FileRelayUtilConstant.http_proxy_host != null
				&& FileRelayUtilConstant.http_proxy_port > 0) {
			HostConfiguration config = new HostConfiguration();
			config.setProxy(FileRelayUtilConstant.http_proxy_host,
					FileRelayUtilConstant.http_proxy_port);
			client.setHostConfiguration(config);
		}
	}

	public HttpAppResponse sendRequest(HttpAppRequest req) throws IOException {
		PostMethod method = new PostMethod(req.getURL());
		method.addRequestHeader("Content-Type", "text/xml; charset=UTF-8");
		method.addRequestHeader("Cookie", "OMNISTORE_VER=1_0;");
		method.setRequestEntity(req.getRequestEntity());

		try {
			int ret = client.executeMethod(method);
			// Any status other than 200, including other 2xx codes, logs the body and throws
			// HttpException. The catch below logs it again with the URL and rethrows it.
			if (ret != 200) {
				log.error("ERROR OCCURED code:" + ret + " response:");
				log.error(method.getResponseBodyAsString());
				throw new HttpException("SEND REQUEST ERROR return code:" + ret);
			}
			// The body stream is handed over unread, so the caller reads it.
			HttpAppResponse rsp = new HttpAppResponse(method
					.getResponseBodyAsStream(), method.getResponseCharSet());
			return rsp;
		} catch (IOException e) {
			log.error("url:" + req.getURL() + " msg:" + e.getMessage(), e);
			throw e;
		}
	}
}
