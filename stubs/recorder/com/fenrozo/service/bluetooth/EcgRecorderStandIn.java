package com.fenrozo.service.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the ECG recorder (the portable "dmt" device) at the other end of the Bluetooth
 * socket. It serves the .ECG files of a folder with the recorder's protocol as BluetoothCommands
 * speaks it: SN, user name, the tree of recordings (20 characters each, "DDHHMMSS_YY-MM.ECG"),
 * a recording by its name, the latest recording (automatic mode), SN check and exit. Every answer
 * is the command's answer byte, a space, a 4-byte little-endian length and the data; the tree and
 * the recordings end with a 4-byte little-endian sum of their bytes.
 *
 * It reads the app's commands from one stream and writes its answers to the other (in the tests:
 * ShadowBluetoothSocket's output stream sink and input stream feeder). Compiled into the tests only
 * (stubs/recorder is a test source root).
 */
public class EcgRecorderStandIn extends Thread {
	private final File folder;
	private final String sn;
	private final String userName;
	private final InputStream commands;
	private final OutputStream answers;
	private volatile boolean running = true;
	/** the names of the recordings sent, in order */
	public final java.util.List<String> sent = new java.util.ArrayList<String>();
	/** set by a test: the next recording sent goes with a wrong sum, as a fault on the line would give */
	public volatile boolean wrongSumOnce = false;

	public EcgRecorderStandIn(File folder, String sn, String userName, InputStream commands, OutputStream answers) {
		this.folder = folder;
		this.sn = sn;
		this.userName = userName;
		this.commands = commands;
		this.answers = answers;
		setDaemon(true);
	}

	public void Stop() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (running) {
				int cmd = ReadByte();
				if (cmd < 0 || cmd == BluetoothCommands.EXIT_CMD)
					break;
				switch (cmd) {
				case BluetoothCommands.SEND_CMD_GET_SN:
					Answer(BluetoothCommands.ACCEPT_CMD_SN, sn.getBytes("US-ASCII"), false);
					break;
				case BluetoothCommands.SEND_CMD_GET_NAME:
					Answer(BluetoothCommands.ACCEPT_CMD_NAME, userName.getBytes(), false);
					break;
				case BluetoothCommands.SEND_CMD_GET_TREE:
					Answer(BluetoothCommands.ACCEPT_CMD_TREE, Tree().getBytes("US-ASCII"), true);
					break;
				case BluetoothCommands.SEND_CMD_GET_ECG:
					SendEcg(Text(ReadArgument()));
					break;
				case BluetoothCommands.SEND_CMD_GET_AUTO:
					SendEcg(Latest());
					break;
				case BluetoothCommands.SEND_CMD_CMP_SN:
					byte accept = new String(ReadArgument(), "US-ASCII").equals(sn) ? BluetoothCommands.ACCEPT_CMD_ACCEPT
							: BluetoothCommands.ACCEPT_CMD_REJECT;
					Write(new byte[] { accept });
					break;
				default:
					Write(new byte[] { BluetoothCommands.ACCEPT_CMD_REJECT });
					break;
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** the recorder's name of a recording: DDHHMMSS_YY-MM from its header */
	static String Name(byte[] header) {
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		return String.format("%08d_%02d-%02d", b.getInt(24), b.get(20), b.get(21));
	}

	private File[] Recordings() {
		File[] files = folder.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static byte[] Header(File f) throws IOException {
		return Arrays.copyOf(Files.readAllBytes(f.toPath()), 128);
	}

	private String Tree() throws IOException {
		StringBuilder tree = new StringBuilder();
		for (File f : Recordings())
			tree.append(String.format("%-20s", Name(Header(f)) + ".ECG"));
		return tree.toString();
	}

	/** the most recent recording by the date in its header: YY-MM then DDHHMMSS */
	private String Latest() throws IOException {
		String latest = null;
		for (File f : Recordings()) {
			String name = Name(Header(f));
			String key = name.substring(9) + name.substring(0, 8);
			if (latest == null || key.compareTo(latest.substring(9) + latest.substring(0, 8)) > 0)
				latest = name;
		}
		return latest;
	}

	private void SendEcg(String name) throws IOException, InterruptedException {
		byte[] data = new byte[0];
		for (File f : Recordings()) {
			if (name != null && Name(Header(f)).equals(name))
				data = Files.readAllBytes(f.toPath());
		}
		if (data.length == 0) {
			Answer(BluetoothCommands.ACCEPT_CMD_ECG, data, false);
			return;
		}
		sent.add(name);
		Answer(BluetoothCommands.ACCEPT_CMD_ECG, data, true);
	}

	private static String Text(byte[] argument) throws IOException {
		return new String(argument, "US-ASCII");
	}

	private void Answer(byte cmd, byte[] data, boolean withSum) throws IOException, InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd);
		out.write(' ');
		out.write(Int(data.length));
		out.write(data);
		if (withSum && data.length > 0) {
			int sum = 0;
			for (byte d : data)
				sum += d & 0xff;
			if (cmd == BluetoothCommands.ACCEPT_CMD_ECG && wrongSumOnce) {
				sum++;
				wrongSumOnce = false;
			}
			out.write(Int(sum));
		}
		Write(out.toByteArray());
	}

	private static byte[] Int(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}

	/** the argument of GET_ECG and CMP_SN: a space, a 4-byte little-endian length, the text */
	private byte[] ReadArgument() throws IOException, InterruptedException {
		ReadByte();
		int len = 0;
		for (int i = 0; i < 4; i++)
			len |= ReadByte() << (i * 8);
		byte[] arg = new byte[len];
		for (int i = 0; i < len; i++)
			arg[i] = (byte) ReadByte();
		return arg;
	}

	/**
	 * A pipe reports its other end "dead" when the app's thread that used it last has ended
	 * (the app connects on one thread and transfers on another): wait for the next one.
	 */
	private int ReadByte() throws IOException, InterruptedException {
		while (true) {
			try {
				return commands.read();
			} catch (IOException e) {
				if (!running || !(e.getMessage().contains("broken") || e.getMessage().contains("dead")))
					throw e;
				Thread.sleep(20);
			}
		}
	}

	private void Write(byte[] data) throws IOException, InterruptedException {
		while (true) {
			try {
				answers.write(data);
				answers.flush();
				return;
			} catch (IOException e) {
				if (!running || !e.getMessage().contains("dead"))
					throw e;
				Thread.sleep(20);
			}
		}
	}
}
