/* Stands in for the spoledge AAC decoder's native library (libaacdecoder) behind com.spoledge.aacdecoder.Decoder: hands ADTS AAC to libavcodec and returns interleaved 16-bit PCM. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>

/* Decoding state of one Decoder, kept behind the long handle the Java side holds. */
typedef struct {
  AVCodecParserContext *parser;
  AVCodecContext *ctx;
  AVPacket *pkt;
  AVFrame *frame;
  unsigned char *in;  /* compressed bytes not yet parsed */
  int inLen, inPos;
  int ended;          /* the reader has no more bytes */
  int flushed;        /* parser and decoder have been drained */
  short *pcm;         /* decoded interleaved samples not yet handed out */
  int pcmLen, pcmPos;
} State;

JNIEXPORT jlong JNICALL Java_com_spoledge_aacdecoder_Decoder_nativeOpen(JNIEnv *env, jclass cls) {
  State *s = calloc(1, sizeof(State));
  const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_AAC);
  s->parser = av_parser_init(AV_CODEC_ID_AAC);
  s->ctx = avcodec_alloc_context3(codec);
  avcodec_open2(s->ctx, codec, NULL);
  s->pkt = av_packet_alloc();
  s->frame = av_frame_alloc();
  return (jlong) (intptr_t) s;
}

/* Append the next bytes from the reader; zero length marks the end of the stream. */
JNIEXPORT void JNICALL Java_com_spoledge_aacdecoder_Decoder_nativeInput(JNIEnv *env, jclass cls, jlong handle,
    jbyteArray data, jint len) {
  State *s = (State *) (intptr_t) handle;
  if (len <= 0) {
    s->ended = 1;
    return;
  }
  int left = s->inLen - s->inPos;
  unsigned char *in = malloc(left + len + AV_INPUT_BUFFER_PADDING_SIZE);
  if (left > 0)
    memcpy(in, s->in + s->inPos, left);
  (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) in + left);
  memset(in + left + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
  free(s->in);
  s->in = in;
  s->inLen = left + len;
  s->inPos = 0;
}

/* Move every frame the decoder has ready into the PCM store, as interleaved 16-bit samples. */
static void take_frames(State *s) {
  while (avcodec_receive_frame(s->ctx, s->frame) == 0) {
    int channels = s->frame->ch_layout.nb_channels;
    int n = s->frame->nb_samples;
    int planar = av_sample_fmt_is_planar(s->frame->format);
    int fmt = av_get_packed_sample_fmt(s->frame->format);
    short *pcm = malloc(sizeof(short) * (s->pcmLen - s->pcmPos + n * channels + 1));
    int len = s->pcmLen - s->pcmPos;
    if (len > 0)
      memcpy(pcm, s->pcm + s->pcmPos, sizeof(short) * len);
    for (int i = 0; i < n; i++) {
      for (int c = 0; c < channels; c++) {
        int plane = planar ? c : 0;
        int idx = planar ? i : i * channels + c;
        int v;
        if (fmt == AV_SAMPLE_FMT_FLT) {
          float f = ((float *) s->frame->extended_data[plane])[idx] * 32768.0f;
          v = f > 32767.0f ? 32767 : f < -32768.0f ? -32768 : (int) f;
        } else {
          v = ((short *) s->frame->extended_data[plane])[idx];
        }
        pcm[len++] = (short) v;
      }
    }
    free(s->pcm);
    s->pcm = pcm;
    s->pcmLen = len;
    s->pcmPos = 0;
    av_frame_unref(s->frame);
  }
}

/*
 * Copy up to max decoded samples into out at off, decoding as needed. Returns the number copied,
 * -1 when more input is needed first, or -2 at the end of the stream. info gets sample rate and
 * channels once known.
 */
JNIEXPORT jint JNICALL Java_com_spoledge_aacdecoder_Decoder_nativeRead(JNIEnv *env, jclass cls, jlong handle,
    jshortArray out, jint off, jint max, jintArray info) {
  State *s = (State *) (intptr_t) handle;
  while (s->pcmPos >= s->pcmLen) {
    if (s->inPos < s->inLen || (s->ended && !s->flushed)) {
      uint8_t *data = NULL;
      int size = 0;
      int eof = s->inPos >= s->inLen;
      int used = av_parser_parse2(s->parser, s->ctx, &data, &size,
          eof ? NULL : s->in + s->inPos, eof ? 0 : s->inLen - s->inPos, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
      s->inPos += used;
      if (size > 0) {
        s->pkt->data = data;
        s->pkt->size = size;
        avcodec_send_packet(s->ctx, s->pkt);
        take_frames(s);
      } else if (eof) {
        avcodec_send_packet(s->ctx, NULL);
        take_frames(s);
        s->flushed = 1;
      }
    } else {
      return s->ended ? -2 : -1;
    }
  }
  jint values[2] = { s->ctx->sample_rate, s->ctx->ch_layout.nb_channels };
  (*env)->SetIntArrayRegion(env, info, 0, 2, values);
  int n = s->pcmLen - s->pcmPos;
  if (n > max)
    n = max;
  if (n > 0)
    (*env)->SetShortArrayRegion(env, out, off, n, s->pcm + s->pcmPos);
  s->pcmPos += n;
  return n;
}

JNIEXPORT void JNICALL Java_com_spoledge_aacdecoder_Decoder_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
  State *s = (State *) (intptr_t) handle;
  av_parser_close(s->parser);
  avcodec_free_context(&s->ctx);
  av_packet_free(&s->pkt);
  av_frame_free(&s->frame);
  free(s->in);
  free(s->pcm);
  free(s);
}
