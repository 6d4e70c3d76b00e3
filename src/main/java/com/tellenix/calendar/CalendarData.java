/*
 * Parses a JSON payload of per-day calendar records, sorts them by date, groups them into
 * consecutive months and keeps the result in the static m_MonthData array that every method here
 * shares. init replaces that array, while addBefore and addAfter parse more months and splice them
 * in at the front or back, keeping the array length fixed. Both read m_MonthData.length, so init
 * must run first. The lookup methods find a month by year and month, then a day by day number, and
 * the balance methods edit a day's balance list in place and recompute its total.
 */
package com.tellenix.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarData {
	// Now Date
	public static int m_nNowYear;
	public static int m_nNowMonth;
	public static int m_nNowDay;

	/**
	 * Filled by init with one month per slot, in the order createMonthData2 produced them; slots
	 * the data never reaches keep year 0, month 0 and an empty day list.
	 */
	public static MonthData[] m_MonthData;

	// JSON DayData
	public static class JsonDayData {
		/**
		 * Parsed from the "balance_date" string, so "20240315" becomes 20240315; createMonthData2
		 * splits it by division into year, month and day.
		 */
		int nBalanceDate;				// YYYYMMDD
		int nDaynumber;
		String strHolidayName;
		boolean fAccess;
		boolean fQr;
		ArrayList<QrMachine> arrQrMachine;
		int nLoginContinue;
		String strNewsTitle;
		boolean fBalance2;
		ArrayList<BalanceData> lstBalanceData = new ArrayList<>();
		int nTotalBalance;
	}

	/**
	 * One entry of a day's "qr_machine" array; haveQrHistory matches on nMachineCode.
	 */
	public static class QrMachine {
		int nMachineCode;
		int nGameCount;
	}

	// JSON Data Structure
	public static class MonthData {
		int nYear;
		int nMonth;
		ArrayList<DayData> lstDayData = new ArrayList<>();
	}

	/**
	 * Same content as JsonDayData, but with the date reduced to the day of month, because the
	 * enclosing MonthData holds the year and month.
	 */
	public static class DayData {
		int nDay;
		int nDayNumber;
		String strHolidayName;
		boolean fAccess;
		boolean fQr;
		ArrayList<QrMachine> arrQrMachine;
		int nLoginContinue;
		String strNewsTitle;
		boolean fBalance2;
		ArrayList<BalanceData> lstBalanceData = new ArrayList<>();
		/**
		 * Sum of nBalance over lstBalanceData; addBalanceData and removeBalanceData recompute it
		 * after each change.
		 */
		int nTotalBalance;
	}

	public static class BalanceData {
		String strBalanceID;
		int nAmountUse;
		int nAmountGet;
		int nBalance;
		int nMachineType;
		int nMakerType;
		int nMachineCode;
		String strMachineName;
		String strMemo;
	}

	// JSON DayData取得
	public static ArrayList<JsonDayData> getJsonDayData(String strJson) {
		// Entries are added one at a time, so a missing required field or a bad value stops
		// parsing at that entry, and the entries already built are still returned; a payload
		// without a "data" array gives an empty list.
		ArrayList<JsonDayData> lstData = new ArrayList<>();
		try {
			JSONObject json0 = new JSONObject(strJson);
			JSONArray jsonArray = null;
			jsonArray = json0.getJSONArray("data");
			for (int i=0; i<jsonArray.length(); i++) {
				JsonDayData data = new JsonDayData();
				JSONObject json = jsonArray.getJSONObject(i);
				data.nBalanceDate = Integer.parseInt(json.getString("balance_date"));
				data.nDaynumber = json.getInt("daynumber");
				data.strHolidayName = new String(json.getString("holiday_name"));
				data.fAccess = (json.getInt("access_flag") != 0);
				data.fQr = (json.getInt("qr_flag") != 0);
				JSONArray json2 = null;

				data.arrQrMachine = new ArrayList<>();
				// "qr_machine" is optional: when it is absent, json2 stays null and the machine
				// list stays empty.
				try {
					json2 = json.getJSONArray("qr_machine");
				} catch (Exception e){}
				if(json2 != null) {
					try {
						for (int j = 0; j < json2.length(); j++) {
							JSONObject jsonq = json2.getJSONObject(j);
							QrMachine qr = new QrMachine();
							qr.nMachineCode = jsonq.getInt("machine_code");
							qr.nGameCount = jsonq.getInt("game_count");
							data.arrQrMachine.add(qr);
						}
					} catch (Exception err) {
						// A malformed machine entry discards all machines of that day rather than
						// keeping a partial list.
						data.arrQrMachine = new ArrayList<>();
					}
				}
				data.nLoginContinue = json.getInt("login_continue");
				// "news_title" is optional and defaults to an empty string; createMonthData2
				// copies the title with new String, so it must not be null.
				try{
					data.strNewsTitle = new String(json.getString("news_title"));
				} catch(Exception e) {
					data.strNewsTitle = "";
				}
				data.fBalance2 = (json.getInt("balance_flag") != 0);
				data.lstBalanceData = new ArrayList<CalendarData.BalanceData>();
				// The "balance" object is read only when balance_flag is nonzero; otherwise the
				// day keeps an empty list and a total of 0.
				if(data.fBalance2) {
					ArrayList<BalanceData> lstBalanceData = new ArrayList<>();
					int nTotalBalance = 0;
					JSONObject json1 = json.getJSONObject(("balance"));
					// Entries are keyed "1", "2", ...; missing keys are skipped
					ArrayList<Integer> lstKey = getIndexKeys(json1);
					// k walks the sorted numeric keys and j counts parsed entries, capped at the
					// object's key count; a key whose value is not an object only advances k. A
					// balance entry missing any field throws and ends parsing of the whole payload
					// at this day.
					for(int j=0, k=0; j<json1.length() && k<lstKey.size();) {
	 					BalanceData balance = new BalanceData();
						JSONObject json3 = null;
						try {
							json3 = json1.getJSONObject("" + lstKey.get(k));
						} catch(Exception e) {
						}
						if(json3 == null) {
							++k;
							continue;
						}
						balance.strBalanceID = json3.getString("balance_id");
						balance.nAmountUse = json3.getInt("amount_use");
						balance.nAmountGet = json3.getInt("amount_get");
						balance.nBalance = json3.getInt("balance");
						balance.nMachineType = json3.getInt("machine_type");
						balance.nMakerType = json3.getInt("maker_type");
						balance.nMachineCode = json3.getInt("machine_code");
						balance.strMachineName = new String(json3.getString("machine_name"));
						balance.strMemo = new String(json3.getString("memo"));
						lstBalanceData.add(balance);
						nTotalBalance += balance.nBalance;
						++k;
						++j;
					}
					data.lstBalanceData = lstBalanceData;
					data.nTotalBalance = nTotalBalance;
				}
				lstData.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstData;
	}

	/**
	 * Keeps only keys that are positive integers written without sign or leading zeros, sorted
	 * numerically: keys "2", "1", "01", "0" and "x" give [1, 2], since "01" parses to 1 but does
	 * not equal "1".
	 */
	private static ArrayList<Integer> getIndexKeys(JSONObject json) {
		ArrayList<Integer> lstKey = new ArrayList<>();
		Iterator<String> it = json.keys();
		while(it.hasNext()) {
			String strKey = it.next();
			try {
				int n = Integer.parseInt(strKey);
				if(n > 0 && strKey.equals("" + n)) {
					lstKey.add(n);
				}
			} catch(NumberFormatException e) {
			}
		}
		Collections.sort(lstKey);
		return lstKey;
	}

	// JSON DayData並んでいなかったらソート
	public static ArrayList<JsonDayData> sortJsonDayData(ArrayList<JsonDayData> lstData) {
		// Repeats passes until one makes no swap. Each pass copies the list into lstData2,
		// swapping an out-of-order adjacent pair and skipping past both, and equal dates are never
		// swapped. With dates 3,1,2, the first pass gives 1,3,2, the second gives 1,2,3, and the
		// third makes no swap, so its copy is returned. An empty input returns a new empty list.
		ArrayList<JsonDayData> lstData2 = new ArrayList<>();
		if(lstData.size() == 0) {
			return lstData2;
		}
		boolean fReSort = true;
		for(; fReSort;) {
			fReSort = false;
			int i=0;
			for(; i<lstData.size()-1; i++) {
				JsonDayData data0 = lstData.get(i);
				JsonDayData data1 = lstData.get(i+1);
				if(data0.nBalanceDate > data1.nBalanceDate) {
					fReSort = true;
					lstData2.add(data1);
					lstData2.add(data0);
					++i;
				} else {
					lstData2.add(data0);
				}
			}
			// The last element is already added when it was part of a swap
			if(i == lstData.size()-1) {
				lstData2.add(lstData.get(lstData.size()-1));
			}

			if(fReSort) {
				// Only a pass that swapped feeds the next pass; the final pass, having no swap,
				// leaves its full copy in lstData2 for the return.
				lstData = lstData2;
				lstData2 = new ArrayList<>();
			}
		}
		return lstData2;
	}

	/**
	 * Expects days sorted by date. A new slot starts whenever the year or month differs from the
	 * previous day, so months fill slots 0, 1, ... in order of appearance, with no empty slot for
	 * a month absent from the data. If the data spans more months than nMonthCount, the index
	 * overflows, the exception is caught and null is returned.
	 */
	public static MonthData[] createMonthData2(ArrayList<JsonDayData> lstDayData, int nMonthCount) {
		MonthData[] pArrayData = new MonthData[nMonthCount];
		for(int i=0; i<pArrayData.length; i++) {
			pArrayData[i] = new MonthData();
		}
		int nIndexPrev = 0;

		try {
			for (int i = 0; i < lstDayData.size(); i++) {
				int nIndex = 0;
				JsonDayData dayData = lstDayData.get(i);
				if (i == 0) {
					nIndexPrev = 0;
				} else if ((pArrayData[nIndexPrev].nYear != (dayData.nBalanceDate / 10000)) || (pArrayData[nIndexPrev].nMonth != (dayData.nBalanceDate / 100 % 100))) {
					nIndexPrev += 1;
				}
				// The date splits by division: 20240315 / 10000 = 2024, 20240315 / 100 % 100 = 3
				// and 20240315 % 100 = 15.
				pArrayData[nIndexPrev].nYear = (dayData.nBalanceDate / 10000);
				pArrayData[nIndexPrev].nMonth = (dayData.nBalanceDate / 100 % 100);
				nIndex = nIndexPrev;
				DayData dd = new DayData();
				dd.nDay = (dayData.nBalanceDate % 100);
				dd.nDayNumber = dayData.nDaynumber;
				dd.strHolidayName = new String(dayData.strHolidayName);
				dd.fAccess = dayData.fAccess;
				dd.fQr = dayData.fQr;
				// The QR and balance lists are shared by reference with the parsed entry, not
				// copied.
				dd.arrQrMachine = dayData.arrQrMachine;
				dd.nLoginContinue = dayData.nLoginContinue;
				dd.strNewsTitle = new String(dayData.strNewsTitle);
				dd.fBalance2 = dayData.fBalance2;
				if (dd.fBalance2) {
					// When the flag is off, dd keeps the empty list from its field initializer.
					dd.lstBalanceData = dayData.lstBalanceData;
				}
				dd.nTotalBalance = dayData.nTotalBalance;
				pArrayData[nIndex].lstDayData.add(dd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pArrayData = null;
		}
		return pArrayData;
	}

	/**
	 * Clears first, so a failure returns -1 and leaves m_MonthData null; 0 means the new months
	 * are stored.
	 */
	public static int init(String strJson, int nMonth) {
		clear();
		// JSON DayData取得
		ArrayList<JsonDayData> lstJsonDayData = getJsonDayData(strJson);
		// ソート
		lstJsonDayData = sortJsonDayData(lstJsonDayData);
		// Data作成
		MonthData[] pArrayData = createMonthData2(lstJsonDayData, nMonth);
		if(pArrayData == null) {
			return -1;
		}
		m_MonthData = pArrayData;
		return 0;
	}

	/**
	 * Keeps the current length: the nMonth new months go to the front and the existing ones shift
	 * back, dropping the last nMonth. With 6 slots and nMonth 2, the result is new0, new1,
	 * old0..old3. nMonth must not exceed the current length, or the copy runs past the array. A
	 * parse failure returns -1 and leaves the data unchanged.
	 */
	public static int addBefore(String strJson, int nMonth) {
		int nCount = m_MonthData.length;
		MonthData[] pArrayData = new MonthData[nCount];
		// JSON DayData取得
		ArrayList<JsonDayData> lstJsonDayData = getJsonDayData(strJson);
		// ソート
		lstJsonDayData = sortJsonDayData(lstJsonDayData);
		// Data作成
		MonthData[] pArrayData2 = createMonthData2(lstJsonDayData, nMonth);
		if(pArrayData2 == null) {
			return -1;
		}
		int i = 0;
		for(; i<nMonth; i++) {
			pArrayData[i] = pArrayData2[i];
		}
		int j = 0;
		for(; i<nCount; i++, j++) {
			pArrayData[i] = m_MonthData[j];
		}
		m_MonthData = pArrayData;
		return 0;
	}

	/**
	 * Appends the new months after the existing ones in a buffer, then copies the last
	 * m_MonthData.length entries back, dropping the oldest months. With 6 slots and nMonth 2, the
	 * array holds old2..old5, new0, new1. The existing array object is overwritten in place rather
	 * than replaced.
	 */
	public static int addAfter(String strJson, int nMonth) {
		int nCount = m_MonthData.length;
		MonthData[] pMonthDataBuf = new MonthData[nCount+nMonth];

		// JSON DayData取得
		ArrayList<JsonDayData> lstJsonDayData = getJsonDayData(strJson);
		// ソート
		lstJsonDayData = sortJsonDayData(lstJsonDayData);
		// Data作成
		MonthData[] pArrayData = createMonthData2(lstJsonDayData, nMonth);
		if(pArrayData == null) {
			return -1;
		}
		int i = 0;
		int j = 0;
		// After this loop, j equals the old length, which is where the new months start in the
		// buffer.
		for(; i<m_MonthData.length; i++, j++) {
			pMonthDataBuf[i] = m_MonthData[i];
		}
		for(i=0; i<nMonth; i++) {
			pMonthDataBuf[j+i] = pArrayData[i];
		}
		// Shift: drop the oldest months and keep the array size
		for(i=0; i<m_MonthData.length; i++) {
			m_MonthData[i] = pMonthDataBuf[nMonth+i];
		}
		return 0;
	}

	/**
	 * Returns the first slot matching both year and month, or null when none does; the list
	 * returned is the stored one, so changing it changes the data.
	 */
	public static ArrayList<DayData> getMonthData(int nYear, int nMonth) {
		for(int i=0; i<m_MonthData.length; i++) {
			if((m_MonthData[i].nYear == nYear) && (m_MonthData[i].nMonth == nMonth)) {
				return m_MonthData[i].lstDayData;
			}
		}
		return null;
	}

	/**
	 * Returns null when the month is not loaded or has no entry for that day.
	 */
	public static DayData getDayData(int nYear, int nMonth, int nDay) {
		ArrayList<DayData> lstDayData = getMonthData(nYear, nMonth);
		if(lstDayData == null) {
			return null;
		}
		for(int i=0; i<lstDayData.size(); i++) {
			DayData pDayData = lstDayData.get(i);
			if(pDayData.nDay == nDay) {
				return pDayData;
			}
		}
		return null;
	}

	public static ArrayList<BalanceData> getBalanceData(int nYear, int nMonth, int nDay) {
		DayData pDayData = getDayData(nYear, nMonth, nDay);
		if(pDayData == null) {
			return null;
		}
		return pDayData.lstBalanceData;
	}

	/**
	 * The month must be loaded, because getMonthData returns null for an absent month and this
	 * loop reads the list's size.
	 */
	public static int getTotalBalanceYM(int nYear, int nMonth) {
		int nTotal = 0;
		ArrayList<DayData> lstDayData = getMonthData(nYear, nMonth);
		for(int i=0; i<lstDayData.size(); i++) {
			nTotal += lstDayData.get(i).nTotalBalance;
		}
		return nTotal;
	}

	public static int getMonthDataCount() {
		// Zero before init, after clear, or when init failed.
		if(m_MonthData == null) {
			return 0;
		}
		return m_MonthData.length;
	}

	/**
	 * nIndex must be between 0 and getMonthDataCount() - 1.
	 */
	public static MonthData getMonthData(int nIndex) {
		return m_MonthData[nIndex];
	}

	/**
	 * Returns the slot index of the first matching month, or -1 when none matches.
	 */
	public static int getPageIndexFromYM(int nYear, int nMonth) {
		int nIndex = -1;
		int i = 0;
		for(; i<m_MonthData.length; i++) {
			MonthData m = m_MonthData[i];
			if((nYear == m.nYear) && (nMonth == m.nMonth)) {
				nIndex = i;
				break;
			}
		}
		return nIndex;
	}

	/**
	 * False when the day is not loaded; days built from getJsonDayData always have a non-null
	 * machine list.
	 */
	public static boolean haveQrHistory(int nYear, int nMonth, int nDay, int nMachineCode) {
		DayData pDayData = getDayData(nYear, nMonth, nDay);
		if(pDayData == null) {
			return false;
		}
		ArrayList<QrMachine> arrQrMachine = pDayData.arrQrMachine;
		for(int i=0; i<arrQrMachine.size(); i++) {
			if(arrQrMachine.get(i).nMachineCode == nMachineCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An entry with the same balance ID is removed first and the new one appended, so an update
	 * moves that entry to the end of the list; the flag is set and the total is rebuilt from all
	 * entries. A day that is not loaded is left alone.
	 */
	public static void addBalanceData(int nYear, int nMonth, int nDay, BalanceData balance) {
		DayData pDayData = getDayData(nYear, nMonth, nDay);
		if(pDayData == null) {
			return;
		}
		if(pDayData.lstBalanceData == null) {
			pDayData.lstBalanceData = new ArrayList<>();
		}
		for(int i=0; i<pDayData.lstBalanceData.size(); i++) {
			BalanceData balData = pDayData.lstBalanceData.get(i);
			if(balData.strBalanceID.equals(balance.strBalanceID)) {
				pDayData.lstBalanceData.remove(i);
				break;
			}
		}

		pDayData.fBalance2 = true;
		pDayData.lstBalanceData.add(balance);
		pDayData.nTotalBalance = 0;
		for (int j=0; j<pDayData.lstBalanceData.size(); j++) {
			BalanceData balData = pDayData.lstBalanceData.get(j);
			pDayData.nTotalBalance += balData.nBalance;
		}
	}

	/**
	 * Removes the first entry with that ID, if any. When the list becomes empty, the flag and
	 * total are cleared; otherwise the total is summed again.
	 */
	public static void removeBalanceData(int nYear, int nMonth, int nDay, String strBalanceID) {
		DayData pDayData = getDayData(nYear, nMonth, nDay);
		if(pDayData == null) {
			return;
		}
		if(pDayData.lstBalanceData == null) {
			return;
		}
		for(int i=0; i<pDayData.lstBalanceData.size(); i++) {
			BalanceData balData = pDayData.lstBalanceData.get(i);
			if(balData.strBalanceID.equals(strBalanceID)) {
				pDayData.lstBalanceData.remove(i);
				break;
			}
		}

		if(pDayData.lstBalanceData.size() == 0) {
			pDayData.fBalance2 = false;
			pDayData.nTotalBalance = 0;
		} else {
			pDayData.nTotalBalance = 0;
			for (int j = 0; j < pDayData.lstBalanceData.size(); j++) {
				BalanceData balData = pDayData.lstBalanceData.get(j);
				pDayData.nTotalBalance += balData.nBalance;
			}
		}
	}

	/**
	 * Drops only the month array; m_nNowYear, m_nNowMonth and m_nNowDay keep their values.
	 */
	public static void clear() {
		m_MonthData = null;
	}
}
