package com.pelvono.wivi.settings2;

import android.util.Log;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads and writes the socket API's frames on one client socket. Each message travels in a
 * LocalApiFrame that names its type and holds its bytes, written with its length in front.
 * Writes come from the reading thread, the subscription scheduler and the log receiver, so they
 * take turns on this object.
 */
public class MessageParser {
    /**
     * One message of each type, at the number of its LocalApiFrame.Type.
     */
    private static final Message[] TYPES = {
            ChannelIndex.getDefaultInstance(),
            ConnectionStatus.getDefaultInstance(),
            ScriptStatus.getDefaultInstance(),
            SdCardStatus.getDefaultInstance(),
            SignalSample.getDefaultInstance(),
            Range.getDefaultInstance(),
            SubscribeRequest.getDefaultInstance(),
            UnsubscribeRequest.getDefaultInstance(),
            ScriptControlRequest.getDefaultInstance(),
            RefreshDeviceInfoRequest.getDefaultInstance(),
            UploadLogsRequest.getDefaultInstance(),
            GoOnlineRequest.getDefaultInstance(),
            GoOfflineRequest.getDefaultInstance(),
            LogEntry.getDefaultInstance()
    };

    private final InputStream input;
    private final OutputStream output;

    public MessageParser(Socket socket) throws IOException {
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    /**
     * Blocks until a whole frame has arrived. Throws EOFException when the peer closed the
     * connection between frames, and InvalidProtocolBufferException for a frame that does not
     * parse.
     */
    public Message readMessage() throws IOException {
        LocalApiFrame frame = LocalApiFrame.parseDelimitedFrom(this.input);
        if (frame == null) {
            throw new EOFException();
        }
        return TYPES[frame.getType().getNumber()].getParserForType().parseFrom(frame.getBody());
    }

    /**
     * A failed write is only logged; the reading thread sees the broken connection and ends the
     * session.
     */
    public synchronized void writeMessage(GeneratedMessageV3 message) {
        int type = 0;
        while (TYPES[type].getClass() != message.getClass()) {
            type++;
        }
        try {
            LocalApiFrame.newBuilder()
                    .setType(LocalApiFrame.Type.forNumber(type))
                    .setBody(message.toByteString())
                    .build()
                    .writeDelimitedTo(this.output);
            this.output.flush();
        } catch (IOException e) {
            Log.e("MessageParser", "Failed to write message: " + e.getMessage());
        }
    }

    public void send(GeneratedMessageV3 message) {
        this.writeMessage(message);
    }

    public void sendLogEntry(LogEntry entry) {
        this.writeMessage(entry);
    }
}
