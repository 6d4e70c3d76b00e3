/*
 * Day cell of the month grid. CalendarManager fills its public fields from the day data, then
 * setupLayout draws the date digit in one of three colour sets and toggles the QR, login, news and
 * cursor images to match. disableSetup puts the child images into a fixed state for cells with no
 * day. setToday and resetToday show or hide the today marker by alpha, separately from
 * setupLayout. Fields take visible effect only when one of these methods runs.
 */
package com.tellenix.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellenix.yunimemo.R;

import java.util.ArrayList;

public class DayDataLayout extends LinearLayout {
    /**
     * Day of month, 1 to 31 on a bound cell; CalendarManager sets -1 on cells with no day.
     */
    public int nDay;
    /**
     * Weekday number from the day data; 0 picks the red digit set and 6 the blue one.
     */
    public int nWeekday;
    public int nYear,nMonth;
    /**
     * Empty means no holiday; it must not be null, since setupLayout calls equals on it.
     */
    public String strHoliday = "";
    public boolean fYunimemoAccess;
    public boolean fQr;
    public ArrayList<CalendarData.QrMachine> arrQrMachine;
    public int nLoginContinue;
    /**
     * A non-empty title shows the news image; it must not be null for the same reason.
     */
    public String strNewsTitle = "";
    public boolean fBalance2;
    public int nTotalBalance;
    public boolean fToday;
	/**
	 * When true, setupLayout shows the animated selection cursor.
	 */
	public boolean fSelected;


    public DayDataLayout(Context context) {
        super(context);
    }

    /**
     * The layout inflater calls this two-argument constructor when the cell is declared in XML, as
     * in the calendar page layout.
     */
    public DayDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayDataLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Redraws the digit and every icon from the current fields, so it can be called again after
     * any field changes.
     */
    public void setupLayout()
    {
        // Each digit table is indexed by day of month with slot 0 as a placeholder, so nDay must
        // be 1 to 31 or the lookup throws ArrayIndexOutOfBoundsException.
        final int []normalNumber = {
                0,
                R.drawable.calendar_num_01,
                R.drawable.calendar_num_02,
                R.drawable.calendar_num_03,
                R.drawable.calendar_num_04,
                R.drawable.calendar_num_05,
                R.drawable.calendar_num_06,
                R.drawable.calendar_num_07,
                R.drawable.calendar_num_08,
                R.drawable.calendar_num_09,
                R.drawable.calendar_num_10,
                R.drawable.calendar_num_11,
                R.drawable.calendar_num_12,
                R.drawable.calendar_num_13,
                R.drawable.calendar_num_14,
                R.drawable.calendar_num_15,
                R.drawable.calendar_num_16,
                R.drawable.calendar_num_17,
                R.drawable.calendar_num_18,
                R.drawable.calendar_num_19,
                R.drawable.calendar_num_20,
                R.drawable.calendar_num_21,
                R.drawable.calendar_num_22,
                R.drawable.calendar_num_23,
                R.drawable.calendar_num_24,
                R.drawable.calendar_num_25,
                R.drawable.calendar_num_26,
                R.drawable.calendar_num_27,
                R.drawable.calendar_num_28,
                R.drawable.calendar_num_29,
                R.drawable.calendar_num_30,
                R.drawable.calendar_num_31
        };

        final int []blueNumber = {
                0,
                R.drawable.calendar_num_blue_01,
                R.drawable.calendar_num_blue_02,
                R.drawable.calendar_num_blue_03,
                R.drawable.calendar_num_blue_04,
                R.drawable.calendar_num_blue_05,
                R.drawable.calendar_num_blue_06,
                R.drawable.calendar_num_blue_07,
                R.drawable.calendar_num_blue_08,
                R.drawable.calendar_num_blue_09,
                R.drawable.calendar_num_blue_10,
                R.drawable.calendar_num_blue_11,
                R.drawable.calendar_num_blue_12,
                R.drawable.calendar_num_blue_13,
                R.drawable.calendar_num_blue_14,
                R.drawable.calendar_num_blue_15,
                R.drawable.calendar_num_blue_16,
                R.drawable.calendar_num_blue_17,
                R.drawable.calendar_num_blue_18,
                R.drawable.calendar_num_blue_19,
                R.drawable.calendar_num_blue_20,
                R.drawable.calendar_num_blue_21,
                R.drawable.calendar_num_blue_22,
                R.drawable.calendar_num_blue_23,
                R.drawable.calendar_num_blue_24,
                R.drawable.calendar_num_blue_25,
                R.drawable.calendar_num_blue_26,
                R.drawable.calendar_num_blue_27,
                R.drawable.calendar_num_blue_28,
                R.drawable.calendar_num_blue_29,
                R.drawable.calendar_num_blue_30,
                R.drawable.calendar_num_blue_31
        };

        final int []redNumberHoliday = {
                0,
                R.drawable.calendar_num_red_01,
                R.drawable.calendar_num_red_02,
                R.drawable.calendar_num_red_03,
                R.drawable.calendar_num_red_04,
                R.drawable.calendar_num_red_05,
                R.drawable.calendar_num_red_06,
                R.drawable.calendar_num_red_07,
                R.drawable.calendar_num_red_08,
                R.drawable.calendar_num_red_09,
                R.drawable.calendar_num_red_10,
                R.drawable.calendar_num_red_11,
                R.drawable.calendar_num_red_12,
                R.drawable.calendar_num_red_13,
                R.drawable.calendar_num_red_14,
                R.drawable.calendar_num_red_15,
                R.drawable.calendar_num_red_16,
                R.drawable.calendar_num_red_17,
                R.drawable.calendar_num_red_18,
                R.drawable.calendar_num_red_19,
                R.drawable.calendar_num_red_20,
                R.drawable.calendar_num_red_21,
                R.drawable.calendar_num_red_22,
                R.drawable.calendar_num_red_23,
                R.drawable.calendar_num_red_24,
                R.drawable.calendar_num_red_25,
                R.drawable.calendar_num_red_26,
                R.drawable.calendar_num_red_27,
                R.drawable.calendar_num_red_28,
                R.drawable.calendar_num_red_29,
                R.drawable.calendar_num_red_30,
                R.drawable.calendar_num_red_31
        };



        // Example: nDay 14 with nWeekday 6 and an empty holiday name picks blueNumber[14]; the
        // same day with a holiday name picks redNumberHoliday[14].
        ImageView ivDay = findViewById(R.id.ivDay);
        // A holiday name or weekday 0 takes the holiday digit set, which overrides the weekday 6
        // rule. Every other day uses the normalNumber set.
        if(nWeekday == 0 || !strHoliday.equals("") )
            ivDay.setImageResource(redNumberHoliday[nDay]);
        else if(nWeekday == 6)
            ivDay.setImageResource(blueNumber[nDay]);
        else
            ivDay.setImageResource(normalNumber[nDay]);

        /******************************************************************************************************************************/
        // メモの申請
        // 自分のQRを持っている
        /******************************************************************************************************************************/
        ImageView ivQR = findViewById(R.id.ivCalendarIconQR);
        // Each icon is hidden first and shown only if its flag is set, so a rebound cell never
        // keeps an icon from its earlier day.
        ivQR.setVisibility(View.INVISIBLE);
        if(fQr)
            ivQR.setVisibility(View.VISIBLE);

        /******************************************************************************************************************************/
        // メモが有る（アクセスIDが有ったらtrue)
        /******************************************************************************************************************************/
        ImageView ivLogin = findViewById(R.id.ivCalendarIconLOGIN);
        ivLogin.setVisibility(View.INVISIBLE);
        if(fYunimemoAccess)
            ivLogin.setVisibility(View.VISIBLE);

        /******************************************************************************************************************************/
        // お知らせの有無状態を設定
        /******************************************************************************************************************************/
        ImageView ivNotice = findViewById(R.id.ivNews);
        if(!strNewsTitle.equals("")){
            // The news image gets its background only here, not in disableSetup.
            ivNotice.setBackgroundResource(R.drawable.calendar_notice_base);
            ivNotice.setVisibility(View.VISIBLE);
        }
        else{
            ivNotice.setVisibility(View.INVISIBLE);
        }

        /******************************************************************************************************************************/
        // カレンダー選択カーソルの有無状態
        /******************************************************************************************************************************/
        ImageView ivCursor = findViewById(R.id.ivChoiceRed);
		// A newly loaded animation is attached on each redraw of a selected cell, and the
		// unselected path detaches it as well as hiding the cursor.
		if(fSelected){
            ivCursor.setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(this.getContext(), R.anim.anim_calendar_cursor);
			ivCursor.setAnimation(anim);
		}
		else{
			ivCursor.setVisibility(View.INVISIBLE);
			ivCursor.setAnimation(null);
		}


    }
    /**
     * Sets the child images without reading any field, so it is usable on cells whose nDay is -1;
     * CalendarManager calls it while the cell is invisible, before binding.
     */
    public void disableSetup()
    {
        ImageView ivDay = findViewById(R.id.ivDay);
        ivDay.setImageResource(R.drawable.calendar_num_red_31);

        ImageView ivQR = findViewById(R.id.ivCalendarIconQR);
        ivQR.setVisibility(View.VISIBLE);

        ImageView ivLogin = findViewById(R.id.ivCalendarIconLOGIN);
        ivLogin.setVisibility(View.VISIBLE);

        ImageView ivNotice = findViewById(R.id.ivNews);
        ivNotice.setVisibility(View.INVISIBLE);

        ImageView ivCursor = findViewById(R.id.ivChoiceRed);
		ivCursor.setVisibility(View.INVISIBLE);
		ivCursor.setAnimation(null);
    }
    /**
     * Shows the marker through alpha rather than visibility, so it keeps its place in the layout;
     * a layout without vToday is left as is.
     */
    public void setToday()
    {
        View vToday = findViewById(R.id.vToday);
        if(vToday == null)
            return;
        vToday.setAlpha(1.0f);
    }
    /**
     * Alpha 0 hides the marker while leaving the layout unchanged.
     */
    public void resetToday()
    {
        View vToday = findViewById(R.id.vToday);
        if(vToday == null)
            return;
        vToday.setAlpha(0.0f);
    }
}
