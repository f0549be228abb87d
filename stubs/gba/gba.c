/*
 * Stand-in for the GBA emulation core (native library "gba") behind com.zalvevik.gba.Link and
 * com.zalvevik.gba.Console. There is no CPU, video or sound emulation: each console keeps its
 * state in memory (ROM hash, frame count, keys, options, battery bytes), runFrame draws a test
 * picture from the frame count and the keys, and the audio is silence. While rumble is enabled,
 * a key going down turns the cartridge's motor for a short pulse (getRumblePattern).
 *
 * The ROM hash is 32 hex digits, as wide as the hash field of the link protocol (LinkConnection):
 * four CRC-32s of the file, each from another starting value.
 *
 * Save state format (integers little-endian):
 *   "GBST", u32 version (1), 32 ASCII chars ROM hash, u32 frame, u32 keys, u32 option count,
 *   then per option: u16 key length, key bytes, u16 value length, value bytes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CONSOLES 16
#define MAX_OPTIONS 32
#define SCREEN_W 240
#define SCREEN_H 160
#define BATTERY_SIZE 32768
#define STATE_VERSION 1

struct rom {
	char hash[33];
	unsigned char code[4];
	int refs;
	struct rom *next;
};

struct option {
	char key[32];
	char value[96];
};

struct cheat {
	char type[16];
	char code[64];
	int enabled;
};

struct console {
	int used;
	char hash[33];
	unsigned char code[4];
	int linkOffset;
	unsigned int frame;
	unsigned int keys;
	unsigned int rumbleKeys;
	jobject screenRef;
	unsigned short *screen;
	struct option options[MAX_OPTIONS];
	int optionCount;
	struct cheat *cheats;
	int cheatCount;
	int sound, rumble, gyro, solar;
	char *savePath;
	unsigned char *battery;
	long batteryLen;
};

static struct rom *roms;
static struct console consoles[MAX_CONSOLES];
static jfieldID consoleField;
static jobject saveListener;
static jmethodID onGameSaved;

/* Reads a whole file; NULL when it cannot be read. */
static unsigned char *readFile(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *data;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	fseek(f, 0, SEEK_SET);
	data = malloc(*len > 0 ? *len : 1);
	if (*len < 0 || fread(data, 1, *len, f) != (size_t) *len) {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

/* Returns 0 on success. */
static int writeFile(const char *path, const unsigned char *data, long len)
{
	FILE *f = fopen(path, "wb");
	int ok;
	if (f == NULL)
		return -1;
	ok = fwrite(data, 1, len, f) == (size_t) len;
	return fclose(f) == 0 && ok ? 0 : -1;
}

static unsigned int crc32(unsigned int seed, const unsigned char *data, long len)
{
	unsigned int crc = ~seed;
	long i;
	int k;
	for (i = 0; i < len; i++) {
		crc ^= data[i];
		for (k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1)));
	}
	return ~crc;
}

static struct console *getConsole(JNIEnv *env, jobject self)
{
	return &consoles[(*env)->GetIntField(env, self, consoleField) - 1];
}

static void setOption(struct console *c, const char *key, const char *value)
{
	int i;
	for (i = 0; i < c->optionCount; i++) {
		if (strcmp(c->options[i].key, key) == 0)
			break;
	}
	if (i == MAX_OPTIONS)
		return;
	if (i == c->optionCount) {
		c->optionCount++;
		snprintf(c->options[i].key, sizeof(c->options[i].key), "%s", key);
	}
	snprintf(c->options[i].value, sizeof(c->options[i].value), "%s", value);
}

/* Save state */

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static unsigned int get32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
}

static unsigned char *putString(unsigned char *p, const char *s)
{
	size_t len = strlen(s);
	p[0] = len;
	p[1] = len >> 8;
	memcpy(p + 2, s, len);
	return p + 2 + len;
}

static unsigned char *buildState(struct console *c, long *len)
{
	unsigned char *data, *p;
	int i;
	*len = 52;
	for (i = 0; i < c->optionCount; i++)
		*len += 4 + strlen(c->options[i].key) + strlen(c->options[i].value);
	data = malloc(*len);
	memcpy(data, "GBST", 4);
	put32(data + 4, STATE_VERSION);
	memcpy(data + 8, c->hash, 32);
	put32(data + 40, c->frame);
	put32(data + 44, c->keys);
	put32(data + 48, c->optionCount);
	p = data + 52;
	for (i = 0; i < c->optionCount; i++) {
		p = putString(p, c->options[i].key);
		p = putString(p, c->options[i].value);
	}
	return data;
}

/* Copies a length-prefixed string into out; NULL when it runs past end. */
static const unsigned char *getString(const unsigned char *p, const unsigned char *end,
		char *out, size_t size)
{
	size_t len;
	if (end - p < 2)
		return NULL;
	len = p[0] | p[1] << 8;
	if ((size_t) (end - p - 2) < len)
		return NULL;
	if (len >= size)
		len = size - 1;
	memcpy(out, p + 2, len);
	out[len] = 0;
	return p + 2 + (p[0] | p[1] << 8);
}

/* 0, -4 for another ROM's state, -3 for a bad or other-version state. */
static int applyState(struct console *c, const unsigned char *data, long len)
{
	const unsigned char *p = data + 52, *end = data + len;
	struct option options[MAX_OPTIONS];
	unsigned int count, i;
	if (len < 52 || memcmp(data, "GBST", 4) != 0 || get32(data + 4) != STATE_VERSION)
		return -3;
	if (memcmp(data + 8, c->hash, 32) != 0)
		return -4;
	count = get32(data + 48);
	if (count > MAX_OPTIONS)
		return -3;
	for (i = 0; i < count; i++) {
		p = getString(p, end, options[i].key, sizeof(options[i].key));
		if (p != NULL)
			p = getString(p, end, options[i].value, sizeof(options[i].value));
		if (p == NULL)
			return -3;
	}
	c->frame = get32(data + 40);
	c->keys = get32(data + 44);
	memcpy(c->options, options, count * sizeof(struct option));
	c->optionCount = count;
	return 0;
}

/* Link */

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Link_nativeOpenConsole(JNIEnv *env, jobject self,
		jstring romHash, jint linkOffset)
{
	const char *hash = (*env)->GetStringUTFChars(env, romHash, NULL);
	struct rom *r;
	int i;
	for (r = roms; r != NULL; r = r->next) {
		if (strcmp(r->hash, hash) == 0)
			break;
	}
	(*env)->ReleaseStringUTFChars(env, romHash, hash);
	if (r == NULL)
		return 0;
	for (i = 0; i < MAX_CONSOLES; i++) {
		if (!consoles[i].used)
			break;
	}
	if (i == MAX_CONSOLES)
		return 0;
	memset(&consoles[i], 0, sizeof(struct console));
	consoles[i].used = 1;
	memcpy(consoles[i].hash, r->hash, sizeof(r->hash));
	memcpy(consoles[i].code, r->code, 4);
	consoles[i].linkOffset = linkOffset;
	return i + 1;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Link_nativeCloseConsole(JNIEnv *env, jobject self,
		jobject console)
{
	struct console *c = getConsole(env, console);
	if (c->screenRef != NULL)
		(*env)->DeleteGlobalRef(env, c->screenRef);
	free(c->cheats);
	free(c->savePath);
	free(c->battery);
	memset(c, 0, sizeof(struct console));
}

JNIEXPORT jboolean JNICALL Java_com_zalvevik_gba_Link_loadBios(JNIEnv *env, jobject self,
		jstring path)
{
	const char *p;
	unsigned char *data;
	long len = 0;
	if (path == NULL)
		return JNI_TRUE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	data = readFile(p, &len);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (data == NULL)
		return JNI_FALSE;
	free(data);
	return len == 16384;
}

/* The stand-in ignores autoIPS. */
JNIEXPORT jstring JNICALL Java_com_zalvevik_gba_Link_loadRom(JNIEnv *env, jobject self,
		jstring path, jboolean autoIPS)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	long len = 0;
	unsigned char *data = readFile(p, &len);
	char hash[33];
	struct rom *r;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (data == NULL || len < 192 || data[0xB2] != 0x96) {
		free(data);
		return NULL;
	}
	snprintf(hash, sizeof(hash), "%08x%08x%08x%08x", crc32(0, data, len), crc32(1, data, len),
			crc32(2, data, len), crc32(3, data, len));
	for (r = roms; r != NULL; r = r->next) {
		if (strcmp(r->hash, hash) == 0)
			break;
	}
	if (r == NULL) {
		r = calloc(1, sizeof(struct rom));
		memcpy(r->hash, hash, sizeof(hash));
		memcpy(r->code, data + 0xAC, 4);
		r->next = roms;
		roms = r;
	}
	r->refs++;
	free(data);
	return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Link_unloadRom(JNIEnv *env, jobject self,
		jstring romHash)
{
	const char *hash = (*env)->GetStringUTFChars(env, romHash, NULL);
	struct rom **link;
	for (link = &roms; *link != NULL; link = &(*link)->next) {
		if (strcmp((*link)->hash, hash) == 0) {
			struct rom *r = *link;
			if (--r->refs == 0) {
				*link = r->next;
				free(r);
			}
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, romHash, hash);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Link_runFrame(JNIEnv *env, jobject self,
		jboolean skipDraw)
{
	int i, x, y;
	for (i = 0; i < MAX_CONSOLES; i++) {
		struct console *c = &consoles[i];
		if (!c->used)
			continue;
		c->frame++;
		if (skipDraw || c->screen == NULL)
			continue;
		/* A gradient that scrolls with the frame count, and along the bottom one block per key
		 * bit: white while the key is held, dark grey otherwise. */
		for (y = 0; y < SCREEN_H; y++) {
			for (x = 0; x < SCREEN_W; x++) {
				unsigned int r = ((x + c->frame) >> 3) & 31;
				unsigned int g = (y >> 2) & 63;
				unsigned int b = (c->frame >> 2) & 31;
				unsigned short pixel = r << 11 | g << 5 | b;
				if (y >= 140 && y < 156 && x % 15 < 13)
					pixel = (c->keys >> (x / 15)) & 1 ? 0xFFFF : 0x2104;
				c->screen[y * SCREEN_W + x] = pixel;
			}
		}
	}
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Link_patchRom(JNIEnv *env, jclass cls,
		jstring outPath, jstring romPath)
{
	const char *rom = (*env)->GetStringUTFChars(env, romPath, NULL);
	const char *dot = strrchr(rom, '.');
	size_t baseLen = dot != NULL ? (size_t) (dot - rom) : strlen(rom);
	char *patchPath = malloc(baseLen + 5);
	unsigned char *patch, *data = NULL;
	long patchLen = 0, len = 0, pos = 5;
	const char *out;
	int result = 0;

	memcpy(patchPath, rom, baseLen);
	strcpy(patchPath + baseLen, ".ips");
	patch = readFile(patchPath, &patchLen);
	free(patchPath);
	if (patch == NULL)
		result = -1;
	else if (patchLen < 5 || memcmp(patch, "PATCH", 5) != 0)
		result = -3;
	else if ((data = readFile(rom, &len)) == NULL)
		result = -2;
	(*env)->ReleaseStringUTFChars(env, romPath, rom);

	/* Records: 3-byte offset, 2-byte size, then size bytes; size 0 is a 2-byte count and one
	 * byte to repeat. "EOF" ends the patch. */
	while (result == 0) {
		long offset, size, rle = 0;
		if (patchLen - pos < 3) {
			result = -3;
			break;
		}
		if (memcmp(patch + pos, "EOF", 3) == 0)
			break;
		if (patchLen - pos < 5) {
			result = -3;
			break;
		}
		offset = (long) patch[pos] << 16 | patch[pos + 1] << 8 | patch[pos + 2];
		size = patch[pos + 3] << 8 | patch[pos + 4];
		pos += 5;
		if (size == 0) {
			if (patchLen - pos < 3) {
				result = -3;
				break;
			}
			rle = 1;
			size = patch[pos] << 8 | patch[pos + 1];
		} else if (patchLen - pos < size) {
			result = -3;
			break;
		}
		if (offset + size > len) {
			data = realloc(data, offset + size);
			memset(data + len, 0, offset + size - len);
			len = offset + size;
		}
		if (rle) {
			memset(data + offset, patch[pos + 2], size);
			pos += 3;
		} else {
			memcpy(data + offset, patch + pos, size);
			pos += size;
		}
	}

	if (result == 0) {
		out = (*env)->GetStringUTFChars(env, outPath, NULL);
		if (writeFile(out, data, len) != 0)
			result = -2;
		(*env)->ReleaseStringUTFChars(env, outPath, out);
	}
	free(patch);
	free(data);
	return result;
}

/* Console */

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_nativeInitIds(JNIEnv *env, jclass cls)
{
	consoleField = (*env)->GetFieldID(env, cls, "nativeConsole", "I");
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvevik_gba_Console_getRomCode(JNIEnv *env, jobject self)
{
	jbyteArray code = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, code, 0, 4, (const jbyte *) getConsole(env, self)->code);
	return code;
}

JNIEXPORT jstring JNICALL Java_com_zalvevik_gba_Console_getRomHash(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, getConsole(env, self)->hash);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setOption(JNIEnv *env, jobject self,
		jstring key, jstring value)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	setOption(getConsole(env, self), k, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
}

/* The stand-in does not use the updates directory. */
JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_loadBattery(JNIEnv *env, jobject self,
		jstring saveFile, jstring updatesDir)
{
	struct console *c = getConsole(env, self);
	const char *p = (*env)->GetStringUTFChars(env, saveFile, NULL);
	free(c->savePath);
	free(c->battery);
	c->savePath = malloc(strlen(p) + 1);
	strcpy(c->savePath, p);
	(*env)->ReleaseStringUTFChars(env, saveFile, p);
	c->battery = readFile(c->savePath, &c->batteryLen);
	if (c->battery == NULL) {
		/* No save yet: erased SRAM. */
		c->batteryLen = BATTERY_SIZE;
		c->battery = malloc(BATTERY_SIZE);
		memset(c->battery, 0xFF, BATTERY_SIZE);
	}
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_saveBattery(JNIEnv *env, jobject self)
{
	struct console *c = getConsole(env, self);
	int ok;
	if (c->savePath == NULL)
		return;
	ok = writeFile(c->savePath, c->battery, c->batteryLen) == 0;
	if (saveListener != NULL)
		(*env)->CallVoidMethod(env, saveListener, onGameSaved, (jboolean) ok);
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_saveState(JNIEnv *env, jobject self,
		jstring filename)
{
	long len;
	unsigned char *data = buildState(getConsole(env, self), &len);
	const char *p = (*env)->GetStringUTFChars(env, filename, NULL);
	int result = writeFile(p, data, len);
	(*env)->ReleaseStringUTFChars(env, filename, p);
	free(data);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvevik_gba_Console_saveStateToMemory(JNIEnv *env,
		jobject self)
{
	long len;
	unsigned char *data = buildState(getConsole(env, self), &len);
	jbyteArray state = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, state, 0, len, (const jbyte *) data);
	free(data);
	return state;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_loadState(JNIEnv *env, jobject self,
		jstring filename)
{
	const char *p = (*env)->GetStringUTFChars(env, filename, NULL);
	long len = 0;
	unsigned char *data = readFile(p, &len);
	int result;
	(*env)->ReleaseStringUTFChars(env, filename, p);
	if (data == NULL)
		return -1;
	result = applyState(getConsole(env, self), data, len);
	free(data);
	return result;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_loadStateFromMemory(JNIEnv *env,
		jobject self, jbyteArray state)
{
	jsize len = (*env)->GetArrayLength(env, state);
	jbyte *data = (*env)->GetByteArrayElements(env, state, NULL);
	int result = applyState(getConsole(env, self), (const unsigned char *) data, len);
	(*env)->ReleaseByteArrayElements(env, state, data, JNI_ABORT);
	return result;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_reset(JNIEnv *env, jobject self,
		jboolean softReset)
{
	getConsole(env, self)->frame = 0;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setScreenBuffer(JNIEnv *env, jobject self,
		jobject buffer)
{
	struct console *c = getConsole(env, self);
	if (c->screenRef != NULL)
		(*env)->DeleteGlobalRef(env, c->screenRef);
	c->screenRef = NULL;
	c->screen = NULL;
	if (buffer != NULL) {
		c->screenRef = (*env)->NewGlobalRef(env, buffer);
		c->screen = (*env)->GetDirectBufferAddress(env, buffer);
	}
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setKeys(JNIEnv *env, jobject self,
		jint state)
{
	getConsole(env, self)->keys = state;
}

/* Silence: rate / 60 stereo frames, at most the buffer length. */
JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_getAudioSamples(JNIEnv *env, jobject self,
		jshortArray buffer, jint rate)
{
	jint count = rate / 60 * 2;
	jshort *samples;
	if (count > (*env)->GetArrayLength(env, buffer))
		count = (*env)->GetArrayLength(env, buffer);
	samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	memset(samples, 0, count * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
	return count;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_enableSound(JNIEnv *env, jobject self,
		jboolean enable)
{
	getConsole(env, self)->sound = enable;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_enableRumble(JNIEnv *env, jobject self,
		jboolean enable)
{
	getConsole(env, self)->rumble = enable;
}

JNIEXPORT jboolean JNICALL Java_com_zalvevik_gba_Console_getRumblePattern(JNIEnv *env,
		jobject self, jlongArray buffer)
{
	struct console *c = getConsole(env, self);
	unsigned int pressed = c->keys & ~c->rumbleKeys;
	jsize length = (*env)->GetArrayLength(env, buffer);
	jlong *pattern;
	c->rumbleKeys = c->keys;
	if (!c->rumble || pressed == 0 || length < 2)
		return JNI_FALSE;
	/* off 0 ms, on 50 ms, the rest 0 */
	pattern = (*env)->GetLongArrayElements(env, buffer, NULL);
	memset(pattern, 0, length * sizeof(jlong));
	pattern[1] = 50;
	(*env)->ReleaseLongArrayElements(env, buffer, pattern, 0);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setGyroValue(JNIEnv *env, jobject self,
		jint value)
{
	getConsole(env, self)->gyro = value;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setSolarValue(JNIEnv *env, jobject self,
		jint value)
{
	getConsole(env, self)->solar = value;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gba_Console_addCheat(JNIEnv *env, jobject self,
		jstring type, jstring code, jboolean enable)
{
	struct console *c = getConsole(env, self);
	struct cheat *cheat;
	const char *t = (*env)->GetStringUTFChars(env, type, NULL);
	const char *s = (*env)->GetStringUTFChars(env, code, NULL);
	c->cheats = realloc(c->cheats, (c->cheatCount + 1) * sizeof(struct cheat));
	cheat = &c->cheats[c->cheatCount++];
	snprintf(cheat->type, sizeof(cheat->type), "%s", t);
	snprintf(cheat->code, sizeof(cheat->code), "%s", s);
	cheat->enabled = enable;
	(*env)->ReleaseStringUTFChars(env, type, t);
	(*env)->ReleaseStringUTFChars(env, code, s);
	return 0;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_enableCheat(JNIEnv *env, jobject self,
		jint index, jboolean enable)
{
	getConsole(env, self)->cheats[index].enabled = enable;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_clearCheats(JNIEnv *env, jobject self)
{
	struct console *c = getConsole(env, self);
	free(c->cheats);
	c->cheats = NULL;
	c->cheatCount = 0;
}

/* The listener is called from saveBattery, on whichever thread calls it. */
JNIEXPORT void JNICALL Java_com_zalvevik_gba_Console_setGameSaveListener(JNIEnv *env, jclass cls,
		jobject listener)
{
	if (saveListener != NULL)
		(*env)->DeleteGlobalRef(env, saveListener);
	saveListener = NULL;
	if (listener != NULL) {
		saveListener = (*env)->NewGlobalRef(env, listener);
		onGameSaved = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
				"onGameSaved", "(Z)V");
	}
}
