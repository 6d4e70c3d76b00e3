/*
 * Shows a dialog with a title and a numeric text field and hands the entered integer to a listener
 * on OK. Callers construct it, call init() to inflate and fill the layout, optionally call
 * setListener, then call show(). Both show and onClick depend on the view that init creates.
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

public class AlertInputNumberDialog implements View.OnClickListener {

    public interface AlertInputNumberDialogListener {
        void onOk(AlertInputNumberDialog dialog, int number);
        void onCancel(AlertInputNumberDialog dialog);
    }

    Activity m_Activity;
    AlertInputNumberDialogListener m_Listener;
    AlertDialog m_adAlert;
    View m_vAlertView;

    @Override
    public void onClick(View view) {
        // Parsing runs for either button; an empty field, non-numeric text or a value beyond int
        // range throws, and number then stays 0, so onOk receives 0 for those inputs too.
        EditText etEdit = (EditText) m_vAlertView.findViewById(R.id.etEdit);
        int number = 0;
        try {
            number = Integer.parseInt(etEdit.getText().toString());
        } catch (Exception e) {}

        switch (view.getId()) {
            case R.id.btnAlertOK:
                if(m_Listener != null) { m_Listener.onOk(this, number); }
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

    public AlertInputNumberDialog(Activity activity) {
        m_Activity = activity;
        m_Listener = null;
    }

    public void init(String title, int defNumber, boolean clearNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        LayoutInflater inflater = m_Activity.getLayoutInflater();
        m_vAlertView = inflater.inflate(R.layout.alert_input_number_layout, null);
        // タイトル
        TextView tvTitle = (TextView) m_vAlertView.findViewById(R.id.tvAlertTitle);
        tvTitle.setText(title);

        EditText etEdit = (EditText) m_vAlertView.findViewById(R.id.etEdit);
        // With clearNumber the field starts empty, which OK reports as 0; otherwise defNumber is
        // shown and the cursor is placed after its last digit so typing appends.
        if(clearNumber) {
            etEdit.setText("");
        } else {
            etEdit.setText("" + defNumber);
            etEdit.setSelection(etEdit.getText().length());
        }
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
        // The dialog is widened to 90% of the display width only after show(); for example, 720 px
        // becomes 648 px.
        params.width = (int)(size.x * 0.9D);
        m_adAlert.getWindow().setAttributes(params);
    }

    /**
     * May be called any time before a button is pressed; with no listener the buttons just dismiss
     * the dialog.
     */
    public void setListener(AlertInputNumberDialogListener l) {
        m_Listener=l;
    }
}
