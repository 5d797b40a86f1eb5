/* Stands in for the native AAC encoder library (libaac-encoder) behind com.garvelin.audio.AACEncoder: hands on to libavcodec's AAC encoder and writes ADTS frames. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>

/* One stream at a time, as the Java side holds no handle: init opens it, encode feeds it, uninit closes it. */
static AVCodecContext *ctx = NULL;
static AVFrame *frame = NULL;
static AVPacket *pkt = NULL;
static FILE *out = NULL;
static int filled = 0;          /* samples per channel already in frame */
static int64_t pts = 0;
static unsigned char carry[16]; /* bytes of a sample frame split across two encode calls */
static int carried = 0;

static const int adts_rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

static void write_adts(const AVPacket *p) {
  int rate = 0;
  while (rate < 12 && adts_rates[rate] != ctx->sample_rate)
    rate++;
  int channels = ctx->ch_layout.nb_channels;
  int len = p->size + 7;
  unsigned char h[7];
  h[0] = 0xFF;
  h[1] = 0xF1;                                    /* MPEG-4, layer 0, no CRC */
  h[2] = (1 << 6) | (rate << 2) | (channels >> 2); /* AAC LC */
  h[3] = ((channels & 3) << 6) | (len >> 11);
  h[4] = (len >> 3) & 0xFF;
  h[5] = ((len & 7) << 5) | 0x1F;
  h[6] = 0xFC;
  fwrite(h, 1, 7, out);
  fwrite(p->data, 1, p->size, out);
}

static void drain(void) {
  while (avcodec_receive_packet(ctx, pkt) == 0) {
    write_adts(pkt);
    av_packet_unref(pkt);
  }
}

static void send_frame(void) {
  frame->nb_samples = filled;
  frame->pts = pts;
  pts += filled;
  avcodec_send_frame(ctx, frame);
  drain();
  filled = 0;
}

/* One interleaved little-endian 16-bit sample frame into the planar float frame. */
static void put_sample(const unsigned char *b) {
  int channels = ctx->ch_layout.nb_channels;
  if (filled == 0)
    av_frame_make_writable(frame);
  for (int c = 0; c < channels; c++) {
    short s = (short) (b[2 * c] | (b[2 * c + 1] << 8));
    ((float *) frame->data[c])[filled] = s / 32768.0f;
  }
  if (++filled == ctx->frame_size)
    send_frame();
}

JNIEXPORT void JNICALL Java_com_garvelin_audio_AACEncoder_init(JNIEnv *env, jobject self, jint bitrate, jint channels,
    jint samplerate, jint bitsPerSample, jstring outfile) {
  const char *path = (*env)->GetStringUTFChars(env, outfile, NULL);
  out = fopen(path, "wb");
  (*env)->ReleaseStringUTFChars(env, outfile, path);
  if (out == NULL) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Cannot create AAC file");
    return;
  }
  av_log_set_level(AV_LOG_ERROR); /* the encoder's statistics line is not wanted on stderr */
  const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
  ctx = avcodec_alloc_context3(codec);
  ctx->bit_rate = bitrate;
  ctx->sample_rate = samplerate;
  ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
  av_channel_layout_default(&ctx->ch_layout, channels);
  ctx->time_base = (AVRational) { 1, samplerate };
  if (avcodec_open2(ctx, codec, NULL) < 0) {
    avcodec_free_context(&ctx);
    fclose(out);
    out = NULL;
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Cannot open AAC encoder");
    return;
  }
  frame = av_frame_alloc();
  frame->format = AV_SAMPLE_FMT_FLTP;
  frame->nb_samples = ctx->frame_size;
  av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
  av_frame_get_buffer(frame, 0);
  pkt = av_packet_alloc();
  filled = 0;
  pts = 0;
  carried = 0;
}

JNIEXPORT void JNICALL Java_com_garvelin_audio_AACEncoder_encode(JNIEnv *env, jobject self, jbyteArray inputArray) {
  if (ctx == NULL)
    return;
  int frameBytes = 2 * ctx->ch_layout.nb_channels;
  jsize len = (*env)->GetArrayLength(env, inputArray);
  jbyte *bytes = (*env)->GetByteArrayElements(env, inputArray, NULL);
  const unsigned char *b = (const unsigned char *) bytes;
  int i = 0;
  while (carried > 0 && carried < frameBytes && i < len)
    carry[carried++] = b[i++];
  if (carried == frameBytes) {
    put_sample(carry);
    carried = 0;
  }
  for (; i + frameBytes <= len; i += frameBytes)
    put_sample(b + i);
  while (i < len)
    carry[carried++] = b[i++];
  (*env)->ReleaseByteArrayElements(env, inputArray, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_garvelin_audio_AACEncoder_uninit(JNIEnv *env, jobject self) {
  if (ctx == NULL)
    return;
  if (filled > 0)
    send_frame();
  avcodec_send_frame(ctx, NULL);
  drain();
  fclose(out);
  out = NULL;
  av_packet_free(&pkt);
  av_frame_free(&frame);
  avcodec_free_context(&ctx);
}
