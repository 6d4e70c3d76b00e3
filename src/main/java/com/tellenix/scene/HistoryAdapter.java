/*
 * Binds History entries to list rows and turns each row's contact button into a prefilled support
 * email. getView reuses or inflates a cell, fills in the date and QR text, and tags the button
 * with its row position. The shared onClick reads that tag back to find the entry. It then builds
 * an ACTION_SENDTO mail intent whose body ends with that entry's date and QR text.
 */
package com.tellenix.scene;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellenix.yunimemo.R;

public class HistoryAdapter extends ArrayAdapter<History> implements View.OnClickListener {

	Context		m_Context;
	History[]	m_Objects;

	/**
	 * Wraps a row position so onClick can recover which entry's button was pressed.
	 */
	public class HistoryTag {

		int	nTag;

		public HistoryTag(int nTag) {

			super();
			this.nTag = nTag;

		}

		public int getTag() {
			return nTag;
		}

	}

	public HistoryAdapter(Context context, int textViewResourceId, History[] objects) {

		super(context, textViewResourceId, objects);

		m_Context = context;
		m_Objects = objects;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    if(convertView == null) {
	        LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        convertView = inflater.inflate(R.layout.cell_history, null);
	    }


	    TextView tvDate = (TextView)convertView.findViewById(R.id.tvHistoryDate);
	    TextView tvText = (TextView)convertView.findViewById(R.id.tvHistoryText);
	    ImageButton btnContact = (ImageButton)convertView.findViewById(R.id.btnContact);


	    tvDate.setText(m_Objects[position].m_strHistoryDate);
	    tvText.setText(m_Objects[position].m_strHistoryQR);
	    // The tag is reset on every bind because a recycled view still carries the tag of the row
	    // it showed before.
	    btnContact.setTag(new HistoryTag(position));
	    btnContact.setOnClickListener(this);

	    return convertView;
	}


	@Override
	public void onClick(View v) {

		try{
			
			HistoryTag historyTag = (HistoryTag)v.getTag();
			int nTag = historyTag.getTag();
			
			// m_Objects is the same array given to the superclass, so the tagged position indexes
			// the entry shown in that row.
			History history = m_Objects[nTag];

			String strSubject = "【ユニメモ】ユニメモ関連お問い合わせ";
			String strBody = "";

			strBody += "以下の事項(Q.)をご確認頂き(A.)に記入をお願い致します。\n";
			strBody += "\n";
			strBody += "Q.該当機種名\n";
			strBody += "(例：緑ﾄﾞﾝVIVA)\n";
			strBody += "----------------\n";
			strBody += "A.\n";
			strBody += "\n";

			strBody += "Q.お問い合わせ内容\n";
			strBody += "----------------\n";
			strBody += "A.\n";
			strBody += "\n";

			strBody += "※以下は変更しないでください\n";
			strBody += history.m_strHistoryDate + "\n";
			strBody += history.m_strHistoryQR;

			
			Intent intent = new Intent(
					"android.intent.action.SENDTO");
			// SENDTO with a bare mailto: Uri limits handlers to mail apps; recipient, subject and
			// body travel as extras.
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@site.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			intent.putExtra(Intent.EXTRA_TEXT, strBody);
			// Any failure, such as no app handling the intent (ActivityNotFoundException), is
			// swallowed by the empty catch, and the tap does nothing.
			m_Context.startActivity(intent);

		}catch(Exception e){

		}

	}   

}
