/*
 * Relays the raw body of a GET or POST as a custom-information broadcast inside the app, logging
 * it before and after the intent is built. The content is neither parsed nor checked, and the
 * response stays empty. Its debug, logSaveDir and androidContext fields are inherited from
 * BaseServlet.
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

public class CustomInfoServlet extends BaseServlet
{
    private static final long serialVersionUID = -3649290251571686220L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String userInformation = "";
        // This applies to parameters only. The byte-to-text step below uses the platform default
        // charset.
        request.setCharacterEncoding("UTF-8");
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(request.getInputStream());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Loops until read reports end of stream, buffering the entire body in memory.
            while (true) {
                int count = in.read(buf);
                if (count == -1) {
                    break;
                }
                bytes.write(buf, 0, count);
            }
            userInformation = bytes.toString();
            WebLog.write("CustomInfoServlet  information: " + userInformation, debug, logSaveDir);


            Intent i = new Intent("com.talletia.modp.flashtransfer.receiver.action.CUSTOM_INFORMATION");
            i.putExtra("message", userInformation);
            WebLog.write("CustomInfoServlet send result information is " + userInformation, debug, logSaveDir);
            // Receivers get the body only through the "message" extra.
            androidContext.sendBroadcast(i);

        } finally {
            // The finally block closes the input even if the broadcast throws.
            if (in != null) {
                in.close();
            }
        }
    }

}
