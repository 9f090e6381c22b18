/*
 * Cross-wires a device-side and a server-side MessageParser over two pipes and checks that a
 * message goes each way unchanged, that a payload of the wrong side is refused, and that reading
 * past a closed pipe gives null.
 */
package com.pelvono.wivi.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class MessageParserTest {
	@Test
	public void carriesMessagesBothWaysAndEndsWithNull() throws Exception {
		PipedOutputStream toServer = new PipedOutputStream();
		PipedOutputStream toDevice = new PipedOutputStream();
		// Both parsers run on one thread, so each 65536-byte pipe buffer must hold a whole
		// message; a full pipe would block the write before its read.
		MessageParser device = new MessageParser(new PipedInputStream(toDevice, 1 << 16), toServer);
		MessageParser server = new MessageParser(new PipedInputStream(toServer, 1 << 16), toDevice);

		// The bare Rebooting payload arrives as a ClientMessage with rebooting set, so the parser
		// wraps the payload in the envelope itself.
		assertTrue(device.sendClientMessage(Client.Rebooting.newBuilder().setError("none").build()));
		Client.ClientMessage received = server.readClientMessage();
		assertTrue(received.hasRebooting());
		assertEquals("none", received.getRebooting().getError());
		// The name is that of the payload set inside the envelope.
		assertEquals("Rebooting", server.getMessageName(received));
		// A server payload is not a client message and is not sent.
		assertFalse(device.sendClientMessage(Server.AlertAck.newBuilder().setId(1).build()));

		Server.ServerMessage ack = Server.ServerMessage.newBuilder()
				.setConnectAck(Server.ConnectAck.newBuilder().setServerTime(42).setVersion("1.2")).build();
		assertTrue(server.sendServerMessage(ack));
		// Equality of the whole message means every field, time 42 and version "1.2", survives the
		// round trip.
		assertEquals(ack, device.readServerMessage());
		assertEquals("ConnectAck", device.getMessageName(ack));

		toDevice.close();
		// Once the writing end is closed, the read meets end of stream and returns null instead of
		// throwing.
		assertNull(device.readServerMessage());
	}
}
