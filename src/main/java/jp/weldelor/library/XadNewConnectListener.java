/*
 * Callbacks a XadNewConnect run calls on the UI thread: start, progress, finish.
 */
package jp.weldelor.library;

public interface XadNewConnectListener {
	public void xadNewConnectStart(XadNewConnect connect);
	public void xadNewConnectProc(XadNewConnect connect, int nMax, int nNow);
	public void xadNewConnectFinish(XadNewConnect connect);
}
