/*
 * Stand-in for the device's liblz4.so JNI wrapper (com.pelvono.lz4.liblz4), which compresses
 * upload segments. It writes real LZ4 frames through Debian's liblz4 (lz4frame.h): initialize
 * opens the output file and begins a frame at the given compression level (0 fast, 9 and up HC),
 * streamVSA compresses the bytes it gets (32-byte VSA records, all of them kept; its index and
 * mask arguments select nothing here), close ends the frame. A session is
 * a number from 1 up.
 */
#include <jni.h>
#include <lz4frame.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define SESSIONS 64

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct session {
	FILE *out;
	LZ4F_cctx *context;
	LZ4F_preferences_t preferences;
} sessions[SESSIONS];

static struct session *get(jint id)
{
	return id > 0 && id <= SESSIONS && sessions[id - 1].out ? &sessions[id - 1] : NULL;
}

/* Writes n bytes of out unless n is an LZ4F error code. */
static int write_out(struct session *s, const void *out, size_t n)
{
	return !LZ4F_isError(n) && fwrite(out, 1, n, s->out) == n;
}

JNIEXPORT jint JNICALL Java_com_pelvono_lz4_liblz4_initialize(JNIEnv *env, jclass cls, jstring path, jint level)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&mu);
	int id = 0;
	while (id < SESSIONS && sessions[id].out) id++;
	struct session *s = id < SESSIONS ? &sessions[id] : NULL;
	if (s && (s->out = fopen(name, "wb"))) {
		LZ4F_preferences_t preferences = LZ4F_INIT_PREFERENCES;
		preferences.compressionLevel = level;
		s->preferences = preferences;
		char header[LZ4F_HEADER_SIZE_MAX];
		if (LZ4F_isError(LZ4F_createCompressionContext(&s->context, LZ4F_VERSION))
				|| !write_out(s, header, LZ4F_compressBegin(s->context, header, sizeof header, &s->preferences))) {
			LZ4F_freeCompressionContext(s->context);
			fclose(s->out);
			s->out = NULL;
		}
	}
	int result = s && s->out ? id + 1 : 0;
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return result;
}

static jboolean stream(JNIEnv *env, jint id, jbyteArray buffer, jint size)
{
	struct session *s = get(id);
	if (!s || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return JNI_FALSE;
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	size_t bound = LZ4F_compressBound(size, &s->preferences);
	void *out = malloc(bound);
	int ok = write_out(s, out, LZ4F_compressUpdate(s->context, out, bound, data, size, NULL));
	free(out);
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_lz4_liblz4_streamVSA(JNIEnv *env, jclass cls, jint id, jbyteArray buffer, jint size, jint index, jshort mask)
{
	return stream(env, id, buffer, size);
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_lz4_liblz4_close(JNIEnv *env, jclass cls, jint id)
{
	struct session *s = get(id);
	if (!s) return JNI_FALSE;
	size_t bound = LZ4F_compressBound(0, &s->preferences);
	void *out = malloc(bound);
	int ok = write_out(s, out, LZ4F_compressEnd(s->context, out, bound, NULL));
	free(out);
	LZ4F_freeCompressionContext(s->context);
	ok = fclose(s->out) == 0 && ok;
	pthread_mutex_lock(&mu);
	s->out = NULL;
	pthread_mutex_unlock(&mu);
	return ok;
}
