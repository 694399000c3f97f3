/*
 * Replacement for the native half of com.syrerix.jni.NaxJni ("nax-jni"), handing on to FFmpeg's
 * libavformat and libavcodec: a muxer that encodes pushed I420 frames (MPEG-4 video) and 16-bit
 * mono PCM at 8000 Hz (AAC) into the MP4 named at open, and a remux of a file into MP4 in place by
 * stream copy. The pushes carry no time: a frame is timed by when it arrives, the audio by its
 * sample count, so both keep real time.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

#define AUDIO_SAMPLE_RATE 8000
#define VIDEO_TIME_BASE 1000 /* frame times in milliseconds */
#define NOMINAL_FPS 25 /* for the encoder's rate control and the last frame's duration */

typedef struct {
    AVFormatContext *format;
    AVCodecContext *video, *audio;
    AVStream *videoStream, *audioStream;
    AVFrame *audioFrame;
    AVPacket *packet;
    int headerWritten;
    int64_t videoStart, videoPts, audioPts; /* videoPts: the least pts of the next frame */
    int pendingSamples;
} Muxer;

static Muxer muxer;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Writes every packet the encoder has ready; a NULL frame drains it. */
static void encode(AVCodecContext *codec, AVStream *stream, AVFrame *frame) {
    if (avcodec_send_frame(codec, frame) < 0) return;
    while (avcodec_receive_packet(codec, muxer.packet) == 0) {
        /* The next frame's pts ends a frame; the last one shows for a nominal frame time. */
        if (codec == muxer.video) muxer.packet->duration = VIDEO_TIME_BASE / NOMINAL_FPS;
        av_packet_rescale_ts(muxer.packet, codec->time_base, stream->time_base);
        muxer.packet->stream_index = stream->index;
        av_interleaved_write_frame(muxer.format, muxer.packet);
    }
}

static AVCodecContext *openEncoder(enum AVCodecID id, void (*setup)(AVCodecContext *, int, int), int width, int height) {
    const AVCodec *codec = avcodec_find_encoder(id);
    AVCodecContext *context = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!context) return NULL;
    setup(context, width, height);
    if (muxer.format->oformat->flags & AVFMT_GLOBALHEADER) context->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(context, codec, NULL) < 0) avcodec_free_context(&context);
    return context;
}

static void setupVideo(AVCodecContext *context, int width, int height) {
    context->width = width;
    context->height = height;
    context->pix_fmt = AV_PIX_FMT_YUV420P;
    context->time_base = (AVRational){1, VIDEO_TIME_BASE};
    context->framerate = (AVRational){NOMINAL_FPS, 1};
    context->gop_size = 12;
    context->bit_rate = (int64_t) width * height * 4; /* about 1.2 Mbit/s for 640x480 */
}

static void setupAudio(AVCodecContext *context, int width, int height) {
    context->sample_fmt = AV_SAMPLE_FMT_FLTP;
    context->sample_rate = AUDIO_SAMPLE_RATE;
    av_channel_layout_default(&context->ch_layout, 1);
    context->bit_rate = 32000;
    context->time_base = (AVRational){1, AUDIO_SAMPLE_RATE};
}

static AVStream *addStream(AVCodecContext *codec) {
    AVStream *stream = avformat_new_stream(muxer.format, NULL);
    avcodec_parameters_from_context(stream->codecpar, codec);
    stream->time_base = codec->time_base;
    return stream;
}

static void freeMuxer(void) {
    if (muxer.format && !(muxer.format->oformat->flags & AVFMT_NOFILE)) avio_closep(&muxer.format->pb);
    avformat_free_context(muxer.format);
    avcodec_free_context(&muxer.video);
    avcodec_free_context(&muxer.audio);
    av_frame_free(&muxer.audioFrame);
    av_packet_free(&muxer.packet);
    memset(&muxer, 0, sizeof(muxer));
}

/* The header goes out with the first video frame, whose size the video stream takes. */
static int writeHeader(void) {
    if (!muxer.headerWritten && avformat_write_header(muxer.format, NULL) >= 0) muxer.headerWritten = 1;
    return muxer.headerWritten;
}

static void encodePendingAudio(void) {
    muxer.audioFrame->nb_samples = muxer.pendingSamples;
    muxer.audioFrame->pts = muxer.audioPts;
    muxer.audioPts += muxer.pendingSamples;
    muxer.pendingSamples = 0;
    encode(muxer.audio, muxer.audioStream, muxer.audioFrame);
}

/* The component passes the last frame's width and height (0 before any frame); the video stream takes its size from the frames. */
JNIEXPORT void JNICALL Java_com_syrerix_jni_NaxJni_nativeOpenMuxer(JNIEnv *env, jobject thiz, jstring fileName, jint width, jint height) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    pthread_mutex_lock(&lock);
    if (muxer.format) freeMuxer();
    if (avformat_alloc_output_context2(&muxer.format, NULL, "mp4", path) >= 0) {
        muxer.packet = av_packet_alloc();
        muxer.audio = openEncoder(AV_CODEC_ID_AAC, setupAudio, 0, 0);
        if (muxer.audio) {
            muxer.audioStream = addStream(muxer.audio);
            muxer.audioFrame = av_frame_alloc();
            muxer.audioFrame->format = AV_SAMPLE_FMT_FLTP;
            muxer.audioFrame->sample_rate = AUDIO_SAMPLE_RATE;
            av_channel_layout_default(&muxer.audioFrame->ch_layout, 1);
            muxer.audioFrame->nb_samples = muxer.audio->frame_size;
            av_frame_get_buffer(muxer.audioFrame, 0);
        }
        if (avio_open(&muxer.format->pb, path, AVIO_FLAG_WRITE) < 0) freeMuxer();
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

JNIEXPORT void JNICALL Java_com_syrerix_jni_NaxJni_nativePushMuxI420Data(JNIEnv *env, jobject thiz, jbyteArray data, jint offset, jint length, jint width, jint height) {
    int64_t now = av_gettime_relative();
    pthread_mutex_lock(&lock);
    if (!muxer.format || length < width * height * 3 / 2) goto done;
    if (!muxer.video && !muxer.headerWritten) {
        muxer.video = openEncoder(AV_CODEC_ID_MPEG4, setupVideo, width, height);
        if (!muxer.video) goto done;
        muxer.videoStream = addStream(muxer.video);
    }
    if (!muxer.video || muxer.video->width != width || muxer.video->height != height || !writeHeader()) goto done;
    AVFrame *frame = av_frame_alloc();
    frame->format = AV_PIX_FMT_YUV420P;
    frame->width = width;
    frame->height = height;
    if (av_frame_get_buffer(frame, 0) >= 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        const uint8_t *plane = (const uint8_t *) bytes + offset;
        for (int p = 0; p < 3; p++) {
            int w = p ? width / 2 : width, h = p ? height / 2 : height;
            for (int y = 0; y < h; y++) memcpy(frame->data[p] + y * frame->linesize[p], plane + y * w, w);
            plane += w * h;
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        if (muxer.videoPts == 0) muxer.videoStart = now;
        frame->pts = FFMAX((now - muxer.videoStart) / (AV_TIME_BASE / VIDEO_TIME_BASE), muxer.videoPts);
        muxer.videoPts = frame->pts + 1;
        encode(muxer.video, muxer.videoStream, frame);
    }
    av_frame_free(&frame);
done:
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_syrerix_jni_NaxJni_nativePushMuxPcmData(JNIEnv *env, jobject thiz, jbyteArray data, jint offset, jint length) {
    pthread_mutex_lock(&lock);
    if (muxer.audio && muxer.headerWritten) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        const uint8_t *pcm = (const uint8_t *) bytes + offset;
        for (int i = 0; i + 1 < length; i += 2) {
            int16_t sample = (int16_t) (pcm[i] | pcm[i + 1] << 8);
            ((float *) muxer.audioFrame->data[0])[muxer.pendingSamples++] = sample / 32768.0f;
            if (muxer.pendingSamples == muxer.audio->frame_size) encodePendingAudio();
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_syrerix_jni_NaxJni_nativeCloseMuxer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (muxer.format && writeHeader()) {
        if (muxer.video) encode(muxer.video, muxer.videoStream, NULL);
        if (muxer.audio) {
            if (muxer.pendingSamples > 0) encodePendingAudio();
            encode(muxer.audio, muxer.audioStream, NULL);
        }
        av_write_trailer(muxer.format);
    }
    if (muxer.format) freeMuxer();
    pthread_mutex_unlock(&lock);
}

/* Copies every stream of path into path.remux.mp4, then puts that file in its place. */
static int remux(const char *path) {
    char temp[4096];
    AVFormatContext *in = NULL, *out = NULL;
    AVPacket *packet = av_packet_alloc();
    snprintf(temp, sizeof(temp), "%s.remux.mp4", path);
    int ret = avformat_open_input(&in, path, NULL, NULL);
    if (ret >= 0) ret = avformat_find_stream_info(in, NULL);
    if (ret >= 0) ret = avformat_alloc_output_context2(&out, NULL, "mp4", temp);
    for (unsigned i = 0; ret >= 0 && i < in->nb_streams; i++) {
        AVStream *stream = avformat_new_stream(out, NULL);
        ret = stream ? avcodec_parameters_copy(stream->codecpar, in->streams[i]->codecpar) : AVERROR(ENOMEM);
        if (ret >= 0) stream->codecpar->codec_tag = 0;
    }
    if (ret >= 0) ret = avio_open(&out->pb, temp, AVIO_FLAG_WRITE);
    if (ret >= 0) ret = avformat_write_header(out, NULL);
    while (ret >= 0 && av_read_frame(in, packet) >= 0) {
        av_packet_rescale_ts(packet, in->streams[packet->stream_index]->time_base, out->streams[packet->stream_index]->time_base);
        packet->pos = -1;
        ret = av_interleaved_write_frame(out, packet);
    }
    if (ret >= 0) ret = av_write_trailer(out);
    if (out && out->pb) avio_closep(&out->pb);
    avformat_free_context(out);
    avformat_close_input(&in);
    av_packet_free(&packet);
    if (ret >= 0 && rename(temp, path) != 0) ret = AVERROR(errno);
    if (ret < 0) remove(temp);
    return ret;
}

JNIEXPORT void JNICALL Java_com_syrerix_jni_NaxJni_nativeStartRemux(JNIEnv *env, jobject thiz, jstring fileName, jobject callback) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int ret = remux(path);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (callback == NULL) return;
    jclass type = (*env)->GetObjectClass(env, callback);
    if (ret >= 0) {
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type, "onRemuxFinish", "()V"));
    } else {
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, type, "onRemuxError", "(I)V"), ret);
    }
}
