/*
 * Shows a text memo as a full-size overlay added to the activity's llInsertBalanceSheet container.
 * Its close button asks the activity to close the sub-view.
 */
package com.tellenix.calendar;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellenix.yunimemo.R;

public class PopupTextMemo implements View.OnClickListener {

	View vPopupTextMemo;
	CalendarActivity m_Activity;
	LinearLayout llInsertTo;

	public PopupTextMemo(CalendarActivity activity) {
		this.m_Activity = activity;
	}
	
	public void init(String strMemo) {

		// init inflates and adds a new view each time it is called, so each call stacks another
		// overlay.
		this.llInsertTo = (LinearLayout) m_Activity.findViewById(R.id.llInsertBalanceSheet);

		LayoutInflater li = m_Activity.getLayoutInflater();
		this.vPopupTextMemo = li.inflate(R.layout.popup_text_memo, null);

		// 閉じるボタン
		ImageButton ibClose = (ImageButton) this.vPopupTextMemo.findViewById(R.id.ibPopupClose);
		ibClose.setOnClickListener(this);

		TextView tvMemo = (TextView) vPopupTextMemo.findViewById(R.id.tvPopupTextMemo);
		tvMemo.setText(strMemo);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llInsertTo.addView(this.vPopupTextMemo, params);

		// Every touch on the overlay is consumed, so taps do not reach the views beneath it while
		// it is shown.
		vPopupTextMemo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 何もしない・・・
				return true;
			}
		});


	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();

		if( nId == R.id.ibPopupClose ) {
			// Removing the overlay is left to the activity.
			m_Activity.closeSubView();
			
		}
	}

}
