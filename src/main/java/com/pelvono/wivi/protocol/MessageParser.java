/*
 * Frames length-delimited protobuf envelopes over one input and one output byte stream, in both
 * directions of a client/server protocol. Reads parse a whole Client.ClientMessage or
 * Server.ServerMessage envelope. Sends take either a ready envelope or a bare inner message, which
 * they wrap in the matching envelope by runtime type before writing. getMessageName gives a short
 * label for any such message. Reads lock on the input wrapper and writes on the output wrapper, so
 * one read and one write can run at once while calls in the same direction take turns.
 */
package com.pelvono.wivi.protocol;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.protocol.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MessageParser {
	/**
	 * Wraps the caller's input stream and also serves as the lock object, so two threads never
	 * read parts of each other's frames.
	 */
	private final DataInputStream dataInputStream;
	/**
	 * Wraps the caller's output stream and serves as the write lock, which keeps each frame's
	 * length prefix and body next to each other on the wire.
	 */
	private final DataOutputStream dataOutputStream;

	/**
	 * Adds no buffering and takes no ownership: nothing in this class closes or flushes the
	 * streams, so the caller manages their lifetime.
	 */
	public MessageParser(InputStream inputStream, OutputStream outputStream) {
		dataInputStream = new DataInputStream(inputStream);
		dataOutputStream = new DataOutputStream(outputStream);
	}

	/**
	 * Socket.getInputStream and getOutputStream throw IOException when the socket is closed or not
	 * connected, so construction fails before any field is set.
	 */
	public MessageParser(Socket socket) throws IOException {
		this(socket.getInputStream(), socket.getOutputStream());
	}

	/**
	 * Tests the has-methods in a fixed order and returns the simple class name of the first inner
	 * message that is set. For example, an envelope with its alert field set yields "Alert", the
	 * simple name of the nested class Client.Alert. Client.Status and Server.Status both yield
	 * "Status", so the label does not show the direction. A null argument matches neither
	 * instanceof test and falls through to the fixed text at the end.
	 */
	public String getMessageName(Message message) {
		// Only envelope types are unpacked here. A bare inner message such as Client.Alert skips
		// both branches and is named by its own class further down.
		if (message instanceof Client.ClientMessage) {
			Client.ClientMessage clientMessage = (Client.ClientMessage)message;
			if (clientMessage.hasAlert()) {
				return clientMessage.getAlert().getClass().getSimpleName();
			}
			if (clientMessage.hasComponentVersions()) {
				return clientMessage.getComponentVersions().getClass().getSimpleName();
			}
			if (clientMessage.hasConnect()) {
				return clientMessage.getConnect().getClass().getSimpleName();
			}
			if (clientMessage.hasDataAvailable()) {
				return clientMessage.getDataAvailable().getClass().getSimpleName();
			}
			if (clientMessage.hasDataUnavailable()) {
				return clientMessage.getDataUnavailable().getClass().getSimpleName();
			}
			if (clientMessage.hasDataUploadQueued()) {
				return clientMessage.getDataUploadQueued().getClass().getSimpleName();
			}
			if (clientMessage.hasDownloadAbort()) {
				return clientMessage.getDownloadAbort().getClass().getSimpleName();
			}
			if (clientMessage.hasDownloadComplete()) {
				return clientMessage.getDownloadComplete().getClass().getSimpleName();
			}
			if (clientMessage.hasDownloadPacketAck()) {
				return clientMessage.getDownloadPacketAck().getClass().getSimpleName();
			}
			if (clientMessage.hasDownloadProceed()) {
				return clientMessage.getDownloadProceed().getClass().getSimpleName();
			}
			if (clientMessage.hasLiveDataError()) {
				return clientMessage.getLiveDataError().getClass().getSimpleName();
			}
			if (clientMessage.hasLiveDataFloatValues()) {
				return clientMessage.getLiveDataFloatValues().getClass().getSimpleName();
			}
			if (clientMessage.hasLiveDataStringValues()) {
				return clientMessage.getLiveDataStringValues().getClass().getSimpleName();
			}
			if (clientMessage.hasLocation()) {
				return clientMessage.getLocation().getClass().getSimpleName();
			}
			if (clientMessage.hasLogStream()) {
				return clientMessage.getLogStream().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadQueued()) {
				return clientMessage.getUploadQueued().getClass().getSimpleName();
			}
			if (clientMessage.hasRebooting()) {
				return clientMessage.getRebooting().getClass().getSimpleName();
			}
			if (clientMessage.hasRequestLicense()) {
				return clientMessage.getRequestLicense().getClass().getSimpleName();
			}
			if (clientMessage.hasScriptControlAck()) {
				return clientMessage.getScriptControlAck().getClass().getSimpleName();
			}
			if (clientMessage.hasScriptSyncCheck()) {
				return clientMessage.getScriptSyncCheck().getClass().getSimpleName();
			}
			if (clientMessage.hasSetSettingsAck()) {
				return clientMessage.getSetSettingsAck().getClass().getSimpleName();
			}
			if (clientMessage.hasSleepNotification()) {
				return clientMessage.getSleepNotification().getClass().getSimpleName();
			}
			if (clientMessage.hasStatus()) {
				return clientMessage.getStatus().getClass().getSimpleName();
			}
			if (clientMessage.hasUpdateSettings()) {
				return clientMessage.getUpdateSettings().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadsCancelled()) {
				return clientMessage.getUploadsCancelled().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadAbort()) {
				return clientMessage.getUploadAbort().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadFile()) {
				return clientMessage.getUploadFile().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadPacket()) {
				return clientMessage.getUploadPacket().getClass().getSimpleName();
			}
			if (clientMessage.hasUploadStart()) {
				return clientMessage.getUploadStart().getClass().getSimpleName();
			}
		}
		else if (message instanceof Server.ServerMessage) {
			// Same first-match scan as the client branch above, over the server envelope's fields.
			Server.ServerMessage serverMessage = (Server.ServerMessage)message;
			if (serverMessage.hasAlertAck()) {
				return serverMessage.getAlertAck().getClass().getSimpleName();
			}
			if (serverMessage.hasCancelUploads()) {
				return serverMessage.getCancelUploads().getClass().getSimpleName();
			}
			if (serverMessage.hasConnectAck()) {
				return serverMessage.getConnectAck().getClass().getSimpleName();
			}
			if (serverMessage.hasDataAvailableAck()) {
				return serverMessage.getDataAvailableAck().getClass().getSimpleName();
			}
			if (serverMessage.hasDataUnavailableAck()) {
				return serverMessage.getDataUnavailableAck().getClass().getSimpleName();
			}
			if (serverMessage.hasDownloadAbort()) {
				return serverMessage.getDownloadAbort().getClass().getSimpleName();
			}
			if (serverMessage.hasDownloadPacket()) {
				return serverMessage.getDownloadPacket().getClass().getSimpleName();
			}
			if (serverMessage.hasDownloadStart()) {
				return serverMessage.getDownloadStart().getClass().getSimpleName();
			}
			if (serverMessage.hasLicense()) {
				return serverMessage.getLicense().getClass().getSimpleName();
			}
			if (serverMessage.hasLiveDataKeepAlive()) {
				return serverMessage.getLiveDataKeepAlive().getClass().getSimpleName();
			}
			if (serverMessage.hasLocationAck()) {
				return serverMessage.getLocationAck().getClass().getSimpleName();
			}
			if (serverMessage.hasRequestDataUpload()) {
				return serverMessage.getRequestDataUpload().getClass().getSimpleName();
			}
			if (serverMessage.hasRequestUpload()) {
				return serverMessage.getRequestUpload().getClass().getSimpleName();
			}
			if (serverMessage.hasRequestReboot()) {
				return serverMessage.getRequestReboot().getClass().getSimpleName();
			}
			if (serverMessage.hasScriptControl()) {
				return serverMessage.getScriptControl().getClass().getSimpleName();
			}
			if (serverMessage.hasScriptSyncCheckAck()) {
				return serverMessage.getScriptSyncCheckAck().getClass().getSimpleName();
			}
			if (serverMessage.hasSetLiveDataSignals()) {
				return serverMessage.getSetLiveDataSignals().getClass().getSimpleName();
			}
			if (serverMessage.hasSetSettings()) {
				return serverMessage.getSetSettings().getClass().getSimpleName();
			}
			if (serverMessage.hasStatus()) {
				return serverMessage.getStatus().getClass().getSimpleName();
			}
			if (serverMessage.hasUploadAbort()) {
				return serverMessage.getUploadAbort().getClass().getSimpleName();
			}
			if (serverMessage.hasUpdateSettingsAck()) {
				return serverMessage.getUpdateSettingsAck().getClass().getSimpleName();
			}
			if (serverMessage.hasUploadFileComplete()) {
				return serverMessage.getUploadFileComplete().getClass().getSimpleName();
			}
			if (serverMessage.hasUploadFileProceed()) {
				return serverMessage.getUploadFileProceed().getClass().getSimpleName();
			}
			if (serverMessage.hasUploadPacketAck()) {
				return serverMessage.getUploadPacketAck().getClass().getSimpleName();
			}
			if (serverMessage.hasUploadProceed()) {
				return serverMessage.getUploadProceed().getClass().getSimpleName();
			}
		}
		// Reached for non-envelope messages and for envelopes whose checks above all failed. For
		// example, an empty Client.ClientMessage returns "ClientMessage" as its simple
		// name.
		if (message != null) {
			return message.getClass().getSimpleName();
		}
		return "Null message";
	}

	/**
	 * parseDelimitedFrom reads a varint length and then exactly that many bytes. It blocks until
	 * the whole frame has arrived and returns null if the stream is already at end of input before
	 * the first byte, so callers must check for null to detect a closed peer. The protobuf parser
	 * wraps other I/O failures in InvalidProtocolBufferException, which is why that is the only
	 * checked exception declared.
	 */
	public Client.ClientMessage readClientMessage() throws InvalidProtocolBufferException {
		synchronized (dataInputStream) {
			// The lock covers the whole frame, so a second reader cannot start reading in the
			// middle of this message's bytes.
			return Client.ClientMessage.PARSER.parseDelimitedFrom(dataInputStream);
		}
	}

	/**
	 * Same framing and null-on-end-of-input rule as readClientMessage. The caller must pick the
	 * reader that matches what the peer sends, because the bytes carry no type marker beyond the
	 * envelope's own fields.
	 */
	public Server.ServerMessage readServerMessage() throws InvalidProtocolBufferException {
		synchronized (dataInputStream) {
			return Server.ServerMessage.PARSER.parseDelimitedFrom(dataInputStream);
		}
	}

	/**
	 * Returns true only after the frame has been handed to the output stream. It returns false for
	 * null, for any type that is neither a client envelope nor one of the client inner types
	 * listed, and for an I/O error. A ready Client.ClientMessage is written unchanged. For
	 * example, passing a Client.Alert builds an envelope with only its alert field set and writes
	 * that.
	 */
	public boolean sendClientMessage(Message message) {
		if (message == null) {
			return false;
		}

		// Server types also take this branch and end at the final else. Passing a
		// Server.ServerMessage here therefore returns false and writes nothing.
		if (!(message instanceof Client.ClientMessage)) {
			Client.ClientMessage.Builder builder = Client.ClientMessage.newBuilder();
			if (message instanceof Client.Alert) {
				builder.setAlert((Client.Alert)message);
			}
			else if (message instanceof Client.ComponentVersions) {
				builder.setComponentVersions((Client.ComponentVersions)message);
			}
			else if (message instanceof Client.Connect) {
				builder.setConnect((Client.Connect)message);
			}
			else if (message instanceof Client.DataAvailable) {
				builder.setDataAvailable((Client.DataAvailable)message);
			}
			else if (message instanceof Client.DataUnavailable) {
				builder.setDataUnavailable((Client.DataUnavailable)message);
			}
			else if (message instanceof Client.DataUploadQueued) {
				builder.setDataUploadQueued((Client.DataUploadQueued)message);
			}
			else if (message instanceof Client.DownloadAbort) {
				builder.setDownloadAbort((Client.DownloadAbort)message);
			}
			else if (message instanceof Client.DownloadComplete) {
				builder.setDownloadComplete((Client.DownloadComplete)message);
			}
			else if (message instanceof Client.DownloadPacketAck) {
				builder.setDownloadPacketAck((Client.DownloadPacketAck)message);
			}
			else if (message instanceof Client.DownloadProceed) {
				builder.setDownloadProceed((Client.DownloadProceed)message);
			}
			else if (message instanceof Client.LiveDataError) {
				builder.setLiveDataError((Client.LiveDataError)message);
			}
			else if (message instanceof Client.LiveDataFloatValues) {
				builder.setLiveDataFloatValues((Client.LiveDataFloatValues)message);
			}
			else if (message instanceof Client.LiveDataStringValues) {
				builder.setLiveDataStringValues((Client.LiveDataStringValues)message);
			}
			else if (message instanceof Client.Location) {
				builder.setLocation((Client.Location)message);
			}
			else if (message instanceof Client.LogStream) {
				builder.setLogStream((Client.LogStream)message);
			}
			else if (message instanceof Client.UploadQueued) {
				builder.setUploadQueued((Client.UploadQueued)message);
			}
			else if (message instanceof Client.Rebooting) {
				builder.setRebooting((Client.Rebooting)message);
			}
			else if (message instanceof Client.RequestLicense) {
				builder.setRequestLicense((Client.RequestLicense)message);
			}
			else if (message instanceof Client.ScriptControlAck) {
				builder.setScriptControlAck((Client.ScriptControlAck)message);
			}
			else if (message instanceof Client.ScriptSyncCheck) {
				builder.setScriptSyncCheck((Client.ScriptSyncCheck)message);
			}
			else if (message instanceof Client.SetSettingsAck) {
				builder.setSetSettingsAck((Client.SetSettingsAck)message);
			}
			else if (message instanceof Client.SleepNotification) {
				builder.setSleepNotification((Client.SleepNotification)message);
			}
			else if (message instanceof Client.Status) {
				builder.setStatus((Client.Status)message);
			}
			else if (message instanceof Client.UpdateSettings) {
				builder.setUpdateSettings((Client.UpdateSettings)message);
			}
			else if (message instanceof Client.UploadsCancelled) {
				builder.setUploadsCancelled((Client.UploadsCancelled)message);
			}
			else if (message instanceof Client.UploadAbort) {
				builder.setUploadAbort((Client.UploadAbort)message);
			}
			else if (message instanceof Client.UploadFile) {
				builder.setUploadFile((Client.UploadFile)message);
			}
			else if (message instanceof Client.UploadPacket) {
				builder.setUploadPacket((Client.UploadPacket)message);
			}
			else if (message instanceof Client.UploadStart) {
				builder.setUploadStart((Client.UploadStart)message);
			}
			else {
				// The return happens before any byte is written, so the stream is left exactly as
				// it was.
				return false;
			}
			// Reassigning the parameter lets one write path below serve both ready envelopes and
			// freshly wrapped messages.
			message = builder.build();
		}

		try {
			// writeDelimitedTo writes a varint size followed by the serialized bytes. Holding the
			// output lock keeps concurrent senders, including sendServerMessage on the same
			// instance, from splitting one frame with another. No flush is called here, so any
			// buffering inside the wrapped stream is left to the caller.
			synchronized (dataOutputStream) {
				message.writeDelimitedTo(dataOutputStream);
				return true;
			}
		} catch (IOException e) {
			// The exception is dropped and only false reaches the caller. Bytes written before the
			// failure are not rolled back.
			return false;
		}
	}

	/**
	 * Mirror of sendClientMessage for the server direction. It returns false for null, for any
	 * type that is not a server envelope or one of the server inner types listed, and for an I/O
	 * error, and true once the frame has been written. A Server.LicenseAck-style inner type that
	 * is not listed here is rejected rather than wrapped.
	 */
	public boolean sendServerMessage(Message message) {
		if (message == null) {
			return false;
		}
		
		// Client types, including a Client.ClientMessage, fall through every test below and end at
		// the final else.
		if (!(message instanceof Server.ServerMessage)) {
			Server.ServerMessage.Builder builder = Server.ServerMessage.newBuilder();
			if (message instanceof Server.AlertAck) {
				builder.setAlertAck((Server.AlertAck)message);
			}
			else if (message instanceof Server.CancelUploads) {
				builder.setCancelUploads((Server.CancelUploads)message);
			}
			else if (message instanceof Server.ConnectAck) {
				builder.setConnectAck((Server.ConnectAck)message);
			}
			else if (message instanceof Server.DataAvailableAck) {
				builder.setDataAvailableAck((Server.DataAvailableAck)message);
			}
			else if (message instanceof Server.DataUnavailableAck) {
				builder.setDataUnavailableAck((Server.DataUnavailableAck)message);
			}
			else if (message instanceof Server.DownloadAbort) {
				builder.setDownloadAbort((Server.DownloadAbort)message);
			}
			else if (message instanceof Server.DownloadPacket) {
				builder.setDownloadPacket((Server.DownloadPacket)message);
			}
			else if (message instanceof Server.DownloadStart) {
				builder.setDownloadStart((Server.DownloadStart)message);
			}
			else if (message instanceof Server.License) {
				builder.setLicense((Server.License)message);
			}
			else if (message instanceof Server.LiveDataKeepAlive) {
				builder.setLiveDataKeepAlive((Server.LiveDataKeepAlive)message);
			}
			else if (message instanceof Server.LocationAck) {
				builder.setLocationAck((Server.LocationAck)message);
			}
			else if (message instanceof Server.RequestDataUpload) {
				builder.setRequestDataUpload((Server.RequestDataUpload)message);
			}
			else if (message instanceof Server.RequestUpload) {
				builder.setRequestUpload((Server.RequestUpload)message);
			}
			else if (message instanceof Server.RequestReboot) {
				builder.setRequestReboot((Server.RequestReboot)message);
			}
			else if (message instanceof Server.ScriptControl) {
				builder.setScriptControl((Server.ScriptControl)message);
			}
			else if (message instanceof Server.ScriptSyncCheckAck) {
				builder.setScriptSyncCheckAck((Server.ScriptSyncCheckAck)message);
			}
			else if (message instanceof Server.SetLiveDataSignals) {
				builder.setSetLiveDataSignals((Server.SetLiveDataSignals)message);
			}
			else if (message instanceof Server.SetSettings) {
				builder.setSetSettings((Server.SetSettings)message);
			}
			else if (message instanceof Server.UploadAbort) {
				builder.setUploadAbort((Server.UploadAbort)message);
			}
			else if (message instanceof Server.Status) {
				builder.setStatus((Server.Status)message);
			}
			else if (message instanceof Server.UploadFileComplete) {
				builder.setUploadFileComplete((Server.UploadFileComplete)message);
			}
			else if (message instanceof Server.UpdateSettingsAck) {
				builder.setUpdateSettingsAck((Server.UpdateSettingsAck)message);
			}
			else if (message instanceof Server.UploadFileProceed) {
				builder.setUploadFileProceed((Server.UploadFileProceed)message);
			}
			else if (message instanceof Server.UploadPacketAck) {
				builder.setUploadPacketAck((Server.UploadPacketAck)message);
			}
			else if (message instanceof Server.UploadProceed) {
				builder.setUploadProceed((Server.UploadProceed)message);
			}
			else {
				// Nothing has been written yet at this point, so a rejected message leaves the
				// stream unchanged.
				return false;
			}
			// The built envelope replaces the argument so that the shared write step below handles
			// both cases.
			message = builder.build();
		}

		try {
			synchronized (dataOutputStream) {
				// Writes under the same output lock as sendClientMessage, so client and server
				// frames sent through one instance never interleave.
				message.writeDelimitedTo(dataOutputStream);
				return true;
			}
		} catch (IOException e) {
			// Failure is reported only as false. The cause is discarded, so callers that need
			// details must check the stream or socket state themselves.
			return false;
		}
	}
}
