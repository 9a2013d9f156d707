/*
 * Stand-in for libMediaServer.so, the local caching proxy behind
 * com.alvilin.mediacenter.server.MediaCachingServer (can't be had). A plain pass-through: it keeps
 * the source and its headers, reports "prepared" as soon as PrepareAsync is called, and hands the
 * source itself back as the URL to play, so the player reads straight from the source. Nothing
 * is cached, so the buffered share is always 100 and the rate 0.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CACHING_ON_PREPARED 1

static char *s_path;
static int s_started;

static void set_path(const char *path) {
	free(s_path);
	s_path = path ? strdup(path) : NULL;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_Create(JNIEnv *env, jobject obj) {
	set_path(NULL);
	s_started = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_Release(JNIEnv *env, jobject obj) {
	set_path(NULL);
	s_started = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_GetBufferingPercentage(JNIEnv *env, jobject obj) {
	return s_path ? 100 : 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_GetBufferingRate(JNIEnv *env, jobject obj) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_SetDataSource(JNIEnv *env, jobject obj,
		jstring path, jint type, jstring data, jint timeLength) {
	if (path == NULL) {
		return -1;
	}
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	set_path(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return 0;
}

/* Headers go to the source with the request; a pass-through sends none of its own. */
JNIEXPORT void JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_SetHeader(JNIEnv *env, jobject obj,
		jstring key, jstring value) {
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_PrepareAsync(JNIEnv *env, jobject obj) {
	if (s_path == NULL) {
		return -1;
	}
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, "onMediaServerEvent", "(IIF)V");
	if (mid == NULL) {
		return -1;
	}
	(*env)->CallVoidMethod(env, obj, mid, CACHING_ON_PREPARED, 0, (jfloat) 0);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_GetPlayingUrl(JNIEnv *env, jobject obj) {
	return s_path ? (*env)->NewStringUTF(env, s_path) : NULL;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_isPlayList(JNIEnv *env, jobject obj) {
	return (s_path && strstr(s_path, ".m3u8")) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_Start(JNIEnv *env, jobject obj) {
	s_started = s_path != NULL;
	return s_started ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_Stop(JNIEnv *env, jobject obj) {
	s_started = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_com_alvilin_mediacenter_server_MediaCachingServer_SetPlayStatus(JNIEnv *env, jobject obj,
		jint status, jint offset) {
}
