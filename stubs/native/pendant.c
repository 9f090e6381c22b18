/*
 * Stand-in for libpendant.so (com.pelvono.plasma.PendantJNI), the device library for the neoVI
 * MIC pendant: its push button and buzzer. There is no pendant here: whether one is
 * plugged in and whether its button is held are read, at every call, from the device state file
 * $ICSNEO_STATE (see icsneo.c) as the last lines `pendant=0|1` and `pendant_button=0|1`
 * (both 0 when absent). Buzzer changes are appended to $ICSNEO_LOG, if set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int state(const char *key)
{
	const char *path = getenv("ICSNEO_STATE");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[256];
	int value = 0;
	size_t n = strlen(key);
	while (f && fgets(line, sizeof line, f))
		if (!strncmp(line, key, n) && line[n] == '=') value = atoi(line + n + 1);
	if (f) fclose(f);
	return value;
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_PendantJNI_openPendant(JNIEnv *env, jclass cls)
{
	return state("pendant") != 0;
}

/* 1 while the button is held, 0 when released, -1 when the pendant is gone. */
JNIEXPORT jint JNICALL Java_com_pelvono_plasma_PendantJNI_getButtonState(JNIEnv *env, jclass cls)
{
	return state("pendant") ? state("pendant_button") != 0 : -1;
}

JNIEXPORT void JNICALL Java_com_pelvono_plasma_PendantJNI_setBuzzer(JNIEnv *env, jclass cls, jboolean buzz)
{
	const char *path = getenv("ICSNEO_LOG");
	FILE *f = path ? fopen(path, "a") : NULL;
	if (!f) return;
	time_t now = time(NULL);
	char stamp[32];
	strftime(stamp, sizeof stamp, "%F %T", localtime(&now));
	fprintf(f, "%s pendant setBuzzer %d\n", stamp, buzz);
	fclose(f);
}

JNIEXPORT void JNICALL Java_com_pelvono_plasma_PendantJNI_closePendant(JNIEnv *env, jclass cls) { }
