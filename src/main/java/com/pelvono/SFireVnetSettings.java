/*
 * Mirrors a device settings block field by field, reading and writing it as one little-endian
 * sequence in a ByteBuffer. fromNative and toNative walk the same fields in the same order. Each
 * nested settings object gets the shared buffer, so its reads or writes advance the one position.
 * An instance linked to a buffer reads itself at construction. One made with the public
 * constructor only holds values until a caller hands it a buffer.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// native struct mapping

public class SFireVnetSettings extends NativeStruct {
	// <editor-fold defaultstate="collapsed" desc="Fields">
	public final CAN_SETTINGS can1 = new CAN_SETTINGS();
	/**
	 * Nested settings are final and built with their no-argument constructors. Their values come
	 * from this struct's fromNative passing them the shared buffer.
	 */
	public final CAN_SETTINGS can2 = new CAN_SETTINGS();
	public final CAN_SETTINGS can3 = new CAN_SETTINGS();
	public final CAN_SETTINGS can4 = new CAN_SETTINGS();
	public final SWCAN_SETTINGS swcan = new SWCAN_SETTINGS();
	public final CAN_SETTINGS lsftcan = new CAN_SETTINGS();
	public final LIN_SETTINGS lin1 = new LIN_SETTINGS();
	public final LIN_SETTINGS lin2 = new LIN_SETTINGS();
	public final LIN_SETTINGS lin3 = new LIN_SETTINGS();
	public final LIN_SETTINGS lin4 = new LIN_SETTINGS();
	/**
	 * Each char field is a 2-byte little-endian word read with getChar and written with putChar,
	 * not a text character; for example, bytes 0x34 0x12 read as 0x1234.
	 */
	public char cgi_enable_reserved;
	public char cgi_baud;
	public char cgi_tx_ifs_bit_times;
	public char cgi_rx_ifs_bit_times;
	public char cgi_chksum_enable;
	public char network_enables;
	public char network_enabled_on_boot;
	/**
	 * This is the only 4-byte scalar among this struct's own fields, so it is read with getInt
	 * between the word-sized fields.
	 */
	public int pwm_man_timeout;
	public char pwr_man_enable;
	public char misc_io_initial_ddr;
	public char misc_io_initial_latch;
	public char misc_io_analog_enable;
	public char misc_io_report_period;
	public char misc_io_on_report_events;
	public char ain_sample_period;
	public char ain_threshold;
	public char iso15765_separation_time_offset;
	public char iso9141_kwp_enable_reserved;
	public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings = new ISO9141_KEYWORD2000_SETTINGS();
	public char perf_en;
	public char iso_parity;
	public char iso_msg_termination;
	public char iso_tester_pullup_enable;
	public char network_enables_2;
	/**
	 * The second to fourth keyword settings blocks are each followed directly by their own parity
	 * and termination words. The first block is instead followed by perf_en before its parity
	 * word.
	 */
	public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_2 = new ISO9141_KEYWORD2000_SETTINGS();
	public char iso_parity_2;
	public char iso_msg_termination_2;
	public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_3 = new ISO9141_KEYWORD2000_SETTINGS();
	public char iso_parity_3;
	public char iso_msg_termination_3;
	public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_4 = new ISO9141_KEYWORD2000_SETTINGS();
	public char iso_parity_4;
	public char iso_msg_termination_4;
	public char fast_init_network_enables_1;
	public char fast_init_network_enables_2;
	public final UART_SETTINGS uart = new UART_SETTINGS();
	public final UART_SETTINGS uart2 = new UART_SETTINGS();
	public final STextAPISettings text_api = new STextAPISettings();
	public final SNeoMostGatewaySettings neoMostGateway = new SNeoMostGatewaySettings();
	/**
	 * Sits between the gateway settings and the extra channels, so moving it would shift every
	 * later field in the buffer.
	 */
	public char vnetBits;
	public final CAN_SETTINGS can5 = new CAN_SETTINGS();
	public final CAN_SETTINGS can6 = new CAN_SETTINGS();
	public final LIN_SETTINGS lin5 = new LIN_SETTINGS();
	public final SWCAN_SETTINGS swcan2 = new SWCAN_SETTINGS();
	// </editor-fold>

	public SFireVnetSettings() {
		// Leaves the struct unlinked, so pull and push do nothing and values live only in these
		// fields.
		super(null);
	}

	/**
	 * Links the buffer and reads it at once, so fields match native memory on return. The buffer
	 * must hold the whole layout, or getChar and getInt throw BufferUnderflowException.
	 */
	SFireVnetSettings(ByteBuffer nativeContext) {
		super(nativeContext);
		pull();
	}

	/**
	 * Reads from the buffer's current position, which pull sets to 0. The order here is the native
	 * layout. Any field added or moved must change toNative the same way, or writes land at the
	 * wrong offsets.
	 */
	@Override
	void fromNative(ByteBuffer block) {
		// Sets little-endian on the buffer object itself, so the setting also holds for the nested
		// reads and for later users of the same buffer.
		block.order(ByteOrder.LITTLE_ENDIAN);

		// Each nested fromNative consumes its own bytes and leaves the position at the start of
		// the next field.
		this.can1.fromNative(block);
		this.can2.fromNative(block);
		this.can3.fromNative(block);
		this.can4.fromNative(block);
		// Uses the 14-byte SWCAN_SETTINGS layout, not the plain CAN layout used by the other
		// channels.
		this.swcan.fromNative(block);
		this.lsftcan.fromNative(block);
		this.lin1.fromNative(block);
		this.lin2.fromNative(block);
		this.lin3.fromNative(block);
		this.lin4.fromNative(block);
		this.cgi_enable_reserved = block.getChar();
		this.cgi_baud = block.getChar();
		this.cgi_tx_ifs_bit_times = block.getChar();
		this.cgi_rx_ifs_bit_times = block.getChar();
		this.cgi_chksum_enable = block.getChar();
		this.network_enables = block.getChar();
		this.network_enabled_on_boot = block.getChar();
		this.pwm_man_timeout = block.getInt();
		this.pwr_man_enable = block.getChar();
		this.misc_io_initial_ddr = block.getChar();
		this.misc_io_initial_latch = block.getChar();
		this.misc_io_analog_enable = block.getChar();
		this.misc_io_report_period = block.getChar();
		this.misc_io_on_report_events = block.getChar();
		this.ain_sample_period = block.getChar();
		this.ain_threshold = block.getChar();
		this.iso15765_separation_time_offset = block.getChar();
		this.iso9141_kwp_enable_reserved = block.getChar();
		this.iso9141_kwp_settings.fromNative(block);
		this.perf_en = block.getChar();
		this.iso_parity = block.getChar();
		this.iso_msg_termination = block.getChar();
		this.iso_tester_pullup_enable = block.getChar();
		this.network_enables_2 = block.getChar();
		this.iso9141_kwp_settings_2.fromNative(block);
		this.iso_parity_2 = block.getChar();
		this.iso_msg_termination_2 = block.getChar();
		this.iso9141_kwp_settings_3.fromNative(block);
		this.iso_parity_3 = block.getChar();
		this.iso_msg_termination_3 = block.getChar();
		this.iso9141_kwp_settings_4.fromNative(block);
		this.iso_parity_4 = block.getChar();
		this.iso_msg_termination_4 = block.getChar();
		this.fast_init_network_enables_1 = block.getChar();
		this.fast_init_network_enables_2 = block.getChar();
		this.uart.fromNative(block);
		this.uart2.fromNative(block);
		this.text_api.fromNative(block);
		this.neoMostGateway.fromNative(block);
		this.vnetBits = block.getChar();
		// The fifth and sixth CAN channels, the fifth LIN channel and the second single-wire CAN
		// block come last, after vnetBits.
		this.can5.fromNative(block);
		this.can6.fromNative(block);
		this.lin5.fromNative(block);
		this.swcan2.fromNative(block);
	}

	/**
	 * Writes every field back in exactly the order fromNative reads them, overwriting the buffer
	 * from its current position; push rewinds to 0 first.
	 */
	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);

		this.can1.toNative(block);
		this.can2.toNative(block);
		this.can3.toNative(block);
		this.can4.toNative(block);
		this.swcan.toNative(block);
		this.lsftcan.toNative(block);
		this.lin1.toNative(block);
		this.lin2.toNative(block);
		this.lin3.toNative(block);
		this.lin4.toNative(block);
		block.putChar(this.cgi_enable_reserved);
		block.putChar(this.cgi_baud);
		block.putChar(this.cgi_tx_ifs_bit_times);
		block.putChar(this.cgi_rx_ifs_bit_times);
		block.putChar(this.cgi_chksum_enable);
		block.putChar(this.network_enables);
		block.putChar(this.network_enabled_on_boot);
		// Written as four bytes to match the getInt that reads it; writing a word here would shift
		// every later field by two bytes.
		block.putInt(this.pwm_man_timeout);
		block.putChar(this.pwr_man_enable);
		block.putChar(this.misc_io_initial_ddr);
		block.putChar(this.misc_io_initial_latch);
		block.putChar(this.misc_io_analog_enable);
		block.putChar(this.misc_io_report_period);
		block.putChar(this.misc_io_on_report_events);
		block.putChar(this.ain_sample_period);
		block.putChar(this.ain_threshold);
		block.putChar(this.iso15765_separation_time_offset);
		block.putChar(this.iso9141_kwp_enable_reserved);
		this.iso9141_kwp_settings.toNative(block);
		block.putChar(this.perf_en);
		block.putChar(this.iso_parity);
		block.putChar(this.iso_msg_termination);
		block.putChar(this.iso_tester_pullup_enable);
		block.putChar(this.network_enables_2);
		this.iso9141_kwp_settings_2.toNative(block);
		block.putChar(this.iso_parity_2);
		block.putChar(this.iso_msg_termination_2);
		this.iso9141_kwp_settings_3.toNative(block);
		block.putChar(this.iso_parity_3);
		block.putChar(this.iso_msg_termination_3);
		this.iso9141_kwp_settings_4.toNative(block);
		block.putChar(this.iso_parity_4);
		block.putChar(this.iso_msg_termination_4);
		block.putChar(this.fast_init_network_enables_1);
		block.putChar(this.fast_init_network_enables_2);
		this.uart.toNative(block);
		this.uart2.toNative(block);
		this.text_api.toNative(block);
		this.neoMostGateway.toNative(block);
		block.putChar(this.vnetBits);
		this.can5.toNative(block);
		this.can6.toNative(block);
		this.lin5.toNative(block);
		this.swcan2.toNative(block);
	}
}
