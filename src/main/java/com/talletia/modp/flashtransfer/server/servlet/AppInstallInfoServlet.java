/*
 * Reads the raw request body and logs it. It then broadcasts the body inside the app as an
 * app-install notice, adding the app name and post time when the body is JSON carrying both keys.
 * GET is handled the same as POST. The debug, logSaveDir and androidContext fields are inherited
 * from BaseServlet. Nothing is written to the response body.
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

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallInfoServlet extends BaseServlet
{
    private static final long serialVersionUID = -4952956972258435766L;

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
        String appName = "";
        // This affects parameter decoding only. The body below is turned into text by
        // ByteArrayOutputStream.toString, which uses the platform default charset.
        request.setCharacterEncoding("UTF-8");
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(request.getInputStream());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads until end of stream, so the whole body is held in memory before it is logged
            // or broadcast.
            while (true) {
                int count = in.read(buf);
                if (count == -1) {
                    break;
                }
                bytes.write(buf, 0, count);
            }
            userInformation = bytes.toString();
            WebLog.write("UserinfoServlet User information: " + userInformation, debug, logSaveDir);

            Intent i = new Intent("com.talletia.modp.flashtransfer.receiver.action.APP_INSTALL");
            i.putExtra("message", userInformation);
            // If the body is not JSON, or a key is missing, the exception is swallowed. If
            // "appName" exists but "postTime" does not, the intent keeps appName and has no time.
            // In every case the raw body still goes out in "message".
            try {
                JSONObject adata = new JSONObject(userInformation);
                appName = adata.getString("appName");
                i.putExtra("appName", appName);
                i.putExtra("time", adata.getString("postTime"));
            }catch (JSONException e) {
            }

            // Logs an empty name when parsing failed before appName was read.
            WebLog.write("get app install information  appName is " + appName, debug, logSaveDir);
            // Sent whether or not the JSON parse succeeded.
            androidContext.sendBroadcast(i);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
