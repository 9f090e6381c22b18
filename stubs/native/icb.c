/*
 * Stand-in for libicb.so (com.pelvono.icb.libicb), the device's compressor for the ICB upload
 * format. No package implements that format, so this is a plain stand-in: it does not compress.
 * A session (a number from 1 up) owns a direct input buffer of INPUT_RECORDS 32-byte records;
 * processRecords(session, n) appends the first n records of that buffer to the output file
 * unchanged, so an .icb file made here is the raw records in the order given. compressFinish
 * closes the file; the filter, timestamp, verbosity and callback settings change nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define SESSIONS 64
#define RECORD_SIZE 32
#define INPUT_RECORDS 2048

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct session {
	FILE *out;
	void *input;
	jobject buffer;
} sessions[SESSIONS];

static struct session *get(jint id)
{
	return id > 0 && id <= SESSIONS && sessions[id - 1].input ? &sessions[id - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_pelvono_icb_libicb_compressNew(JNIEnv *env, jclass cls, jstring path, jint memoryLimit,
		jint threads, jint timeResolution, jint priority, jboolean filter)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *out = fopen(name, "wb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (!out) return 0;
	pthread_mutex_lock(&mu);
	int id = 0;
	while (id < SESSIONS && sessions[id].input) id++;
	if (id < SESSIONS) {
		sessions[id].out = out;
		sessions[id].input = calloc(INPUT_RECORDS, RECORD_SIZE);
		sessions[id].buffer = (*env)->NewGlobalRef(env,
			(*env)->NewDirectByteBuffer(env, sessions[id].input, INPUT_RECORDS * RECORD_SIZE));
	} else {
		fclose(out);
	}
	pthread_mutex_unlock(&mu);
	return id < SESSIONS ? id + 1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_pelvono_icb_libicb_getVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in (raw records)");
}

JNIEXPORT jint JNICALL Java_com_pelvono_icb_libicb_getInputBufferSize(JNIEnv *env, jclass cls)
{
	return INPUT_RECORDS;
}

JNIEXPORT jobject JNICALL Java_com_pelvono_icb_libicb_getInputBuffer(JNIEnv *env, jclass cls, jint id)
{
	struct session *s = get(id);
	return s ? (*env)->NewLocalRef(env, s->buffer) : NULL;
}

JNIEXPORT void JNICALL Java_com_pelvono_icb_libicb_processRecords(JNIEnv *env, jclass cls, jint id, jint records)
{
	struct session *s = get(id);
	if (s && s->out && records > 0) fwrite(s->input, RECORD_SIZE, records < INPUT_RECORDS ? records : INPUT_RECORDS, s->out);
}

JNIEXPORT jint JNICALL Java_com_pelvono_icb_libicb_compressFinish(JNIEnv *env, jclass cls, jint id)
{
	struct session *s = get(id);
	if (!s || !s->out) return 0;
	int ok = fclose(s->out) == 0;
	s->out = NULL;
	return ok;
}

JNIEXPORT void JNICALL Java_com_pelvono_icb_libicb_deallocate(JNIEnv *env, jclass cls, jint id)
{
	struct session *s = get(id);
	if (!s) return;
	if (s->out) fclose(s->out);
	(*env)->DeleteGlobalRef(env, s->buffer);
	free(s->input);
	pthread_mutex_lock(&mu);
	s->out = NULL;
	s->input = NULL;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_pelvono_icb_libicb_setVerboseLevel(JNIEnv *env, jclass cls, jint level) { }
JNIEXPORT void JNICALL Java_com_pelvono_icb_libicb_setFBlockFilter(JNIEnv *env, jclass cls, jint id, jint enable) { }
JNIEXPORT jint JNICALL Java_com_pelvono_icb_libicb_addTimestampOverride(JNIEnv *env, jclass cls, jint id, jbyte type, jint offset)
{
	return get(id) ? 1 : 0;
}
