/*
 * Sends and receives files as DmtFilesIQ requests carrying base64 chunks of up to CHUNK_SIZE
 * bytes. Each request goes through request, which waits for the reply with the same packet ID.
 * Each upload or download runs on its own new thread and loops until its offset reaches the file
 * size, reporting progress as it goes. At the end it writes a success or cancel state into the
 * local chat log and calls the listener's success or fail method. One instance is kept per
 * connection. stop clears the working flag that running loops check, so they end as failures, and
 * the next getInstance builds a new manager.
 */
package com.fenrozo.xmpp.extension.filetransfer;

import android.util.Log;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.FileContextStr;
import com.fenrozo.service.xmpp.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import sqlite.LocalChatLogsOperator;

/**
 * 通过DMT服务器的文件插件收发心电文件（IQ dmt:xmpp:files，base64分块）：
 * 发送时文件存到服务器上接收者的目录，服务器给接收者发MESSAGE_SUBJECT_DMT_FILE通知；
 * 接收者用HandleNewFileMessage取得等待接收的文件，再用downloadECGFile下载。
 */
public class FileTransManager {
	private static final String TAG = "FileTransManager";

	/** 每个IQ携带的字节数 */
	public static final int CHUNK_SIZE = 32 * 1024;

	private static FileTransManager instance = null;

	private Connection connection;
	/**
	 * Volatile because the transfer threads read it while stop may run on another thread. Once
	 * false, it stays false for this object.
	 */
	private volatile boolean working = true;

	static {
		// Registering the provider at class load means every reply is parsed into a DmtFilesIQ
		// before any request is sent.
		ProviderManager.getInstance().addIQProvider(DmtFilesIQ.ELEMENT, DmtFilesIQ.NAMESPACE,
				new DmtFilesIQ.Provider());
	}

	private FileTransManager(Connection connection) {
		this.connection = connection;
	}

	public static synchronized FileTransManager getInstance(Connection connection) {
		// An instance is reused only for the same connection and while it is still working;
		// otherwise a new one replaces it.
		if (instance == null || instance.connection != connection || !instance.working)
			instance = new FileTransManager(connection);
		return instance;
	}

	/**
	 * 中止正在进行的传输（它们以transferFail结束）
	 */
	public void stop() {
		working = false;
		// Uses the same class lock as the static synchronized getInstance, so clearing the field
		// cannot interleave with a concurrent lookup.
		synchronized (FileTransManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	/**
	 * 向服务器查询等待本用户接收的新文件；服务器此后不再把它们列为新文件
	 */
	public List<DmtXmppFiles> HandleNewFileMessage() throws XMPPException {
		DmtFilesIQ iq = new DmtFilesIQ(DmtFilesIQ.ACTION_LIST);
		iq.setType(IQ.Type.GET);
		// request throws XMPPException on a timeout, an error reply or a reply of the wrong type.
		return request(iq).getFiles();
	}

	/**
	 * 下载chatMsgEle所指的服务器文件到localFile，进度通过listener报告，
	 * 结果（101成功，-1失败）记入聊天记录
	 */
	public void downloadECGFile(final User userMe, final User userWith, final File localFile,
			final ChatMsgElement chatMsgEle, final TransferProgressListener listener) {
		new Thread() {
			@Override
			public void run() {
				long size = 0;
				// Data goes to a ".part" file that is renamed only after every chunk has arrived.
				// On failure the part file is deleted, so localFile never holds a partial
				// download.
				File partFile = new File(localFile.getPath() + ".part");
				OutputStream out = null;
				boolean success = false;
				try {
					out = new FileOutputStream(partFile);
					long offset = 0;
					int lastProgress = -1;
					do {
						if (!working)
							throw new IOException("transfer stopped");
						DmtFilesIQ iq = new DmtFilesIQ(DmtFilesIQ.ACTION_FETCH);
						iq.setType(IQ.Type.GET);
						iq.setPath(chatMsgEle.getFileElasticPath());
						iq.setOffset(offset);
						iq.setLength(CHUNK_SIZE);
						DmtFilesIQ result = request(iq);
						// The size is taken from every reply, and the loop condition uses the
						// latest one.
						size = result.getFileSize();
						byte[] bytes = result.getData() == null ? new byte[0] : StringUtils.decodeBase64(result
								.getData());
						// An empty chunk before the end would otherwise repeat the same request
						// forever, so it ends the download as a failure.
						if (bytes.length == 0 && offset < size)
							throw new IOException("no data at " + offset + " of " + size);
						out.write(bytes);
						offset += bytes.length;
						// Example: offset 65536 of size 100000 gives 65. A zero-size file reports
						// 100 after its first, empty reply.
						int progress = size == 0 ? 100 : (int) (offset * 100 / size);
						// Only changed percentages are reported, so the listener is called at most
						// 101 times however many chunks there are.
						if (progress != lastProgress) {
							lastProgress = progress;
							listener.transferProgress(progress);
						}
					} while (offset < size);
					// The stream is closed before the rename. Setting out to null keeps finally
					// from closing it again.
					out.close();
					out = null;
					// Any existing file at the target is removed first, and success depends only
					// on the rename result.
					if (localFile.exists())
						localFile.delete();
					success = partFile.renameTo(localFile);
				} catch (Exception e) {
					Log.e(TAG, "download " + chatMsgEle.getFileElasticPath() + ": " + e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
					if (!success)
						partFile.delete();
				}

				// size is the last size the server reported, or 0 if the first request failed.
				FileContextStr filestr = new FileContextStr(chatMsgEle.getContext(), size).setElasticPath(chatMsgEle
						.getFileElasticPath());
				if (success) {
					chatMsgEle.setLocalPath(localFile.getAbsolutePath());
					filestr.setLocalPath(localFile.getAbsolutePath()).setTransferProgress(FileContextStr.STATE_SUCCESS);
				} else {
					filestr.setTransferProgress(FileContextStr.STATE_CANCEL);
				}
				LocalChatLogsOperator.updateContext(userMe.getAccount(), userWith.getAccount(),
						chatMsgEle.getMsgTimestamp(), filestr.toString());
				if (success)
					listener.transferSuccess();
				else
					listener.transferFail();
			}
		}.start();
	}

	/**
	 * 把file存到服务器上userWith的目录（服务器随后通知userWith），进度通过listener报告，
	 * 结果（101成功，-1失败）记入filestr所在的聊天记录。
	 * transferState为true时是新发的文件，先为msgEle添加一条聊天记录；为false时是重发，记录已有。
	 */
	public void upLoadECGFile(final ChatMsgElement msgEle, final File file, final FileContextStr filestr,
			final User userMe, final User userWith, final TransferProgressListener listener,
			final boolean transferState) {
		// The log entry is inserted on the caller's thread before the upload thread starts, so the
		// update at the end finds the record with the same accounts and timestamp.
		if (transferState) {
			ChatLogs cl = new ChatLogs();
			cl.setCreateDate(Timestamp.valueOf(msgEle.getMsgTimestamp()));
			cl.setSender(userMe.getAccount());
			cl.setReceiver(userWith.getAccount());
			cl.setContent(filestr.setTransferProgress("0").toString());
			LocalChatLogsOperator.AddChatLogs(cl);
		}
		new Thread() {
			@Override
			public void run() {
				String path = null;
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					long size = file.length();
					// A random 12-character session ID is sent with every chunk of this upload.
					String sid = StringUtils.randomString(12);
					byte[] buffer = new byte[CHUNK_SIZE];
					long offset = 0;
					int lastProgress = -1;
					do {
						if (!working)
							throw new IOException("transfer stopped");
						// read may return fewer than CHUNK_SIZE bytes, and offset advances by the
						// actual count. End of stream (-1) becomes 0. A zero read while offset is
						// still below size means the file got shorter than its length at start. An
						// empty file sends one store request with empty data, and then the loop
						// ends.
						int len = in.read(buffer);
						if (len < 0)
							len = 0;
						if (len == 0 && offset < size)
							throw new IOException("file shrank at " + offset);
						DmtFilesIQ iq = new DmtFilesIQ(DmtFilesIQ.ACTION_STORE);
						iq.setType(IQ.Type.SET);
						iq.setReceiver(userWith.getJidWithoutResource());
						iq.setSid(sid);
						iq.setFileName(file.getName());
						iq.setFileSize(size);
						iq.setOffset(offset);
						iq.setData(StringUtils.encodeBase64(buffer, 0, len, false));
						DmtFilesIQ result = request(iq);
						offset += len;
						path = result.getPath();
						int progress = size == 0 ? 100 : (int) (offset * 100 / size);
						if (progress != lastProgress) {
							lastProgress = progress;
							listener.transferProgress(progress);
						}
					} while (offset < size);
				} catch (Exception e) {
					Log.e(TAG, "upload " + file + ": " + e);
					// Reset here so a failed upload counts as failed even if earlier replies
					// returned a path.
					path = null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}

				if (path != null) {
					// Example: receiver "user@server" and path "a.ECG" give "user@server/a.ECG",
					// the form that downloadECGFile later reads back through getFileElasticPath.
					String elasticPath = userWith.getJidWithoutResource() + '/' + path;
					msgEle.setFileElasticPath(elasticPath);
					filestr.setElasticPath(elasticPath).setTransferProgress(FileContextStr.STATE_SUCCESS);
				} else {
					filestr.setTransferProgress(FileContextStr.STATE_CANCEL);
				}
				LocalChatLogsOperator.updateContext(userMe.getAccount(), userWith.getAccount(),
						msgEle.getMsgTimestamp(), filestr.toString());
				if (path != null)
					listener.transferSuccess();
				else
					listener.transferFail();
			}
		}.start();
	}

	/**
	 * 发送一个请求并等待服务器的回答
	 */
	private DmtFilesIQ request(DmtFilesIQ iq) throws XMPPException {
		iq.setTo(connection.getServiceName());
		// The collector is created before sending so a fast reply cannot be missed, and it filters
		// by this packet's ID.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		IQ result;
		try {
			connection.sendPacket(iq);
			result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// Cancelling in finally removes the collector from the connection even when sendPacket
			// throws.
			collector.cancel();
		}
		// A null result means no reply came within Smack's packet reply timeout.
		if (result == null) {
			String errorMessage = "Timeout waiting for the DMT file server";
			throw new XMPPException(errorMessage, new XMPPError(XMPPError.Condition.request_timeout, errorMessage));
		} else if (result.getError() != null) {
			throw new XMPPException(result.getError());
		} else if (!(result instanceof DmtFilesIQ)) {
			String errorMessage = "The DMT file server did not answer " + iq.getAction();
			throw new XMPPException(errorMessage, new XMPPError(XMPPError.Condition.feature_not_implemented,
					errorMessage));
		}
		return (DmtFilesIQ) result;
	}
}
