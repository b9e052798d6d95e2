/*
 * Hosts an embedded Jetty server on a fixed port inside an Android service, so that HTTP posts
 * from another phone reach five servlets. The first start command builds a servlet context and
 * starts the server. That context carries the application Context, the debug flag and the log
 * folder, and maps each path to its servlet. Destroy stops the server and clears it. While a
 * server exists, later start commands are ignored, so the extras of the first Intent hold until
 * the service is destroyed.
 */
package com.talletia.modp.flashtransfer.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talletia.modp.flashtransfer.server.servlet.AppInstallInfoServlet;
import com.talletia.modp.flashtransfer.server.servlet.AppTransferResultServlet;
import com.talletia.modp.flashtransfer.server.servlet.AppinfoServlet;
import com.talletia.modp.flashtransfer.server.servlet.CustomInfoServlet;
import com.talletia.modp.flashtransfer.server.servlet.UserinfoServlet;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the embedded HTTP server that a peer phone posts to, from start until destroy.
 * Optional string extras of the starting Intent: "debug" ("true" turns the log on) and
 * "logSaveDir" (the log folder, ending in "/"; by default "log/" in the external files folder).
 */
public class WebService extends Service {
    /**
     * Clients, including the tests, connect to this number, so changing it moves every caller.
     */
    public static final int PORT = 8888;
    private static final String TAG = "WebService";

    /**
     * A null value means no server has been built. It is set in onStartCommand and cleared in
     * onDestroy, which keeps a second start from opening the port twice.
     */
    private Server server;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeat start commands fall through untouched, so new debug or logSaveDir extras take
        // effect only after destroy.
        if (server == null) {
            String debug = intent.getStringExtra("debug");
            String logSaveDir = intent.getStringExtra("logSaveDir");
            if (logSaveDir == null) {
                // The trailing slash gives the same form as a folder passed in the extra, for
                // example a path ending in "files/log/".
                logSaveDir = new File(getExternalFilesDir(null), "log").getPath() + "/";
            }

            ServletContextHandler handler = new ServletContextHandler();
            // The application Context is stored rather than the service, so servlets never hold
            // the service itself.
            handler.setAttribute("androidContext", getApplicationContext());
            handler.setInitParameter("debug", debug);
            handler.setInitParameter("logSaveDir", logSaveDir);
            handler.addServlet(UserinfoServlet.class, "/userinfo");
            handler.addServlet(AppinfoServlet.class, "/appinfo");
            handler.addServlet(AppInstallInfoServlet.class, "/appinstallinfo");
            handler.addServlet(AppTransferResultServlet.class, "/apptransferresult");
            handler.addServlet(CustomInfoServlet.class, "/custominfo");

            // If start throws, the error is only logged and the field stays set, so later start
            // commands do not retry until destroy.
            server = new Server(PORT);
            server.setHandler(handler);
            try {
                server.start();
            } catch (Exception e) {
                Log.e(TAG, "cannot start the server on port " + PORT, e);
            }
        }
        // The Intent is read without a null check. With this return value the system does not
        // restart a killed service with a null Intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                Log.e(TAG, "cannot stop the server", e);
            }
            // Clearing the field lets the next start command build and bind a fresh server.
            server = null;
        }
        super.onDestroy();
    }
}
