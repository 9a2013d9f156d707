/*
 * Stand-in for libpredec.so, the source speed test behind
 * com.alvilin.launcher.util.SourceTestBridge (can't be had). nativeStartTest reads an http://
 * address with a plain HTTP/1.0 GET to its end, or until nativeStopTest, and keeps the rate it
 * read at in KB/s for nativeGetBitrateResult; it gives 1 when the body came in full, -1 when not.
 */
#include <jni.h>
#include <stdlib.h>
#include <sys/time.h>
#include "httpget.h"

static volatile int s_stopped;
static volatile double s_bitrate;

static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

JNIEXPORT jint JNICALL Java_com_alvilin_launcher_util_SourceTestBridge_nativeStartTest(JNIEnv *env, jobject self, jstring jurl) {
	const char *url = jurl != NULL ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
	char path[2048], host[512], buf[8192];
	int fd = url != NULL ? open_http(url, path, sizeof(path), host, sizeof(host)) : -1;
	int ok = 0;
	s_stopped = 0;
	s_bitrate = 0;
	if (fd >= 0) {
		long long started = now_ms(), bytes = 0;
		int len = snprintf(buf, sizeof(buf), "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path, host);
		ssize_t r = write(fd, buf, len) == len ? read(fd, buf, sizeof(buf) - 1) : -1;
		if (r > 12) {
			buf[r] = 0;
			ok = strncmp(buf + 8, " 200", 4) == 0;
			char *body = strstr(buf, "\r\n\r\n");
			bytes = body != NULL ? r - (body + 4 - buf) : 0;
			while (ok && !s_stopped && (r = read(fd, buf, sizeof(buf))) > 0) {
				bytes += r;
			}
			ok = ok && r == 0 && !s_stopped;
			long long ms = now_ms() - started;
			s_bitrate = bytes / 1024.0 * 1000.0 / (ms > 0 ? ms : 1);
		}
		close(fd);
	}
	if (url != NULL) {
		(*env)->ReleaseStringUTFChars(env, jurl, url);
	}
	return ok ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_alvilin_launcher_util_SourceTestBridge_nativeStopTest(JNIEnv *env, jobject self) {
	s_stopped = 1;
	return 0;
}

JNIEXPORT jdouble JNICALL Java_com_alvilin_launcher_util_SourceTestBridge_nativeGetBitrateResult(JNIEnv *env, jobject self) {
	return s_bitrate;
}
