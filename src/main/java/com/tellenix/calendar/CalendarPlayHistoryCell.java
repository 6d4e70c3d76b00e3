/*
 * Inflates one play-history row showing a machine name and its total spin count, keeps the row's
 * date and machine values in public fields, and forwards a tap to the activity with itself as
 * argument. init must run first, as it creates the view and sets the activity that onClick uses.
 */
package com.tellenix.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenix.scene.Utility;
import com.tellenix.yunimemo.R;

public class CalendarPlayHistoryCell implements View.OnClickListener {
	public int m_nYear, m_nMonth, m_nDay, m_nMachineType, m_nMachineCode, m_nTotal;
	public String m_strMachineName;
	public View m_vCell;
	CalendarActivity m_Activity;

	public void init(CalendarActivity activity, int nYear, int nMonth, int nDay,
			int nMachineType, int nMachineCode, String strName, int nTotal) {
		// 1列分のレイアウトを生成する。
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.calendar_blc_list_playhistory_cell, null);
		m_vCell = v;

		((TextView) v.findViewById(R.id.tvPlayHistoryMachineName)).setText(strName);
		((TextView) v.findViewById(R.id.tvPlayHistoryTotal)).setText("総回転数 " +
				Utility.numberToPrice2(nTotal) + "G");

		m_nYear = nYear;
		m_nMonth = nMonth;
		m_nDay = nDay;
		m_nMachineType = nMachineType;
		m_nMachineCode = nMachineCode;
		m_strMachineName = new String(strName);
		m_nTotal = nTotal;

		// The row and its three children all get this listener, so a tap on any child still
		// reaches onClick.
		v.setOnClickListener(this);
		((TextView) v.findViewById(R.id.tvPlayHistoryMachineName)).setOnClickListener(this);
		((TextView) v.findViewById(R.id.tvPlayHistoryTotal)).setOnClickListener(this);
		((ImageView) v.findViewById(R.id.ivPlayHistoryArrow)).setOnClickListener(this);

		m_Activity = activity;
	}

	@Override
	public void onClick(View view) {
		m_Activity.onPlayHistoryClick(this);
	}

}
