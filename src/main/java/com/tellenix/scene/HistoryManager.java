/*
 * Keeps history entries in a list ordered oldest first and persists them as a JSON array string
 * under the "qr_history" key of a caller-supplied SharedPreferences. addHistory stamps a new entry
 * with the current time and drops the oldest entries beyond Define.HISTORY_MAX. getHistory and
 * getHistoryR hand out arrays of cloned entries in stored or reversed order. Callers load with
 * init followed by loadHistory and must call saveHistory themselves after changes, because adding
 * does not write through.
 */
package com.tellenix.scene;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryManager {

	
	// History保持用
	ArrayList<History>		m_lstHistory = new ArrayList<History>();

	
	//===================================================================
	// コンストラクタ
	public HistoryManager() {
		
	}
	//===================================================================
	// History初期化
	public void init() {
		
		// Replaces the list with a new empty one; this is needed before loadHistory, which leaves
		// the list unchanged when nothing is stored.
		m_lstHistory = new ArrayList<History>();
		
	}
	
	//===================================================================
	// Historyの追加
	public boolean addHistory(String strTitle, String strQR) {
		
		History history = new History();
		
		Date date = new Date();
		// The pattern puts a full-width ideographic space (U+3000) between date and time, and
		// formatting uses the default time zone.
		SimpleDateFormat fmDate = new SimpleDateFormat("yyyy/MM/dd\u3000HH:mm");
		history.m_strHistoryDate = fmDate.format(date);
		
		history.m_strHistoryTitle = strTitle;
		history.m_strHistoryQR = strQR;
		
		m_lstHistory.add(history);

		// Historyの数確認
		if(Define.HISTORY_MAX > 0){

			// A non-positive HISTORY_MAX means no limit. With a limit of 3, adding a fourth entry
			// makes the size 4, and index 0, the oldest, is removed, leaving 3.
			while(m_lstHistory.size() > Define.HISTORY_MAX){
				m_lstHistory.remove(0);
			}

		}

		return true;
		
	}
	
	//===================================================================
	// Historyの取得
	public History[] getHistory() {

		// Returns null rather than an empty array when there are no entries.
		if(m_lstHistory.size() == 0)
			return null;
		
		int nCount = m_lstHistory.size();
		
		History[] histories = new History[nCount];

		// i increases from 0 (oldest) to n (latest)
		for(int i=0; i<nCount; i++){
			histories[i] = m_lstHistory.get(i).clone();
		}
		
		return histories;
	
	}	

	
	//===================================================================
	// Historyの読み込み（始まりが新しくなっている）
	public History[] getHistoryR() {

		History[] historyOneshot = null;
		History[] history = null;
		int nCount;

		historyOneshot = this.getHistory();

		if(historyOneshot == null) return history;
		if(m_lstHistory.size() == 0) return history;

		nCount = historyOneshot.length;
		history = new History[nCount];

		// reversed: latest first, oldest last
		for(int i=0; i<nCount; i++){
			// With stored entries [A, B, C], i=0 takes index 2, and the result is [C, B, A].
			history[i] = historyOneshot[nCount - i - 1].clone();
		}

		return history;

	}
	
	//===================================================================
	// Historyのアドレス取得(数値)
	public History getHistory(int nIndex) {
		
		// An index at or past the end returns null.
		if(m_lstHistory.size() <= nIndex)
			return null;
		
		return m_lstHistory.get(nIndex).clone();
		
	}
	
	//===================================================================
	// History登録数取得
	public int getHistorySize() {
		
		return m_lstHistory.size();
		
	}

	//===================================================================
	// Historyの保存
	public boolean saveHistory(SharedPreferences sp) {
		
		String strJsonArray = null;
		
		// An empty list returns true without writing, so saving never replaces stored history with
		// nothing; clearHistory is what erases it.
		if(m_lstHistory.size() == 0)
			return true;
		
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		for(int i = 0; i < m_lstHistory.size(); i++){
			
			History history = m_lstHistory.get(i);

			JSONObject jsonData = new JSONObject();
			try{
				jsonData.put("history_date", history.m_strHistoryDate);
				jsonData.put("history_title", history.m_strHistoryTitle);
				jsonData.put("history_qr", history.m_strHistoryQR);
				jsonArray.put(jsonData);
				
			}catch(Exception e){
				// The first entry that fails to serialize aborts the save, and nothing is written.
				e.printStackTrace();
				return false;
			}
		}
		
		strJsonArray = jsonArray.toString();
		SharedPreferences.Editor sv = sp.edit();
		sv.putString("qr_history", strJsonArray);
		sv.commit();
		
		return true;
		
	}
	
	//===================================================================
	// Historyの読み込み
	public boolean loadHistory(SharedPreferences sp) {
		
		String strJsonArray = null;
		
		strJsonArray = sp.getString("qr_history", "");
		// A missing or empty stored value returns false and leaves the in-memory list as it was.
		if(strJsonArray.equals("")) return false;
		m_lstHistory = new ArrayList<History>();
		
		try{
			JSONArray jsonArray = new JSONArray(strJsonArray);
			
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				History history = new History();
				
				history.m_strHistoryDate = new String(jsonObject.getString("history_date"));
				history.m_strHistoryTitle = new String(jsonObject.getString("history_title"));
				history.m_strHistoryQR = new String(jsonObject.getString("history_qr"));
				
				m_lstHistory.add(history);
				
			}
			
		}catch(Exception e){
			// On any parse error or missing field, the entries read so far are discarded and the
			// list ends empty.
			e.printStackTrace();
			m_lstHistory.clear();
			return false;
		}
		
		return true;
		
	}
	
	//===================================================================
	// Historyの消去
	public boolean clearHistory(SharedPreferences sp) {
		
		m_lstHistory.clear();

		SharedPreferences.Editor sv = sp.edit();
		// loadHistory returns false for this stored value, so the next load sees no history.
		sv.putString("qr_history", "");
		sv.commit();
		
		return true;
		
	}

	
}
