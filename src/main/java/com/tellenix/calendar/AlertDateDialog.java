/*
 * Shows a year-and-month picker dialog built from two NumberPickers and reports the chosen pair to
 * a listener. The caller constructs it, then calls init() to inflate the layout and wire the
 * buttons and pickers, then setRange, setDefaultNumber and show. Those three read the inflated
 * view, so they fail if init has not run. While the user scrolls, onValueChange carries month
 * wraparound into the year picker and keeps the title in sync; OK or Cancel notifies the listener
 * and dismisses the dialog.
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
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellenix.yunimemo.R;

public class AlertDateDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    public interface AlertDateDialogListener {
        void onDateSet(AlertDateDialog dialog, int year, int month);
        void onDateCancel(AlertDateDialog dialog);
    }

    Activity m_Activity;
    AlertDateDialogListener m_Listener;
    AlertDialog m_adAlert;
    View m_vAlertView;

    /**
     * Reads both pickers before branching so OK reports what is on screen; either button notifies
     * the listener only if one is set, then dismisses, and clicks from other views are ignored.
     */
    @Override
    public void onClick(View view) {
        NumberPicker npY = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerY);
        NumberPicker npM = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerM);
        int year = npY.getValue();
        int month = npM.getValue();

        switch (view.getId()) {
            case R.id.btnAlertOK:
                if(m_Listener != null) { m_Listener.onDateSet(this, year, month); }
                m_adAlert.dismiss();
                break;
            case R.id.btnAlertCANCEL:
                if(m_Listener != null) { m_Listener.onDateCancel(this); }
                m_adAlert.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        NumberPicker npY = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerY);
        NumberPicker npM = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerM);
        int year = npY.getValue();
        int month = npM.getValue();
        int minY = npY.getMinValue();
        int maxY = npY.getMaxValue();
        int minM = npM.getMinValue();
        int maxM = npM.getMaxValue();

        switch (picker.getId()) {
            case R.id.numberPickerY:
                break;
            case R.id.numberPickerM:
                if ((oldVal == maxM) && (newVal == minM)) {
                    // 月が年末をまたいだので年をプラス
                    if(year >= maxY) {
                        year = maxY;
                        month = maxM;
                        npM.setValue(month);
                    } else {
                        month = minM;
                        year += 1;
                        npY.setValue(year);
                    }
                } else if ((oldVal == minM) && (newVal == maxM)) {
                    // 月が年始をまたいだので年をマイナス
                    if(year <= minY) {
                        year = minY;
                        month = minM;
                        npM.setValue(month);
                    } else {
                        month = maxM;
                        year -= 1;
                        npY.setValue(year);
                    }
                }
                break;
            default:
                break;
        }

        // タイトル
        String title = getTitleFormat(year, month);
        TextView tvTitle = (TextView) m_vAlertView.findViewById(R.id.tvAlertTitle);
        tvTitle.setText(title);
    }

    public AlertDateDialog(Activity activity) {
        m_Activity = activity;
        m_Listener = null;
    }

    public void init() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        LayoutInflater inflater = m_Activity.getLayoutInflater();
        m_vAlertView = inflater.inflate(R.layout.alert_date_layout, null);
        Button btnOk = (Button) m_vAlertView.findViewById(R.id.btnAlertOK);
        btnOk.setOnClickListener(this);
        Button btnCancel = (Button) m_vAlertView.findViewById(R.id.btnAlertCANCEL);
        btnCancel.setOnClickListener(this);
        NumberPicker numberPickerY = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerY);
        numberPickerY.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the pickers' inner edit fields from gaining focus, so
        // values change by scrolling.
        numberPickerY.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerY.setWrapSelectorWheel(false);
        NumberPicker numberPickerM = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerM);
        numberPickerM.setOnValueChangedListener(this);
        numberPickerM.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerM.setWrapSelectorWheel(true);

        // AlertDialogを生成
        builder.setTitle("");
        builder.setView(m_vAlertView);
        m_adAlert = builder.create();
    }

    /**
     * Sets the title along with the pickers, because setValue does not fire onValueChange and the
     * title would otherwise stay stale.
     */
    public void setDefaultNumber(int defY, int defM) {
        NumberPicker npY = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerY);
        npY.setValue(defY);
        NumberPicker npM = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerM);
        npM.setValue(defM);
        // タイトル
        String title = getTitleFormat(defY, defM);
        TextView tvTitle = (TextView) m_vAlertView.findViewById(R.id.tvAlertTitle);
        tvTitle.setText(title);
    }

    public void setRange(int minY, int maxY, int minM, int maxM) {
        NumberPicker npY = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerY);
        npY.setMinValue(minY);
        npY.setMaxValue(maxY);
        NumberPicker npM = (NumberPicker) m_vAlertView.findViewById(R.id.numberPickerM);
        npM.setMinValue(minM);
        npM.setMaxValue(maxM);
    }

    public void show() {
        m_adAlert.show();

        // AlertDialogのサイズ変更
        WindowManager.LayoutParams params = m_adAlert.getWindow().getAttributes();
        Display display = m_Activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Widens the dialog to 90% of the display width after it is shown; for example, a 1080 px
        // display gives 972 px.
        params.width = (int)(size.x * 0.9D);
        m_adAlert.getWindow().setAttributes(params);
    }

    /**
     * Gives "12年 3月" for y 12 and m 3, with no zero padding; it is protected so a subclass can
     * change the title text.
     */
    protected String getTitleFormat(int y, int m) {
        return String.format("%d年 %d月", y, m);
    }

    public void setListener(AlertDateDialogListener l) {
        m_Listener=l;
    }
}
