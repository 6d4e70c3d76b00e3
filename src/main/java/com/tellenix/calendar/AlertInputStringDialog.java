/*
 * Shows a dialog with a title and a text field and passes the text, unparsed and untrimmed, to a
 * listener on OK. It is used in the order construct, init(), setListener, show(). The buttons and
 * show() rely on the view and dialog that init() creates.
 */
package com.tellenix.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellenix.yunimemo.R;

public class AlertInputStringDialog implements View.OnClickListener {

    public interface AlertInputStringDialogListener {
        void onOk(AlertInputStringDialog dialog, String string);
        void onCancel(AlertInputStringDialog dialog);
    }

    Activity m_Activity;
    AlertInputStringDialogListener m_Listener;
    AlertDialog m_adAlert;
    View m_vAlertView;

    /**
     * The text is read for either button, but only OK forwards it, and it may be empty; Cancel and
     * a missing listener both just close the dialog.
     */
    @Override
    public void onClick(View view) {
        EditText etEdit = (EditText) m_vAlertView.findViewById(R.id.etEdit);
        String strEdit = etEdit.getText().toString();

        switch (view.getId()) {
            case R.id.btnAlertOK:
                if(m_Listener != null) { m_Listener.onOk(this, strEdit); }
                m_adAlert.dismiss();
                break;
            case R.id.btnAlertCANCEL:
                if(m_Listener != null) { m_Listener.onCancel(this); }
                m_adAlert.dismiss();
                break;
            default:
                break;
        }
    }

    public AlertInputStringDialog(Activity activity) {
        m_Activity = activity;
        m_Listener = null;
    }

    /**
     * Must run before show(); calling it again inflates a fresh view and builds a new dialog that
     * replaces the previous one.
     */
    public void init(String title, String defString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        LayoutInflater inflater = m_Activity.getLayoutInflater();
        m_vAlertView = inflater.inflate(R.layout.alert_input_string_layout, null);
        // タイトル
        TextView tvTitle = (TextView) m_vAlertView.findViewById(R.id.tvAlertTitle);
        tvTitle.setText(title);

        EditText etEdit = (EditText) m_vAlertView.findViewById(R.id.etEdit);
        // Concatenation with "" turns a null defString into the text "null" rather than an empty
        // field.
        etEdit.setText("" + defString);
        Button btnOk = (Button) m_vAlertView.findViewById(R.id.btnAlertOK);
        btnOk.setOnClickListener(this);
        Button btnCancel = (Button) m_vAlertView.findViewById(R.id.btnAlertCANCEL);
        btnCancel.setOnClickListener(this);

        // AlertDialogを生成
        builder.setTitle("");
        builder.setView(m_vAlertView);
        m_adAlert = builder.create();
    }

    public void show() {
        m_adAlert.show();

        // AlertDialogのサイズ変更
        WindowManager.LayoutParams params = m_adAlert.getWindow().getAttributes();
        Display display = m_Activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is set to 90% of the display after show(), so a 1080 px wide display gives a 972
        // px dialog.
        params.width = (int)(size.x * 0.9D);
        m_adAlert.getWindow().setAttributes(params);
    }

    public void setListener(AlertInputStringDialogListener l) {
        m_Listener=l;
    }
}
