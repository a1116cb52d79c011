package com.mivorio.dev513556.app519050;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN, not part of the app: a small radio stream server on this machine's loopback address,
 * standing in for the Shoutcast servers the stations' live items point at (none can be had here).
 * It listens on the host and port of the one setting R.string.stream_url and serves:
 * - the live stream at that URL's path: the app's asset audio/sample_track.mp3 in a loop, paced at
 *   its bitrate, with ICY headers and, for a request with "Icy-MetaData: 1", StreamTitle metadata
 *   every icy-metaint bytes;
 * - its status page /7.html (Shoutcast v1 form: current, status, peak, max and unique listeners,
 *   bitrate, song), counted from the stream connections it really has;
 * - plain files for download at /files/NAME from filesDir().
 * Tests and the start command start it with start(context) and end it with stop().
 */
public final class StandInStreamServer {
	private static final String TRACK_ASSET = "audio/sample_track.mp3";
	private static final int MAX_LISTENERS = 32;
	private static final int META_INTERVAL = 8192;

	private static StandInStreamServer running;

	private final ServerSocket serverSocket;
	private final Thread acceptor;
	private final String base;
	private final String streamPath;
	private final byte[] audio;
	private final int bitrate;
	private final String songTitle;
	private final File filesDir;
	private final Set<Socket> connections = new HashSet<>();
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;

	/** Starts the server at the address of R.string.stream_url, or returns the one running. */
	public static synchronized StandInStreamServer start(Context context) throws IOException {
		if (running == null) {
			running = new StandInStreamServer(context);
		}
		return running;
	}

	private StandInStreamServer(Context context) throws IOException {
		URI uri = URI.create(context.getString(R.string.stream_url));
		base = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
		streamPath = uri.getPath();
		byte[] track;
		try (InputStream in = context.getAssets().open(TRACK_ASSET)) {
			track = in.readAllBytes();
		}
		MP3Tagger tags = new MP3Tagger(new ByteArrayInputStream(track));
		songTitle = tags.getArtist() + " - " + tags.getTitle();
		int audioStart = track.length >= 10 && track[0] == 'I' && track[1] == 'D' && track[2] == '3'
				? 10 + ((track[6] & 0x7F) << 21 | (track[7] & 0x7F) << 14 | (track[8] & 0x7F) << 7 | (track[9] & 0x7F)) : 0;
		audio = java.util.Arrays.copyOfRange(track, audioStart, track.length);
		bitrate = bitrateOf(audio);
		filesDir = Files.createTempDirectory("stand-in-stream-server").toFile();
		Files.write(new File(filesDir, "sample_track.mp3").toPath(), track);
		serverSocket = new ServerSocket(uri.getPort(), 50, InetAddress.getByName(uri.getHost()));
		acceptor = new Thread(this::accept, "StandInStreamServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public String fileUrl(String name) {
		return base + "/files/" + name;
	}

	/** The folder /files/ serves; a test may put its own files here. */
	public File filesDir() {
		return filesDir;
	}

	public void stop() {
		synchronized (StandInStreamServer.class) {
			if (running == this) {
				running = null;
			}
		}
		try {
			serverSocket.close();
			// The socket is released only once the thread blocked in accept() has left it: wait
			// for it, so that a server started next on the same port can bind.
			acceptor.join(10000);
		} catch (IOException | InterruptedException ignored) {
		}
		synchronized (this) {
			for (Socket socket : connections) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				synchronized (this) {
					connections.add(socket);
				}
				Thread handler = new Thread(() -> handle(socket), "StandInStreamServer-connection");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// Closed by stop().
			}
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			String[] request = readLine(in).split(" ");
			boolean metadata = false;
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				metadata |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			}
			if (request.length < 2) {
				return;
			}
			boolean head = request[0].equals("HEAD");
			String path = request[1].replaceFirst("\\?.*", "");
			OutputStream out = s.getOutputStream();
			if (path.equals(streamPath)) {
				stream(s, out, head, metadata);
			} else if (path.equals("/7.html")) {
				byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
				respond(out, "200 OK", "text/html; charset=utf-8", page, head);
			} else if (path.startsWith("/files/") && isPlainName(path.substring(7))
					&& new File(filesDir, path.substring(7)).isFile()) {
				String name = path.substring(7);
				byte[] file = Files.readAllBytes(new File(filesDir, name).toPath());
				respond(out, "200 OK", name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", file, head);
			} else {
				respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), head);
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			synchronized (this) {
				connections.remove(socket);
			}
		}
	}

	private synchronized String status() {
		return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
				+ bitrate + "," + songTitle;
	}

	private void stream(Socket socket, OutputStream out, boolean head, boolean metadata) throws IOException {
		String address = socket.getInetAddress().getHostAddress();
		synchronized (this) {
			if (currentListeners >= MAX_LISTENERS) {
				respond(out, "503 Server Full", "text/plain", "Server full".getBytes(StandardCharsets.UTF_8), head);
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in stream\r\nicy-br: " + bitrate
					+ (metadata ? "\r\nicy-metaint: " + META_INTERVAL : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (head) {
				return;
			}
			byte[] title = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[1 + (title.length + 15) / 16 * 16];
			block[0] = (byte) ((title.length + 15) / 16);
			System.arraycopy(title, 0, block, 1, title.length);
			long bytesPerSecond = bitrate * 1000L / 8;
			long started = System.nanoTime();
			long sent = 0;
			int position = 0;
			int untilMetadata = META_INTERVAL;
			while (!serverSocket.isClosed()) {
				int count = Math.min(1024, audio.length - position);
				if (metadata) {
					count = Math.min(count, untilMetadata);
				}
				out.write(audio, position, count);
				position = (position + count) % audio.length;
				sent += count;
				untilMetadata -= count;
				if (metadata && untilMetadata == 0) {
					out.write(block);
					untilMetadata = META_INTERVAL;
				}
				out.flush();
				long ahead = sent * 1000 / bytesPerSecond - (System.nanoTime() - started) / 1000000;
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				currentListeners--;
				if (listeners.merge(address, -1, Integer::sum) == 0) {
					listeners.remove(address);
				}
			}
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		if (!head) {
			out.write(body);
		}
		out.flush();
	}

	private static boolean isPlainName(String name) {
		return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..");
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c == -1) {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	// The bitrate (kbps) in the first MPEG audio frame header; Layer III tables of MPEG-1 and MPEG-2/2.5.
	private static int bitrateOf(byte[] audio) {
		int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
		int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
		for (int i = 0; i + 2 < audio.length; i++) {
			if ((audio[i] & 0xFF) == 0xFF && (audio[i + 1] & 0xE0) == 0xE0) {
				int index = (audio[i + 2] & 0xF0) >> 4;
				return ((audio[i + 1] >> 3) & 3) == 3 ? mpeg1[index] : mpeg2[index];
			}
		}
		return 0;
	}
}
