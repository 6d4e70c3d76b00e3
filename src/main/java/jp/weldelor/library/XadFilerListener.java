/*
 * Callback run on the copy thread when a copy succeeds.
 */
package jp.weldelor.library;

public interface XadFilerListener {
	abstract void xadFilerCopyFinish(XadFiler filer);
}
