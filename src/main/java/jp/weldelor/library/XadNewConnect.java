/*
 * Runs one HTTP or HTTPS request on an AsyncTask and keeps the response for the caller. Settings
 * such as POST mode, headers, basic auth and listener are stored in fields, and startConnect then
 * launches AsyncNewConnect. Its doInBackground builds a GET query or POST body, connects, and
 * reads the body into memory or a caller's stream. It publishes progress and leaves a state code,
 * headers and response code in shared fields read by the getters. The listener hears start,
 * progress and finish on the UI thread; releaseStream closes whatever the run left open.
 */
package jp.weldelor.library;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class XadNewConnect {

	/**
	 * Used as both the connect and the read timeout, in milliseconds.
	 */
	public static final int CONNECT_TIMEOUT = (30 * 1000); // 30sec

	public static final int WEB_STATE_READY		= 0;
	public static final int WEB_STATE_START		= 1;
	/**
	 * START and READING share the value 1, so a running task reports 1 from start until it ends.
	 */
	public static final int WEB_STATE_READING	= 1;
	public static final int WEB_STATE_COMPLETE	= 2;
	public static final int WEB_STATE_ERR		= 3;
	public static final int WEB_STATE_TIMEOUT	= 4;
	public static final int WEB_STATE_STOP		= 5;
	public static final int WEB_STATE_MEMORY_ERR = 6;


	int m_nState = 0;
	String m_strURL = "";
	String m_strParam = "";
	boolean m_fPost = false;
	boolean m_fFile = false;

	String m_strBasicID = "";
	String m_strBasicPass = "";

	/**
	 * Caller-owned stream that receives the body when startConnect is given one; it is written
	 * here but never closed.
	 */
	DataOutputStream m_dosFileDataOutputStream = null;

	// 結果
	boolean m_fHttps = false;
	byte[] m_byData = null;
	int m_nDataSize = 0;
	int m_nHttpResponseCode = 0;
	Map<String, List<String>> m_mapHeaders = null;

	// キャンセルチェック
	boolean m_fCanceled = false;

	// リスナ
	XadNewConnectListener m_NewListener = null;

	Context m_Context = null;
	XadConnectObject m_XadCO = null;

	// AsyncTask
	AsyncNewConnect m_Async = null;

	/**
	 * Kept as fields so releaseStream can close whichever streams are still open after success,
	 * error or cancel.
	 */
	InputStream in = null;
	ByteArrayOutputStream baos = null;
	OutputStream out = null;

	// ヘッダ設定
	Map<String, String> m_mapSetupHeaders = new HashMap<String, String>();

	/**
	 * Holds a plain or a TLS connection, never both; get returns whichever is set, since
	 * HttpsURLConnection extends HttpURLConnection.
	 */
	public class XadConnectObject {
		private HttpURLConnection  httpCon = null;
		private HttpsURLConnection httpsCon = null;

		/**
		 * Disconnects both; the unset one is null and its exception is swallowed.
		 */
		public void release() {
			try {
				httpCon.disconnect();
			}
			catch (Exception e) {
			}
			try {
				httpsCon.disconnect();
			}
			catch (Exception e) {
			}
		}
		public HttpURLConnection get() {
			if (this.httpCon != null) {
				return this.httpCon;
			}
			return this.httpsCon;
		}
		public HttpsURLConnection gets() {
			return this.httpsCon;
		}
		public void set(HttpURLConnection con) {
			this.httpCon = con;
			this.httpsCon = null;
		}
		public void sets(HttpsURLConnection con) {
			this.httpCon = null;
			this.httpsCon = con;
		}
	}

	public XadNewConnect(Context context) {
		m_Context = context;
		init();
	}

	/**
	 * Creates the connection holder that releaseStream nulls, so it must run again before each
	 * reuse; otherwise doInBackground fails on the null holder and ends in WEB_STATE_ERR.
	 */
	public void init() {
		release();
		m_nState = WEB_STATE_READY;
		m_XadCO = new XadConnectObject();
	}

	public void release() {
		try {
			m_Async.cancel(true);
		}
		catch (Exception e) {
		}
		m_Async = null;
		releaseStream();
		m_nState = WEB_STATE_STOP;

		System.gc();
	}

	protected void releaseStream() {
		try {
			if (baos != null) {
				baos.close();
			};
			baos = null;
		}
		catch (Exception e) {
		}
		try {
			if(in != null) {
				in.close();
			}
			in = null;
		}
		catch (Exception e) {
		}
		try {
			if(out!=null) {
				out.close();
			};
			out = null;
		}
		catch (Exception e) {
		}
		try {
			if (m_XadCO != null) {
				m_XadCO.release();
			};
			m_XadCO = null;
		}
		catch (Exception e) {
		}
		m_XadCO = null;
		out = null;
		in = null;
		baos = null;
		System.gc();
	}

	/**
	 * doInBackground recomputes this flag from the URL prefix, so the value set here is replaced
	 * at each connection.
	 */
	public void setHttps(boolean fHttps) {
		m_fHttps = fHttps;
	}

	public void setBasicAuth(String strID, String strPass) {
		m_strBasicID = new String(strID);
		m_strBasicPass = new String(strPass);
	}

	public void setListener(XadNewConnectListener listener) {
		m_NewListener = listener;
	}

	public void addHeader(String strKey, String strValue) {
		m_mapSetupHeaders.put(strKey, strValue);
	}

	public void clearHeader() {
		m_mapSetupHeaders.clear();
	}

	// 接続
	public void startConnect(String strURL, String strParam, DataOutputStream fDataOutputStream) {
		// A null URL returns without starting a task or changing state; a null parameter becomes
		// empty. Settings must be made before this call, because the task reads them in the
		// background.
		if (strURL == null) {
			return;
		}
		if (strParam == null) {
			strParam = "";
		}

		m_nState = WEB_STATE_START;
		m_fCanceled = false;
		m_strURL = new String(strURL);
		m_strParam = new String(strParam);
		// With a stream, the body goes there and m_byData keeps its previous value; only
		// m_nDataSize reflects this run.
		if (fDataOutputStream != null) {
			m_dosFileDataOutputStream = fDataOutputStream;
			m_fFile = true;
		} else {
			m_fFile = false;
		}
		m_Async = new AsyncNewConnect(m_Context, this);
		m_Async.execute(strURL, strParam, "");
	}
	public void startConnect(String strURL, String strParam) {
		startConnect(strURL, strParam, null);
	}

	// キャンセル
	public void stopConnect() {
		// cancel(true) also interrupts the worker thread; the flag makes onPostExecute skip the
		// finish callback if it still runs.
		m_fCanceled = true;
		if(m_Async!=null){
			m_Async.cancel(true);
		}
	}

	// POST送信の設定
	public void setPost(boolean fPost) {
		m_fPost = fPost;
	}

	// 応答が得られたデータ数を返す
	public int getDataSize() {
		return m_nDataSize;
	}

	// 送信結果のデータを返す
	public byte[] getData() {
		return m_byData;
	}

	// 送信結果ヘッダを取得
	public Map<String, List<String>> getHeaders() {
		return m_mapHeaders;
	}

	// コンテンツタイプの取得
	public String getContentType() {
		if (m_mapHeaders == null) {
			return "";
		}
		String strCT = "";

		try {
			// Exact key Content-Type, first value; a missing key or empty list lands in the catch
			// and yields an empty string.
			strCT = m_mapHeaders.get("Content-Type").get(0);
		}
		catch (Exception e) {
		}
		return new String(strCT);
	}

	public int getResponseCode() {
		return m_nHttpResponseCode;
	}

	public int getState() {
		return m_nState;
	}

	// 非同期通信用タスク書き込み
	public class AsyncNewConnect extends AsyncTask<String, String, String> {
		Context m_Context;
		XadNewConnect m_XadConnect;

		public AsyncNewConnect(
				Context context
				, XadNewConnect ct) {
			m_Context = context;
			m_XadConnect = ct;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground starts.
			if (m_NewListener != null) {
				m_NewListener.xadNewConnectStart(m_XadConnect);
			}
		}

		@Override
		protected String doInBackground(String... vars) {

			String urlString = vars[0];
			if (urlString == null) {
				urlString = "";
			}
			String paramString = vars[1];
			if (paramString == null) {
				paramString = "";
			}
			try {
				if (m_fPost == false) {
					if (paramString.equals("") == false) {
						urlString = urlString + "?" + paramString;
					}
				}
				// Case-sensitive prefix test; an http URL opens a plain connection even after
				// setHttps(true).
				if( urlString.startsWith("https") == true ){
					// https
					m_fHttps = true;
				} else {
					// http
					m_fHttps = false;
				}

				URL urls = new URL(urlString);
				if(m_fHttps == true) {
					m_XadCO.sets((HttpsURLConnection)urls.openConnection());
				} else {
					m_XadCO.set((HttpURLConnection)urls.openConnection());
				}
				// ヘッダの設定
				if(m_mapSetupHeaders.isEmpty() == false){
					for (Map.Entry<String, String> entry : m_mapSetupHeaders.entrySet()) {
						m_XadCO.get().setRequestProperty(entry.getKey(), entry.getValue());
					}
				}
				// Sets the process-wide default Authenticator; it answers only this connection's host.
				if (m_strBasicID.equals("") == false) {
					setupBasicAuth(m_XadCO.get());
				}
				if(m_fHttps) {
					setupHttps( m_XadCO.get() );
				}
				m_XadCO.get().setConnectTimeout(CONNECT_TIMEOUT);
				m_XadCO.get().setReadTimeout(CONNECT_TIMEOUT);
				if(!m_fPost) {
					m_XadCO.get().setRequestMethod("GET");
				} else {
					m_XadCO.get().setRequestMethod("POST");
					m_XadCO.get().setDoOutput(true);
					if(paramString.equals("")==false) {
						// Bytes use the default charset; the body stream is closed before connect
						// sends the request.
						byte postbyte[] = paramString.getBytes();
						out = m_XadCO.get().getOutputStream();
						out.write(postbyte);
						out.close();
						out = null;
					}
				}

				m_XadCO.get().connect();
				m_mapHeaders = m_XadCO.get().getHeaderFields();
				// Headers and code are stored before the status check, so they stay readable after
				// a non-2xx response.
				m_nHttpResponseCode = m_XadCO.get().getResponseCode();

				// Any code outside 200 to 299 drains the error stream into a local buffer,
				// releases the connection and ends in WEB_STATE_ERR with no data kept.
				if ( m_nHttpResponseCode < 200 || m_nHttpResponseCode >= 300 ) {
					System.out.println("HTTP RESPONSE:" + m_nHttpResponseCode);
					try
					{
						// エラーストリームの読み出し
						final int ERROR_STREAM_BUFFER_LEN = 8192;
						byte[] byErrBuffer = new byte[ERROR_STREAM_BUFFER_LEN];
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						InputStream erris = m_XadCO.get().getErrorStream();
						while (true) {
							int len = erris.read(byErrBuffer);
							if (len <= 0) {
								break;
							}
							bs.write(byErrBuffer, 0, len);
						}
					} catch( Exception ignored ){
						;
					}


					releaseStream();
					m_nState = WEB_STATE_ERR;
					return "";
				}

				// getContentLength gives -1 when no length is sent, and listeners receive that -1
				// as nMax.
				int nContentLength = m_XadCO.get().getContentLength();
				// Stream
				in = m_XadCO.get().getInputStream();
				// バッファ確保
				final int BUFFER_LEN = 8192;
				byte[] byBuffer = new byte[BUFFER_LEN];
				int nDataLen = 0;
				baos = new ByteArrayOutputStream();
				// 読み込み
				while (true) {

					// Each read returns at most 8192 bytes; 0 or -1 ends the loop.
					int len = in.read(byBuffer);
					if (len <= 0) {
						break;
					}

					// Checked once per chunk after the read returns; a cancelled run keeps no data
					// and leaves the state unchanged.
					if (this.isCancelled() == true) {
						m_fCanceled = true;
						releaseStream();
						return "";
					}

					if (m_fFile == false) {
						baos.write(byBuffer, 0, len);
					} else {
						// ファイルに書き込む
						m_dosFileDataOutputStream.write(byBuffer, 0, len);
					}
					nDataLen = nDataLen + len;
					// Sends total length and running count; a 20000-byte body read in full chunks
					// reports 8192, 16384, then 20000.
					publishProgress("" + nContentLength, "" + nDataLen, "");
					try {
						Thread.sleep(10);
					}
					catch (Exception e) {
					}
				}

				if (m_fFile == false) {
					m_byData = baos.toByteArray();
					m_nDataSize = m_byData.length;
				} else {
					m_nDataSize = nDataLen;
				}
				// バッファ解放。
				releaseStream();
				// GC
				System.gc();
			}
			catch (Exception e) {
				releaseStream();
				m_nState = WEB_STATE_ERR;
				return "";
			}
			m_nState = WEB_STATE_COMPLETE;
			return "";
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
			// Parsed back to ints on the UI thread; nMax is -1 when the length is unknown.
			int nMax = Integer.parseInt(progresses[0]);

			int nNow = Integer.parseInt(progresses[1]);

			if (m_NewListener != null) {
				m_NewListener.xadNewConnectProc(m_XadConnect, nMax, nNow);
			}

		}
		@Override
		protected void onPostExecute(String str) {

			// A run marked cancelled ends in WEB_STATE_STOP without the finish callback; error
			// runs still reach it, so listeners tell success from failure by getState.
			if( m_fCanceled == true ){
				// キャンセル終了
				m_nState = WEB_STATE_STOP;
			} else {
				// 通常終了
				if(m_NewListener!=null){
					m_NewListener.xadNewConnectFinish(m_XadConnect);
				}
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}


	/////////////////////////////////////////
	////// PRIVATE
	////// BASIC Authentication
	private class MyAuthenticator extends java.net.Authenticator {
		String m_strHost;
		MyAuthenticator(String strHost) {
			m_strHost = strHost;
		}
		protected java.net.PasswordAuthentication getPasswordAuthentication() {
			// Other hosts that challenge later in the process get no credentials.
			if (!m_strHost.equals(getRequestingHost())) {
				return null;
			}
			return new java.net.PasswordAuthentication(
					m_strBasicID,	//ユーザ名
					m_strBasicPass.toCharArray()	//パスワード
					);
		}
	}
	/**
	 * Installs the authenticator for this connection's host and turns off caching for the request;
	 * credentials are read from the outer fields at challenge time.
	 */
	protected void setupBasicAuth(HttpURLConnection con) {
		if(con==null) {
			return;
		}
		try{
			Authenticator.setDefault(new MyAuthenticator(con.getURL().getHost()));
			con.setUseCaches(false);
		}
		catch(IllegalStateException e){
			e.printStackTrace();
		}
	}


	// HTTPSの接続設定
	protected void setupHttps(HttpURLConnection con) {

		if (con == null) {
			return;
		}

		try {
			// 既定の証明書検証を使用する
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key and trust managers make init use the platform defaults; on failure the
			// connection keeps its own default factory.
			sc.init(null, null, null);
			((HttpsURLConnection)con).setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println("setupHttps ERROR");
			e.printStackTrace();
		}
	}
}
