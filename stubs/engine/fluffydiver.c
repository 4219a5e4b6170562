/*
 * Stand-in for the game's native engine (not in this repo, not rebuilt). It implements only the
 * natives that the Java side calls, keeps the ranking rows and the ids of the players that have
 * an icon, and prints one line a call, with its arguments, through Java's System.err, so that
 * tests can read what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PLAYERS 256

static int rowCount;
static char *iconIds[MAX_PLAYERS];
static int iconCount;

static void say(JNIEnv *env, const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
	jobject err = (*env)->GetStaticObjectField(env, system, errField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

static void text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
	if (value == NULL) {
		snprintf(buffer, size, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static int hasIcon(const char *playerId)
{
	for (int i = 0; i < iconCount; i++)
		if (strcmp(iconIds[i], playerId) == 0)
			return 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_authenticationFinished(JNIEnv *env, jclass cls)
{
	say(env, "engine: authenticationFinished");
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_requestFailed(JNIEnv *env, jclass cls)
{
	say(env, "engine: requestFailed");
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_requestFinished(JNIEnv *env, jclass cls)
{
	say(env, "engine: requestFinished rows=%d", rowCount);
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_setIconImage(JNIEnv *env, jclass cls, jobject image, jstring playerID)
{
	char id[128];
	text(env, playerID, id, sizeof id);
	jclass imageClass = (*env)->GetObjectClass(env, image);
	jint width = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, imageClass, "width", "I"));
	jint height = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, imageClass, "height", "I"));
	jintArray pixels = (jintArray)(*env)->GetObjectField(env, image, (*env)->GetFieldID(env, imageClass, "pixels", "[I"));
	jint first = 0;
	if ((*env)->GetArrayLength(env, pixels) > 0)
		(*env)->GetIntArrayRegion(env, pixels, 0, 1, &first);
	if (!hasIcon(id) && iconCount < MAX_PLAYERS)
		iconIds[iconCount++] = strdup(id);
	say(env, "engine: setIconImage %s %dx%d %08x", id, width, height, (unsigned)first);
}

JNIEXPORT jboolean JNICALL Java_com_eltavan_openfeint_OpenfeintManager_existIconImage(JNIEnv *env, jclass cls, jstring playerID)
{
	char id[128];
	text(env, playerID, id, sizeof id);
	int exists = hasIcon(id);
	say(env, "engine: existIconImage %s %s", id, exists ? "true" : "false");
	return exists ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_setFriendInfo(JNIEnv *env, jclass cls, jstring playerID, jstring name, jint rank, jint score, jboolean currentPlayer)
{
	char id[128], playerName[128];
	text(env, playerID, id, sizeof id);
	text(env, name, playerName, sizeof playerName);
	rowCount++;
	say(env, "engine: setFriendInfo %s %s rank=%d score=%d current=%s", id, playerName, rank, score, currentPlayer ? "true" : "false");
}

JNIEXPORT jint JNICALL Java_com_eltavan_openfeint_OpenfeintManager_friendsCount(JNIEnv *env, jclass cls)
{
	say(env, "engine: friendsCount %d", rowCount);
	return rowCount;
}

JNIEXPORT void JNICALL Java_com_eltavan_openfeint_OpenfeintManager_clearRankingsFriends(JNIEnv *env, jclass cls)
{
	rowCount = 0;
	say(env, "engine: clearRankingsFriends");
}

JNIEXPORT void JNICALL Java_com_eltavan_libraryInterface_hdNativeInterface_OnPlaySoundComplete(JNIEnv *env, jclass cls, jint playID)
{
	say(env, "engine: OnPlaySoundComplete %d", playID);
}
