/*
 * Maps an ISO 9141 / Keyword 2000 settings block onto fields, including a fixed array of 16 init
 * steps that each read and write their own part of the buffer in turn. Both constructors create
 * the 16 step objects through setup first, because fromNative and toNative call methods on every
 * element.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ISO9141_KEYWORD2000_SETTINGS extends NativeStruct {
    public int Baudrate;
    public char spbrg;
    public char brgh;
    final public ISO9141_KEYWORD2000__INIT_STEP[] init_steps;
    public byte init_step_count;
    public char p2_500us;
    public char p3_500us;
    public char p4_500us;
    public char chksum_enabled;
    public ISO9141_KEYWORD2000_SETTINGS() {
        super(null);
        init_steps = new ISO9141_KEYWORD2000__INIT_STEP[16];
        setup();
    }
    ISO9141_KEYWORD2000_SETTINGS(final ByteBuffer buffer) {
        super(buffer);
        init_steps = new ISO9141_KEYWORD2000__INIT_STEP[16];
        setup();
        // pull runs only after setup, so fromNative finds all 16 steps in place rather than null.
        this.pull();
    }
    private void setup() {
        for(int i=0;i<16;i++) { //init_steps
            this.init_steps[i] = new ISO9141_KEYWORD2000__INIT_STEP();
        }
    }
    void fromNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        Baudrate = buffer.getInt();
        spbrg = buffer.getChar();
        brgh = buffer.getChar();
        for(int i=0;i<16;i++) {
            init_steps[i].fromNative(buffer);
        }
        // init_step_count is followed by one padding byte, read and dropped here and written as
        // zero by toNative, so the timing chars start at the same offset in both directions.
        init_step_count = buffer.get();
        {buffer.get();} // skip one byte
        p2_500us = buffer.getChar();
        p3_500us = buffer.getChar();
        p4_500us = buffer.getChar();
        chksum_enabled = buffer.getChar();
    }
    void toNative(final ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(Baudrate);
        buffer.putChar(spbrg);
        buffer.putChar(brgh);
        for(int i=0;i<16;i++) {
            init_steps[i].toNative(buffer);
        }
        buffer.put(init_step_count);
        {buffer.put((byte)0);}
        buffer.putChar(p2_500us);
        buffer.putChar(p3_500us);
        buffer.putChar(p4_500us);
        buffer.putChar(chksum_enabled);
    }
}
