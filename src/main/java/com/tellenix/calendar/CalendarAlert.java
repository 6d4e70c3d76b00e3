/*
 * Builds and shows two fixed Japanese dialogs, a connection-error retry prompt and a delete
 * confirmation, and routes the button choices to listeners the caller supplies.
 */
package com.tellenix.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CalendarAlert {
    /**
     * Each call replaces the stored dialog with a new one; the previous dialog is not dismissed
     * here.
     */
    private static AlertDialog m_adConnectError = null;
    private static AlertDialog m_adDataDelete = null;

    public static void alertConnectError(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = null;

        builder = new AlertDialog.Builder(context);
        builder.setTitle("通信エラー");
        builder.setMessage("通信エラーです\nリトライしますか？");
        // Not cancelable, so the back key and touches outside do nothing and the user must pick
        // one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("リトライ", positiveListener);
        builder.setNegativeButton("キャンセル", negativeListener);
        m_adConnectError = builder.create();
        m_adConnectError.show();
    }

    public static void alertDataDelete(Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = null;

        builder = new AlertDialog.Builder(context);
        builder.setTitle("登録データ削除");
        builder.setMessage("選択されたデータを削除しますか？");
        builder.setCancelable(false);
        builder.setPositiveButton("はい", yesListener);
        builder.setNegativeButton("いいえ", noListener);
        m_adDataDelete = builder.create();
        m_adDataDelete.show();
    }

}
