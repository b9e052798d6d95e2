/*
 * Manual harness that starts the web service under Robolectric and keeps it answering real HTTP
 * for a set time, printing every broadcast the servlets send. It registers a receiver for the five
 * action names before the service starts, so no early broadcast is missed. It then sleeps in short
 * steps while draining the main looper so that queued broadcasts reach the receiver. At the end it
 * destroys the service to free the port.
 */
package com.talletia.modp.flashtransfer.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts WebService in Robolectric, the Android host here, and serves for -Dserve.seconds
 * (default 60), printing each broadcast the servlets send. Optional: -Dserve.debug=true and
 * -Dserve.logSaveDir=DIR/ become the service's "debug" and "logSaveDir" extras.
 * Run: mvn -B -q test -Dtest=RunWebService -Dserve.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class RunWebService {
    /**
     * Each suffix is joined to the shared action prefix below, the same prefix the test class uses
     * when looking up broadcasts.
     */
    private static final String[] ACTIONS = {
        "USER_INFO", "APP_INFO", "APP_INSTALL", "APP_SEND_RESULT", "CUSTOM_INFORMATION"
    };

    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The log writer skips writing unless external storage reports mounted, as the test class
        // checks, so it is set here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.talletia.modp.flashtransfer.receiver.action." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    // Each line lists one extra, for example "message = hi there" after a post to
                    // /custominfo.
                    line.append("\n  ").append(key).append(" = ").append(extras.get(key));
                }
                System.out.println(line);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(app, WebService.class);
        // An unset property yields null, so the extra is null: logging stays off and the service
        // uses its default log folder.
        intent.putExtra("debug", System.getProperty("serve.debug"));
        intent.putExtra("logSaveDir", System.getProperty("serve.logSaveDir"));
        ServiceController<WebService> service =
                Robolectric.buildService(WebService.class, intent).create().startCommand(0, 1);

        // Long.getLong returns the default 60 when the property is absent or not a number.
        long seconds = Long.getLong("serve.seconds", 60);
        System.out.println("serving on port " + WebService.PORT + " for " + seconds + " s");
        // For 120 seconds the loop ends 120000 ms after this point.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // Broadcasts sent from server threads wait on the paused main looper; idling it every
            // 200 ms delivers them, so each print lags its request by roughly that long.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroy stops Jetty, so the port is free for the next run.
        service.destroy();
    }
}
