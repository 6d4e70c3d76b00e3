/*
 * Exercises the calendar screen against the replacement server and checks the calendar's data
 * classes directly. openCalendar signs a member in through the memo_user cookie and replays the
 * page-start and page-finish callbacks for the member top page, which turns the footer on. It then
 * builds the calendar from the intent the second footer button started. waitLoaded pumps frames
 * and the pager's scroll until the loading cover is gone. CalendarData keeps its month pages in
 * statics that each init or fetch replaces, so assertions read them right after the action that
 * filled them. Other tests cover paging, the month picker, popups, failure dialogs, cell images,
 * the posted form and its hash.
 */
package com.tellenix.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellenix.AppTest;
import com.tellenix.PostingWebViewShadow;
import com.tellenix.scene.MainActivity;
import com.tellenix.server.ReplacementServer;
import com.tellenix.yunimemo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import jp.weldelor.library.XadNewConnect;

/** The calendar screen against the server replacement. */
public class CalendarTest extends AppTest {
    /**
     * The member hash that the replacement stores day records under. The calendar posts it back as
     * user_hash.
     */
    static final String USER = "member-0001";
    static final String TOP = ReplacementServer.BASE + "/sp/unimemo/member_top.php";

    /**
     * Kept so that a test can deliver the calendar's result back to the main screen.
     */
    MainActivity main;
    /**
     * The calendar's start request. Its intent builds each calendar and later identifies the
     * result returned to the main screen.
     */
    ShadowActivity.IntentForResult opened;

    /**
     * Returns today's date as yyyyMMdd, the form used both for day records and for the date in
     * play-history links.
     */
    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** The calendar opened from the main screen's footer button 2, for the signed-in member. */
    CalendarActivity openCalendar() throws Exception {
        main = openMain();
        WebView web = main.findViewById(R.id.wvWebView);
        // The main screen reads the memo_user cookie when a page starts. Replaying start and
        // finish for the member top page records the member and enables the footer buttons.
        CookieManager.getInstance().setCookie(TOP, "memo_user=" + USER);
        web.getWebViewClient().onPageStarted(web, TOP, null);
        web.getWebViewClient().onPageFinished(web, TOP);
        main.findViewById(R.id.btnFooter2).performClick();
        // The footer starts the calendar for a result, so its intent is taken from the for-result
        // queue rather than the plain one.
        opened = shadowOf(main).getNextStartedActivityForResult();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, opened.intent).setup().get();
        waitLoaded(calendar);
        return calendar;
    }

    static void waitLoaded(CalendarActivity calendar) throws InterruptedException {
        // Adds no extra condition, so only the loading cover is waited for.
        waitLoaded(calendar, () -> true);
    }

    /** Waits until the loading cover is gone and the condition holds. */
    static void waitLoaded(CalendarActivity calendar, BooleanSupplier condition) throws InterruptedException {
        // Each poll advances the looper clock by 16 ms, one frame, on top of idleUntil's own idle
        // and 20 ms sleep.
        idleUntil(() -> {
            // The host draws frames; the pager's smooth scroll moves on in computeScroll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            calendar.m_vPager.computeScroll();
            return calendar.findViewById(R.id.flLoading).getVisibility() == View.GONE && condition.getAsBoolean();
        }, 10000);
    }

    static String ym(int[] yearMonth) {
        // Formats a {year, month} pair as header text through the app's own formatter, so
        // comparisons with the header match exactly.
        return CalendarActivity.getHeaderYM(yearMonth[0], yearMonth[1]);
    }

    /**
     * getGoMonthFromYM takes a 1-based month, hence MONTH + 1. It returns {year, month} shifted by
     * the given count, carrying into the year.
     */
    static int[] thisMonthPlus(CalendarActivity calendar, int months) {
        Calendar now = Calendar.getInstance();
        return calendar.getGoMonthFromYM(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, months);
    }

    static String header(CalendarActivity calendar) {
        return ((TextView) calendar.findViewById(R.id.tvCalendarYearMonth)).getText().toString();
    }

    /**
     * The container under the calendar that holds the selected day's detail rows.
     */
    static LinearLayout details(CalendarActivity calendar) {
        return calendar.findViewById(R.id.llInsertBalanceData);
    }

    /**
     * A popup is inflated into the sheet. Exactly one must be open, and its WebView is returned.
     */
    static WebView popup(CalendarActivity calendar) {
        LinearLayout sheet = calendar.findViewById(R.id.llInsertBalanceSheet);
        assertEquals(1, sheet.getChildCount());
        return sheet.getChildAt(0).findViewById(R.id.wvPopupWebView);
    }

    @Test
    public void opensOnThisMonthWithTodaySelectedAndItsDetails() throws Exception {
        // Today's record sets access_flag, a login_continue of 3, a news title and one QR machine
        // entry. Today's cell therefore shows its icons, and the detail list gets rows.
        server.putDay(USER, today(), new JSONObject().put("access_flag", 1).put("login_continue", 3).put("news_title", "お知らせ")
                .put("qr_machine", new JSONArray().put(new JSONObject().put("machine_code", 1001).put("game_count", 1250))));
        CalendarActivity calendar = openCalendar();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", header(calendar));
        // The pager holds three pages, for the previous, current and next month, and shows the
        // current one at index 1.
        assertEquals(1, calendar.m_vPager.getCurrentItem());
        assertEquals(3, calendar.m_PagerAdapter.getCount());
        assertTrue(CalendarActivity.URL_MYPAGE.endsWith("/sp/unimemo/mypage.php"));

        // Looks up the cell for today's date. On opening, today is both marked as today and
        // selected.
        DayDataLayout todayCell = calendar.m_CalendarManager.findDayDataLayout(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertTrue(todayCell.fToday && todayCell.fSelected);
        assertEquals(1f, todayCell.findViewById(R.id.vToday).getAlpha(), 0);
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.ivChoiceRed).getVisibility());
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.ivCalendarIconQR).getVisibility());
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.ivNews).getVisibility());

        LinearLayout details = details(calendar);
        // Four rows: news at index 0, login_continue at 1, and the play-history row at 3.
        assertEquals(4, details.getChildCount());
        assertEquals("お知らせ", ((TextView) details.getChildAt(0).findViewById(R.id.tvTodayNews)).getText().toString());
        assertEquals("3日連続ログイン", ((TextView) details.getChildAt(1).findViewById(R.id.tvLoginContinue)).getText().toString());
        View history = details.getChildAt(3);
        // Machine code 1001 is shown by the expected name, and game_count 1250 is shown grouped as
        // 1,250.
        assertEquals("スロットA", ((TextView) history.findViewById(R.id.tvPlayHistoryMachineName)).getText().toString());
        assertEquals("総回転数 1,250G", ((TextView) history.findViewById(R.id.tvPlayHistoryTotal)).getText().toString());

        // Tapping the history row posts to the play-history page, with the machine code and
        // today's date in the query and the member's hash in the posted JSON.
        history.performClick();
        String date = today();
        PostingWebViewShadow posted = Shadow.extract(popup(calendar));
        assertEquals(CalendarActivity.URL_PLAY_HISTORY + "?mc=1001&date=" + date, posted.lastPostUrl);
        assertTrue(posted.lastPostData.contains("\"user_hash\":\"" + USER + "\""));
        // With a popup open, Back only closes the popup and the calendar stays.
        calendar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, ((ViewGroup) calendar.findViewById(R.id.llInsertBalanceSheet)).getChildCount());
        assertFalse(calendar.isFinishing());
    }

    @Test
    public void monthButtonsPageAndFetchMoreMonthsAtTheEnds() throws Exception {
        CalendarActivity calendar = openCalendar();
        // Each entry is a target month offset from this month. Each click moves one month, so the
        // header visits +1, +2, +1, 0 and -1. Passing the edges of the three loaded pages makes
        // the calendar fetch more.
        for (int step : new int[]{1, 2, 1, 0, -1}) {
            int[] shown = thisMonthPlus(calendar, step);
            String current = header(calendar);
            // Compares months as year*12 + month. A target later than the header means Next, and
            // anything else means Back.
            calendar.findViewById(shown[0] * 12 + shown[1] > headerMonths(current)
                    ? R.id.btnCalendarNextMonth : R.id.btnCalendarBackMonth).performClick();
            // A move has finished once the header shows the target and the pager has settled back
            // on the middle page.
            waitLoaded(calendar, () -> header(calendar).equals(ym(shown)) && calendar.m_vPager.getCurrentItem() == 1);
            // After every move the pages are centred again: page 1 holds the shown month and page
            // 0 the month before it.
            assertEquals(shown[1], CalendarData.getMonthData(1).nMonth);
            assertEquals(ym(calendar.getGoMonthFromYM(shown[0], shown[1], -1)),
                    CalendarActivity.getHeaderYM(CalendarData.getMonthData(0).nYear, CalendarData.getMonthData(0).nMonth));
        }
    }

    /**
     * Turns header text back into year*12 + month by dropping the month suffix and splitting at
     * the year suffix. For example, a March 2024 header gives 2024*12 + 3 = 24291.
     */
    static int headerMonths(String header) {
        String[] parts = header.replace("月", "").split("年");
        return Integer.parseInt(parts[0]) * 12 + Integer.parseInt(parts[1]);
    }

    @Test
    public void headerOpensTheMonthPickerThatPagesOrFetches() throws Exception {
        CalendarActivity calendar = openCalendar();
        int[] thisMonth = thisMonthPlus(calendar, 0);
        // One month back is already among the loaded pages, while 25 months back lies outside them
        // and needs a fetch.
        int[][] picks = {thisMonthPlus(calendar, -1), thisMonthPlus(calendar, -25)};
        for (int[] pick : picks) {
            String before = header(calendar);
            calendar.findViewById(R.id.tvCalendarYearMonth).performClick();
            android.app.Dialog picker = latestDialog();
            NumberPicker year = picker.findViewById(R.id.numberPickerY);
            NumberPicker month = picker.findViewById(R.id.numberPickerM);
            // The picker opens on the month that the header shows.
            assertEquals(before, CalendarActivity.getHeaderYM(year.getValue(), month.getValue()));
            // The year picker reaches back ten years from the current year.
            assertEquals(thisMonth[0] - 10, year.getMinValue());
            year.setValue(pick[0]);
            month.setValue(pick[1]);
            ((Button) picker.findViewById(R.id.btnAlertOK)).performClick();
            // Pressing OK closes the picker, and the calendar lands on the picked month in the
            // middle page.
            waitLoaded(calendar, () -> header(calendar).equals(ym(pick)) && calendar.m_vPager.getCurrentItem() == 1);
            assertFalse(picker.isShowing());
            assertEquals(pick[1], CalendarData.getMonthData(1).nMonth);
        }
    }

    @Test
    public void newsAndTotalBalanceOpenTheirPagesInThePopup() throws Exception {
        server.putDay(USER, today(), new JSONObject().put("news_title", "お知らせ"));
        CalendarActivity calendar = openCalendar();
        details(calendar).getChildAt(0).findViewById(R.id.tvTodayNews).performClick();
        // The news link opens its page by URL in a popup WebView.
        assertEquals(CalendarActivity.URL_NEWS, shadowOf(popup(calendar)).getLastLoadedUrl());
        assertTrue(CalendarActivity.URL_NEWS.endsWith("/sp/unimemo/calendar/news.php"));
        ((ViewGroup) calendar.findViewById(R.id.llInsertBalanceSheet)).getChildAt(0).findViewById(R.id.ibPopupClose).performClick();
        assertEquals(0, ((ViewGroup) calendar.findViewById(R.id.llInsertBalanceSheet)).getChildCount());

        // Total balance is posted rather than loaded, as a data= form holding the member's JSON.
        // Its popup WebView has password saving turned off.
        calendar.findViewById(R.id.ibTotalBalance).performClick();
        WebView total = popup(calendar);
        assertFalse(total.getSettings().getSavePassword());
        PostingWebViewShadow posted = Shadow.extract(total);
        assertEquals(ReplacementServer.BASE + "/sp/unimemo/calendar/total_balance.php", posted.lastPostUrl);
        assertTrue(posted.lastPostData.startsWith("data={") && posted.lastPostData.contains("\"user_hash\":\"" + USER + "\""));

        // The popup's link rule: false keeps a page in the WebView and true hands it to an
        // ACTION_VIEW activity. A subdomain of the service stays in, while a host that only shares
        // the name's ending goes out, as do store links.
        android.webkit.WebViewClient links = shadowOf(total).getWebViewClient();
        assertFalse(links.shouldOverrideUrlLoading(total, ReplacementServer.BASE + "/sp/unimemo/calendar/detail.php"));
        assertFalse(links.shouldOverrideUrlLoading(total, "https://m.memo-service.example/a"));
        assertTrue(links.shouldOverrideUrlLoading(total, "https://xmemo-service.example/a"));
        assertEquals("https://xmemo-service.example/a", shadowOf(calendar).getNextStartedActivity().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(total, "https://play.google.com/store/apps/details?id=x"));
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(calendar).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedPostOffersRetryOrClose() throws Exception {
        // This calendar is opened without replaying the member top page, so the footer button is
        // enabled by hand. The server is already stopped, so the calendar's first post fails and
        // offers a retry.
        main = openMain();
        server.stop();
        main.findViewById(R.id.btnFooter2).setEnabled(true);
        main.findViewById(R.id.btnFooter2).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, opened.intent).setup().get();
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing(), 10000);
        server.start();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Three pages mean the retried initial fetch succeeded.
        waitLoaded(calendar, () -> calendar.m_PagerAdapter.getCount() == 3);

        // With the server down, moving past the loaded months needs a fetch that fails. The
        // negative button on the new dialog closes the calendar.
        server.stop();
        android.app.AlertDialog first = latestDialog();
        calendar.findViewById(R.id.btnCalendarNextMonth).performClick();
        idleUntil(() -> {
            calendar.m_vPager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return latestDialog() != first && latestDialog().isShowing();
        }, 10000);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(calendar.isFinishing());
        server.start();
    }

    @Test
    public void homeEzAndMyPageCloseTheCalendarAndTheMainScreenLoadsThem() throws Exception {
        // Each entry pairs a logo button with the page the main screen should load once the
        // calendar, closed by that button, returns its result.
        CalendarActivity calendar = openCalendar();
        Object[][] buttons = {
                {R.id.ibHomeLogo, ReplacementServer.BASE + "/sp/unimemo/index.php?device=android&version=3"},
                {R.id.ibEzLogo, "https://portal.example/sp/unimemo/ez/ez_log_top.php"},
                {R.id.ibMypage, ReplacementServer.BASE + "/sp/unimemo/mypage.php"},
        };
        WebView web = main.findViewById(R.id.wvWebView);
        for (Object[] button : buttons) {
            calendar.findViewById((Integer) button[0]).performClick();
            assertTrue(calendar.isFinishing());
            // The test delivers the calendar's cancelled result to the main screen itself, which
            // then loads the page the button chose.
            shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
            assertEquals(button[1], shadowOf(web).getLastLoadedUrl());
            // A new calendar is opened for the next button, and opened is replaced so its result
            // can be delivered.
            main.findViewById(R.id.btnFooter2).performClick();
            opened = shadowOf(main).getNextStartedActivityForResult();
            calendar = Robolectric.buildActivity(CalendarActivity.class, opened.intent).setup().get();
            waitLoaded(calendar);
        }
        // The close button also finishes the calendar, but the main screen loads nothing new, so
        // the page loaded before the result stays the last one.
        calendar.findViewById(R.id.btnPopupClose).performClick();
        assertTrue(calendar.isFinishing());
        web.loadUrl(TOP);
        shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(TOP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dayCellDigitsFollowWeekdayAndHoliday() {
        // Built but not set up, because only its layout inflater is needed.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).get();
        View page = calendar.getLayoutInflater().inflate(R.layout.calendar_data_layout, null);
        DayDataLayout cell = page.findViewById(R.id.Day11);
        // Each case is {weekday, holiday name, expected digit image}. Weekday 0 and any holiday
        // give the red image, 6 gives blue, and other weekdays give the plain one.
        Object[][] cases = {{0, "", R.drawable.calendar_num_red_05}, {6, "", R.drawable.calendar_num_blue_05},
                {6, "祝日", R.drawable.calendar_num_red_05}, {3, "", R.drawable.calendar_num_05}};
        for (Object[] c : cases) {
            cell.nDay = 5;
            cell.nWeekday = (Integer) c[0];
            cell.strHoliday = (String) c[1];
            cell.setupLayout();
            assertEquals(c[2], shadowOf(((ImageView) cell.findViewById(R.id.ivDay)).getDrawable()).getCreatedFromResId());
        }
        // With no news or selection set, those marks stay hidden.
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.ivNews).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.ivChoiceRed).getVisibility());
    }

    /**
     * Builds one day record with every flag at zero and no holiday, as a JSON string to splice
     * into a data array.
     */
    static String day(String date, int weekday) throws Exception {
        return new JSONObject().put("balance_date", date).put("daynumber", weekday).put("holiday_name", "")
                .put("access_flag", 0).put("qr_flag", 0).put("login_continue", 0).put("balance_flag", 0).toString();
    }

    @Test
    public void calendarDataSortsDaysAndShiftsMonths() throws Exception {
        // Of the three balances, only the two numerically keyed ones are kept: 300 - 100 = 200.
        // They are ordered so that key 1, b1, comes first, and the entry keyed x is not kept.
        JSONObject balanced = new JSONObject(day("20240302", 6)).put("balance_flag", 1).put("balance", new JSONObject()
                .put("2", balance("b2", 300)).put("x", balance("bx", 1000)).put("1", balance("b1", -100)));
        // Days arrive out of order across three months. init sorts them into February, March and
        // April pages, with days in order within each month.
        String json = "{\"data\":[" + day("20240401", 1) + "," + balanced + "," + day("20240301", 5) + ","
                + day("20240201", 4) + "]}";
        // init takes the page count, 3, and returns 0 on success.
        assertEquals(0, CalendarData.init(json, 3));
        assertEquals(2, CalendarData.getMonthData(0).nMonth);
        assertEquals(3, CalendarData.getMonthData(1).nMonth);
        assertEquals(1, CalendarData.getMonthData(1).lstDayData.get(0).nDay);
        CalendarData.DayData march2 = CalendarData.getDayData(2024, 3, 2);
        assertEquals(200, march2.nTotalBalance);
        assertEquals("b1", march2.lstBalanceData.get(0).strBalanceID);
        assertEquals(2, march2.lstBalanceData.size());
        // Gives the page of a loaded month, or -1 when that month isn't loaded.
        assertEquals(1, CalendarData.getPageIndexFromYM(2024, 3));
        assertEquals(-1, CalendarData.getPageIndexFromYM(2024, 5));

        // addAfter appends the next month and drops the first, keeping three pages. addBefore does
        // the reverse, so May is dropped again and its day is gone.
        CalendarData.addAfter("{\"data\":[" + day("20240501", 3) + "]}", 1);
        assertArrayEquals(new int[]{3, 4, 5}, months());
        CalendarData.addBefore("{\"data\":[" + day("20240201", 4) + "]}", 1);
        assertArrayEquals(new int[]{2, 3, 4}, months());
        assertNull(CalendarData.getDayData(2024, 5, 1));
        // A response spanning two months is refused with -1 by all three calls, and the pages stay
        // as they were.
        String twoMonths = "{\"data\":[" + day("20240101", 1) + "," + day("20240601", 4) + "]}";
        assertEquals(-1, CalendarData.addAfter(twoMonths, 1));
        assertEquals(-1, CalendarData.addBefore(twoMonths, 1));
        assertArrayEquals(new int[]{2, 3, 4}, months());
        assertEquals(-1, CalendarData.init(twoMonths, 1));
    }

    @Test
    public void balanceFormKeepsSignsInTheMemoAndMachineName() throws Exception {
        // The machine name and memo contain &, =, + and %, which must survive form encoding. The
        // data field is URL-decoded and parsed back.
        String body = CalendarConnectUtil.createSetBalanceConnectData(USER, "20240301", "b1", 500, 0, -500, 1, 1, 1001, "A&B", "x=1+2 100%");
        String data = null;
        // Splitting at & finds the data field whole only if the values' own & characters were
        // percent-encoded.
        for (String pair : body.split("&")) {
            if (pair.startsWith("data=")) data = java.net.URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        JSONObject sent = new JSONObject(data);
        assertEquals("A&B", sent.getString("machine_name"));
        assertEquals("x=1+2 100%", sent.getString("memo"));
    }

    /**
     * Builds one balance entry in which only the ID and the balance vary.
     */
    static JSONObject balance(String id, int balance) throws Exception {
        return new JSONObject().put("balance_id", id).put("amount_use", 0).put("amount_get", 0).put("balance", balance)
                .put("machine_type", 1).put("maker_type", 1).put("machine_code", 1001).put("machine_name", "A").put("memo", "");
    }

    /**
     * Lists the month number of each loaded page in page order.
     */
    static int[] months() {
        int[] months = new int[CalendarData.getMonthDataCount()];
        for (int i = 0; i < months.length; i++) months[i] = CalendarData.getMonthData(i).nMonth;
        return months;
    }

    @Test
    public void goMonthCarriesIntoTheYear() {
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).get();
        // Carries month overflow into the year: 11+3 = 14 gives February 2025, 2-3 = -1 gives
        // November 2023, and 12-24 lands on December two years back. 11+1 stays in 2024.
        assertArrayEquals(new int[]{2025, 2}, calendar.getGoMonthFromYM(2024, 11, 3));
        assertArrayEquals(new int[]{2023, 11}, calendar.getGoMonthFromYM(2024, 2, -3));
        assertArrayEquals(new int[]{2022, 12}, calendar.getGoMonthFromYM(2024, 12, -24));
        assertArrayEquals(new int[]{2024, 12}, calendar.getGoMonthFromYM(2024, 11, 1));
    }

    /** Posts a body to the replacement's calendar act through the app's own connection class. */
    JSONObject post(String body) throws Exception {
        // Posts through the app's XadNewConnect to the calendar endpoint and parses the reply body
        // as JSON.
        XadNewConnect connect = new XadNewConnect(org.robolectric.RuntimeEnvironment.getApplication());
        connect.setPost(true);
        return new JSONObject(new String(connect(connect, ReplacementServer.BASE + "/act/calendar.php", body).getData()));
    }

    @Test
    public void hashIsTheMd5OfTheJsonAndItsTokyoTime() throws Exception {
        // The body has the form data=<json>&hash=<hex>, and substring(5) skips data=. The JSON's
        // time field, read as a Tokyo-time yyyyMMddHHmmssSSS stamp, gives epoch millis. The hash
        // is the lowercase hex MD5 of the JSON followed by those millis.
        String body = CalendarConnectUtil.createInitConnectData(USER);
        String json = body.substring(5, body.indexOf("&hash="));
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        long millis = tokyo.parse(new JSONObject(json).getString("time")).getTime();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((json + millis).getBytes())) md5.append(String.format("%02x", b));
        assertEquals(body.substring(body.indexOf("&hash=") + 6), md5.toString());

        assertEquals(1, post(body).getInt("return_code"));
        // Flipping the hash's last character between 0 and 1 breaks it. The server then answers
        // return_code 2 with status 401, while the intact body gets 1.
        JSONObject refused = post(body.substring(0, body.length() - 1) + (body.endsWith("0") ? "1" : "0"));
        assertEquals(2, refused.getInt("return_code"));
        assertEquals(401, refused.getInt("system_status_code"));
    }
}
