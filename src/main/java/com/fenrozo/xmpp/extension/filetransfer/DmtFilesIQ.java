/*
 * An XMPP IQ with a custom namespace for listing, fetching and storing files on the server in
 * base64 chunks. One class serves both directions. Setters fill the fields and getChildElementXML
 * writes them as attributes of a query element. The nested Provider parses a server reply into a
 * new instance, including any file children and the text payload. Numeric fields use -1 for
 * "absent", and that value keeps them out of the XML.
 */
package com.fenrozo.xmpp.extension.filetransfer;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 与DMT服务器文件插件之间的IQ：
 * <pre>
 * list : get  &lt;query xmlns="dmt:xmpp:files" action="list"/&gt;
 *        结果 &lt;file name size path time from/&gt;... 等待本用户接收的新文件
 * fetch: get  &lt;query action="fetch" path="接收者JID/路径" offset length/&gt;
 *        结果 &lt;query action="fetch" size offset&gt;base64数据&lt;/query&gt;
 * store: set  &lt;query action="store" receiver sid name size offset&gt;base64数据&lt;/query&gt;
 *        结果 &lt;query action="store" sid offset [path]/&gt;，收齐后带回文件在接收者目录下的path
 * </pre>
 */
public class DmtFilesIQ extends IQ {

	public static final String ELEMENT = "query";
	public static final String NAMESPACE = "dmt:xmpp:files";

	public static final String ACTION_LIST = "list";
	public static final String ACTION_FETCH = "fetch";
	public static final String ACTION_STORE = "store";

	private String action;
	private String path;
	private String receiver;
	private String sid;
	private String fileName;
	/**
	 * -1 means unset; getChildElementXML writes these attributes only when the value is 0 or more.
	 */
	private long fileSize = -1;
	private long offset = -1;
	private int length = -1;
	private String data;
	private List<DmtXmppFiles> files = new ArrayList<DmtXmppFiles>();

	public DmtFilesIQ(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/** base64数据，没有时为null */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public List<DmtXmppFiles> getFiles() {
		return files;
	}

	@Override
	public String getChildElementXML() {
		// For action "fetch" with path "p", offset 0 and length 4096, the result is <query
		// xmlns="dmt:xmpp:files" action="fetch" path="p" offset="0" length="4096"></query>.
		// Attribute order is fixed by the append order.
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append('"');
		appendAttribute(buf, "action", action);
		appendAttribute(buf, "path", path);
		appendAttribute(buf, "receiver", receiver);
		appendAttribute(buf, "sid", sid);
		appendAttribute(buf, "name", fileName);
		if (fileSize >= 0)
			appendAttribute(buf, "size", String.valueOf(fileSize));
		if (offset >= 0)
			appendAttribute(buf, "offset", String.valueOf(offset));
		if (length >= 0)
			appendAttribute(buf, "length", String.valueOf(length));
		buf.append('>');
		// The data is appended as-is, with no XML escaping; base64 text contains no characters
		// that need it.
		if (data != null)
			buf.append(data);
		buf.append("</").append(ELEMENT).append('>');
		return buf.toString();
	}

	private static void appendAttribute(StringBuilder buf, String name, String value) {
		// Null attributes are omitted entirely, and values are escaped so quotes and ampersands in
		// names or paths cannot break the element.
		if (value != null)
			buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
	}

	/**
	 * 解析服务器的回答，在ProviderManager里以(query, dmt:xmpp:files)注册
	 */
	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// Attributes are read while the parser is still on the query start tag, before next()
			// advances. The receiver and length are not read from replies.
			DmtFilesIQ iq = new DmtFilesIQ(parser.getAttributeValue("", "action"));
			iq.setPath(parser.getAttributeValue("", "path"));
			iq.setSid(parser.getAttributeValue("", "sid"));
			iq.setFileName(parser.getAttributeValue("", "name"));
			iq.setFileSize(parseLong(parser.getAttributeValue("", "size")));
			iq.setOffset(parseLong(parser.getAttributeValue("", "offset")));
			StringBuilder data = new StringBuilder();
			boolean done = false;
			// Reads events until the closing query tag. Every file start tag becomes a
			// DmtXmppFiles entry, and all text nodes are concatenated. Whitespace between file
			// elements also lands in the text, which is why it is trimmed afterwards.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("file")) {
					iq.files.add(new DmtXmppFiles(parser.getAttributeValue("", "name"),
							parseLong(parser.getAttributeValue("", "size")),
							parser.getAttributeValue("", "path"),
							parser.getAttributeValue("", "time"),
							parser.getAttributeValue("", "from")));
				} else if (eventType == XmlPullParser.TEXT) {
					data.append(parser.getText());
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
					done = true;
				}
			}
			String text = data.toString().trim();
			// A reply with only whitespace or no text leaves data null, so getData() separates "no
			// payload" from content.
			if (text.length() > 0)
				iq.setData(text);
			return iq;
		}

		private static long parseLong(String value) {
			// An absent attribute maps to -1, matching the unset convention. A non-numeric value
			// throws NumberFormatException out of parseIQ.
			return value == null ? -1 : Long.parseLong(value);
		}
	}
}
