/*
 * Maps a device settings block to and from one little-endian native buffer. Nested setting structs
 * and plain fields are read and written in one fixed sequence through the same buffer. Each nested
 * struct advances the shared position by its own size, so the field offsets depend entirely on
 * that sequence. fromNative and toNative must keep the same order, or every later field shifts.
 * Java char is used as an unsigned 16-bit value.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SFireSettings extends NativeStruct {
 /**
  * Nested structs are final, so their contents are refreshed in place and never replaced.
  */
 public final CAN_SETTINGS can1;
 public final CAN_SETTINGS can2;
 public final CAN_SETTINGS can3;
 public final CAN_SETTINGS can4;
 public final SWCAN_SETTINGS swcan;
 public final CAN_SETTINGS lsftcan;
 public final LIN_SETTINGS lin1;
 public final LIN_SETTINGS lin2;
 public final LIN_SETTINGS lin3;
 public final LIN_SETTINGS lin4;
 public char cgi_enable_reserved;
 public char cgi_baud;
 public char cgi_tx_ifs_bit_times;
 public char cgi_rx_ifs_bit_times;
 public char cgi_chksum_enable;
 public char network_enables;
 public char network_enabled_on_boot;
 /**
  * The only 4-byte scalar among the plain fields; every other plain field occupies 2 bytes.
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
 /**
  * Each of the four ISO9141 blocks is followed by its own parity and termination pair, except the
  * first, which is followed by other fields.
  */
 public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings;
 public char perf_en;
 public char iso_parity;
 public char iso_msg_termination;
 public char iso_tester_pullup_enable;
 public char network_enables_2;
 public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_2;
 public char iso_parity_2;
 public char iso_msg_termination_2;
 public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_3;
 public char iso_parity_3;
 public char iso_msg_termination_3;
 public final ISO9141_KEYWORD2000_SETTINGS iso9141_kwp_settings_4;
 public char iso_parity_4;
 public char iso_msg_termination_4;
 public char fast_init_network_enables_1;
 public char fast_init_network_enables_2;
 public final UART_SETTINGS uart;
 public final UART_SETTINGS uart2;
 public final STextAPISettings text_api;
 public final SNeoMostGatewaySettings neoMostGateway;
 public char vnetBits;
 
 /**
  * All nested structs are built with null buffers, giving a zero-valued settings object that a
  * caller fills before writing it out.
  */
 public SFireSettings() {
  super(null);
  can1 = new CAN_SETTINGS();
  can2 = new CAN_SETTINGS();
  can3 = new CAN_SETTINGS();
  can4 = new CAN_SETTINGS();
  swcan = new SWCAN_SETTINGS();
  lsftcan = new CAN_SETTINGS();
  lin1 = new LIN_SETTINGS();
  lin2 = new LIN_SETTINGS();
  lin3 = new LIN_SETTINGS();
  lin4 = new LIN_SETTINGS();
  iso9141_kwp_settings = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_2 = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_3 = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_4 = new ISO9141_KEYWORD2000_SETTINGS();
  uart = new UART_SETTINGS();
  uart2 = new UART_SETTINGS();
  text_api = new STextAPISettings();
  neoMostGateway = new SNeoMostGatewaySettings();
 }
 
 /**
  * Nested structs are created before pull() so that any read through fromNative finds them
  * non-null.
  */
 SFireSettings(ByteBuffer buf) {
  super(buf);
  can1 = new CAN_SETTINGS();
  can2 = new CAN_SETTINGS();
  can3 = new CAN_SETTINGS();
  can4 = new CAN_SETTINGS();
  swcan = new SWCAN_SETTINGS();
  lsftcan = new CAN_SETTINGS();
  lin1 = new LIN_SETTINGS();
  lin2 = new LIN_SETTINGS();
  lin3 = new LIN_SETTINGS();
  lin4 = new LIN_SETTINGS();
  iso9141_kwp_settings = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_2 = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_3 = new ISO9141_KEYWORD2000_SETTINGS();
  iso9141_kwp_settings_4 = new ISO9141_KEYWORD2000_SETTINGS();
  uart = new UART_SETTINGS();
  uart2 = new UART_SETTINGS();
  text_api = new STextAPISettings();
  neoMostGateway = new SNeoMostGatewaySettings();
  pull();
 }
 
 @Override void fromNative(ByteBuffer buf) {
  // Nested fromNative calls set the byte order again; setting it here also covers the plain fields
  // read between them.
  buf.order(ByteOrder.LITTLE_ENDIAN);
  // Relative reads start at the buffer's current position, so the caller positions buf at the
  // start of the block.
  can1.fromNative(buf);
  can2.fromNative(buf);
  can3.fromNative(buf);
  can4.fromNative(buf);
  swcan.fromNative(buf);
  lsftcan.fromNative(buf);
  lin1.fromNative(buf);
  lin2.fromNative(buf);
  lin3.fromNative(buf);
  lin4.fromNative(buf);
  cgi_enable_reserved = buf.getChar();
  cgi_baud = buf.getChar();
  cgi_tx_ifs_bit_times = buf.getChar();
  cgi_rx_ifs_bit_times = buf.getChar();
  cgi_chksum_enable = buf.getChar();
  network_enables = buf.getChar();
  network_enabled_on_boot = buf.getChar();
  // Reads 4 bytes, so its offset and width must match the native layout exactly.
  pwm_man_timeout = buf.getInt();
  pwr_man_enable = buf.getChar();
  misc_io_initial_ddr = buf.getChar();
  misc_io_initial_latch = buf.getChar();
  misc_io_analog_enable = buf.getChar();
  misc_io_report_period = buf.getChar();
  misc_io_on_report_events = buf.getChar();
  ain_sample_period = buf.getChar();
  ain_threshold = buf.getChar();
  iso15765_separation_time_offset = buf.getChar();
  iso9141_kwp_enable_reserved = buf.getChar();
  iso9141_kwp_settings.fromNative(buf);
  perf_en = buf.getChar();
  iso_parity = buf.getChar();
  iso_msg_termination = buf.getChar();
  iso_tester_pullup_enable = buf.getChar();
  network_enables_2 = buf.getChar();
  iso9141_kwp_settings_2.fromNative(buf);
  iso_parity_2 = buf.getChar();
  iso_msg_termination_2 = buf.getChar();
  iso9141_kwp_settings_3.fromNative(buf);
  iso_parity_3 = buf.getChar();
  iso_msg_termination_3 = buf.getChar();
  iso9141_kwp_settings_4.fromNative(buf);
  iso_parity_4 = buf.getChar();
  iso_msg_termination_4 = buf.getChar();
  fast_init_network_enables_1 = buf.getChar();
  fast_init_network_enables_2 = buf.getChar();
  // The two UART structs, the text API settings and the gateway settings follow the fast-init
  // fields in this exact order.
  uart.fromNative(buf);
  uart2.fromNative(buf);
  text_api.fromNative(buf);
  neoMostGateway.fromNative(buf);
  // The last field; after it the buffer position sits just past the whole block.
  vnetBits = buf.getChar();
 }
 
 /**
  * Mirrors fromNative step for step so a read followed by a write leaves the same bytes in place.
  */
 @Override void toNative(ByteBuffer buf) {
  buf.order(ByteOrder.LITTLE_ENDIAN);
  can1.toNative(buf);
  can2.toNative(buf);
  can3.toNative(buf);
  can4.toNative(buf);
  swcan.toNative(buf);
  lsftcan.toNative(buf);
  lin1.toNative(buf);
  lin2.toNative(buf);
  lin3.toNative(buf);
  lin4.toNative(buf);
  buf.putChar(cgi_enable_reserved);
  buf.putChar(cgi_baud);
  buf.putChar(cgi_tx_ifs_bit_times);
  buf.putChar(cgi_rx_ifs_bit_times);
  buf.putChar(cgi_chksum_enable);
  buf.putChar(network_enables);
  buf.putChar(network_enabled_on_boot);
  // Written as 4 bytes to match the getInt read in fromNative.
  buf.putInt(pwm_man_timeout);
  buf.putChar(pwr_man_enable);
  buf.putChar(misc_io_initial_ddr);
  buf.putChar(misc_io_initial_latch);
  buf.putChar(misc_io_analog_enable);
  buf.putChar(misc_io_report_period);
  buf.putChar(misc_io_on_report_events);
  buf.putChar(ain_sample_period);
  buf.putChar(ain_threshold);
  buf.putChar(iso15765_separation_time_offset);
  buf.putChar(iso9141_kwp_enable_reserved);
  iso9141_kwp_settings.toNative(buf);
  buf.putChar(perf_en);
  buf.putChar(iso_parity);
  buf.putChar(iso_msg_termination);
  buf.putChar(iso_tester_pullup_enable);
  buf.putChar(network_enables_2);
  iso9141_kwp_settings_2.toNative(buf);
  buf.putChar(iso_parity_2);
  buf.putChar(iso_msg_termination_2);
  iso9141_kwp_settings_3.toNative(buf);
  buf.putChar(iso_parity_3);
  buf.putChar(iso_msg_termination_3);
  iso9141_kwp_settings_4.toNative(buf);
  buf.putChar(iso_parity_4);
  buf.putChar(iso_msg_termination_4);
  buf.putChar(fast_init_network_enables_1);
  buf.putChar(fast_init_network_enables_2);
  uart.toNative(buf);
  uart2.toNative(buf);
  text_api.toNative(buf);
  neoMostGateway.toNative(buf);
  buf.putChar(vnetBits);
 }
}
