/*
 * A bare packet that carries only a sequence id. Its kind is switched to KIND_SIMPLE_COMMAND,
 * replacing the KIND_BLE_COMMAND set by the implicit BleCommand() call.
 */
package com.norbetro.ydbleapi.protocol;

public class SimpleCommand extends BleCommand {
    public SimpleCommand(int seqId) {
        this.kind = CommandPacket.KIND_SIMPLE_COMMAND;
        this.seqId = seqId;
    }
}
