/*
 * Stand-in for libmmio_sd.so, the device library behind com.pelvono.plasma.SDJNI that reads and
 * writes the logger's SD card directly. Here the card is an image file named by $MMIO_SD_IMAGE:
 * raw 512-byte sectors from the start of the file, the whole file being the data area (sector
 * offset 0, one VSA area). The card is "connected" while it is open, i.e. between open and the
 * last close; without the variable or the file, open fails as with no card. read and write take
 * a sector and a length in bytes, as the Java side passes them.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int fd = -1, opened;

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_SDJNI_open(JNIEnv *env, jclass cls, jint device, jlongArray status)
{
	const char *path = getenv("MMIO_SD_IMAGE");
	struct stat sb;
	pthread_mutex_lock(&mu);
	if (fd < 0 && path) fd = open(path, O_RDWR);
	int ok = fd >= 0 && fstat(fd, &sb) == 0;
	if (ok) {
		jlong values[3] = { 1, sb.st_size, 0 }; /* VSA areas, data bytes, first sector */
		(*env)->SetLongArrayRegion(env, status, 0, 3, values);
		opened++;
	}
	pthread_mutex_unlock(&mu);
	return ok;
}

JNIEXPORT void JNICALL Java_com_pelvono_plasma_SDJNI_close(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (opened > 0 && --opened == 0) {
		close(fd);
		fd = -1;
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_SDJNI_read(JNIEnv *env, jclass cls, jlong sector, jbyteArray buffer, jint offset, jint length)
{
	if (offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, buffer)) return JNI_FALSE;
	jbyte *data = malloc(length ? length : 1);
	int ok = fd >= 0 && pread(fd, data, length, sector * 512) == length;
	if (ok) (*env)->SetByteArrayRegion(env, buffer, offset, length, data);
	free(data);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_SDJNI_readForCompression(JNIEnv *env, jclass cls, jlong sector, jbyteArray buffer, jint offset, jint length)
{
	return Java_com_pelvono_plasma_SDJNI_read(env, cls, sector, buffer, offset, length);
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_SDJNI_write(JNIEnv *env, jclass cls, jlong sector, jbyteArray buffer, jint offset, jint length)
{
	if (offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, buffer)) return JNI_FALSE;
	jbyte *data = malloc(length ? length : 1);
	(*env)->GetByteArrayRegion(env, buffer, offset, length, data);
	int ok = fd >= 0 && pwrite(fd, data, length, sector * 512) == length;
	free(data);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_pelvono_plasma_SDJNI_cardIsConnected(JNIEnv *env, jclass cls)
{
	return fd >= 0;
}

/* The card is never pulled here, so it has never been reconnected. */
JNIEXPORT jint JNICALL Java_com_pelvono_plasma_SDJNI_getReconnectCount(JNIEnv *env, jclass cls)
{
	return 0;
}
