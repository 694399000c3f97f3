/*
 * Frames and unframes a packet protocol. Each packet is a 16-byte little-endian header (version
 * byte, HType short, flag byte, media id int, total length int, packet length int) followed by the
 * payload. The two encode methods write this header into one shared 10 KiB send buffer. parse
 * decodes incoming bytes on a single background thread, then dispatches by version, HType and
 * flag, either reassembling JSON split over several packets or appending file packets to output
 * streams. File packets for an id are dropped with an error unless registerMediaFile has mapped
 * that id first, and results and errors go to the optional Callback.
 */
package com.syrerix.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NaxProtoParser {
    private static final String TAG = "Syrerix";

    /**
     * Bounds one encoded packet, header included: 16 header bytes leave 10224 payload bytes before
     * put throws BufferOverflowException.
     */
    private static final int MAX_SEND_BUFFER_SIZE = 10 * 1024;
    /**
     * Bounds one incoming packet; a larger one overflows receiveBuffer, which the parse task
     * catches and logs.
     */
    private static final int MAX_RECEIVE_BUFFER_SIZE = 1024 * 1024;

    /**
     * May be null; every use checks it first, so a parser without a callback only logs.
     */
    private final Callback callback;
    /**
     * One worker thread, so packets are decoded in submission order, and receiveBuffer and
     * jsonBuffer are only touched on that thread.
     */
    private final ExecutorService executorService;

    /**
     * Reused by every encode call and returned to the caller, so a returned buffer must be
     * consumed before the next encode.
     */
    private final ByteBuffer sendBuffer;
    /**
     * Holds one incoming packet at a time, header and payload.
     */
    private final ByteBuffer receiveBuffer;
    /**
     * Holds a JSON message being reassembled from begin, slice and end packets; null when no
     * message is in progress, and slice or end packets arriving then are ignored.
     */
    private ByteBuffer jsonBuffer;
    /**
     * Total length announced by the begin packet; appendJsonData never lets jsonBuffer grow past
     * it.
     */
    private int jsonFrameLen;

    // 多媒体文件映射的描述类实例，用map将文件ID和文件对象联系起来
    private final Map<Integer, NaxMediaFile> mediaFiles;

    public interface Callback {
        void onParserError(int errCode);

        void onParserDeviceRsp(String deviceRsp);

        void onParserReceivingDeviceMediaFile(Integer mediaId, int state, String ratio);
    }

    public NaxProtoParser(Callback callback) {
        byte[] sendBytes = new byte[MAX_SEND_BUFFER_SIZE];
        byte[] receiveBytes = new byte[MAX_RECEIVE_BUFFER_SIZE];
        this.sendBuffer = ByteBuffer.wrap(sendBytes);
        this.receiveBuffer = ByteBuffer.wrap(receiveBytes);
        // Registered on the caller's thread and used on the executor's, so every access is synchronized.
        this.mediaFiles = Collections.synchronizedMap(new HashMap<>());
        this.callback = callback;
        // Multi-byte header fields are read and written little-endian.
        this.sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.receiveBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the worker when the parser is garbage-collected; queued packets are not decoded.
        executorService.shutdownNow();
        super.finalize();
    }

    /**
     * 将类型为json的字符串序列化成协议逻辑结构进行传输
     *
     * @param rawJson json数据发送之前的原始文本
     * @return 编码后的字节数据
     */
    public ByteBuffer encode(String rawJson) {
        ((Buffer) sendBuffer).clear();

        // 版本号
        sendBuffer.put(NaxProtocol.VERSION_DEFAULT);
        // 数据类型
        sendBuffer.putShort(NaxProtocol.HTYPE_JSON);
        // 消息类别
        sendBuffer.put(NaxProtocol.FLAG_SINGLE_PACKAGE);
        // 消息ID
        sendBuffer.putInt(NaxProtocol.MEDIA_ID_DEFAULT);
        // 整个消息的数据长度
        byte[] jsonBytes = rawJson.getBytes();
        // getBytes uses the platform default charset. The message is sent whole, so the total and
        // packet lengths are the same.
        sendBuffer.putInt(jsonBytes.length);
        // 当前数据包数据长度
        sendBuffer.putInt(jsonBytes.length);
        sendBuffer.put(jsonBytes);

        // 重置pos与limit，准备读取数据
        ((Buffer) sendBuffer).flip();

        // Position is 0 and limit is 16 plus the payload length; for example a 30-byte JSON yields
        // a 46-byte packet.
        return sendBuffer;
    }

    /**
     * 将类型为stream的音视频编码字节数组编码逻辑协议结构进行传输
     *
     * @param rawStream 音视频编码字节数据
     * @return 编码后的字节数据
     */
    public ByteBuffer encode(byte[] rawStream) {
        ((Buffer) sendBuffer).clear();
        // 以小端序发送多字节数据
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // 版本号
        sendBuffer.put(NaxProtocol.VERSION_DEFAULT);
        // 数据类型
        // HTYPE_AUDIO is only sent. processDefaultProtocol has no case for it.
        sendBuffer.putShort(NaxProtocol.HTYPE_AUDIO);
        // 消息类别
        sendBuffer.put(NaxProtocol.FLAG_SINGLE_PACKAGE);
        // 消息ID
        sendBuffer.putInt(NaxProtocol.MEDIA_ID_DEFAULT);
        // 整个消息的数据长度
        sendBuffer.putInt(rawStream.length);
        // 当前数据包数据长度
        sendBuffer.putInt(rawStream.length);
        // Same layout as the JSON encode; the payload must fit in the 10 KiB buffer together with
        // its 16-byte header.
        sendBuffer.put(rawStream);
        // 重置pos与limit，准备读取数据
        ((Buffer) sendBuffer).flip();
        return sendBuffer;
    }

    /**
     * @param rawProtoData 协议数据，在单线程执行器中解析。
     */
    public void parse(byte[] rawProtoData) {
        // Returns at once; the bytes are decoded later on the worker thread, so the caller must
        // not change the array after the call.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Appends at the current position, which is 0 because every path out of the
                    // task clears the buffer.
                    receiveBuffer.put(rawProtoData);
                    // 重置pos与limit，准备读取数据
                    ((Buffer) receiveBuffer).flip();
                    // 版本号
                    byte version = receiveBuffer.get();
                    // 数据类型
                    short HType = receiveBuffer.getShort();
                    // 消息类别
                    byte CMDID = receiveBuffer.get();
                    // 消息ID
                    int MediaId = receiveBuffer.getInt();
                    // 数据包数据长度（此长度为整个消息的长度，而非当前数据包的长度）
                    int FrameLen = receiveBuffer.getInt();
                    // 数据包数据长度（此长度为当前数据包的长度）
                    int DataLen = receiveBuffer.getInt();
                    // 解包
                    receiveBuffer.compact();

                    // 使用pos检查数据是否为一个完整的消息
                    int pos = receiveBuffer.position();
                    // After compact only the payload remains, so position equals the bytes after
                    // the 16-byte header. Example: a 36-byte packet leaves 20 and proceeds only if
                    // DataLen is 20; any mismatch drops the packet.
                    if (pos != DataLen) {
                        Log.w(TAG, "消息数据需要分次回调 Buffer.pos=" + pos + " protoDataLen=" + DataLen);
                        // 需要清空当前数据
                        ((Buffer) receiveBuffer).clear();
                        return;
                    }

                    // 拼消息结构
                    ((Buffer) receiveBuffer).flip();
                    // Filled by receiveBuffer.get below; the protocol object holds the same array,
                    // so the data is in place before processProtocol runs.
                    byte[] DataContent = new byte[DataLen];
                    NaxProtocol protocol = new NaxProtocol()
                            .setVersion(version)
                            .sethType(HType)
                            .setFlag(CMDID)
                            .setMediaId(MediaId)
                            .setFrameLen(FrameLen)
                            .setDataLen(DataLen)
                            .setData(DataContent);
                    receiveBuffer.get(DataContent);
                    // 解析完后清空buffer准备接受下个协议包数据
                    ((Buffer) receiveBuffer).clear();
                    // 消息结构拼完执行入参操作
                    processProtocol(protocol);
                } catch (RuntimeException e) {
                    // A packet shorter than its header fails the header read, and a listener may
                    // throw. The task's Future is not kept, so the error is logged here, and the
                    // buffer is cleared for the next packet.
                    Log.e(TAG, "协议数据解析异常", e);
                    ((Buffer) receiveBuffer).clear();
                }
            }
        });
    }

    /**
     * 外部完成映射关系的注册
     *
     * @param fullPath 文件全路径，包含文件名
     * @param mediaId  协议消息的ID
     * @return true: 操作成功 false: 操作失败
     */
    public boolean registerMediaFile(String fullPath, Integer mediaId) {
        // 写入参数校验
        if (TextUtils.isEmpty(fullPath)) {
            // ERROR_CODE_FILE_NOT_EXIST covers every failure to set up or use a file mapping.
            if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
            return false;
        }
        // A second registration of the same id keeps the first file and stream and still reports
        // success.
        if (mediaFiles.containsKey(mediaId)) {
            Log.w(TAG, "媒体文件列表接收映射已存在关系: " + mediaId);
            return true;
        }

        File mediaFile = new File(fullPath);
        if (mediaFile.exists()) {
            // Any earlier file at this path is deleted, so the download starts from an empty file.
            mediaFile.delete();
        }
        NaxMediaFile naxMediaFile = new NaxMediaFile();
        naxMediaFile.file = mediaFile;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
            naxMediaFile.fos = fileOutputStream;
            // Stored only once the stream has opened; it stays open until the end or single packet
            // for this id closes it.
            mediaFiles.put(mediaId, naxMediaFile);
            return true;
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Store media file exception: " + ex.getLocalizedMessage());
            if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
        }
        // Reached only when opening the stream failed.
        return false;
    }

    /**
     * Only VERSION_DEFAULT packets are processed; VERSION_V1 and any other version are logged and
     * dropped without a callback.
     */
    private void processProtocol(NaxProtocol protocol) {
        switch (protocol.getVersion()) {
            case NaxProtocol.VERSION_V1: {
                Log.w(TAG, "Unimplemented protocol_v1");
                break;
            }
            case NaxProtocol.VERSION_DEFAULT: {
                processDefaultProtocol(protocol);
                break;
            }
            default: {
                Log.w(TAG, "Unknown protocol version: " + protocol.getVersion());
                break;
            }
        }
    }

    /**
     * Routes by HType: JSON to reassembly, ping and pong only logged, pictures and media files
     * both to the file writer.
     */
    private void processDefaultProtocol(NaxProtocol protocol) {
        switch (protocol.gethType()) {
            // json
            case NaxProtocol.HTYPE_JSON: {
                processJsonPackage(protocol);
                break;
            }
            // ping
            case NaxProtocol.HTYPE_PING: {
                Log.i(TAG, "receive ping package");
                break;
            }
            // pong
            case NaxProtocol.HTYPE_PONG: {
                Log.i(TAG, "receive pong package");
                break;
            }
            // 媒体文件
            case NaxProtocol.HTYPE_PICTURE:
            case NaxProtocol.HTYPE_MEDIA_FILE: {
                processFilePackage(protocol);
                break;
            }
            default: {
                if (callback != null) {
                    Log.w(TAG, "Unknown HType: " + protocol.gethType());
                    // An unknown HType is both logged and reported only when a callback exists.
                    callback.onParserError(NaxProtocol.ERROR_CODE_UNKNOWN_HTYPE);
                }
                break;
            }
        }
    }

    /**
     * Begin starts a buffer sized to its own payload, slice and end append through appendJsonData,
     * and end checks the total and delivers the string; a single packet is delivered at once.
     */
    private void processJsonPackage(NaxProtocol protocol) {
        // Any other flag reports ERROR_CODE_UNKNOWN_FLAG.
        switch (protocol.getFlag()) {
            // 首包
            case NaxProtocol.FLAG_PACKAGE_BEGIN: {
                byte[] firstData = protocol.getData();
                int frameLen = protocol.getFrameLen();
                // A first packet larger than its announced total is rejected and any partial
                // message dropped. Example: FrameLen 100 with 120 bytes of data reports
                // ERROR_CODE_TOTAL_LEN.
                if (frameLen < firstData.length) {
                    this.jsonBuffer = null;
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_TOTAL_LEN);
                    break;
                }
                this.jsonFrameLen = frameLen;
                // A new begin replaces any unfinished message. The buffer starts at the first
                // packet's size and grows in appendJsonData.
                this.jsonBuffer = ByteBuffer.allocate(firstData.length);
                jsonBuffer.order(ByteOrder.LITTLE_ENDIAN);
                jsonBuffer.put(firstData);
                break;
            }
            // 中间包
            case NaxProtocol.FLAG_PACKAGE_SLICE: {
                // Slices with no message in progress are dropped silently.
                if (jsonBuffer != null) {
                    appendJsonData(protocol.getData());
                }
                break;
            }
            // 尾包
            case NaxProtocol.FLAG_PACKAGE_END: {
                if (jsonBuffer != null) {
                    // On overflow appendJsonData has already cleared jsonBuffer and reported the
                    // error.
                    if (!appendJsonData(protocol.getData())) {
                        break;
                    }
                    ((Buffer) jsonBuffer).flip();
                    if (callback != null) {
                        int jsonLength = jsonBuffer.limit();
                        // Checked against the end packet's own FrameLen, not the one stored from
                        // the begin packet.
                        if (jsonLength != protocol.getFrameLen()) {
                            callback.onParserError(NaxProtocol.ERROR_CODE_TOTAL_LEN);
                        } else {
                            // array() from offset 0 works because allocate gives a backing array
                            // starting at offset 0; the bytes are decoded with the default
                            // charset.
                            String rawJson = new String(jsonBuffer.array(), 0, jsonLength);
                            callback.onParserDeviceRsp(rawJson);
                        }
                    }
                    // The message has ended: later packets need a new first packet.
                    jsonBuffer = null;
                }
                break;
            }
            // 单包
            case NaxProtocol.FLAG_SINGLE_PACKAGE: {
                if (callback != null) {
                    // Delivered without comparing FrameLen with the payload size.
                    String rawJson = new String(protocol.getData());
                    callback.onParserDeviceRsp(rawJson);
                }
                break;
            }
            // 错误包
            case NaxProtocol.FLAG_PACKAGE_ERROR: {
                if (callback != null) {
                    // An error flag from the peer is passed on as ERROR_CODE_PACKAGE; jsonBuffer
                    // is left as it was.
                    callback.onParserError(NaxProtocol.ERROR_CODE_PACKAGE);
                }
                break;
            }
            default: {
                if (callback != null) {
                    Log.w(TAG, "HType:json. Unknown flag: " + protocol.getFlag());
                    callback.onParserError(NaxProtocol.ERROR_CODE_UNKNOWN_FLAG);
                }
                break;
            }
        }
    }

    /**
     * Keeps the total at or below jsonFrameLen; on overflow it clears state and reports
     * ERROR_CODE_TOTAL_LEN. Growth doubles, capped at jsonFrameLen. Example: capacity 100,
     * position 100, 30 new bytes, frameLen 150 gives required 130, doubled 200, new capacity 150.
     * Long arithmetic keeps capacity*2 from overflowing int.
     */
    private boolean appendJsonData(byte[] data) {
        int position = jsonBuffer.position();
        // Written as a subtraction so a large data.length can't overflow int; position never
        // exceeds jsonFrameLen, because the begin check and this check keep it there.
        if (data.length > jsonFrameLen - position) {
            jsonBuffer = null;
            if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_TOTAL_LEN);
            return false;
        }
        int required = position + data.length;
        if (required > jsonBuffer.capacity()) {
            int newCapacity = (int) Math.min(jsonFrameLen,
                    Math.max((long) jsonBuffer.capacity() * 2, required));
            ByteBuffer grown = ByteBuffer.allocate(newCapacity);
            grown.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) jsonBuffer).flip();
            // The flip before this makes the copy cover the bytes written so far, leaving grown
            // positioned after them for the new data.
            grown.put(jsonBuffer);
            jsonBuffer = grown;
        }
        jsonBuffer.put(data);
        return true;
    }

    /**
     * Writes file packets into the stream registered for their media id. Begin, slice and end
     * append and report progress against the packet's FrameLen; single and end close the stream,
     * drop the mapping and compare the file's length on disk with FrameLen before reporting
     * MEDIA_FILE_STATE_FINISH.
     */
    private void processFilePackage(NaxProtocol protocol) {
        switch (protocol.getFlag()) {
            // 多包文件的首包
            case NaxProtocol.FLAG_PACKAGE_BEGIN: {
                final Integer mediaId = protocol.getMediaId();
                // An id must be registered before its first packet; otherwise the data is
                // discarded.
                if (!mediaFiles.containsKey(mediaId)) {
                    Log.w(TAG, "开始接收文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                NaxMediaFile aiikaMediaFile = mediaFiles.get(mediaId);
                if (aiikaMediaFile == null || aiikaMediaFile.fos == null) {
                    Log.w(TAG, "开始接收文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "开始接收文件........" + data.length);
                    aiikaMediaFile.fos.write(data);
                    // Assigned rather than added, so the count restarts with this packet's size;
                    // earlier bytes in the stream are not counted.
                    aiikaMediaFile.fileReceiveLength = data.length;
                    if (callback != null) {
                        callback.onParserReceivingDeviceMediaFile(
                                mediaId,
                                NaxProtocol.MEDIA_FILE_STATE_ING,
                                getRatio((double) aiikaMediaFile.fileReceiveLength, (double) protocol.getFrameLen())
                        );
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "开始接收文件发生异常: " + ex.getLocalizedMessage());
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                }
                break;
            }
            // 单包文件
            case NaxProtocol.FLAG_SINGLE_PACKAGE: {
                final Integer mediaId = protocol.getMediaId();
                if (!mediaFiles.containsKey(mediaId)) {
                    Log.w(TAG, "开始接收单包文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                NaxMediaFile aiikaMediaFile = mediaFiles.get(mediaId);
                if (aiikaMediaFile == null || aiikaMediaFile.fos == null) {
                    Log.w(TAG, "开始接收单包文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "开始接收单包文件........" + data.length);
                    aiikaMediaFile.fos.write(data);
                    aiikaMediaFile.fileReceiveLength = data.length;
                    // The stream is closed before the length check, so the file on disk is
                    // complete when it is measured.
                    aiikaMediaFile.fos.close();
                } catch (IOException ex) {
                    Log.w(TAG, "开始接收单包文件发生异常: " + ex.getLocalizedMessage());
                    // On a write or close failure the mapping is dropped and the stream closed, so
                    // the id must be registered again.
                    mediaFiles.remove(mediaId);
                    closeQuietly(aiikaMediaFile);
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }

                // Removed before the length check, so a failed check still ends this id's mapping.
                mediaFiles.remove(mediaId);

                // 取长度
                long fileReceiveLen = aiikaMediaFile.file.length();
                long protoFrameLen = protocol.getFrameLen();
                // Compares the bytes on disk, not fileReceiveLength, with FrameLen, so bytes from
                // any earlier packet for this id are included.
                if (protoFrameLen != fileReceiveLen) {
                    Log.w(TAG, "单包文件长度校验不通过: protoFrameLen: " + protoFrameLen + " fileReceiveLen: " + fileReceiveLen);
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_LENGTH_CHECK);
                    return;
                }

                if (callback != null) {
                    // 直接在结束的回调中报告100%的进度
                    callback.onParserReceivingDeviceMediaFile(
                            mediaId,
                            NaxProtocol.MEDIA_FILE_STATE_FINISH,
                            getRatio((double) aiikaMediaFile.fileReceiveLength, (double) protocol.getFrameLen())
                    );
                }
                break;
            }
            // 中间包
            case NaxProtocol.FLAG_PACKAGE_SLICE: {
                final Integer mediaId = protocol.getMediaId();
                if (!mediaFiles.containsKey(mediaId)) {
                    Log.w(TAG, "接收文件数据分包，但文件映射不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                NaxMediaFile aiikaMediaFile = mediaFiles.get(mediaId);
                if (aiikaMediaFile == null || aiikaMediaFile.fos == null) {
                    Log.w(TAG, "收文件数据分包，但文件输出流不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "接收文件分包........" + data.length);
                    aiikaMediaFile.fos.write(data);
                    // Added, so progress covers the begin packet and all slices; a write failure
                    // here keeps the mapping and stream open.
                    aiikaMediaFile.fileReceiveLength += data.length;
                    if (callback != null) {
                        callback.onParserReceivingDeviceMediaFile(
                                mediaId,
                                NaxProtocol.MEDIA_FILE_STATE_ING,
                                getRatio((double) aiikaMediaFile.fileReceiveLength, (double) protocol.getFrameLen())
                        );
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "接收文件数据分包发生异常: " + ex.getLocalizedMessage());
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_WRITE_DATA);
                }
                break;
            }
            // 尾包
            case NaxProtocol.FLAG_PACKAGE_END: {
                final Integer mediaId = protocol.getMediaId();
                if (!mediaFiles.containsKey(mediaId)) {
                    Log.w(TAG, "结束接收文件数据，但文件映射不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                // Removed before the checks, so any later packet with this id reports
                // ERROR_CODE_FILE_NOT_EXIST.
                NaxMediaFile aiikaMediaFile = mediaFiles.remove(mediaId);
                if (aiikaMediaFile == null || aiikaMediaFile.fos == null) {
                    Log.w(TAG, "结束接收文件数据，但文件输出流不存在");
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_NOT_EXIST);
                    return;
                }
                try {
                    byte[] data = protocol.getData();
                    Log.i(TAG, "结束接收文件........" + data.length);
                    aiikaMediaFile.fos.write(data);
                    aiikaMediaFile.fileReceiveLength += data.length;
                    aiikaMediaFile.fos.close();

                    // 比较长度
                    long fileReceiveLen = aiikaMediaFile.file.length();
                    long protoFrameLen = protocol.getFrameLen();
                    // A length mismatch still leaves the stream closed and the mapping gone; only
                    // the error is reported.
                    if (protoFrameLen != fileReceiveLen) {
                        Log.w(TAG, "文件长度校验不通过: protoFrameLen: " + protoFrameLen + " fileReceiveLen: " + fileReceiveLen);
                        if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_FILE_LENGTH_CHECK);
                        return;
                    }
                    if (callback != null) {
                        callback.onParserReceivingDeviceMediaFile(
                                mediaId,
                                NaxProtocol.MEDIA_FILE_STATE_FINISH,
                                getRatio((double) aiikaMediaFile.fileReceiveLength, (double) protocol.getFrameLen())
                        );
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "结束接收文件发生异常: " + ex.getLocalizedMessage());
                    closeQuietly(aiikaMediaFile);
                    // I/O failures on middle and last packets report ERROR_CODE_WRITE_DATA. On first
                    // and single packets they report ERROR_CODE_FILE_NOT_EXIST.
                    if (callback != null) callback.onParserError(NaxProtocol.ERROR_CODE_WRITE_DATA);
                }
                break;
            }
            // 错误包
            case NaxProtocol.FLAG_PACKAGE_ERROR: {
                // A file error packet reports ERROR_CODE_PACKAGE but leaves the mapping and stream
                // for this id open.
                Log.e(TAG, "接收文件数据包发生错误");
                if (callback != null) {
                    callback.onParserError(NaxProtocol.ERROR_CODE_PACKAGE);
                }
                break;
            }
            default: {
                Log.w(TAG, "HType:media file. Unknown flag: " + protocol.getFlag());
                if (callback != null) {
                    callback.onParserError(NaxProtocol.ERROR_CODE_UNKNOWN_FLAG);
                }
                break;
            }
        }
    }

    /**
     * Used where a write has already failed, so a second failure on close is ignored.
     */
    private static void closeQuietly(NaxMediaFile mediaFile) {
        try {
            mediaFile.fos.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns received over total as a percentage with exactly two decimals, formatted for the
     * default locale; a total of zero or below gives 0% and avoids a division by zero.
     */
    private String getRatio(Double fileReceiveLen, Double fileLength) {
        if (fileReceiveLen == null
                || fileLength == null
                || (fileLength <= 0)) {
            return "0%";
        }
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        // Example: 3 of 8 gives 0.375, shown as 37.50%; more received than the total gives a value
        // above 100%.
        double ratio = fileReceiveLen / fileLength;
        return numberFormat.format(ratio);
    }
}
