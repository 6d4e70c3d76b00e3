/*
 * Copies one file on a background thread, with both names resolved against the app's files
 * directory, and reports progress through a volatile state that callers poll. A copy moves from
 * COPYING to COMPLETED, notifying the listener on the worker thread, or to ERROR on any exception.
 * The thread and streams are per-instance fields, so one instance runs one copy at a time.
 */
package jp.weldelor.library;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class XadFiler implements Runnable {

	Thread m_Thread = null;
	String m_strDst;
	String m_strSrc;
	boolean m_fToDefault = false;
		
	public static final int XFR_STATE_NONE 		= 0;
	public static final int XFR_STATE_COPYING 	= 1;
	public static final int XFR_STATE_ERROR 		= 2;
	public static final int XFR_STATE_COMPLETED 	= 3;
	
	volatile int m_nState = XFR_STATE_NONE;

	static final int BUFFER_SIZE = 32768;
	
	InputStream in = null;
	OutputStream out = null;
	
	Context m_Context;

	XadFilerListener m_Listener = null;
	
		
	public XadFiler(Context context) {
		m_Context = context;
		m_nWriteMode = Context.MODE_PRIVATE;
	}

		/**
		 * The target is written with openFileOutput and the set write mode, so strDst must be a
		 * bare file name with no separators.
		 */
		public void copyFileFromDirectory(String strDst, String strSrc) {
		m_fToDefault = true;
		m_nState = XFR_STATE_COPYING;
		m_strDst = strDst;
		m_strSrc = strSrc;
		m_Thread = new Thread(this);
		m_Thread.start();
	}	
	
	public void copyFile(String strDst, String strSrc) {
		m_fToDefault = false;
		m_nState = XFR_STATE_COPYING;
		m_strDst = strDst;
		m_strSrc = strSrc;
		m_Thread = new Thread(this);
		m_Thread.start();
	}


	/**
	 * Closing the shared streams makes the worker's next read or write throw, which ends the loop
	 * with state ERROR.
	 */
	public void stopCopy() {
		try {
			if (m_Thread != null) {
				m_Thread.interrupt();
			}
			m_Thread = null;
			try {
				if(in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if(out != null)
					out.close();
			} catch (Exception e) {
			}
			in = null;
			out = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		String path = XadFile.getDefaultDirectory(m_Context);

		File fileDst = new File(path + m_strDst);
		File fileSrc = new File(path + m_strSrc);

		try {
			in = new FileInputStream(fileSrc);
			if (m_fToDefault) {
				out = m_Context.openFileOutput(m_strDst, m_nWriteMode);
			} else {
				out = new FileOutputStream(fileDst);
			}

			byte[] buf = new byte[BUFFER_SIZE];
			// An empty source ends on the first read and still counts as completed.
			while (true) {
				int size = in.read(buf);
				if (size <= 0) break;
				out.write(buf, 0, size);
			}
			m_nState = XFR_STATE_COMPLETED;
			if (m_Listener != null) {
				m_Listener.xadFilerCopyFinish(this);
			}
		}catch (Exception e) {
			e.printStackTrace();
			m_nState = XFR_STATE_ERROR;
		}
		try {
			if(in != null)
				in.close();
		} catch (Exception e) {
		}
		try {
			if(out != null)
				out.close();
		} catch (Exception e) {
		}
		in = null;
		out = null;
		
	}

	public int getFilerState() {
		return m_nState;
	}

	int m_nWriteMode;

	public void setWriteMode(int mode) {
		m_nWriteMode = mode;
	}

	public void setXadFilerListener(XadFilerListener listener) {
		m_Listener = listener;
	}
}
