/*
 * Relays the raw body of a GET or POST as an app-info broadcast inside the app, after logging it
 * when debug is on. The body is not parsed, and the response is left empty. The debug, logSaveDir
 * and androidContext fields come from BaseServlet.
 */
package com.talletia.modp.flashtransfer.server.servlet;

import android.content.Intent;

import com.talletia.modp.flashtransfer.server.WebLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppinfoServlet extends BaseServlet {
    private static final long serialVersionUID = -3605502637756336713L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String sdata = "";
        // This sets the response encoding, not the request's, and nothing is written to the
        // response. The body is decoded with the platform default charset.
        resp.setCharacterEncoding("UTF-8");
        BufferedInputStream bIn = null;
        try {
            bIn = new BufferedInputStream(req.getInputStream());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n = 0;
            // read returns -1 only at end of stream. An empty body yields an empty message string.
            while ((n = bIn.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            sdata = bytes.toString();
            WebLog.write("AppinfoServlet Application information: " + sdata, debug,
                    logSaveDir);

            Intent i = new Intent("com.talletia.modp.flashtransfer.receiver.action.APP_INFO");
            i.putExtra("message", sdata);
            // The broadcast goes out only if reading and logging did not throw.
            androidContext.sendBroadcast(i);
        } finally {
            if (bIn != null) {
                bIn.close();
            }
        }
    }
}
