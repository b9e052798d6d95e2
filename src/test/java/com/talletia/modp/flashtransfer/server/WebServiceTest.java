package com.talletia.modp.flashtransfer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * broadcast() appends a suffix such as "APP_INFO" to form the full action.
     */
    private static final String ACTION = "com.talletia.modp.flashtransfer.receiver.action.";

    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so log files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceController<WebService> service;
    /**
     * The path ends in "/" to match the form the service expects for logSaveDir.
     */
    private String logDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is reset to mounted before every test because one test switches storage to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logDir = tmp.getRoot().getPath() + "/log/";
    }

    @After
    public void tearDown() {
        // The field is null when a test never started the service or destroyed it itself, which
        // avoids a second destroy.
        if (service != null) {
            service.destroy();
        }
    }

    private void start(String debug) {
        Intent intent = new Intent(app, WebService.class);
        intent.putExtra("debug", debug);
        intent.putExtra("logSaveDir", logDir);
        // startCommand runs onStartCommand at once, and Jetty's start returns only once it is
        // listening, so requests can follow straight away.
        service = Robolectric.buildService(WebService.class, intent).create().startCommand(0, 1);
    }

    private static String post(String pathAndQuery, String body) throws IOException {
        URL url = new URL("http://127.0.0.1:" + WebService.PORT + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        // Closing the stream ends the request body before the response code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The status is checked first, so an error reply fails here with the code rather than as
        // an exception from getInputStream.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The reply is read to end of stream, so an empty reply gives "", which the offline
            // test relies on.
            in.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        }
    }

    private Intent broadcast(String action) {
        // The first recorded broadcast with a matching action wins, and earlier tests' broadcasts
        // are not in the list because each test gets a new application.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(i.getAction())) {
                return i;
            }
        }
        fail("no broadcast " + action);
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    // --- /userinfo

    @Test
    public void userinfoBroadcastsAndAnswersWithThisPhone() throws Exception {
        // commit writes synchronously, so the values are stored before the request reads them.
        app.getSharedPreferences("for_transfer", Context.MODE_PRIVATE).edit()
                .putString("nickname", "bob").putInt("userPicId", 7)
                .putString("clientType", "android").commit();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        start(null);

        JSONObject reply = new JSONObject(post("/userinfo?status=online", "{\"id\":1}"));

        Intent i = broadcast("USER_INFO");
        assertEquals("{\"id\":1}", i.getStringExtra("message"));
        assertEquals("online", i.getStringExtra("status"));
        assertEquals("bob", reply.getString("name"));
        assertEquals(7, reply.getInt("imageid"));
        assertEquals("android", reply.getString("clienttype"));
        assertEquals("356938035643809", reply.getString("imei"));
        assertEquals("460001234567890", reply.getString("imsi"));
        // These values depend on the host, so only their presence is checked.
        assertTrue(reply.has("ip") && reply.has("ua") && reply.has("mac"));
    }

    @Test
    public void userinfoRepliesWithDefaultsWhenNothingIsSet() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        start(null);

        JSONObject reply = new JSONObject(post("/userinfo?status=online", ""));

        assertEquals("alex", reply.getString("name"));
        assertEquals(0, reply.getInt("imageid"));
        assertEquals("unKnownType", reply.getString("clienttype"));
        // With no device id set, the expected imei is the Wi-Fi MAC with its colons removed:
        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
        assertEquals("aabbccddeeff", reply.getString("imei"));
        assertEquals("0", reply.getString("imsi"));
        assertEquals("aa:bb:cc:dd:ee:ff", reply.getString("mac"));
    }

    @Test
    public void userinfoOfflineBroadcastsButAnswersNothing() throws Exception {
        start(null);

        // The offline status still broadcasts but gets a 200 reply with an empty body.
        assertEquals("", post("/userinfo?status=offline", "bye"));

        Intent i = broadcast("USER_INFO");
        assertEquals("bye", i.getStringExtra("message"));
        assertEquals("offline", i.getStringExtra("status"));
    }

    // --- the other four servlets

    @Test
    public void appinfoBroadcastsTheBody() throws Exception {
        start(null);
        post("/appinfo", "[{\"pkg\":\"a.b\"}]");
        assertEquals("[{\"pkg\":\"a.b\"}]", broadcast("APP_INFO").getStringExtra("message"));
    }

    @Test
    public void appInstallInfoBroadcastsAppNameAndTime() throws Exception {
        start(null);
        String body = "{\"appName\":\"Notes\",\"postTime\":\"1700000000\"}";
        post("/appinstallinfo", body);

        Intent i = broadcast("APP_INSTALL");
        assertEquals(body, i.getStringExtra("message"));
        assertEquals("Notes", i.getStringExtra("appName"));
        assertEquals("1700000000", i.getStringExtra("time"));
    }

    @Test
    public void appInstallInfoWithoutJsonStillBroadcastsTheMessage() throws Exception {
        start(null);
        post("/appinstallinfo", "not json");

        Intent i = broadcast("APP_INSTALL");
        assertEquals("not json", i.getStringExtra("message"));
        // A body that is not JSON keeps the message extra but adds neither parsed field.
        assertFalse(i.hasExtra("appName"));
        assertFalse(i.hasExtra("time"));
    }

    @Test
    public void appTransferResultBroadcastsTheBody() throws Exception {
        start(null);
        post("/apptransferresult", "{\"result\":\"ok\"}");
        assertEquals("{\"result\":\"ok\"}", broadcast("APP_SEND_RESULT").getStringExtra("message"));
    }

    @Test
    public void customInfoBroadcastsTheBody() throws Exception {
        start(null);
        post("/custominfo", "hi there");
        assertEquals("hi there", broadcast("CUSTOM_INFORMATION").getStringExtra("message"));
    }

    // --- the service's life

    @Test
    public void destroyClosesThePort() throws Exception {
        start(null);
        post("/appinfo", "x");
        service.destroy();
        // Nulling the field stops tearDown from destroying the service a second time.
        service = null;
        try {
            post("/appinfo", "x");
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }

    // --- debug log

    @Test
    public void debugLogIsWrittenThroughARequest() throws Exception {
        start("true");
        post("/custominfo", "logged body");

        // The first log file carries index 1, and each line holds the servlet name, two spaces,
        // "information: " and the body.
        String log = Files.readString(new File(logDir, "FlashTransfer_SLog1.txt").toPath());
        assertTrue(log, log.contains("CustomInfoServlet  information: logged body"));
    }

    @Test
    public void webLogWritesNothingWhenOffOrUnmounted() {
        // Both "false" and null count as off, and removed storage blocks even "true", so the
        // folder is never created.
        WebLog.write("line", "false", logDir);
        WebLog.write("line", null, logDir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WebLog.write("line", "true", logDir);
        assertFalse(new File(logDir).exists());
    }

    @Test
    public void webLogMovesToTheNextFilePast20KiB() throws Exception {
        WebLog.write("first", "true", logDir);
        File first = new File(logDir, "FlashTransfer_SLog1.txt");
        // Appending 20 * 1024 + 1 = 20481 zero bytes pushes file 1 past the 20 KiB limit.
        Files.write(first.toPath(), new byte[20 * 1024 + 1], StandardOpenOption.APPEND);

        WebLog.write("second", "true", logDir);

        String next = Files.readString(new File(logDir, "FlashTransfer_SLog2.txt").toPath());
        // The next write lands in file 2, and its line ends with three spaces, the message and
        // CRLF.
        assertTrue(next.endsWith("   second\r\n"));
    }
}
