/*
 * Defines the constants of a binary framing protocol (error codes, packet flags, versions, frame
 * types, a 16-byte header length and media-file states) and a mutable holder for one frame's
 * fields. The holder is filled through setters that each return the same instance, so calls chain,
 * and is read back through plain getters. No method here checks that the fields agree with each
 * other. toString renders the fields and a hex dump of the payload through the static
 * printHexBinary helper.
 */
package com.syrerix.protocol;

import java.util.Locale;

@SuppressWarnings("ALL")
public class NaxProtocol {
    // 错误码基数：设备类错误
    private static final int ERROR_CODE_DEV_BASE = 1000;
    // 错误码基数：系统类错误
    private static final int ERROR_CODE_SYS_BASE = 10000;

    /**
     * Device errors sit at ERROR_CODE_DEV_BASE plus 1 to 4 and system errors at
     * ERROR_CODE_SYS_BASE plus 1 to 3, but they are written as literals rather than computed from
     * the bases.
     */
    public static final int ERROR_CODE_NO_ERR = 0;
    public static final int ERROR_CODE_TOTAL_LEN = 1001;
    public static final int ERROR_CODE_PACKAGE = 1002;
    public static final int ERROR_CODE_UNKNOWN_HTYPE = 1003;
    public static final int ERROR_CODE_UNKNOWN_FLAG = 1004;
    public static final int ERROR_CODE_FILE_NOT_EXIST = 10001;
    public static final int ERROR_CODE_WRITE_DATA = 10002;
    public static final int ERROR_CODE_FILE_LENGTH_CHECK = 10003;

    // 包开始标记
    public static final byte FLAG_PACKAGE_BEGIN = (byte)0XFA;
    // 单包标记
    public static final byte FLAG_SINGLE_PACKAGE = (byte)0X00;
    // 分包（分片）标记
    public static final byte FLAG_PACKAGE_SLICE = (byte)0XFB;
    // 分包（分片）结束标记
    public static final byte FLAG_PACKAGE_END = (byte)0XFC;
    // 错误包标记
    public static final byte FLAG_PACKAGE_ERROR = (byte)0XFF;

    // 默认版本
    public static final byte VERSION_DEFAULT = 0x00;
    // 版本v1
    public static final byte VERSION_V1 = 0x01;

    // HTYPE类型：JSON消息
    public static final short HTYPE_JSON = 0;
    // HTYPE类型：分片发送的音视频
    public static final short HTYPE_MEDIA_FILE = 52;
    // HTYPE类型：Ping消息
    public static final short HTYPE_PING = 100;
    // HTYPE类型：Pong回应消息
    public static final short HTYPE_PONG = 101;
    // 视频快照
    public static final short HTYPE_PICTURE = 50;
    // 音频数据
    public static final short HTYPE_AUDIO = 51;

    // 头长度
    public static final int HEADER_LENGTH = 16;
    // 媒体文件传输状态：传输结束
    public static final int MEDIA_FILE_STATE_FINISH = 0x00;
    // 媒体文件传输状态：传输中
    public static final int MEDIA_FILE_STATE_ING = 0x01;

    // 默认媒体文件ID
    public static final int MEDIA_ID_DEFAULT = 0x00000000;

    // 协议版本
    private byte version = VERSION_DEFAULT;
    // 帧类型
    private short hType = -1;
    // 标志
    private byte flag = -1;
    // 媒体文件ID
    private int mediaId = -1;
    // 帧长度
    private int frameLen = 0;
    // 数据长度
    private int dataLen = 0;
    // 数据
    private byte[] data = new byte[0];

    @Override
    public String toString() {
        // The payload is dumped with length 50. A data array shorter than 50 bytes therefore
        // prints as an empty string, and a longer one shows only its first 50 bytes.
        return String.format(Locale.getDefault(),
                "Version:0x%02x HType:%d Flag:0x%02x " +
                        "MediaID:%d FrameLen:%d PayloadLen:%d data:\n%s",
                version, hType, flag,
                mediaId, frameLen, dataLen, printHexBinary(data, 0, 50));
    }

    private static final char[] hexCode = "0123456789abcdef".toCharArray();

    /**
     * 打印字节数组
     * @param data 数据
     * @param start 起始坐标
     * @param length 打印长度（如果length比data长，返回空字符串）
     * @return 字符串
     */
    public static String printHexBinary(byte[] data, int start, int length){
        // The length is compared with the whole array, not with what remains after start. The loop
        // instead stops at the array end, so 4 bytes with start 2 and length 4 print only 2 bytes.
        if (data == null || data.length == 0 || length > data.length){
            return "";
        }

        StringBuilder r = new StringBuilder(data.length *2);
        for (int i = 0; i < length && start < data.length; i++, start++) {
            byte b = data[start];
            // The mask after the shift removes sign extension: byte 0xFF is -1, -1 >> 4 is still
            // -1, and & 0xF gives 15. So {0x0A, 0xFF} prints as "0a ff " with a trailing space.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
            r.append(" ");
        }

        return r.toString();
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLen() {
        return dataLen;
    }

    /**
     * A new instance returns -1 here, which as a byte is the same value as FLAG_PACKAGE_ERROR
     * (0xFF).
     */
    public byte getFlag() {
        return flag;
    }

    public int getFrameLen() {
        return frameLen;
    }

    public int getMediaId() {
        return mediaId;
    }

    public byte getVersion() {
        return version;
    }

    public short gethType() {
        return hType;
    }

    /**
     * Stores the given reference without copying and leaves dataLen as it was, so dataLen must be
     * set separately through setDataLen.
     */
    public NaxProtocol setData(byte[] data) {
        this.data = data;
        return this;
    }

    public NaxProtocol setDataLen(int dataLen) {
        this.dataLen = dataLen;
        return this;
    }

    public NaxProtocol setFlag(byte flag) {
        this.flag = flag;
        return this;
    }

    public NaxProtocol setFrameLen(int frameLen) {
        this.frameLen = frameLen;
        return this;
    }

    public NaxProtocol setMediaId(int mediaId) {
        this.mediaId = mediaId;
        return this;
    }

    public NaxProtocol setVersion(byte version) {
        this.version = version;
        return this;
    }

    public NaxProtocol sethType(short hType) {
        this.hType = hType;
        return this;
    }
}
