/*
 * Builds ConnectionStatus messages from six optional fields, each with its own has-bit in
 * bitField0: 1 enabled, 2 connectionType, 4 label, 8 description, 16 mode, 32 availability. Each
 * setter sets its bit and its value, and each clear method resets both to the value the field
 * starts with. buildPartial copies the values and the bits into a new ConnectionStatus. mergeFrom
 * copies only the fields the other message has set. The named setters such as setNetworkName just
 * forward to the generic ones.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Builder of ConnectionStatus. The callers' setters name what the six fields carry: whether the
 * main service runs goes in enabled, the network name in label, the operator name in
 * description, the signal quality in mode and the GPS availability in availability.
 */
public final class ConnectionStatusBuilder
        extends GeneratedMessageV3.Builder<ConnectionStatusBuilder>
        implements ConnectionStatusOrBuilder {
    /**
     * A field counts as set only when its bit is on, even if its value equals the default.
     */
    private int bitField0;
    private boolean enabled;
    /**
     * WIFI is both the starting value and what clearConnectionType restores; hasConnectionType
     * stays false until a setter runs.
     */
    private ConnectionType connectionType = ConnectionType.WIFI;
    /**
     * Holds a String or its byte form, as in ConnectionStatus.
     */
    private Object label = "";
    /**
     * Same String-or-ByteString holder as label, empty until set.
     */
    private Object description = "";
    private Mode mode = Mode.NONE;
    private Availability availability = Availability.DISABLED;

    /**
     * Neither argument is read.
     */
    ConnectionStatusBuilder(Object parent, MessagesDescriptorAssigner unused) {
    }

    /**
     * Static factory that returns a fresh builder with no field set.
     */
    static ConnectionStatusBuilder access$300() {
        return new ConnectionStatusBuilder(null, null);
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // The shared table is bound to ConnectionStatus and this builder before it is returned.
        GeneratedMessageV3.FieldAccessorTable v1 = MessagesProto.connectionStatusAccessorTable;
        v1.ensureFieldAccessorsInitialized(ConnectionStatus.class, ConnectionStatusBuilder.class);
        return v1;
    }

    @Override
    public ConnectionStatus getDefaultInstanceForType() {
        return ConnectionStatus.getDefaultInstance();
    }

    @Override
    public ConnectionStatus build() {
        // ConnectionStatus has no required field, so the partial message is already complete.
        return this.buildPartial();
    }

    @Override
    public ConnectionStatus buildPartial() {
        // The values are copied one by one, and the has-bits are copied as a single int.
        ConnectionStatus result = new ConnectionStatus(this, null);
        result.enabled = this.enabled;
        result.connectionType = this.connectionType;
        // label and description are passed over in whatever form they hold, String or ByteString,
        // with no conversion.
        result.label = this.label;
        result.description = this.description;
        result.mode = this.mode;
        result.availability = this.availability;
        result.bitField0 = this.bitField0;
        return result;
    }

    public ConnectionStatusBuilder mergeFrom(ConnectionStatus other) {
        if (other.hasEnabled()) {
            this.setEnabled(other.getEnabled());
        }
        if (other.hasConnectionType()) {
            this.setConnectionType(other.getConnectionType());
        }
        if (other.hasLabel()) {
            // The byte forms are copied for the text fields, so merging does no UTF-8 decoding.
            this.setLabelBytes(other.getLabelBytes());
        }
        if (other.hasDescription()) {
            this.setDescriptionBytes(other.getDescriptionBytes());
        }
        if (other.hasMode()) {
            this.setMode(other.getMode());
        }
        if (other.hasAvailability()) {
            this.setAvailability(other.getAvailability());
        }
        // The other message's unknown fields are merged after its known ones.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    /**
     * For example, setConnected(true) sets bit 1 and enabled, the same as setEnabled(true).
     */
    public ConnectionStatusBuilder setConnected(boolean connected) {
        return this.setEnabled(connected);
    }

    public ConnectionStatusBuilder setNetworkName(String networkName) {
        return this.setLabel(networkName);
    }

    public ConnectionStatusBuilder setOperatorName(String operatorName) {
        return this.setDescription(operatorName);
    }

    /**
     * Signal quality is stored in the mode field, whose type is Mode.
     */
    public ConnectionStatusBuilder setSignalQuality(Mode signalQuality) {
        return this.setMode(signalQuality);
    }

    public ConnectionStatusBuilder setGpsAvailability(Availability gpsAvailability) {
        return this.setAvailability(gpsAvailability);
    }

    public boolean hasEnabled() {
        // Checks bit value 1: after setEnabled(false) this still returns true, because the bit,
        // not the value, marks presence.
        return (this.bitField0 & 1) == 1;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public ConnectionStatusBuilder setEnabled(boolean value) {
        this.bitField0 |= 1;
        this.enabled = value;
        return this;
    }

    public ConnectionStatusBuilder clearEnabled() {
        this.bitField0 &= ~1;
        this.enabled = false;
        return this;
    }

    public boolean hasConnectionType() {
        return (this.bitField0 & 2) == 2;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public ConnectionStatusBuilder setConnectionType(ConnectionType value) {
        this.bitField0 |= 2;
        this.connectionType = value;
        return this;
    }

    public ConnectionStatusBuilder clearConnectionType() {
        this.bitField0 &= ~2;
        this.connectionType = ConnectionType.WIFI;
        return this;
    }

    public boolean hasLabel() {
        return (this.bitField0 & 4) == 4;
    }

    public String getLabel() {
        Object value = this.label;
        // A ByteString label, as merged from another message, is decoded as UTF-8 on each call and
        // is not cached.
        return value instanceof String ? (String)value : ((ByteString)value).toStringUtf8();
    }

    public ConnectionStatusBuilder setLabel(String value) {
        this.bitField0 |= 4;
        this.label = value;
        return this;
    }

    public ConnectionStatusBuilder setLabelBytes(ByteString value) {
        this.bitField0 |= 4;
        this.label = value;
        return this;
    }

    public ConnectionStatusBuilder clearLabel() {
        this.bitField0 &= ~4;
        // Clearing resets the label to an empty String, so getLabel then returns an empty string
        // and hasLabel returns false.
        this.label = "";
        return this;
    }

    public boolean hasDescription() {
        return (this.bitField0 & 8) == 8;
    }

    public String getDescription() {
        Object value = this.description;
        return value instanceof String ? (String)value : ((ByteString)value).toStringUtf8();
    }

    public ConnectionStatusBuilder setDescription(String value) {
        this.bitField0 |= 8;
        this.description = value;
        return this;
    }

    public ConnectionStatusBuilder setDescriptionBytes(ByteString value) {
        this.bitField0 |= 8;
        this.description = value;
        return this;
    }

    public ConnectionStatusBuilder clearDescription() {
        this.bitField0 &= ~8;
        this.description = "";
        return this;
    }

    public boolean hasMode() {
        return (this.bitField0 & 16) == 16;
    }

    public Mode getMode() {
        return this.mode;
    }

    public ConnectionStatusBuilder setMode(Mode value) {
        this.bitField0 |= 16;
        this.mode = value;
        return this;
    }

    public ConnectionStatusBuilder clearMode() {
        this.bitField0 &= ~16;
        // NONE is also the starting value, so clearing returns mode to a fresh builder's state.
        this.mode = Mode.NONE;
        return this;
    }

    public boolean hasAvailability() {
        return (this.bitField0 & 32) == 32;
    }

    public Availability getAvailability() {
        return this.availability;
    }

    public ConnectionStatusBuilder setAvailability(Availability value) {
        this.bitField0 |= 32;
        this.availability = value;
        return this;
    }

    public ConnectionStatusBuilder clearAvailability() {
        this.bitField0 &= ~32;
        // DISABLED is the starting availability too; clearing drops bit 32 along with the value.
        this.availability = Availability.DISABLED;
        return this;
    }
}
