/*
 * Root of the packet hierarchy, holding a sequence id and a kind tag (KIND_SIMPLE_COMMAND or
 * KIND_BLE_COMMAND) that subclasses set.
 */
package com.norbetro.ydbleapi.protocol;

public abstract class CommandPacket {
    public int reserved;
    public int kind;
    public int seqId;

    public static final int KIND_SIMPLE_COMMAND = 1;
    public static final int KIND_BLE_COMMAND = 2;

    public CommandPacket(int seqId) {
        this.seqId = seqId;
    }

    public CommandPacket() {
    }
}
