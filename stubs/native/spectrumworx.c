/* Stands in for the SpectrumWorx audio library (libspectrumworx) behind com.garvelin.audio.SpectrumWorx: applies the gain and mixes the background buffer into 16-bit PCM; no voice-filter DSP. */
#include <jni.h>
#include <stdlib.h>

/* Frames per processBuffer call, the block size the Java side reads the WAV in. */
#define BUFFER_FRAMES 2048

typedef struct {
  float gain;
  int blend; /* background music level, in percent */
} Settings;

static jfieldID pointer_field(JNIEnv *env, jobject self) {
  return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "pointer", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT jlong JNICALL Java_com_garvelin_audio_SpectrumWorx_setup(JNIEnv *env, jobject self, jint sampleRate,
    jint filter, jfloat gain, jint blend) {
  Settings *settings = malloc(sizeof(Settings));
  settings->gain = gain;
  settings->blend = blend;
  jobject pointer = (*env)->NewDirectByteBuffer(env, settings, sizeof(Settings));
  (*env)->SetObjectField(env, self, pointer_field(env, self), pointer);
  return BUFFER_FRAMES;
}

JNIEXPORT void JNICALL Java_com_garvelin_audio_SpectrumWorx_process(JNIEnv *env, jobject self, jint frames,
    jbyteArray audioBuffer, jbyteArray blendBuffer) {
  jobject pointer = (*env)->GetObjectField(env, self, pointer_field(env, self));
  Settings *settings = (*env)->GetDirectBufferAddress(env, pointer);
  jsize audioLen = (*env)->GetArrayLength(env, audioBuffer);
  jsize blendLen = (*env)->GetArrayLength(env, blendBuffer);
  jbyte *audio = (*env)->GetByteArrayElements(env, audioBuffer, NULL);
  jbyte *music = blendLen > 0 ? (*env)->GetByteArrayElements(env, blendBuffer, NULL) : NULL;
  for (int i = 0; i < frames && 2 * i + 1 < audioLen; i++) {
    unsigned char *a = (unsigned char *) audio + 2 * i;
    float v = (short) (a[0] | (a[1] << 8)) * settings->gain;
    if (2 * i + 1 < blendLen) {
      unsigned char *m = (unsigned char *) music + 2 * i;
      v += (short) (m[0] | (m[1] << 8)) * settings->blend / 100.0f;
    }
    int s = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (int) v;
    a[0] = s & 0xFF;
    a[1] = (s >> 8) & 0xFF;
  }
  if (music != NULL)
    (*env)->ReleaseByteArrayElements(env, blendBuffer, music, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, audioBuffer, audio, 0);
}

JNIEXPORT void JNICALL Java_com_garvelin_audio_SpectrumWorx_dispose(JNIEnv *env, jobject self) {
  jfieldID field = pointer_field(env, self);
  jobject pointer = (*env)->GetObjectField(env, self, field);
  free((*env)->GetDirectBufferAddress(env, pointer));
  (*env)->SetObjectField(env, self, field, NULL);
}
