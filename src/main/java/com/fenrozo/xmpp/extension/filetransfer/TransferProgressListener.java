package com.fenrozo.xmpp.extension.filetransfer;

/**
 * 文件上传/下载的进度回调（FileTransManager在传输线程里调用）
 */
public abstract class TransferProgressListener {

	/** 传输完成 */
	public abstract void transferSuccess();

	/** 传输进度 0-100 */
	public abstract void transferProgress(int progress);

	/** 传输失败或被中止 */
	public abstract void transferFail();
}
