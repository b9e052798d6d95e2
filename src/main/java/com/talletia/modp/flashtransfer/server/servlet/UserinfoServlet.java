/*
 * Handles a peer's user-info exchange. The posted body and the "status" parameter are broadcast
 * inside the app, and unless status is "offline" the servlet replies with a JSON description of
 * this device. The reply values come from helpers that read the "for_transfer" shared preferences
 * (nickname, picture id, client type), the telephony and Wi-Fi services (IMEI, IMSI, MAC), Build
 * (device string) and the network interfaces (IP). The broadcast is sent before the reply is
 * built, so receivers see the request even when building the reply fails.
 */
package com.talletia.modp.flashtransfer.server.servlet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talletia.modp.flashtransfer.server.WebLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoServlet extends BaseServlet {
    private static final long serialVersionUID = -6465315590738071743L;
    /**
     * The preferences file read by getNickname, getUserPicId and getClientType. The keys below
     * name its entries.
     */
    private static final String FILE_TRANSFER = "for_transfer";
    private static final String KEY_USER_PIC_ID = "userPicId";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_CLIENT_TYPE="clientType";
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        OutputStream out = null;
        // Read before the body. For a form-encoded POST, the servlet spec lets the container
        // consume the body while parsing parameters, which would leave the stream read below
        // empty. A missing status is null, and null is not "offline", so a reply is still sent.
        String status = req.getParameter("status");
        WebLog.write("UserinfoServlet param[status]:" + status, debug, logSaveDir);

        String userInformation = "";
        resp.setCharacterEncoding("UTF-8");
        BufferedInputStream bIn = null;
        try {
            bIn = new BufferedInputStream(req.getInputStream());
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n = 0;
            while ((n = bIn.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            userInformation = bytes.toString();

            WebLog.write("UserinfoServlet User information: " + userInformation, debug, logSaveDir);

            Intent i = new Intent("com.talletia.modp.flashtransfer.receiver.action.USER_INFO");
            i.putExtra("message", userInformation);
            i.putExtra("status", status);
            // Status may be null in the intent when the client sent none.
            androidContext.sendBroadcast(i);

            // An "offline" request gets only the broadcast and an empty response.
            if (!"offline".equals(status)) {
                out = resp.getOutputStream();
                try {
                    JSONObject obj = new JSONObject();

                    int userPicId = getUserPicId(androidContext);
                    String clientIp = getLocalIp();
                    String clientImei = getIMEI(androidContext);
                    String clientNickName = getNickname(androidContext);
                    String clientMac = getUserMac(androidContext);
                    String clientUAType=getDeviceUAInfo();
                    String clientIMSI=getUserImsi(androidContext);
                    String clientType=getClientType(androidContext);
                    // The JSON key names differ from the preference keys. For example, the stored
                    // nickname goes out as "name" and the picture id as "imageid".
                    obj.put("imageid", userPicId);
                    obj.put("name", clientNickName);
                    obj.put("ip", clientIp);
                    obj.put("imei", clientImei);
                    obj.put("imsi",clientIMSI);
                    obj.put("ua",clientUAType);
                    obj.put("mac",clientMac);
                    // JSONObject.put with a null value removes the key, so a null MAC from
                    // getUserMac leaves "mac" out of the reply.
                    obj.put("clienttype",clientType);
                    
                    WebLog.write("UserinfoServlet apserver imageid:" + userPicId
                            + ", name:" + clientNickName + ", apIp:" + clientIp
                            + ", imei:" + clientImei, debug, logSaveDir);
                    
                    // getBytes uses the platform default charset. The earlier setCharacterEncoding
                    // does not change raw bytes written to the output stream.
                    out.write(obj.toString().getBytes());
                    out.flush();

                } catch (JSONException e) {
                    WebLog.write("UserinfoServlet JSONException: " + e, debug, logSaveDir);
                }
            }
        } finally {
            // Input is closed first, then the response stream, and only if it was opened.
            if (bIn != null) {
                bIn.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Builds one device string from brand and model without a separator. Model "acme X1" with
     * brand "Acme" stays "acme X1", because the lowercase check sees the brand prefix. Model "X1"
     * becomes "AcmeX1". If both parts are null or empty, a fixed placeholder name is returned.
     */
    private static String getDeviceUAInfo()
    {
           String phoneinfo = null;
           final String MODEL = Build.MODEL;
           final String BRAND = Build.BRAND;
           if ((BRAND != null) && (MODEL != null)) {
               final String lowerModel = MODEL.toLowerCase();
               final String lowerBrand = BRAND.toLowerCase();
               phoneinfo = lowerModel.startsWith(lowerBrand) ? MODEL : BRAND + MODEL;
           } else {
               phoneinfo = nulltoblank(BRAND) + nulltoblank(MODEL);
           }

           if ("".equals(phoneinfo)) {
               phoneinfo = "alex";
           }

           return phoneinfo;

    }

    /**
     * Maps null to an empty string, so the concatenation in getDeviceUAInfo never produces the
     * text "null".
     */
    public static String nulltoblank(String str)
    {
           return str == null ? "" : str;
    }

    /**
     * Falls back to the Wi-Fi MAC with colons removed, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff". If there is no MAC either, it returns "". The result is never null.
     */
    private String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = telephonyManager.getDeviceId();
        if(TextUtils.isEmpty(IMEI)) {
            WifiManager wifi=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo=wifi.getConnectionInfo();
            if(wifiInfo != null && wifiInfo.getMacAddress() != null) {
                IMEI = wifiInfo.getMacAddress().replace(":","");
            } else {
                IMEI = "";
            }
        }
        return IMEI;
    }

    /**
     * Returns a fixed placeholder name when no nickname has been stored.
     */
    private String getNickname(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                FILE_TRANSFER, Context.MODE_PRIVATE);
        String nickname = shared.getString(KEY_NICKNAME, "alex");
        return nickname;
    }

    /**
     * Defaults to picture id 0 when none has been stored.
     */
    private int getUserPicId(Context context) {
        SharedPreferences shared = context.getSharedPreferences(
                FILE_TRANSFER, Context.MODE_PRIVATE);
        int userPicId = shared.getInt(KEY_USER_PIC_ID, 0);
        return userPicId;
    }
    
    /**
     * Returns "unKnownType" until a client type has been stored under this key.
     */
    public static String getClientType(Context context) {
             SharedPreferences shared = context.getSharedPreferences(
                FILE_TRANSFER, Context.MODE_PRIVATE);
        String clientType = shared.getString(KEY_CLIENT_TYPE, "unKnownType");
        return clientType;
   }
    /**
     * 获取IMSI
     * @param context
     * @return
     */
    public static String getUserImsi(Context context) {
    
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String imsi = tm.getSubscriberId();

        //  为空时返回0
        if (TextUtils.isEmpty(imsi)) {
            return "0";
        }

        return imsi;
    }

    /**
     * Walks every interface and address in enumeration order, and returns the first address that
     * isReservedAddr does not reject. It returns "" when none qualifies or when listing the
     * interfaces throws SocketException.
     */
    private String getLocalIp() {
        String localIp = "";
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!isReservedAddr(inetAddress)) {
                        localIp = inetAddress.getHostAddress();
                        return localIp;
                    }
                }
            }
        } catch (SocketException ex) {
            WebLog.write("UserinfoServlet SocketException: " + ex, debug,
                            logSaveDir);
        }
        return localIp;
    }

    private boolean isReservedAddr(InetAddress addr) {

        return addr.isAnyLocalAddress()
                || addr.isLinkLocalAddress()
                || addr.isLoopbackAddress()
                || !addr.getHostAddress().endsWith(".1");
    }

    /**
     * 获取wifi模块的MAC值
     * @param context
     * @return
     */
    private static String getUserMac(Context context) {
        // The returned MAC may be null. In that case doPost's put drops the "mac" key from the
        // reply.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
}
