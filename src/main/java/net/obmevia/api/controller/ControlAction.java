/*
 * Runs every request through a fixed three-step flow that subclasses implement: initPage, then
 * checkParas, then start, but only when checkParas returned true. An APIException from any step is
 * logged through the thread-local logger with its error code prepended to the message. It is then
 * stored on the request under key.apiexception instead of propagating. Other exception types are
 * not caught here. The base writes nothing to the response, so an error reply has to come from
 * code that reads that attribute.
 */
package net.obmevia.api.controller;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Description: 一個可以處理API單元流程的基本類別,主要是透過override initPage,checkParas,start等方法來作商業邏輯的控制.
 * </p>
 */
public abstract class ControlAction extends HttpServlet {

    private static Logger logger = Logger.getLogger(ControlAction.class);

    /**
     * service
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // The outer catch covers initPage and checkParas. The inner catch covers start, so a
        // failure there is recorded the same way without reaching the outer handler.
        try {
            initPage(request, response);

            if (checkParas(request, response)) {

                try {
                    // The String that start returns is discarded.
                    start(request, response);
                } catch (APIException e) {
                    ThreadLocalLogger.getInstance().error(
                            e.getErrorCode() + e.getMessage(), e);
                    request.setAttribute("key.apiexception", e);
                }
            }
        } catch (APIException e) {
            ThreadLocalLogger.getInstance().error(
                    e.getErrorCode() + e.getMessage(), e);
            request.setAttribute("key.apiexception", e);
        }
    }

    /**
     * initPage
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws APIException
     *             APIException
     */
    protected abstract void initPage(HttpServletRequest request,
            HttpServletResponse response) throws APIException;

    /**
     * checkParas
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws APIException
     *             APIException
     * @return boolean
     */
    protected abstract boolean checkParas(HttpServletRequest request,
            HttpServletResponse response) throws APIException;

    /**
     * start
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @throws APIException
     *             APIException
     * @return String
     */
    protected abstract String start(HttpServletRequest request,
            HttpServletResponse response) throws APIException;

}
