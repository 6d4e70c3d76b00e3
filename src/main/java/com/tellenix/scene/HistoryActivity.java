/*
 * Shows the saved history entries as a portrait list and returns to CameraActivity when closed.
 * onCreate sets full screen and no title through XadDisplay, then setupHistoryLayout loads entries
 * from SharedPreferences through HistoryManager. They go to HistoryAdapter newest first, or an
 * empty-state text is shown instead. The back key and the close button share one guarded path that
 * posts runFinish at most once.
 */
package com.tellenix.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tellenix.yunimemo.R;

import jp.weldelor.library.XadDisplay;

public class HistoryActivity extends Activity implements View.OnClickListener {


	XadDisplay					m_xadDisplay;
	HistoryActivity 			m_This = null;
	Handler	m_Handler = new Handler();
	HistoryManager				m_HistoryManager = new HistoryManager();
	int							m_nDisplayW;
	int							m_nDisplayH;


	/**
	 * m_fFinish is read and set only under this lock and is never reset, so runFinish is posted at
	 * most once per instance even if back and close are both pressed.
	 */
	Object			m_objFinish					= new Object();
	boolean			m_fFinish					= false;

	//===================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_xadDisplay=new XadDisplay(this);
		m_xadDisplay.setFullScreen();
		m_xadDisplay.setNoTitle();

		m_This = this;
		
		this.setupHistoryLayout();

	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed instead of being passed to super, so the default finish never runs and
		// the screen closes only through runFinish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			synchronized(m_objFinish) {
				if(m_fFinish == false) {
					
					m_fFinish = true;
					m_Handler.post(new runFinish());
					
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	class runFinish implements Runnable {
		@Override
		public void run() {

			Intent intent = null;
			intent = new Intent(getApplicationContext(), CameraActivity.class);
			// The camera screen is started first, and finish then removes this activity from the
			// stack.
			startActivityForResult(intent, 999);

			// 現在の画面を閉じる
			m_This.finish();
		}
	}

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btnPopupClose) {

			synchronized(m_objFinish) {
				if(m_fFinish == false) {
					
					m_fFinish = true; 
					m_Handler.post(new runFinish());
					
				}
			}
			
		}

	}



	public void setupHistoryLayout( ) {

		m_This.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.history_layout);

		// close button
		ImageButton btnHistoryClose = (ImageButton)this.findViewById(R.id.btnPopupClose);
		btnHistoryClose.setOnClickListener(this);

		// get History List
		ListView lstHistory = (ListView) findViewById(R.id.lstHistory);
		TextView tvHistoryNone = (TextView) findViewById(R.id.tvHistoryNone);

		// get SharedPreferences
		SharedPreferences sp = getSharedPreferences("unimemo_sp", MODE_PRIVATE);

		// load History
		m_HistoryManager.init();
		// loadHistory leaves the list as it is when nothing is stored, which is why init empties
		// it just before.
		m_HistoryManager.loadHistory(sp);

		History history[] = m_HistoryManager.getHistoryR();

		// getHistoryR returns null, never an empty array, when there are no entries, so this one
		// check covers both a missing and an empty history.
		if(history == null){

			// no History
			lstHistory.setVisibility(View.GONE);
			tvHistoryNone.setVisibility(View.VISIBLE);

		}else{

			// History exist
			lstHistory.setVisibility(View.VISIBLE);
			tvHistoryNone.setVisibility(View.GONE);

			HistoryAdapter adapter = new HistoryAdapter(this, R.layout.history_layout, history);
			lstHistory.setScrollingCacheEnabled(false);
			lstHistory.setAdapter(adapter);
			
		}

	}

}
