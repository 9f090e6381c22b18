/*
 * Stand-in for libicsneo.so, the vendor library through which the app reaches the logger (a VNET
 * behind the local neoVI server) via com.pelvono.libicsneo. There is no logger here: this library
 * answers as a connected one would, from a device state it keeps itself. That state starts as
 * "present, ready, no script" and is fed from the text file named by $ICSNEO_STATE: key=value
 * lines ('#' comments), read again whenever the file changes; only lines that were not in the
 * file at the previous read are applied, so lines can be appended or the file rewritten.
 *   present=0|1            device found and answering (0: opens fail, calls fail with error 75)
 *   serial=N  last_error=N  device_type=N  rtc_valid=0|1  script_state=N (PrepareScriptLoad)
 *   script_running=0|1  coremini_version=N  storage_size=N (bytes)  current_sector=N
 *   buffer_size=N  capture_count=N  voltage=N (mV)  temperature=N (0.1 C)   (named status tokens, below)
 *   script_loaded=0|1      (otherwise: whether the card image starts with the coremini 07 09)
 *   token.I=N              any of the 66 ScriptGetScriptStatusEx tokens
 *   appsig.I=X  wivisig.I=X  buzzer=X    script application signals, WiVI signals, buzzer
 *   comm=version,sleepRequest,timeoutMinutes                       RequestWiVIInfo record
 *   capture.I=block flags preTrigger count:index:flags ...         capture info I (0-15):
 *                          the upload stage, then the upload stack; empty value removes it
 *   log=TEXT               one more line for GetLogDataStream
 *   chip.ID=name,major.minor   vnet.I=fire|fire2|flex   board_rev=M.m  bootloader=M.m  firmware=M.m
 *   readbin_sector=N       card sector ScriptLoadReadBin writes to (default 256)
 * Numbers may be hex (0x...). Script start/stop/load/clear change the state here; ScriptLoad,
 * ScriptLoadReadBin and ScriptClear write the logger card image $MMIO_SD_IMAGE (see mmio_sd.c).
 * What the app sends to the device (signals, frames, clears, script control) is appended to the
 * file named by $ICSNEO_LOG, if set.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define TOKENS 66
#define SIGNALS 256
#define CAPTURES 16
#define CHIPS 32
#define LOGS 256

/* Status tokens. CoreMiniStatus reads 0 (ready), 2 (uptime s), 4/5 (uptime ms, high/low word),
 * 6 (resets), 8 (voltage), 15 (error flags) and 64 (temperature); the others are defined here and
 * CoreMiniManager.applyConfig reads the same indexes. */
#define TOKEN_READY 0
#define TOKEN_UPTIME 2
#define TOKEN_UPTIME_MS_HIGH 4
#define TOKEN_UPTIME_MS_LOW 5
#define TOKEN_VOLTAGE 8
#define TOKEN_SCRIPT_RUNNING 9
#define TOKEN_SCRIPT_LOADED 10
#define TOKEN_COREMINI_VERSION 11
#define TOKEN_STORAGE_SIZE 12
#define TOKEN_CURRENT_SECTOR 13
#define TOKEN_BUFFER_SIZE 14
#define TOKEN_CAPTURE_COUNT 16
#define TOKEN_TEMPERATURE 64

#define ERROR_NO_RESPONSE 75
#define ERROR_NO_CARD 214
#define ERROR_CARD_WRITE 216
#define ERROR_SCRIPT_START 218
#define ERROR_SIGNAL_INDEX 225
#define ERROR_NO_SCRIPT 226

struct capture {
	int used, block, flags, preTrigger;
	int entry[9][3]; /* upload stage, then up to 8 stack entries: sampleCount, sampleIndex, flags */
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
	int present, serial, last_error, device_type, rtc_valid, script_state, netcom, handles, readbin;
	int tokens[TOKENS];
	char token_set[TOKENS];
	double appsig[SIGNALS], wivisig[SIGNALS], buzzer;
	int comm[3];
	struct capture capture[CAPTURES];
	struct { int id; char name[64], version[32]; } chip[CHIPS];
	int chips;
	char vnet[8][8];
	int board[2], boot[2], app[2];
	time_t rtc_offset;
	char *log[LOGS];
	int log_head, log_count;
} st;
static struct timespec started;
static char *previous; /* state file at the last read, with '\n' at both ends */
static struct stat previous_stat;

__attribute__((constructor)) static void init(void)
{
	st.present = st.rtc_valid = 1;
	st.readbin = 256;
	st.tokens[TOKEN_READY] = 1;
	st.tokens[TOKEN_VOLTAGE] = st.tokens[TOKEN_TEMPERATURE] = -1; /* no reading until fed */
	clock_gettime(CLOCK_MONOTONIC, &started);
}

static void devlog(const char *format, ...)
{
	const char *path = getenv("ICSNEO_LOG");
	FILE *f = path ? fopen(path, "a") : NULL;
	if (!f) return;
	time_t now = time(NULL);
	char stamp[32];
	strftime(stamp, sizeof stamp, "%F %T", localtime(&now));
	fprintf(f, "%s icsneo ", stamp);
	va_list args;
	va_start(args, format);
	vfprintf(f, format, args);
	va_end(args);
	fputc('\n', f);
	fclose(f);
}

static int number(const char *s) { return (int)strtoll(s, NULL, 0); }

static void set_token(int index, int value)
{
	if (index < 0 || index >= TOKENS) return;
	st.tokens[index] = value;
	st.token_set[index] = 1;
}

static void apply(char *key, char *value)
{
	static const char *named[] = { "script_running", "script_loaded", "coremini_version", "storage_size",
		"current_sector", "buffer_size", "capture_count", "voltage", "temperature" };
	static const int named_token[] = { TOKEN_SCRIPT_RUNNING, TOKEN_SCRIPT_LOADED, TOKEN_COREMINI_VERSION,
		TOKEN_STORAGE_SIZE, TOKEN_CURRENT_SECTOR, TOKEN_BUFFER_SIZE, TOKEN_CAPTURE_COUNT, TOKEN_VOLTAGE, TOKEN_TEMPERATURE };
	for (int i = 0; i < 9; i++)
		if (!strcmp(key, named[i])) { set_token(named_token[i], number(value)); return; }
	int i = 0;
	if (!strcmp(key, "present")) st.present = number(value);
	else if (!strcmp(key, "serial")) st.serial = number(value);
	else if (!strcmp(key, "last_error")) st.last_error = number(value);
	else if (!strcmp(key, "device_type")) st.device_type = number(value);
	else if (!strcmp(key, "rtc_valid")) st.rtc_valid = number(value);
	else if (!strcmp(key, "script_state")) st.script_state = number(value);
	else if (!strcmp(key, "readbin_sector")) st.readbin = number(value);
	else if (!strcmp(key, "buzzer")) st.buzzer = strtod(value, NULL);
	else if (!strcmp(key, "board_rev")) sscanf(value, "%d.%d", &st.board[0], &st.board[1]);
	else if (!strcmp(key, "bootloader")) sscanf(value, "%d.%d", &st.boot[0], &st.boot[1]);
	else if (!strcmp(key, "firmware")) sscanf(value, "%d.%d", &st.app[0], &st.app[1]);
	else if (!strcmp(key, "comm")) sscanf(value, "%i,%i,%i", &st.comm[0], &st.comm[1], &st.comm[2]);
	else if (sscanf(key, "token.%d", &i) == 1) set_token(i, number(value));
	else if (sscanf(key, "appsig.%d", &i) == 1 && i >= 0 && i < SIGNALS) st.appsig[i] = strtod(value, NULL);
	else if (sscanf(key, "wivisig.%d", &i) == 1 && i >= 0 && i < SIGNALS) st.wivisig[i] = strtod(value, NULL);
	else if (sscanf(key, "vnet.%d", &i) == 1 && i >= 0 && i < 8) snprintf(st.vnet[i], sizeof st.vnet[i], "%s", value);
	else if (!strcmp(key, "log") && st.log_count < LOGS) {
		st.log[(st.log_head + st.log_count++) % LOGS] = strdup(value);
	} else if (sscanf(key, "capture.%d", &i) == 1 && i >= 0 && i < CAPTURES) {
		struct capture *c = &st.capture[i];
		int n = 0, at = 0;
		memset(c, 0, sizeof *c);
		c->used = sscanf(value, "%i %i %i%n", &c->block, &c->flags, &c->preTrigger, &at) == 3;
		for (char *p = value + at; c->used && n < 9; n++, p += at)
			if (sscanf(p, " %i:%i:%i%n", &c->entry[n][0], &c->entry[n][1], &c->entry[n][2], &at) != 3) break;
	} else if (sscanf(key, "chip.%d", &i) == 1) {
		int k = 0;
		while (k < st.chips && st.chip[k].id != i) k++;
		if (k == CHIPS) return;
		if (k == st.chips) st.chips++;
		st.chip[k].id = i;
		char *comma = strchr(value, ',');
		if (comma) *comma = 0;
		snprintf(st.chip[k].name, sizeof st.chip[k].name, "%s", value);
		snprintf(st.chip[k].version, sizeof st.chip[k].version, "%s", comma ? comma + 1 : "");
	}
}

/* Applies the lines of $ICSNEO_STATE that are new since the previous read. */
static void refresh(void)
{
	const char *path = getenv("ICSNEO_STATE");
	struct stat sb;
	if (!path || stat(path, &sb) != 0) return;
	if (previous && sb.st_ino == previous_stat.st_ino && sb.st_size == previous_stat.st_size
			&& sb.st_mtim.tv_sec == previous_stat.st_mtim.tv_sec && sb.st_mtim.tv_nsec == previous_stat.st_mtim.tv_nsec)
		return;
	FILE *f = fopen(path, "r");
	if (!f) return;
	char *text = malloc(sb.st_size + 3);
	size_t n = fread(text + 1, 1, sb.st_size, f);
	fclose(f);
	text[0] = '\n';
	text[n + 1] = '\n';
	text[n + 2] = 0;
	for (char *line = text + 1, *end; *line; line = end + 1) {
		end = strchr(line, '\n');
		char *framed = strndup(line - 1, end - line + 2); /* "\nline\n" */
		int seen = previous && strstr(previous, framed);
		free(framed);
		char *entry = strndup(line, end - line), *eq = strchr(entry, '=');
		if (*entry && entry[strlen(entry) - 1] == '\r') entry[strlen(entry) - 1] = 0;
		if (!seen && *entry != '#' && eq) {
			*eq = 0;
			apply(entry, eq + 1);
		}
		free(entry);
	}
	free(previous);
	previous = text;
	previous_stat = sb;
}

/* Every native runs between begin() and done(); begin answers whether the device is present. */
static int begin(void)
{
	pthread_mutex_lock(&mu);
	refresh();
	if (!st.present) st.last_error = ERROR_NO_RESPONSE;
	return st.present;
}

static void done(void) { pthread_mutex_unlock(&mu); }
static int end(int result) { done(); return result; }

static void put16(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, int v) { put16(p, v); put16(p + 2, v >> 16); }

static jobject wrap(JNIEnv *env, const void *data, int length)
{
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, bytes, 0, length, data);
	jclass buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jmethodID wrapper = (*env)->GetStaticMethodID(env, buffer, "wrap", "([B)Ljava/nio/ByteBuffer;");
	return (*env)->CallStaticObjectMethod(env, buffer, wrapper, bytes);
}

/* Sets the fields of a com.pelvono struct object through its own fromNative(ByteBuffer). */
static void from_native(JNIEnv *env, jobject object, const void *data, int length)
{
	jclass type = (*env)->GetObjectClass(env, object);
	jmethodID reader = (*env)->GetMethodID(env, type, "fromNative", "(Ljava/nio/ByteBuffer;)V");
	(*env)->CallVoidMethod(env, object, reader, wrap(env, data, length));
}

static jobject new_struct(JNIEnv *env, const char *name, const void *data, int length)
{
	jclass type = (*env)->FindClass(env, name);
	jmethodID constructor = (*env)->GetMethodID(env, type, "<init>", "(Ljava/nio/ByteBuffer;)V");
	return (*env)->NewObject(env, type, constructor, wrap(env, data, length));
}

static void call_put(JNIEnv *env, jobject map, const char *key, const char *value)
{
	jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put",
		"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	(*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

/* Writes to the logger card image at a 512-byte sector, padded to whole sectors. */
static int card_write(long sector, const void *data, long length)
{
	const char *path = getenv("MMIO_SD_IMAGE");
	int fd = path ? open(path, O_WRONLY) : -1;
	if (fd < 0) { st.last_error = ERROR_NO_CARD; return 0; }
	long padded = (length + 511) / 512 * 512;
	char *block = calloc(1, padded ? padded : 1);
	memcpy(block, data, length);
	int ok = pwrite(fd, block, padded, sector * 512) == padded;
	free(block);
	close(fd);
	if (!ok) st.last_error = ERROR_CARD_WRITE;
	return ok;
}

/* A script is loaded when the card starts with the coremini signature 07 09 (or as the state says). */
static int script_loaded(void)
{
	const char *path = getenv("MMIO_SD_IMAGE");
	unsigned char magic[2] = { 0 };
	if (st.token_set[TOKEN_SCRIPT_LOADED]) return st.tokens[TOKEN_SCRIPT_LOADED];
	int fd = path ? open(path, O_RDONLY) : -1;
	if (fd >= 0) {
		if (pread(fd, magic, 2, 0) != 2) magic[0] = 0;
		close(fd);
	}
	return magic[0] == 0x07 && magic[1] == 0x09;
}

static int script_load(JNIEnv *env, jbyteArray data, jint size, long sector)
{
	jsize length = (*env)->GetArrayLength(env, data);
	if (size < 0 || size > length) size = length;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int ok = card_write(sector, bytes, size);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return ok;
}

static jobjectArray find_devices(JNIEnv *env)
{
	jclass type = (*env)->FindClass(env, "com/pelvono/NeoDevice");
	jobjectArray devices = (*env)->NewObjectArray(env, begin() ? 1 : 0, type, NULL);
	if (st.present) {
		unsigned char record[20] = { 0 };
		put32(record, st.device_type);
		put32(record + 4, 1); /* Handle */
		(*env)->SetObjectArrayElement(env, devices, 0, new_struct(env, "com/pelvono/NeoDevice", record, 20));
	}
	done();
	return devices;
}

static jint open_device(void)
{
	return begin() ? end(++st.handles) : end(0);
}

#define ICSNEO(type, name, ...) JNIEXPORT type JNICALL Java_com_pelvono_libicsneo_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

ICSNEO(void, InitializeAPI) { begin(); done(); }

ICSNEO(jobject, allocateMessageBuffer, jint count)
{
	static int pointers;
	void *memory = calloc(count, 64);
	jclass type = (*env)->FindClass(env, "com/pelvono/icsSpyMessageBuffer");
	jmethodID constructor = (*env)->GetMethodID(env, type, "<init>", "(Ljava/nio/ByteBuffer;II)V");
	jobject direct = (*env)->NewDirectByteBuffer(env, memory, (jlong)count * 64);
	return (*env)->NewObject(env, type, constructor, direct, count, __atomic_add_fetch(&pointers, 1, __ATOMIC_SEQ_CST));
}

ICSNEO(void, freeMessageBuffer, jobject messages)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, messages), "nativeMemory", "Ljava/nio/ByteBuffer;");
	free((*env)->GetDirectBufferAddress(env, (*env)->GetObjectField(env, messages, field)));
}

ICSNEO(jobjectArray, FindNeoDevices, jint devicesToFind) { return find_devices(env); }
ICSNEO(jobjectArray, FindRemoteNeoDevices, jstring address) { return find_devices(env); }
ICSNEO(jint, OpenNeoDeviceModified, jint type, jint handle, jint clients, jint id, jint maxClients,
		jbyteArray object, jboolean writeErrors, jboolean continueError) { return open_device(); }
ICSNEO(jint, OpenRemoteNeoDeviceModified, jstring address, jint type, jint handle, jint clients, jint id,
		jint maxClients, jbyteArray object, jint i) { return open_device(); }
ICSNEO(jint, ClosePort, jint h) { return 1; }
ICSNEO(void, FreeObject, jint h) { }
ICSNEO(jint, GetLastAPIError, jint h) { begin(); return end(st.last_error); }

ICSNEO(jint, GetSerialNumber, jint h, jintArray serial)
{
	if (!begin()) return end(0);
	(*env)->SetIntArrayRegion(env, serial, 0, 1, &st.serial);
	return end(1);
}

ICSNEO(jint, EnableNetworkCom, jint h, jint on)
{
	if (!begin()) return end(0);
	st.netcom = on;
	devlog("EnableNetworkCom %d", on);
	return end(1);
}

static jint script_status(JNIEnv *env, jintArray tokens, jintArray count)
{
	if (!begin()) return end(0);
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	long long uptime = (now.tv_sec - started.tv_sec) * 1000LL + (now.tv_nsec - started.tv_nsec) / 1000000;
	if (!st.token_set[TOKEN_UPTIME]) st.tokens[TOKEN_UPTIME] = uptime / 1000;
	if (!st.token_set[TOKEN_UPTIME_MS_HIGH]) st.tokens[TOKEN_UPTIME_MS_HIGH] = uptime >> 32;
	if (!st.token_set[TOKEN_UPTIME_MS_LOW]) st.tokens[TOKEN_UPTIME_MS_LOW] = (int)uptime;
	st.tokens[TOKEN_SCRIPT_LOADED] = script_loaded();
	jsize n = (*env)->GetArrayLength(env, tokens);
	if (n > TOKENS) n = TOKENS;
	(*env)->SetIntArrayRegion(env, tokens, 0, n, st.tokens);
	if (count) (*env)->SetIntArrayRegion(env, count, 0, 1, &n);
	return end(1);
}

ICSNEO(jint, ScriptGetScriptStatusEx, jint h, jintArray tokens, jintArray count) { return script_status(env, tokens, count); }

ICSNEO(jint, ScriptStart, jint h, jint location)
{
	if (!begin()) return end(0);
	if (!script_loaded()) { st.last_error = ERROR_SCRIPT_START; return end(0); }
	st.tokens[TOKEN_SCRIPT_RUNNING] = 1;
	devlog("ScriptStart %d", location);
	return end(1);
}

ICSNEO(jint, ScriptStop, jint h)
{
	if (!begin()) return end(0);
	st.tokens[TOKEN_SCRIPT_RUNNING] = 0;
	devlog("ScriptStop");
	return end(1);
}

ICSNEO(jint, PrepareScriptLoad, jint h, jbyteArray state)
{
	if (!begin()) return end(0);
	jbyte value = st.script_state;
	(*env)->SetByteArrayRegion(env, state, 0, 1, &value);
	return end(1);
}

ICSNEO(jint, ScriptLoad, jint h, jbyteArray data, jint size)
{
	if (!begin() || !script_load(env, data, size, 0)) return end(0);
	st.tokens[TOKEN_SCRIPT_RUNNING] = 0;
	devlog("ScriptLoad %d bytes at sector 0", size);
	return end(1);
}

ICSNEO(jint, ScriptLoadReadBin, jint h, jbyteArray data, jint size)
{
	if (!begin() || !script_load(env, data, size, st.readbin)) return end(0);
	devlog("ScriptLoadReadBin %d bytes at sector %d", size, st.readbin);
	return end(1);
}

ICSNEO(jint, ScriptClear, jint h, jint slot)
{
	static const char zero[512];
	if (!begin() || !card_write(0, zero, 512)) return end(0);
	st.tokens[TOKEN_SCRIPT_RUNNING] = 0;
	devlog("ScriptClear %d", slot);
	return end(1);
}

static int app_signal(int index)
{
	if (index < 0 || index >= SIGNALS) { st.last_error = ERROR_SIGNAL_INDEX; return 0; }
	if (!st.tokens[TOKEN_SCRIPT_RUNNING]) { st.last_error = ERROR_NO_SCRIPT; return 0; }
	return 1;
}

ICSNEO(jint, ScriptReadAppSignal, jint h, jint index, jdoubleArray value)
{
	if (!begin() || !app_signal(index)) return end(0);
	(*env)->SetDoubleArrayRegion(env, value, 0, 1, &st.appsig[index]);
	return end(1);
}

ICSNEO(jint, ScriptWriteAppSignal, jint h, jint index, jdouble value)
{
	if (!begin() || !app_signal(index)) return end(0);
	devlog("ScriptWriteAppSignal %d %g", index, value);
	/* The running VSSAL script grants the semaphore (signal 2) as soon as it is requested. */
	st.appsig[index] = index == 2 && value == 1.0 ? 2.0 : value;
	return end(1);
}

ICSNEO(jint, GetWiVISignal, jint h, jshort id, jdoubleArray value)
{
	if (!begin()) return end(0);
	if ((unsigned short)id >= SIGNALS) { st.last_error = ERROR_SIGNAL_INDEX; return end(0); }
	(*env)->SetDoubleArrayRegion(env, value, 0, 1, &st.wivisig[(unsigned short)id]);
	return end(1);
}

ICSNEO(jint, SetWiVISignal, jint h, jshort id, jdouble value)
{
	if (!begin()) return end(0);
	if ((unsigned short)id >= SIGNALS) { st.last_error = ERROR_SIGNAL_INDEX; return end(0); }
	st.wivisig[(unsigned short)id] = value;
	devlog("SetWiVISignal %d %g", id, value);
	return end(1);
}

ICSNEO(jint, GetWiVIBuzzerSignal, jint h, jdoubleArray value)
{
	if (!begin()) return end(0);
	(*env)->SetDoubleArrayRegion(env, value, 0, 1, &st.buzzer);
	return end(1);
}

ICSNEO(jint, RequestWiVIInfo, jint h, jobject comm, jobject uploads)
{
	if (!begin()) return end(0);
	unsigned char record[4] = { st.comm[0], st.comm[1] };
	put16(record + 2, st.comm[2]);
	from_native(env, comm, record, 4);
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, uploads), "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < CAPTURES; i++) {
		struct capture *c = &st.capture[i];
		if (!c->used) continue;
		unsigned char info[8 + 9 * 10];
		int entries = 1 + ((c->flags >> 4) & 7) + 1;
		put16(info, c->block);
		put16(info + 2, c->flags);
		put32(info + 4, c->preTrigger);
		for (int e = 0; e < entries; e++) {
			put32(info + 8 + e * 10, c->entry[e][0]);
			put32(info + 12 + e * 10, c->entry[e][1]);
			put16(info + 16 + e * 10, c->entry[e][2]);
		}
		(*env)->CallBooleanMethod(env, uploads, add, new_struct(env, "com/pelvono/CoreMiniWiVICaptureInfo", info, 8 + entries * 10));
	}
	return end(1);
}

/* Byte i of the mask is the i-th capture info reported; bit b frees upload stack slot b. */
ICSNEO(jint, ClearWiVIUploads, jint h, jbyteArray mask)
{
	if (!begin()) return end(0);
	jsize n = (*env)->GetArrayLength(env, mask);
	jbyte *bits = (*env)->GetByteArrayElements(env, mask, NULL);
	for (int i = 0, position = 0; i < CAPTURES; i++) {
		if (!st.capture[i].used) continue;
		for (int b = 0; position < n && b < 8; b++)
			if (bits[position] & (1 << b)) memset(st.capture[i].entry[b + 1], 0, sizeof st.capture[i].entry[b + 1]);
		devlog("ClearWiVIUploads capture %d mask 0x%02x", i, position < n ? bits[position] & 0xFF : 0);
		position++;
	}
	(*env)->ReleaseByteArrayElements(env, mask, bits, JNI_ABORT);
	return end(1);
}

ICSNEO(jstring, GetLogDataStream, jint h)
{
	if (!begin() || !st.log_count) { done(); return NULL; }
	char *line = st.log[st.log_head];
	st.log_head = (st.log_head + 1) % LOGS;
	st.log_count--;
	done();
	jstring text = (*env)->NewStringUTF(env, line);
	free(line);
	return text;
}

ICSNEO(jint, TxMessages, jint h, jobject messages, jint network, jint count)
{
	if (!begin()) return end(0);
	jclass type = (*env)->GetObjectClass(env, messages);
	jobject memory = (*env)->GetObjectField(env, messages, (*env)->GetFieldID(env, type, "nativeMemory", "Ljava/nio/ByteBuffer;"));
	unsigned char *m = (*env)->GetDirectBufferAddress(env, memory);
	jlong capacity = (*env)->GetDirectBufferCapacity(env, memory);
	for (int i = 0; m && i < count && (i + 1) * 64 <= capacity; i++, m += 64) {
		char data[32] = "";
		for (int k = 0; k < 8 && k < m[32]; k++) sprintf(data + 2 * k, "%02x", m[40 + k]);
		devlog("TxMessages network %d arbid 0x%x data %s", network,
			m[36] | m[37] << 8 | m[38] << 16 | (unsigned)m[39] << 24, data);
	}
	return end(1);
}

static jboolean vnet_is(int vnet, const char *kind)
{
	int yes = begin() && vnet >= 0 && vnet < 8 && !strcmp(st.vnet[vnet], kind);
	done();
	return yes;
}

ICSNEO(jboolean, VnetIsFire2Vnet, jint h, jint vnet) { return vnet_is(vnet, "fire2"); }
ICSNEO(jboolean, VnetIsFlexVnet, jint h, jint vnet) { return vnet_is(vnet, "flex"); }

/* Keys are decimal chip ids; the values are names or "major.minor" versions. */
ICSNEO(jint, GetChipNameMap, jint h, jobject map)
{
	if (!begin()) return end(0);
	char id[16];
	for (int i = 0; i < st.chips; i++) {
		snprintf(id, sizeof id, "%d", st.chip[i].id);
		call_put(env, map, id, st.chip[i].name);
	}
	return end(1);
}

ICSNEO(jint, GetChipVersionMap, jint h, jobject map)
{
	if (!begin()) return end(0);
	char id[16];
	for (int i = 0; i < st.chips; i++) {
		snprintf(id, sizeof id, "%d", st.chip[i].id);
		call_put(env, map, id, st.chip[i].version);
	}
	return end(1);
}

ICSNEO(jint, GetHWFirmwareInfo, jint h, jobject info)
{
	if (!begin()) return end(0);
	unsigned char record[42] = { 0 };
	put32(record, st.device_type);
	record[32] = st.app[0];
	record[33] = st.app[1];
	record[38] = st.board[0];
	record[39] = st.board[1];
	record[40] = st.boot[0];
	record[41] = st.boot[1];
	from_native(env, info, record, 42);
	return end(1);
}

/* The logger clock: the host's UTC clock plus the offset SetRTC made; the year counts from 2000. */
ICSNEO(jint, GetRTC, jint h, jobject time_struct)
{
	if (!begin()) return end(0);
	time_t now = time(NULL) + st.rtc_offset;
	struct tm t;
	gmtime_r(&now, &t);
	unsigned char record[6] = { t.tm_sec, t.tm_min, t.tm_hour, t.tm_mday, t.tm_mon + 1, t.tm_year - 100 };
	from_native(env, time_struct, record, 6);
	return end(1);
}

ICSNEO(jint, SetRTC, jint h, jobject time_struct)
{
	if (!begin()) return end(0);
	jclass type = (*env)->GetObjectClass(env, time_struct);
	const char *names[] = { "sec", "min", "hour", "day", "month", "year" };
	int v[6];
	for (int i = 0; i < 6; i++)
		v[i] = (*env)->GetByteField(env, time_struct, (*env)->GetFieldID(env, type, names[i], "B"));
	struct tm t = { .tm_sec = v[0], .tm_min = v[1], .tm_hour = v[2], .tm_mday = v[3], .tm_mon = v[4] - 1, .tm_year = v[5] + 100 };
	st.rtc_offset = timegm(&t) - time(NULL);
	st.rtc_valid = 1;
	devlog("SetRTC 20%02d-%02d-%02d %02d:%02d:%02d", v[5], v[4], v[3], v[2], v[1], v[0]);
	return end(1);
}

ICSNEO(jint, CheckRTC, jint h) { begin(); return end(st.rtc_valid ? 0 : 1); }
