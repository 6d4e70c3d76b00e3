/*
 * Builds one calendar page per month listed by CalendarData, fills each page's 42 day cells from
 * that month's day data, and tracks which date is today and which is selected.
 * initFromCalendarData creates the pages in CalendarData order, then setupView binds the cells.
 * The page index doubles as the CalendarData month index, so the two lists must stay aligned.
 * Today and selection are each kept as a year, month and day triple, with -1 meaning none, and
 * setupView reapplies them to the rebound cells. Taps on bound cells come back to onClick, which
 * updates the selection and notifies the activity.
 */
package com.tellenix.calendar;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.tellenix.yunimemo.R;

import java.util.ArrayList;

public class CalendarManager implements View.OnClickListener{
	private CalendarActivity mContext;
	/**
	 * Time of the previous isDoubleClick call in milliseconds; starting at zero means the first
	 * call never counts as a double tap.
	 */
	long m_lPrevTime = 0;
	private int nTodayY,nTodayM,nTodayD;
	private DayDataLayout ddlToday;
	private int nSelectedY,nSelectedM,nSelectedD;
	private DayDataLayout ddlSelected;
	/**
	 * Compares against the previous call, not the previous double tap, and updates the timestamp
	 * on every call, so taps at 0, 300 and 600 ms return false, true, true.
	 */
	public boolean isDoubleClick(){
		long lCurTime = System.currentTimeMillis();
		long elapsedTime = lCurTime - m_lPrevTime;
		m_lPrevTime = lCurTime;
		if (elapsedTime < 500)
			return true;
		return false;
	}

	@Override
	public synchronized void onClick(View v) {
		// Cells get this manager as listener only in setupView, and startForceSelecte passes a
		// cell too, so the cast holds for views routed here.
		DayDataLayout ddl = ((DayDataLayout)v);
		// Selection is applied before the repeat check, so every tap, single or double, reaches
		// the activity through setSelected.
		setSelected(ddl.nYear,ddl.nMonth,ddl.nDay);
		// The nBefore fields start at zero, so the first tap cannot match a bound date; only a
		// second tap on the same date reaches the timing check.
		if(nBeforeY == ddl.nYear && nBeforeM == ddl.nMonth && nBeforeD == ddl.nDay){
			if(isDoubleClick())
				findDayDataLayout(ddl.nYear,ddl.nMonth,ddl.nDay);
		}
		nBeforeY = ddl.nYear;
		nBeforeM = ddl.nMonth;
		nBeforeD = ddl.nDay;

	}
	/**
	 * Date of the last tapped cell, compared in onClick to detect repeated taps on one day.
	 */
	int nBeforeY,nBeforeM,nBeforeD;
	/**
	 * One month page: the inflated page view, its year and month, and its 42 day cells in grid
	 * order, seven per row.
	 */
	public class PageData
    {
        View vPageView;
        int nYear;
        int nMonth;
        ArrayList<DayDataLayout> dayDataLayout;

        PageData()
        {
            dayDataLayout = new ArrayList<DayDataLayout>();
        }
    }

    public CalendarManager(CalendarActivity context)
    {
        super();
        mContext=context;
    }

    /**
     * Drops every page and resets today and selection to -1; initFromCalendarData only appends, so
     * rebuilding without this call would duplicate the pages.
     */
    public void allClear()
    {
        if(mLstPageData != null)
        {
            mLstPageData.clear();
        }
        mLstPageData = new ArrayList<PageData>();
        nTodayD = nTodayM = nTodayY = -1;
        ddlToday = null;
        nSelectedD = nSelectedM = nSelectedY = -1;
        ddlSelected = null;
    }

    /**
     * Appends one page per month that CalendarData reports, in its order, then binds them all.
     */
    public void initFromCalendarData()
    {
        // create page view
        int nMonthCount = CalendarData.getMonthDataCount();
        for(int i = 0 ; i < nMonthCount ; i++)
        {
            CalendarData.MonthData  monthData = CalendarData.getMonthData(i);
            PageData pageData = createPageData(monthData.nYear,monthData.nMonth);
            mLstPageData.add(pageData);
        }

        // setup view
        setupView();
    }
    /**
     * Inflates a fresh page layout and collects its day cells by id from Day11 through Day67, all
     * hidden until setupView binds them.
     */
    protected PageData createPageData(int nYear,int nMonth)
    {
        PageData pageData = new PageData();

        int []layoutID  = {
                R.id.Day11,R.id.Day12,R.id.Day13,R.id.Day14,R.id.Day15,R.id.Day16,R.id.Day17,
                R.id.Day21,R.id.Day22,R.id.Day23,R.id.Day24,R.id.Day25,R.id.Day26,R.id.Day27,
                R.id.Day31,R.id.Day32,R.id.Day33,R.id.Day34,R.id.Day35,R.id.Day36,R.id.Day37,
                R.id.Day41,R.id.Day42,R.id.Day43,R.id.Day44,R.id.Day45,R.id.Day46,R.id.Day47,
                R.id.Day51,R.id.Day52,R.id.Day53,R.id.Day54,R.id.Day55,R.id.Day56,R.id.Day57,
                R.id.Day61,R.id.Day62,R.id.Day63,R.id.Day64,R.id.Day65,R.id.Day66,R.id.Day67
        };

        LayoutInflater inflater = mContext.getLayoutInflater();
        View v = inflater.inflate(R.layout.calendar_data_layout,null,false);
        // 5*7 + 7 is 42, six rows of seven, the length of layoutID.
        for(int i = 0 ; i < 5*7 + 7 ; i++)
        {
            DayDataLayout dayDataLayout = (DayDataLayout)v.findViewById(layoutID[i]);
            dayDataLayout.setVisibility(View.INVISIBLE);
            pageData.dayDataLayout.add(dayDataLayout);
        }
        pageData.nYear = nYear;
        pageData.nMonth = nMonth;
        pageData.vPageView = v;
        return pageData;
    }

    protected void setupView()
    {
        // setup view
        int nPageCount = mLstPageData.size();
        for(int i = 0 ; i < nPageCount ; i++)
        {
            PageData pageData = mLstPageData.get(i);

            // init
            int nDayViewCount = pageData.dayDataLayout.size();
            // Each cell is reset first: nDay -1 keeps unused cells from matching any date in
            // findDayDataLayout, and removing the listener makes them untappable.
            for(int j = 0 ; j < nDayViewCount ; j++)
            {
                DayDataLayout ddl = pageData.dayDataLayout.get(j);
                ddl.nDay = -1;
                ddl.disableSetup();
                ddl.setVisibility(View.INVISIBLE);
                ddl.setOnClickListener(null);
            }

            // Month data is fetched by page index, not by the page's year and month, so page i
            // must have been built from month i.
            CalendarData.MonthData monthData = CalendarData.getMonthData(i);
            int nMonthDataCount = monthData.lstDayData.size();
            int nStartLayoutIndex = -1;
            CalendarData.DayData dd;
            DayDataLayout ddl;
            // Days fill consecutive cells from the start cell; if the first day's nDayNumber is 3,
            // a 31-day month fills cells 3 to 33. Since the start is at most 6, at most 31 days
            // end by cell 36, inside the grid.
            for(int k = 0 ; k < nMonthDataCount ; k++)
            {
                dd = monthData.lstDayData.get(k);
                int nWeekday = dd.nDayNumber;
                // the first day's weekday decides the starting cell
                if(nStartLayoutIndex == -1)
                    nStartLayoutIndex = (nWeekday%7);

                ddl = pageData.dayDataLayout.get(nStartLayoutIndex);
                ddl.nYear = pageData.nYear;
                ddl.nMonth = pageData.nMonth;
                ddl.nDay = dd.nDay;
                ddl.nWeekday = dd.nDayNumber;
                ddl.strHoliday = new String(dd.strHolidayName);
                ddl.fYunimemoAccess = dd.fAccess;
                ddl.fQr = dd.fQr;
                ddl.arrQrMachine = dd.arrQrMachine;
                ddl.nLoginContinue = dd.nLoginContinue;
                ddl.strNewsTitle = new String(dd.strNewsTitle);
                ddl.fBalance2 = dd.fBalance2;
                ddl.nTotalBalance = dd.nTotalBalance;
                ddl.fToday = false;
                // Both flags are recomputed from the stored triples, so a rebind keeps both
                // highlights and points ddlToday and ddlSelected at the new matching cells.
                if(pageData.nYear == nTodayY
                        && pageData.nMonth == nTodayM
                        && ddl.nDay == nTodayD)
                {
                    ddl.fToday = true;
                    ddlToday = ddl;
                }
                ddl.fSelected = false;
                if (pageData.nYear == nSelectedY
                        && pageData.nMonth == nSelectedM
                        && ddl.nDay == nSelectedD){
					ddl.fSelected = true;
					ddlSelected = ddl;
				}

                ddl.setVisibility(View.VISIBLE);

                // setupLayout indexes its digit tables by nDay, so it runs only on cells given a
                // real day; unused cells got disableSetup above instead.
                ddl.setupLayout();

                ddl.setOnClickListener(this);

                nStartLayoutIndex++;
            }
        }
    }


    /**
     * Records the new date only if a page holds that day, otherwise today stays at -1. Only the
     * cell flag is set here; the visible marker comes from setTodayForDayDataLayout.
     */
    public void setToday(int nY,int nM,int nD)
    {
        clearToday();
        DayDataLayout ddl = findDayDataLayout(nY,nM,nD);
        if(ddl != null)
        {
            ddl.fToday = true;
            nTodayY = nY;
            nTodayM = nM;
            nTodayD = nD;
            ddlToday = ddl;
        }
    }
    public void clearToday()
    {
        if(nTodayY != -1 && nTodayM != -1 && nTodayD != -1)
        {
            DayDataLayout ddl = findDayDataLayout(nTodayY,nTodayM,nTodayD);
            if(ddl != null)
            {
                ddl.fToday = false;
            }
            nTodayY = nTodayM = nTodayD = -1;
            ddlToday = null;
        }
    }

    /**
     * clearSelected first notifies the activity with null; then, if the date has a cell, that cell
     * is marked, redrawn with its cursor and passed to the activity. A date outside the pages
     * leaves nothing selected.
     */
    public void setSelected(int nY,int nM,int nD)
	{
		clearSelected();
		DayDataLayout ddl = findDayDataLayout(nY,nM,nD);
		if(ddl != null)
		{
			nSelectedY = nY;
			nSelectedM = nM;
			nSelectedD = nD;
			ddlSelected = ddl;
			ddlSelected.fSelected = true;
			ddlSelected.setupLayout();
			mContext.onClickDayDataLayout(ddlSelected);
		}
	}
	/**
	 * Unmarks and redraws the previous cell if one is stored, and notifies the activity with null
	 * even when nothing was selected.
	 */
	public void clearSelected()
	{
		if(nSelectedY != -1 && nSelectedM != -1 && nSelectedD != -1)
		{
			DayDataLayout ddl = findDayDataLayout(nSelectedY,nSelectedM,nSelectedD);
			if(ddl != null)
			{
				ddl.fSelected = false;
				ddl.setupLayout();
			}
			nSelectedY = nSelectedM = nSelectedD = -1;
			ddlSelected = null;
		}
		mContext.onClickDayDataLayout(null);
	}

    /**
     * Shows the today marker on the matching cell of every page and hides it on all others; unused
     * cells hold nDay -1 and so get it hidden.
     */
    public void setTodayForDayDataLayout(int nYear,int nMonth,int nDay)
    {
        PageData pageData = null;
        ArrayList<DayDataLayout> arrayList = null;
        DayDataLayout dayDataLayout = null;
        for(int i = 0 ; i < mLstPageData.size() ; i++)
        {
            pageData = mLstPageData.get(i);
            if(pageData == null)
                continue;
            arrayList = pageData.dayDataLayout;
            if(arrayList == null)
                continue;
            for(int j = 0 ; j < arrayList.size() ; j++)
            {
                dayDataLayout = arrayList.get(j);
                if(dayDataLayout == null)
                    continue;
                // set today
                if(pageData.nYear == nYear
                        && pageData.nMonth == nMonth
                        && dayDataLayout.nDay == nDay)
                {
                    dayDataLayout.setToday();
                }
                else
                {
                    dayDataLayout.resetToday();
                }
            }
        }
    }

	/**
	 * One-shot flag for startForceSelecte; it turns false only once a forced selection finds its
	 * cell.
	 */
	boolean fForceSelect = true;
	/**
	 * The handler binds to the looper of the thread that creates the manager, so the forced
	 * selection runs on that thread.
	 */
	Handler hForce = new Handler();
	/**
	 * Target date read by the posted Runnable when it runs; a second call before success
	 * overwrites it and posts another Runnable.
	 */
	int nForceY,nForceM,nForceD;
    public void startForceSelecte(int nYear,int nMonth,int nDay)
    {
		// 強制選択は一度だけ
		if(fForceSelect == false)
			return;
		nForceY = nYear;
		nForceM = nMonth;
		nForceD = nDay;
		// The Runnable posts itself again on each pass until a cell for the target date exists,
		// then taps it as a user would and rebinds all pages.
		hForce.postDelayed(new Runnable() {
			@Override
			public void run() {
				DayDataLayout ddl = findDayDataLayout(nForceY,nForceM,nForceD);
				if(ddl != null){
					onClick(ddl);
					setupView();
					fForceSelect = false;
				}
				else
					hForce.post(this);
			}
		},1);
	}

    /**
     * Linear search returning the first page with that year and month, or null.
     */
    public PageData findPageData(int nYear,int nMonth)
    {
        PageData pd = null;
        int nPageCount = mLstPageData.size();
        for(int i = 0 ; i < nPageCount ; i++)
        {
            pd = mLstPageData.get(i);
            if(pd.nYear == nYear
                    && pd.nMonth == nMonth)
                return pd;
        }
        return null;
    }
    /**
     * Returns the first cell on the month's page whose nDay equals the day, or null if the month
     * has no page or the day no cell.
     */
    public DayDataLayout findDayDataLayout(int nYear,int nMonth,int nDay)
    {
        PageData pd = findPageData(nYear,nMonth);
        if(pd == null)
            return null;
        DayDataLayout ddl;
        for(int i = 0 ; i < pd.dayDataLayout.size() ; i++)
        {
            ddl = pd.dayDataLayout.get(i);
            if(ddl.nDay == nDay)
                return ddl;
        }
        return null;
    }
    public PageData getPageData(int nIndex)
    {
        return mLstPageData.get(nIndex);
    }
    /**
     * Matches by reference, so only the exact view object held by a page is found.
     */
    public DayDataLayout findDayDataFromView(View v)
    {
        PageData pageData;
        for(int i = 0 ; i < mLstPageData.size() ; i++)
        {
            pageData = mLstPageData.get(i);
            for(int j = 0 ; j < pageData.dayDataLayout.size() ; j++)
            {
                if(pageData.dayDataLayout.get(j) == v)
                {
                    return pageData.dayDataLayout.get(j);
                }
            }
        }
        return null;
    }

    public View getView(int nIndex)
    {
        return mLstPageData.get(nIndex).vPageView;
    }
    /**
     * Page views come out in page order, which is CalendarData month order.
     */
    public View[] getView()
    {
        View []arrView = new View[mLstPageData.size()];
        for(int i = 0 ; i < arrView.length ; i++)
        {
            arrView[i] = mLstPageData.get(i).vPageView;
        }
        return arrView;
    }
    /**
     * The selected date parts are -1 while nothing is selected.
     */
    public int getSelectedD(){
		return nSelectedD;
	}
	public DayDataLayout getSelectedDayDataLayout(){
    	return ddlSelected;
	}
	public int getSelectedM(){
		return nSelectedM;
	}
	public int getSelectedY(){
		return nSelectedY;
	}
	/**
	 * Initialised here so lookups work before allClear, which replaces the list.
	 */
	private ArrayList<PageData> mLstPageData = new ArrayList<PageData>();
}
