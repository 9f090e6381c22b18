/*
 * Supplies the protobuf parser for ConnectionStatus; AbstractParser builds parseFrom and
 * parseDelimitedFrom on this one override.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * The PARSER of ConnectionStatus: reads through its parsing constructor.
 */
final class ConnectionStatusParser
        extends AbstractParser<ConnectionStatus> {
    @Override
    public ConnectionStatus parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        // Partial means no required-field check here; AbstractParser.parseFrom performs that check
        // afterwards.
        return new ConnectionStatus(input, extensionRegistry);
    }
}
