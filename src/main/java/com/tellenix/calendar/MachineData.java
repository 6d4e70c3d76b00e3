/*
 * Keeps an in-memory list of machine records parsed from a JSON string and stores and loads each
 * machine's icon image in app-private storage. init (or clear) must run first, because every
 * lookup reads the shared static list, which stays null until then. Lookups search that list by
 * position, by machine code, or by machine type and maker type together. Icon files are named from
 * machine type and machine code, so saveIconImage and readIconImage must be given the same pair.
 * readFirstIconImage walks the list in order, and readBlankMachineIconFromAssets supplies a
 * bundled fallback image.
 */
package com.tellenix.calendar;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MachineData {

	/*
	 * メーカー種別
	 */
	public static final int MAKER_TYPE_UE = 1;
	public static final int MAKER_TYPE_OTHER = 2;		// その他

	/*
	 * 機種カテゴリ種別
	 */
	public static final int MACHINE_TYPE_PACHISLO = 1;	// パチスロ
	public static final int MACHINE_TYPE_PACHINKO = 2;	// パチンコ


	/**
	 * One machine record, filled in by init from the keys machine_type, maker_type, machine_code,
	 * machine_name and icon_url of one element of the "machine" array.
	 */
	public static class YunimemoMachineData {
		public int nMachineType = 0;			// 機種種別
		public int nMakerType = 0;				// メーカー種別
		public int nMachineCode = 0;			// 機種コード
		public String strMachineName = "";		// 機種名
		public String strIconUrl = "";			// アイコンUrl
	}

	/**
	 * Shared by every static method and null until init or clear has run, so any lookup before
	 * then throws.
	 */
	public static ArrayList<YunimemoMachineData> m_lstMachineData; // マシンデータ

	static public int init(String strMachineJson) {
		
		// ここで、jsonの機種情報を取得する
		// 内部で保持する
		int nResult = 0;
		
		// Clearing first means a parse failure further down leaves an empty list, never a mix of
		// old and new records.
		clear();
		
		// jsonファイルから機種情報を読み込む
		JSONObject mainObj;
		try {
			mainObj = new JSONObject(strMachineJson);
		} catch (Exception e) {
			e.printStackTrace();
			clear();
			// Returns 1 only when the whole string is not a JSON object, and the list is left
			// empty.
			return 1;
		}
		try {
			JSONArray machineList = mainObj.getJSONArray("machine");
			// The loop has no bound and ends only when an exception is thrown. That happens when
			// getJSONObject reads past the last index, but also when an element lacks a key or
			// holds a non-integer type or code. Records added before that point are kept, and the
			// method still returns 0. If the "machine" array is missing, the list stays empty.
			for (int i = 0; ; i++) {
				JSONObject obj = machineList.getJSONObject(i);
				YunimemoMachineData data = new YunimemoMachineData();

				// マシンデータ解析
				data.nMachineType = obj.getInt("machine_type");
				data.nMakerType = obj.getInt("maker_type");
				data.nMachineCode = obj.getInt("machine_code");
				data.strMachineName = new String(obj.getString("machine_name"));
				data.strIconUrl = new String(obj.getString("icon_url"));
				
				m_lstMachineData.add(data);
			}
		} catch (Exception e) {
			// 配列の終端で例外となりループを抜ける
			nResult = 0;
		}
		
		return nResult;
	}
	
	static public void clear() {
		
		if( m_lstMachineData != null ) {
			m_lstMachineData.clear();
		}
		// The old list is emptied before it is replaced, so a caller still holding the old list
		// through the public field sees it empty.
		m_lstMachineData = new ArrayList<MachineData.YunimemoMachineData>();
	}

	static public YunimemoMachineData getMachineDataFromIndex(int nIndex) {
		// Returns null when nIndex is at or beyond the list size; for example, with 3 records,
		// index 3 gives null.
		if( m_lstMachineData.size() <= nIndex ) {
			return null;
		}
		return m_lstMachineData.get(nIndex);
	}
	static public YunimemoMachineData getMachineDataFromMachineCode(int nMachineCode) {

		YunimemoMachineData data = null;
		// Linear search in list order; if two records share a code, the first one parsed is
		// returned.
		for (int i = 0; i < m_lstMachineData.size(); i++) {
			data = m_lstMachineData.get(i);
			if( data.nMachineCode == nMachineCode ) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on every call, in parse order; when nothing matches both values, the list
	 * is empty, not null.
	 */
	static public ArrayList<YunimemoMachineData> getMachineData(int nMachineType, int nMakerType) {
		
		ArrayList<YunimemoMachineData> lstMachineData = new ArrayList<MachineData.YunimemoMachineData>();
		
		YunimemoMachineData data = null;
		for (int i = 0; i < m_lstMachineData.size(); i++) {
			data = m_lstMachineData.get(i);
			if( data.nMachineType == nMachineType && data.nMakerType == nMakerType ) {
				lstMachineData.add(data);
			}
		}
		return lstMachineData;
	}
	
	static public void saveIconImage(Context context, byte[] btImage, int nMachineType, int nMachineCode) {
		
		FileOutputStream fos = null;

		try {
			String strFileName = createFileName(context, nMachineType, nMachineCode);

			// 一応ファイル削除
			context.deleteFile(strFileName);

			// アイコン書き込み
			fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
			fos.write(btImage, 0, btImage.length);
			fos.flush();
			fos.close();
			
		} catch (Exception e) {
			// Failures are only printed; the caller is not told whether the icon was saved.
			e.printStackTrace();
			try { if (fos != null) fos.close(); } catch (Exception e2) { }
		}
		
	}

	static public Bitmap readIconImage(Context context, int nMachineType, int nMachineCode) {

		FileInputStream fis = null;
		byte[] btImage = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			String strFileName = createFileName(context, nMachineType, nMachineCode);

			// アイコン読み込み
			fis = context.openFileInput(strFileName);
			
			int nLen = 0;
			byte[] btTmp = new byte[256];
			// Copies the file in 256-byte chunks until read reports no more bytes.
			while( (nLen = fis.read(btTmp)) > 0) {
				baos.write(btTmp, 0, nLen);
			}
			btImage = baos.toByteArray();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try { if(fis != null) fis.close(); } catch(Exception e){}
		try { if(baos != null) baos.close(); } catch(Exception e){}

		// バイト列取得なら、ビットマップを返す
		if( btImage == null ) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(btImage, 0, btImage.length);
		return bitmap;
	}

	static public Bitmap readFirstIconImage(Context context) {
		
		Bitmap bitmap = null;
		YunimemoMachineData data;
		
		// Stops at the first record, in list order, that has a stored and decodable icon; returns
		// null when there is none.
		for (int i = 0; i < m_lstMachineData.size(); i++) {
			data = m_lstMachineData.get(i);
			bitmap = MachineData.readIconImage(context, data.nMachineType, data.nMachineCode);
			if( bitmap != null ) {
				break;
			}
		}
		return bitmap;

	}

	/**
	 * Takes maker type before machine type, the reverse of the order used by the other icon
	 * methods.
	 */
	static public Bitmap readBlankMachineIconFromAssets(Context context, int nMakerType, int nMachineType ) {
		
		AssetManager assetManager = context.getAssets();
		
		String strFileName = "";

		// アイコンがない場合には、デフォルトアイコンを出す
		if( nMakerType == MAKER_TYPE_UE ) {
			if( nMachineType == MACHINE_TYPE_PACHISLO ) {
				strFileName = "calendar_card_unislot_icon.png";
			} else {
				strFileName = "calendar_card_unipati_icon.png";
			}
		} else {
			if( nMachineType == MACHINE_TYPE_PACHISLO ) {
				strFileName = "calendar_card_otherslot_icon.png";
			} else {
				strFileName = "calendar_card_otherpati_icon.png";
			}
		}
		
		try {
			InputStream in = new BufferedInputStream(assetManager.open(strFileName));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Returns null if the asset cannot be opened or read.
			return null;
		}
	}

	protected static String createFileName(Context context, int nMachineType, int nMachineCode) {
		// For example, type 1 and code 305 give "icon_1_305.png"; the context is not used.
		return "icon_" + nMachineType + "_" + nMachineCode + ".png";
	}
}
