/*
 * Base for the servlets: init copies the Android Context attribute and the debug and logSaveDir
 * init parameters that WebService places on the servlet context into fields subclasses read.
 */
package com.talletia.modp.flashtransfer.server.servlet;

import android.content.Context;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public abstract class BaseServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected Context androidContext;
    protected String debug;
    protected String logSaveDir;

    @Override
    public void init() throws ServletException {
        ServletContext context = getServletContext();
        // The cast holds because WebService stores the application Context under this key.
        androidContext = (Context) context.getAttribute("androidContext");
        debug = context.getInitParameter("debug");
        logSaveDir = context.getInitParameter("logSaveDir");
    }
}
