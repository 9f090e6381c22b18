/*
 * Checks that MessageParser carries messages over a real loopback TCP connection. One parser
 * writes a ConnectionStatus, a SubscribeRequest and a LogEntry through writeMessage, send and
 * sendLogEntry. The parser on the accepted socket must read them back in that order, and after the
 * writing socket closes, its next read must throw EOFException.
 */
package com.pelvono.wivi.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketMessageParserTest {
	@Test
	public void carriesFramesOverLoopbackAndEndsWithEofException() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single app
		// socket that connects before accept.
		try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket app = new Socket(loopback, server.getLocalPort());
				Socket client = server.accept()) {
			MessageParser sender = new MessageParser(app);
			MessageParser receiver = new MessageParser(client);
			ConnectionStatus status = ConnectionStatus.newBuilder().setConnected(true)
					.setConnectionType(ConnectionType.CELLULAR).setNetworkName("net").setSignalQuality(Mode.GOOD).build();
			sender.writeMessage(status);
			sender.send(SubscribeRequest.newBuilder().setStatusType(StatusType.DEVICE_STATUS.value).setInterval(500).build());
			sender.sendLogEntry(LogEntry.newBuilder().setTag("tag").setMessage("line").setLevel(LogEntryLevel.ERROR).build());

			assertEquals(status, receiver.readMessage());
			assertEquals(500, ((SubscribeRequest) receiver.readMessage()).getInterval());
			assertEquals(LogEntryLevel.ERROR, ((LogEntry) receiver.readMessage()).getLevel());
			// Closing the writing end gives the reader end of stream, and readMessage must report
			// it by throwing EOFException; a normal return reaches fail.
			app.close();
			try {
				receiver.readMessage();
				fail("read past the end");
			} catch (EOFException expected) {
			}
		}
	}
}
