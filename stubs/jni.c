/*
 * Stand-in for the game's native engine, the library `jni` that JNILib loads.
 * The engine is not rebuilt here: each native method of JNILib that the Java code calls only
 * reports the call, as one line naming it and every argument ("jni: touch 0 1 10.0 20.0"),
 * written to stderr and appended to the file named by the environment variable JNI_LOG when
 * that is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(const char *fmt, ...)
{
	char line[4096];
	va_list ap;
	const char *path;
	FILE *f;

	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	fprintf(stderr, "jni: %s\n", line);
	fflush(stderr);
	path = getenv("JNI_LOG");
	if (path != NULL && *path != '\0') {
		f = fopen(path, "a");
		if (f != NULL) {
			fprintf(f, "jni: %s\n", line);
			fclose(f);
		}
	}
}

/* Writes a float the way Java prints it in the common cases: 10.0, 0.5, -3.25. */
static const char *num(char *buf, double v)
{
	snprintf(buf, 32, "%g", v);
	if (strpbrk(buf, ".eni") == NULL)
		strcat(buf, ".0");
	return buf;
}

/* Copies a Java string into buf, "null" for a null reference. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	if (s == NULL) {
		snprintf(buf, size, "null");
		return buf;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

#define NO_ARGS(name) \
	JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_##name(JNIEnv *env, jclass cls) \
	{ report(#name); }

#define ONE_STRING(name) \
	JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_##name(JNIEnv *env, jclass cls, jstring s) \
	{ char b[1024]; report(#name " %s", str(env, s, b, sizeof b)); }

#define INT_STRING(name) \
	JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_##name(JNIEnv *env, jclass cls, jint id, jstring s) \
	{ char b[1024]; report(#name " %d %s", (int) id, str(env, s, b, sizeof b)); }

#define ONE_INT(name) \
	JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_##name(JNIEnv *env, jclass cls, jint i) \
	{ report(#name " %d", (int) i); }

NO_ARGS(musicFinished)
NO_ARGS(onStart)
NO_ARGS(onRestart)
NO_ARGS(onDestroy)
NO_ARGS(onResume)
NO_ARGS(onPause)
NO_ARGS(onStop)
NO_ARGS(step)
NO_ARGS(enterTextOnKeyboardDone)

ONE_INT(keyPress)
ONE_INT(soundLoaded)

ONE_STRING(init)
ONE_STRING(setUserDocumentsDir)
ONE_STRING(setApplicationDocumentsDir)

INT_STRING(webNodeLoadUrl)
INT_STRING(webNodePageFinished)
INT_STRING(webNodeReceivedError)

JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_touch(JNIEnv *env, jclass cls,
		jint event_type, jint touch_number, jfloat x, jfloat y)
{
	char a[32], b[32];
	report("touch %d %d %s %s", (int) event_type, (int) touch_number, num(a, x), num(b, y));
}

JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_accelerometer(JNIEnv *env, jclass cls,
		jfloat ax, jfloat ay, jfloat az)
{
	char a[32], b[32], c[32];
	report("accelerometer %s %s %s", num(a, ax), num(b, ay), num(c, az));
}

JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_nativeResize(JNIEnv *env, jclass cls,
		jint w, jint h, jfloat density)
{
	char a[32];
	report("nativeResize %d %d %s", (int) w, (int) h, num(a, density));
}

JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_setLocales(JNIEnv *env, jclass cls,
		jstring language, jstring country)
{
	char a[256], b[256];
	report("setLocales %s %s", str(env, language, a, sizeof a), str(env, country, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_enterTextOnKeyboard(JNIEnv *env, jclass cls,
		jstring text, jint start, jint count, jint after)
{
	char a[1024];
	report("enterTextOnKeyboard %s %d %d %d", str(env, text, a, sizeof a),
			(int) start, (int) count, (int) after);
}
