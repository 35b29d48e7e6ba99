/*
 * Parses one Klik data packet starting at a given offset in a received buffer. The header is four
 * unsigned bytes: command ID (must be 0x8), packet type (one of the seven listed constants),
 * sequence number and payload length. The payload follows and is copied into its own array.
 * Getters expose the parsed fields, and isTypeSleep/isTypeSteps group the today and history types
 * together.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

import in.mpower.getactive.mapp.android.common.utils.json.DataException;

public class Packet {

    public static final int PACKET_TYPE_HISTORY_SLEEP = 0x6;
    public static final int PACKET_TYPE_HISTORY_STEP = 0x5;
    private static final int PACKET_TYPE_SYNC_END = 0xee;
    public static final int PACKET_TYPE_SYNC_INIT = 0x1;
    public static final int PACKET_TYPE_SYNC_START = 0x2;
    public static final int PACKET_TYPE_TODAYS_SLEEP = 0x4;
    public static final int PACKET_TYPE_TODAYS_STEP = 0x3;
    /**
     * Every valid packet must start with this byte; any other first byte is rejected.
     */
    protected final int _commandID = 0x8;
    protected int _commandKey = -1;
    protected byte[] _data = null;
    protected int _dataLength = -1;
    protected int _seqNo = -1;
    public Packet(byte[] data, int offset) throws DataException {
        // The & 0xff turns the signed byte into 0–255, so header values such as 0xee compare
        // correctly.
        int commandID = (data[offset] & 0xff);
        if(commandID != _commandID) {
            throw new DataException("Invalid Command ID : " + commandID);
        }
        _commandKey = (data[offset+1] & 0xff);
        if(_commandKey != PACKET_TYPE_TODAYS_SLEEP && _commandKey != PACKET_TYPE_HISTORY_SLEEP &&
                _commandKey != PACKET_TYPE_TODAYS_STEP && _commandKey != PACKET_TYPE_HISTORY_STEP &&
                _commandKey != PACKET_TYPE_SYNC_START && _commandKey != PACKET_TYPE_SYNC_END &&
                _commandKey != PACKET_TYPE_SYNC_INIT) {
            throw new DataException("Invalid packet type : " + _commandKey);
        }

        _seqNo = (data[offset+2] & 0xff);
        _dataLength = (data[offset + 3] & 0xff);
        // The buffer must hold the 4 header bytes plus the payload after offset. For example,
        // offset 0 with length 2 needs at least 6 bytes.
        if(data.length < 4 + offset + _dataLength) {
            throw new DataException(
                    String.format("insufficient length for packet at " +
                                    "offset %d, expected %d, data end at %d",
                            offset, 4+offset+_dataLength, data.length));
        }
        _data = new byte[_dataLength];
        // Copied out of the buffer starting right after the 4-byte header.
        System.arraycopy(data, offset+4, _data, 0, _dataLength);
    }

    public boolean isTypeSleep() {
        return (_commandKey == PACKET_TYPE_HISTORY_SLEEP || _commandKey == PACKET_TYPE_TODAYS_SLEEP);
    }

    public boolean isTypeSteps() {
        return (_commandKey == PACKET_TYPE_HISTORY_STEP || _commandKey == PACKET_TYPE_TODAYS_STEP);
    }

    public int getPacketType() {
        return _commandKey;
    }

    public int getDataLength() {
        return _dataLength;
    }

    public int getSeqNo() {
        return _seqNo;
    }

    public byte[] getData() {
        return _data;
    }


}
