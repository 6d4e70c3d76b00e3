/*
 * Wraps a MediaPlayer built from a raw resource id; each control call logs any exception instead
 * of throwing it.
 */
package jp.weldelor.library;

import android.content.Context;
import android.media.MediaPlayer;

public class XadMediaPlayer {
	Context m_Context;
	MediaPlayer m_Media;

	protected XadMediaPlayer() {
	}

	public static XadMediaPlayer create(Context context, int nResProject) {
		XadMediaPlayer xad = new XadMediaPlayer();
		xad.m_Context = context;
		// MediaPlayer.create returns an already prepared player, or null on failure, in which case
		// every later call only logs the exception.
		xad.m_Media = MediaPlayer.create(context, nResProject);
		return xad;
	}

	public void play() {
		try {
			m_Media.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stop() {
		try {
			m_Media.stop();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void prepare() {
		try {
			m_Media.prepare();
		}
		catch (Exception e) {
			e.printStackTrace();
			// If synchronous prepare throws, preparation is retried asynchronously.
			try {
				m_Media.prepareAsync();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	public void release() {
		try {
			m_Media.release();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
