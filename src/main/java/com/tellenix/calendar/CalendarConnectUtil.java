/*
 * Builds request bodies of the form data=<json>&hash=<md5>. Each create method fills a JSON object
 * with a timestamp formatted in Tokyo time and the user hash, and most also add an action name and
 * platform code 1. Each then signs the JSON text joined with the current epoch milliseconds using
 * MD5. The remaining helpers give the device calendar's current year, month and day and build
 * zero-padded date keys.
 */
package com.tellenix.calendar;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarConnectUtil {
    /**
     * The timestamp and the hash salt come from the same Date, so the time field and the epoch
     * milliseconds agree; a JSONException from put makes the method return an empty string instead
     * of a body.
     */
    public static String createInitConnectData(String user_hash) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("act", "init");
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
            // プラットフォームコード
            obj.put("platform_code", 1);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        // The millisecond count is appended to the JSON before hashing but is not itself sent.
        String hash = getMD5(json_data + unixTime);
        return "data="+json_data+"&hash="+hash;
    }

    /**
     * Same body as init plus the target_from and target_to strings, passed through unchanged.
     */
    public static String createGetDataConnectData(String user_hash, String target_from, String target_to) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("act", "get_data");
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
            // プラットフォームコード
            obj.put("platform_code", 1);
            // 取得日時 FROM
            obj.put("target_from", target_from);
            // 取得日時 TO
            obj.put("target_to", target_to);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        String hash = getMD5(json_data + unixTime);
        return "data="+json_data+"&hash="+hash;
    }

    /**
     * Carries one balance record; unlike the other builders, this one URL-encodes the JSON as
     * UTF-8 after hashing, so the hash covers the raw JSON text, not the encoded text.
     */
    public static String createSetBalanceConnectData(String user_hash, String target_date, String balance_id, int amount_use, int amount_get, int balance, int machine_type, int maker_type, int machine_code, String machine_name, String memo) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("act", "set_balance");
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
            // プラットフォームコード
            obj.put("platform_code", 1);
            // 対象日
            obj.put("target_date", target_date);
            // 収支ID
            obj.put("balance_id", balance_id);
            obj.put("amount_use", amount_use);
            obj.put("amount_get", amount_get);
            obj.put("balance", balance);
            obj.put("machine_type", machine_type);
            obj.put("maker_type", maker_type);
            obj.put("machine_code", machine_code);
            obj.put("machine_name", machine_name);
            obj.put("memo", memo);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        String hash = getMD5(json_data + unixTime);
        try {
            // The memo and machine name may hold &, +, = or %, so the form value is encoded.
            return "data="+URLEncoder.encode(json_data, "UTF-8")+"&hash="+hash;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Identifies the record to delete by target_date and balance_id; the JSON is sent without URL
     * encoding.
     */
    public static String createDelBalanceConnectData(String user_hash, String target_date, String balance_id) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("act", "del_balance");
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
            // プラットフォームコード
            obj.put("platform_code", 1);
            // 対象日
            obj.put("target_date", target_date);
            // 収支ID
            obj.put("balance_id", balance_id);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        String hash = getMD5(json_data + unixTime);
        return "data="+json_data+"&hash="+hash;
    }

    /**
     * Web-view payloads carry only time and user_hash, with no act or platform_code.
     */
    public static String createTotalBalanceWebViewData(String user_hash) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        String hash = getMD5(json_data + unixTime);
        return "data="+json_data+"&hash="+hash;
    }

    /**
     * Builds the same payload as createTotalBalanceWebViewData; only the method name differs.
     */
    public static String createPlayHistoryWebViewData(String user_hash) {
        Date now = new Date();
        String time = getTime(now);
        long unixTime = now.getTime();
        JSONObject obj = new JSONObject();
        try {
            obj.put("time", time);
            // ユーザID（HASH値）
            obj.put("user_hash", user_hash);
        } catch (Exception e) {
            return "";
        }

        String json_data = obj.toString();
        String hash = getMD5(json_data + unixTime);
        return "data="+json_data+"&hash="+hash;
    }

    /**
     * On success it hex-encodes the digest two characters per byte, giving 32 characters. Masking
     * with 0xFF makes a negative byte positive, and a byte such as 0x0A gives "a", which the loop
     * pads to "0a".
     */
    private static String getMD5(String data) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text in the JSON is
            // hashed as that charset's bytes.
            md.update(data.getBytes());
            byte digest[] = md.digest();
            StringBuffer result = new StringBuffer("");
            String s = "";
            for (int i = 0; i < digest.length; i++) {
                s = Integer.toHexString(digest[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                result.append(s);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then send an empty hash.
        return "";
    }

    /**
     * Formats in Asia/Tokyo, whatever the device zone, as 17 digits: year, month, day, hour,
     * minute, second and milliseconds.
     */
    private static String getTime(Date date) {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(date);
    }

    /**
     * Reverses getTime's pattern but parses in the default time zone, returning whole seconds, or
     * 0 if the string does not parse.
     */
    private static long getUnixTimeFromStr(String strDate) {
        long unixTime = 0;
        try {
            SimpleDateFormat dataFormat = new SimpleDateFormat();
            dataFormat.applyPattern("yyyyMMddHHmmssSSS");
            Date date = dataFormat.parse(strDate);
            unixTime = date.getTime() / 1000;//ミリ秒→秒
        } catch (Exception e) {
            unixTime = 0;
        }
        return unixTime;
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DATE);
    }

    /**
     * Zero-pads to an 8-character key; for example, year 5, month 3 and day 7 give "00050307", and
     * values too wide for their field are not truncated.
     */
    public static String formatDate(int year, int month, int day) {
        return String.format("%04d%02d%02d", year, month, day);
    }

    /**
     * Year-month variant of six characters; for example, year 5 and month 12 give "000512".
     */
    public static String formatDate(int year, int month) {
        return String.format("%04d%02d", year, month);
    }

}
