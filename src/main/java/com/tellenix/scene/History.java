/*
 * Holds one history entry as date, title and QR code strings. clone copies each string and throws
 * NullPointerException if any field is null.
 */
package com.tellenix.scene;

public class History {
    public String m_strHistoryDate;        // 検索時間
    public String m_strHistoryTitle;    // タイトル
    public String m_strHistoryQR;        // QRコード

    @Override
    public History clone(){
        History his = new History();

        his.m_strHistoryDate = new String( this.m_strHistoryDate );
        his.m_strHistoryTitle = new String( this.m_strHistoryTitle );
        his.m_strHistoryQR = new String( this.m_strHistoryQR );

        return his;
    }
}
