/*
 * Stand-in for the fleet server the device app connects to (a server that commands other machines,
 * so a plain stand-in, written from the app's callers). It listens with TLS on localhost (port from
 * the first argument or -Dfleet.port, default 10101; key store -Dfleet.keystore, made by keytool at
 * build time) and speaks through the app's own protocol.MessageParser, as the server end. Every
 * message it gets is printed on one line ("<-"), and so is what it sends ("->") but for the
 * heartbeat. It answers connect with connectAck (server time, -Dfleet.version), sends an empty
 * Status every 50 s, acks alerts, data notices, locations, settings and script sync checks, takes
 * uploads (uploadStart, uploadFile, packets) into -Dfleet.uploads/SEQUENCE/NAME, checks their MD5,
 * and answers requestLicense with an error: it holds no licences. One command a line on standard
 * input sends a server message to the last device that connected:
 *   requestUpload                         RequestUpload(LOG)
 *   requestDataUpload [ID] [start=MS] [end=MS] [cellular=B] [wifi=B]   RequestDataUpload (ID -1)
 *   download FILE [IMMEDIATE|CURRENTLY_QUEUED|ALL_QUEUED]   DownloadStart; packets on downloadProceed
 *   setSettings KEY=VALUE ...             SetSettings, timestamped now
 *   script start|stop                     ScriptControl
 *   livedata ID:NAME:NETWORK:MESSAGE[; ...]   SetLiveDataSignals (signals split by ';')
 *   keepalive                             LiveDataKeepAlive
 *   reboot                                RequestReboot
 *   cancel [all | ID ...]                 CancelUploads
 *   license                               License with an error: a licence is always refused
 */
package com.pelvono.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import com.pelvono.wivi.protocol.MessageParser;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FleetServer {
	/** Every message received from any device, in order; tests take them from here. */
	public final BlockingQueue<Client.ClientMessage> received = new LinkedBlockingQueue<>();
	private final ServerSocket serverSocket;
	private final File uploadDirectory;
	private final String version = System.getProperty("fleet.version", "3.5.0");
	/** Script digests of the script uploads completed here, for scriptSyncCheck. */
	private final Set<ByteString> scripts = new HashSet<>();
	private long nextSequence = 1;
	private volatile Session session;

	public FleetServer(int port, File uploadDirectory) throws Exception {
		char[] password = System.getProperty("fleet.storepass", "wivistub").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("fleet.keystore", "target/tls/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("localhost"));
		this.uploadDirectory = uploadDirectory;
		// Sequences go on from the uploads already stored, so a restarted server does not reuse them.
		String[] stored = uploadDirectory.list();
		for (String name : stored == null ? new String[0] : stored) {
			if (name.matches("\\d{1,18}")) {
				nextSequence = Math.max(nextSequence, Long.parseLong(name) + 1);
			}
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					System.out.println("device connected from port " + socket.getPort());
					session = new Session(socket);
					session.start();
				} catch (IOException e) {
					if (!serverSocket.isClosed()) {
						System.out.println("accept failed: " + e.getMessage());
					}
				}
			}
		}, "Fleet server");
		acceptor.start();
		// The app drops the link after 60 s without a server message; an empty Status is read by
		// no machine.
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Fleet heartbeat");
			thread.setDaemon(true);
			return thread;
		}).scheduleAtFixedRate(() -> {
			Session current = session;
			if (current != null) {
				current.parser.sendServerMessage(Server.Status.getDefaultInstance());
			}
		}, 50, 50, TimeUnit.SECONDS);
	}

	public void close() throws IOException {
		serverSocket.close();
		Session current = session;
		if (current != null) {
			current.socket.close();
		}
	}

	private synchronized long newSequence() {
		return nextSequence++;
	}

	/** Sends the server message one command line asks for; returns what was done. */
	public String command(String line) throws IOException {
		String[] words = line.trim().split("\\s+");
		Session current = session;
		if (current == null || current.socket.isClosed()) {
			return "no device connected";
		}
		Server.ServerMessage.Builder message = Server.ServerMessage.newBuilder();
		switch (words[0]) {
			case "requestUpload":
				message.setRequestUpload(Server.RequestUpload.newBuilder().setType(Server.RequestUpload.Type.LOG));
				break;
			case "requestDataUpload": {
				Server.RequestDataUpload.Builder request = Server.RequestDataUpload.newBuilder().setId(-1);
				for (int i = 1; i < words.length; i++) {
					String[] pair = words[i].split("=", 2);
					if (pair.length == 1) {
						request.setId(Long.parseLong(pair[0]));
					} else if (pair[0].equals("start")) {
						request.setStart(Long.parseLong(pair[1]));
					} else if (pair[0].equals("end")) {
						request.setEnd(Long.parseLong(pair[1]));
					} else if (pair[0].equals("cellular")) {
						request.setUploadOverCellular(Boolean.parseBoolean(pair[1]));
					} else if (pair[0].equals("wifi")) {
						request.setUploadOverWiFi(Boolean.parseBoolean(pair[1]));
					}
				}
				message.setRequestDataUpload(request);
				break;
			}
			case "download": {
				if (words.length < 2) {
					return "usage: download FILE [IMMEDIATE|CURRENTLY_QUEUED|ALL_QUEUED]";
				}
				File file = new File(words[1]);
				Server.DownloadStart.Builder start = Server.DownloadStart.newBuilder()
						.setSize(file.length())
						.setMd5(ByteString.copyFrom(md5(file)))
						.setName(file.getName());
				if (words.length > 2) {
					start.setBehavior(Server.DownloadStart.Behavior.valueOf(words[2]));
				}
				current.download = file;
				message.setDownloadStart(start);
				break;
			}
			case "setSettings": {
				Server.SetSettings.Builder settings = Server.SetSettings.newBuilder().setTimestamp(System.currentTimeMillis());
				for (int i = 1; i < words.length; i++) {
					String[] pair = words[i].split("=", 2);
					settings.addName(pair[0]).addVal(pair.length > 1 ? pair[1] : "");
				}
				message.setSetSettings(settings);
				break;
			}
			case "script":
				if (words.length < 2 || !(words[1].equals("start") || words[1].equals("stop"))) {
					return "usage: script start|stop";
				}
				message.setScriptControl(Server.ScriptControl.newBuilder()
						.setAction(words[1].equals("start") ? Server.ScriptControl.Action.START : Server.ScriptControl.Action.STOP));
				break;
			case "livedata": {
				Server.SetLiveDataSignals.Builder signals = Server.SetLiveDataSignals.newBuilder();
				String rest = line.trim().substring(words[0].length()).trim();
				for (String signal : rest.isEmpty() ? new String[0] : rest.split(";")) {
					String[] fields = signal.split(":", 4);
					if (fields.length < 4) {
						return "usage: livedata ID:NAME:NETWORK:MESSAGE[; ID:NAME:NETWORK:MESSAGE ...]";
					}
					signals.addId(Long.parseLong(fields[0].trim())).addName(fields[1].trim())
							.addNetwork(fields[2].trim()).addMessage(fields[3].trim());
				}
				message.setSetLiveDataSignals(signals);
				break;
			}
			case "keepalive":
				message.setLiveDataKeepAlive(Server.LiveDataKeepAlive.getDefaultInstance());
				break;
			case "reboot":
				message.setRequestReboot(Server.RequestReboot.getDefaultInstance());
				break;
			case "cancel": {
				Server.CancelUploads.Builder cancel = Server.CancelUploads.newBuilder();
				for (int i = 1; i < words.length; i++) {
					if (!words[i].equals("all")) {
						cancel.addId(Long.parseLong(words[i]));
					}
				}
				message.setCancelUploads(cancel.getIdCount() == 0 ? cancel.setAll(true) : cancel);
				break;
			}
			case "license":
				message.setLicense(Server.License.newBuilder().setError("no licence held for this device"));
				break;
			default:
				return "commands: requestUpload, requestDataUpload [ID] [start=MS] [end=MS] [cellular=B] [wifi=B], "
						+ "download FILE [BEHAVIOR], setSettings K=V..., script start|stop, livedata ID:NAME:NETWORK:MESSAGE;..., "
						+ "keepalive, reboot, cancel [all|ID...], license";
		}
		return current.send(message.build()) ? "sent" : "send failed";
	}

	static byte[] md5(File file) throws IOException {
		try {
			return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** One device connection: reads and answers its messages, holds its upload and download. */
	class Session extends Thread {
		final Socket socket;
		final MessageParser parser;
		volatile File download;
		private Client.UploadStart uploadStart;
		private long uploadSequence;
		private Client.UploadFile uploadFile;
		private File uploadTarget;
		private RandomAccessFile uploadOutput;

		Session(Socket socket) throws IOException {
			super("Fleet session " + socket.getPort());
			this.socket = socket;
			this.parser = new MessageParser(socket);
		}

		boolean send(Server.ServerMessage message) {
			System.out.println("-> " + describe(message));
			return parser.sendServerMessage(message);
		}

		/** One line: the payload's name and fields, long byte strings by their length only. */
		String describe(Message envelope) {
			StringBuilder text = new StringBuilder(parser.getMessageName(envelope));
			for (Object payload : envelope.getAllFields().values()) {
				Message.Builder shown = ((Message)payload).toBuilder();
				for (Map.Entry<Descriptors.FieldDescriptor, Object> field : shown.getAllFields().entrySet()) {
					if (field.getValue() instanceof ByteString && ((ByteString)field.getValue()).size() > 32) {
						shown.setField(field.getKey(), ByteString.copyFromUtf8(((ByteString)field.getValue()).size() + " bytes"));
					}
				}
				text.append(' ').append(TextFormat.printer().shortDebugString(shown));
			}
			return text.toString();
		}

		@Override
		public void run() {
			try {
				Client.ClientMessage message;
				while ((message = parser.readClientMessage()) != null) {
					received.add(message);
					System.out.println("<- " + describe(message));
					answer(message);
				}
				System.out.println("device closed the connection");
			} catch (IOException e) {
				System.out.println("connection ended: " + e.getMessage());
			} finally {
				closeUpload();
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private void answer(Client.ClientMessage message) throws IOException {
			Server.ServerMessage.Builder reply = Server.ServerMessage.newBuilder();
			if (message.hasConnect()) {
				reply.setConnectAck(Server.ConnectAck.newBuilder().setServerTime(System.currentTimeMillis()).setVersion(version));
			} else if (message.hasAlert()) {
				reply.setAlertAck(Server.AlertAck.newBuilder().setId(message.getAlert().getId()));
			} else if (message.hasDataAvailable()) {
				reply.setDataAvailableAck(Server.DataAvailableAck.newBuilder().setId(message.getDataAvailable().getId()));
			} else if (message.hasDataUnavailable()) {
				reply.setDataUnavailableAck(Server.DataUnavailableAck.newBuilder().setId(message.getDataUnavailable().getId()));
			} else if (message.hasLocation() && message.getLocation().getIdCount() > 0) {
				reply.setLocationAck(Server.LocationAck.newBuilder().setMaxId(message.getLocation().getIdList().stream().max(Long::compare).get()));
			} else if (message.hasUpdateSettings()) {
				reply.setUpdateSettingsAck(Server.UpdateSettingsAck.newBuilder().setTimestamp(message.getUpdateSettings().getTimestamp()));
			} else if (message.hasScriptSyncCheck()) {
				boolean hasScript;
				synchronized (scripts) {
					hasScript = scripts.contains(message.getScriptSyncCheck().getScriptMd5());
				}
				reply.setScriptSyncCheckAck(Server.ScriptSyncCheckAck.newBuilder().setHasScript(hasScript));
			} else if (message.hasRequestLicense()) {
				reply.setLicense(Server.License.newBuilder().setError("no licence held for this device"));
			} else if (message.hasUploadStart()) {
				closeUpload();
				uploadStart = message.getUploadStart();
				uploadSequence = uploadStart.getSequence() > 0 ? uploadStart.getSequence() : newSequence();
				reply.setUploadProceed(Server.UploadProceed.newBuilder().setSequence(uploadSequence));
			} else if (message.hasUploadFile()) {
				closeUpload();
				uploadFile = message.getUploadFile();
				File directory = new File(uploadDirectory, Long.toString(uploadSequence));
				directory.mkdirs();
				uploadTarget = new File(directory, new File(uploadFile.getName()).getName());
				uploadOutput = new RandomAccessFile(uploadTarget, "rw");
				if (uploadFile.getResumePosition() > uploadOutput.length()) {
					closeUpload();
					reply.setUploadAbort(Server.UploadAbort.newBuilder().setError("resume position past the stored " + uploadTarget.length() + " bytes").setRetry(true));
				} else {
					uploadOutput.setLength(uploadFile.getResumePosition());
					uploadOutput.seek(uploadFile.getResumePosition());
					reply.setUploadFileProceed(Server.UploadFileProceed.getDefaultInstance());
				}
			} else if (message.hasUploadPacket() && uploadOutput != null) {
				uploadOutput.write(message.getUploadPacket().getData().toByteArray());
				long length = uploadOutput.length();
				send(Server.ServerMessage.newBuilder().setUploadPacketAck(Server.UploadPacketAck.newBuilder().setBytesReceived(length)).build());
				if (length >= uploadFile.getSize()) {
					closeUpload();
					if (Arrays.equals(md5(uploadTarget), uploadFile.getMd5().toByteArray())) {
						System.out.println("stored " + uploadTarget + " (" + length + " bytes, MD5 matches)");
						if (uploadStart != null && uploadStart.getType() == Client.UploadStart.Type.SCRIPT) {
							synchronized (scripts) {
								scripts.add(uploadStart.getScriptMd5());
							}
						}
						reply.setUploadFileComplete(Server.UploadFileComplete.getDefaultInstance());
					} else {
						System.out.println("stored " + uploadTarget + " (" + length + " bytes), MD5 DOES NOT MATCH");
						reply.setUploadAbort(Server.UploadAbort.newBuilder().setError("MD5 mismatch").setRetry(true));
					}
				}
			} else if (message.hasUploadAbort()) {
				closeUpload();
			} else if (message.hasDownloadProceed() && download != null) {
				File file = download;
				download = null;
				new Thread(() -> sendPackets(file), "Fleet download").start();
			} else if (message.hasDownloadAbort() || message.hasDownloadComplete()) {
				download = null;
			}
			Server.ServerMessage answer = reply.build();
			if (!answer.getAllFields().isEmpty()) {
				send(answer);
			}
		}

		private void sendPackets(File file) {
			byte[] buffer = new byte[65536];
			try (InputStream in = new FileInputStream(file)) {
				int count;
				boolean sent = false;
				while ((count = in.read(buffer)) != -1) {
					sent = true;
					if (!send(Server.ServerMessage.newBuilder().setDownloadPacket(Server.DownloadPacket.newBuilder().setData(ByteString.copyFrom(buffer, 0, count))).build())) {
						return;
					}
				}
				// An empty file still goes out as one empty packet, which completes it.
				if (!sent) {
					send(Server.ServerMessage.newBuilder().setDownloadPacket(Server.DownloadPacket.getDefaultInstance()).build());
				}
			} catch (IOException e) {
				System.out.println("download of " + file + " failed: " + e.getMessage());
			}
		}

		private void closeUpload() {
			if (uploadOutput != null) {
				try {
					uploadOutput.close();
				} catch (IOException ignored) {
				}
				uploadOutput = null;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("fleet.port", 10101);
		FleetServer server = new FleetServer(port, new File(System.getProperty("fleet.uploads", "target/fleet-uploads")));
		server.start();
		System.out.println("fleet server listening with TLS on localhost:" + server.getPort() + ", uploads in " + server.uploadDirectory);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			String result = line.isBlank() ? "sent" : server.command(line);
			if (!result.equals("sent")) {
				System.out.println(result);
			}
		}
		// Without standard input the server goes on until it is stopped.
		Thread.currentThread().join();
	}
}
