/*
 * Wraps the android.hardware.Camera API: initCamera opens the default camera and attaches the
 * preview callback and surface, resumeCamera sets the JPEG format and a preview size with
 * fallbacks and then starts the preview, and releaseCamera tears it all down and resets the
 * fields. takePicture fires the stored shutter, raw and JPEG callbacks and restarts the preview
 * from a background thread after m_lRestartWait milliseconds, keeping m_fCameraWait true
 * meanwhile. As its own autofocus callback the class records the result and, when auto-take is on
 * and no capture is pending, takes a picture. Most methods that use m_Camera need a successful
 * initCamera first; releaseCamera catches each failure, including a null camera.
 */
package jp.weldelor.library;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.Iterator;
import java.util.List;

public class XadCamera implements Camera.AutoFocusCallback
{
	protected Camera						m_Camera		= null;
	protected Camera.PreviewCallback		m_prvCallback	= null;
	protected Camera.ShutterCallback		m_shtCallback	= null;
	protected Camera.PictureCallback		m_rawCallback	= null;
	protected Camera.PictureCallback		m_jpgCallback	= null;

	/**
	 * Milliseconds the capture thread sleeps before restarting the preview; releaseCamera sets it
	 * back to 2500.
	 */
	private long							m_lRestartWait	= 2500;
	private boolean							m_fTakeAutoFocus= false;
	private boolean							m_fAutoFocusSuccess = false;
	/**
	 * volatile because the capture thread clears it while onAutoFocus and getCameraWait read it
	 * from other threads.
	 */
	private volatile boolean				m_fCameraWait	= false;

	/**
	 * デフォルトコンストラクタ
	 *
	 */
	private XadCamera()
	{
	}

	/**
	 * コンストラクタ
	 *
	 */
	public XadCamera( Camera.PreviewCallback prvCallback ) {
		m_prvCallback = prvCallback;
	}

	/**
	 * カメラを初期化
	 *
	 */
	public boolean initCamera( SurfaceHolder holder, Camera.ShutterCallback shtCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpgCallback )
	{
		m_shtCallback = shtCallback;
		m_rawCallback = rawCallback;
		m_jpgCallback = jpgCallback;

		// 例外処理付きでカメラの初期化
		try
		{
			// カメラオブジェクトを作成
			m_Camera = Camera.open();
			// The one-shot and the repeating preview callback get the same listener.
			m_Camera.setOneShotPreviewCallback(m_prvCallback);
			m_Camera.setPreviewCallback(m_prvCallback);
			m_Camera.setPreviewDisplay(holder);

		}
		catch ( Exception e )
		{
			// カメラの確保に失敗
			e.printStackTrace();
			// On any failure the partly opened camera is released and the callbacks cleared, so a
			// later initCamera starts fresh and false is returned.
			releaseCamera();
			return false;
		}

		return true;
	}
	public boolean initCamera( SurfaceHolder holder )
	{
		// コールバック無しで初期化
		return initCamera( holder, null, null, null );
	}

	/**
	 * カメラを破棄
	 *
	 */
	public void releaseCamera()
	{
		// プレビューを立ち上げてたら終了
		try { m_Camera.stopPreview(); }catch(Exception e){};
		// リスナーに無効値を設定
		try { m_Camera.setPreviewCallback( null ); }catch(Exception e){};
		// Like the calls around it, this step has its own catch, so one failure does not skip the
		// later releases.
		try { m_Camera.setOneShotPreviewCallback( null ); }catch(Exception e){};
		// カメラの描画先を解除
		try { m_Camera.setPreviewDisplay( null ); }catch(Exception e){};
		// カメラを開放する
		try { m_Camera.release(); }catch(Exception e){};

		// 参照を初期化
		m_Camera = null;
		m_shtCallback = null;
		m_rawCallback = null;
		m_jpgCallback = null;
		// The restart delay and the wait flag return to their initial values, while m_prvCallback
		// is kept for the next initCamera.
		m_lRestartWait	= 2500;
		m_fCameraWait	= false;
	}

	/**
	 * カメラの復旧
	 *
	 */
	public boolean resumeCamera( SurfaceHolder holder, int nProid, int nMinW, int nMinH )
	{
		try
		{
			// プレビューを立ち上げてたら終了
			m_Camera.stopPreview();

			// 画像フォーマット形式を最初にセット
			Camera.Parameters par = m_Camera.getParameters();
			// If JPEG is rejected, the parameters are read again so the rejected format is not
			// sent with the preview size.
			try
			{
				// 画像フォーマットをJPEGに設定
				par.setPictureFormat(ImageFormat.JPEG);
				// パラメータをセット
				m_Camera.setParameters(par);
			}
			catch( Exception e )
			{
				// 改めてパラメータ取得
				par = m_Camera.getParameters();
			}

			// The preview size falls back three times: 640x480, then nMinW x nMinH, then the first
			// size supported for both preview and pictures; if all fail the current size stays and
			// the preview still starts below.
			try
			{
				// プレビューサイズを640x480に設定
				par.setPreviewSize(640, 480);
				// パラメータをセット
				m_Camera.setParameters(par);
			}
			catch ( Exception e )
			{
				// 設定に失敗
				try
				{
					// 指定サイズで設定
					par.setPreviewSize(nMinW, nMinH);
					// パラメータをセット
					m_Camera.setParameters(par);
				}
				catch ( Exception e2 )
				{
					// サポートされているサイズから選択
					try
					{
						Camera.Parameters parAuto = m_Camera.getParameters();
						try
						{
							// プレビューと静止画の両方でサポートされているサイズの先頭を使用
							List<Camera.Size> lstSize = this.getSupportedPreviewAndPictureSizes();
							// An empty common list throws here and is only logged.
							Camera.Size szSetSize = lstSize.get(0);
							parAuto.setPreviewSize(szSetSize.width, szSetSize.height);
							m_Camera.setParameters(parAuto);
						}
						catch ( Exception e3 )
						{
							// 設定に失敗
							e3.printStackTrace();
						}
					}
					catch ( Exception e3 )
					{
						// パラメータ取得に失敗
						e3.printStackTrace();
					}

				}
			}
		}
		catch( Exception e )
		{
			// 例外処理
			e.printStackTrace();
		}

		// Runs even when the parameter setup failed; only a failure in this block makes the method
		// return false.
		try
		{
			// 再度描画を開始
			m_Camera.setOneShotPreviewCallback(m_prvCallback);
			// to keep taking pictures of repetitive using as it is
			m_Camera.setPreviewCallback(m_prvCallback);
			// 再度SurfaceHolderセット
			m_Camera.setPreviewDisplay(holder);
			// Surfaceの描画を開始
			m_Camera.startPreview();
		}
		catch( Exception e )
		{
			// 例外処理
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * SurfaceHolderをセット
	 *
	 */
	public void setPreviewDisplay( SurfaceHolder holder )
	{
		try
		{
			// 描画先のSurfaceを設定
			m_Camera.setPreviewDisplay(holder);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * 静止画像を取得
	 *
	 */
	public void takePicture()
	{
		m_fCameraWait = true;

		m_Camera.takePicture( m_shtCallback, m_rawCallback, m_jpgCallback );
		// The reference is copied so the restart thread works on the camera that took the picture,
		// even if releaseCamera nulls the field meanwhile.
		final Camera camera = m_Camera;

		// プレビューを復帰させるスレッド
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 撮影後のプレビューの停止時間(ms)
					Thread.sleep(m_lRestartWait);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try
				{
					camera.startPreview();
				}
				catch( Exception e )
				{
				}

				// Cleared whether or not the restart worked, which lets onAutoFocus take the next
				// picture.
				m_fCameraWait	= false;
			}
		}).start();
	}

	/**
	 * オートフォーカス用
	 *
	 */
	public void takeAutoFocus()
	{
		m_Camera.autoFocus(this);
	}
	/**
	 * オートフォーカス用2
	 *
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The result is stored even on failure; a picture is taken only when focus succeeded, no
		// capture is pending and setTakeAutoFocus(true) was called.
		m_fAutoFocusSuccess = success;

		if ( success )
		{
			if ( m_fCameraWait == false )
			{
				if ( this.m_fTakeAutoFocus )
				{
					// カメラの撮影を実行
					this.takePicture();
				}
			}
		}
	}

	/**
	 * プレビューと静止画の両方サポートしているサイズを取得
	 *
	 */
	public List<Camera.Size> getSupportedPreviewAndPictureSizes()
	{
		List<Camera.Size> previewSizes = this.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = this.getSupportedPictureSizes();

		// Removes through the iterator each preview size without a picture size of equal width and
		// height, then returns that same list; preview 640x480 and 320x240 against pictures
		// 640x480 and 1280x960 leaves only 640x480.
		Iterator<Camera.Size> p = previewSizes.iterator();
		while (p.hasNext()) {
			Camera.Size previewSize = p.next();
			int pw = previewSize.width;
			int ph = previewSize.height;
			boolean isMatch = false;
			for (int i = 0; i < pictureSizes.size(); i++) {
				if (pw == pictureSizes.get(i).width && ph == pictureSizes.get(i).height) {
					isMatch = true;
					break;
				}
			}
			if (isMatch == false) {
				p.remove();
			}
		}
		return previewSizes;
	}
	/**
	 * プレビューサイズ候補の一覧を取得
	 *
	 */
	public List<Camera.Size> getSupportedPreviewSizes()
	{
		// Each getter reads a new Parameters object from the camera, so it reflects the last
		// accepted setParameters.
		return m_Camera.getParameters().getSupportedPreviewSizes();
	}
	/**
	 * 画像サイズ候補の一覧を取得
	 *
	 */
	public List<Camera.Size> getSupportedPictureSizes()
	{
		return m_Camera.getParameters().getSupportedPictureSizes();
	}

	/**
	 * プレビューサイズを取得
	 *
	 */
	public Camera.Size getPreviewSize()
	{
		return m_Camera.getParameters().getPreviewSize();
	}
	/**
	 * 画像サイズを取得
	 *
	 */
	public Camera.Size getPictureSize()
	{
		return m_Camera.getParameters().getPictureSize();
	}

	/**
	 * プレビューサイズを設定
	 *
	 */
	public boolean setPreviewSize( int nWidth, int nHeight )
	{
		try
		{
			// Logs and returns false when the camera rejects the size.
			Camera.Parameters parAuto = m_Camera.getParameters();
			parAuto.setPreviewSize(nWidth, nHeight);
			m_Camera.setParameters(parAuto);
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * プレビューを開始
	 *
	 */
	public void startPreview()
	{
		// 描画を再度開始
		m_Camera.setPreviewCallback( m_prvCallback );
		// The repeating preview callback is attached again before the preview starts.
		m_Camera.startPreview();
	}
	/**
	 * プレビューを停止
	 *
	 */
	public void stopPreview()
	{
		m_Camera.stopPreview();
	}

	public boolean getAutoFocusSuccess(){ return m_fAutoFocusSuccess; }
	public boolean getCameraWait(){ return m_fCameraWait; }

	public void setJpegCallback( Camera.PictureCallback jpgCallback ){ m_jpgCallback = jpgCallback; }
	public void setRawCallback( Camera.PictureCallback rawCallback ){ m_rawCallback = rawCallback; }
	public void setRestartWait( long lRestartWait ){ m_lRestartWait = lRestartWait; }
	public void setShutterCallback( Camera.ShutterCallback shtCallback ){ m_shtCallback = shtCallback; }
	public void setTakeAutoFocus( boolean fTakeAutoFocus ){ m_fTakeAutoFocus = fTakeAutoFocus; }
}
