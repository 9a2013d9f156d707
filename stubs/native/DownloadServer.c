/*
 * Stand-in for libDownloadServer.so, the pre-caching downloader behind
 * com.alvilin.mediacenter.server.DownloadServer (can't be had). nativeStart fetches an http://
 * source with a plain HTTP/1.0 GET on its own thread and writes it to the cache path, reporting
 * through DownloadServer.onServerEvent: prepared once the response headers are in, buffering
 * percentage and rate while the body arrives, then download-finish and completed (or error).
 * Pause and resume hold and release the thread; clear stops the task and deletes its file.
 * nativeNetwork gives the bytes per second read over all tasks; nativeKeyEvent has no input
 * device to watch and so reports no key event.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include "httpget.h"

#define ON_ERROR 0
#define ON_COMPLETED 1
#define ON_BUFFERING_PERCENTAGE 3
#define ON_BUFFERING_RATE 4
#define ON_PREPARED 5
#define ON_FILE_TYPE 7
#define ON_DOWNLOAD_FINISH 8
#define FILE_TYPE_MP4 101.0f
#define MAX_TASKS 8

typedef struct {
	int used, paused, stopped;
	char id[256], url[2048], path[1024];
	pthread_t thread;
} task;

static JavaVM *s_vm;
static jobject s_server;
static task s_tasks[MAX_TASKS];
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_cond = PTHREAD_COND_INITIALIZER;
static long long s_bytes;       /* bytes read since s_since */
static long long s_since;       /* ms */

static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void post(JNIEnv *env, int type, const char *id, float param) {
	if (s_server == NULL) {
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, s_server);
	jmethodID mid = (*env)->GetMethodID(env, cls, "onServerEvent", "(ILjava/lang/String;F)V");
	jstring jid = (*env)->NewStringUTF(env, id);
	(*env)->CallVoidMethod(env, s_server, mid, type, jid, (jfloat) param);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, jid);
	(*env)->DeleteLocalRef(env, cls);
}

static task *find(const char *id) {
	for (int i = 0; i < MAX_TASKS; i++) {
		if (s_tasks[i].used && strcmp(s_tasks[i].id, id) == 0) {
			return &s_tasks[i];
		}
	}
	return NULL;
}

static void *run(void *arg) {
	task *t = (task *) arg;
	JNIEnv *env;
	(*s_vm)->AttachCurrentThread(s_vm, (void **) &env, NULL);
	char path[2048], host[512], buf[8192];
	int ok = 0;
	int fd = open_http(t->url, path, sizeof(path), host, sizeof(host));
	FILE *out = NULL;
	if (fd >= 0) {
		int len = snprintf(buf, sizeof(buf), "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", path, host);
		if (write(fd, buf, len) == len) {
			/* read the header block */
			size_t got = 0;
			char *body = NULL;
			ssize_t r;
			while (got < sizeof(buf) - 1 && (r = read(fd, buf + got, sizeof(buf) - 1 - got)) > 0) {
				got += r;
				buf[got] = 0;
				if ((body = strstr(buf, "\r\n\r\n")) != NULL) {
					break;
				}
			}
			if (body != NULL && strncmp(buf + 8, " 200", 4) == 0) {
				long long total = -1, done = 0;
				char *cl = strcasestr(buf, "Content-Length:");
				if (cl != NULL && cl < body) {
					total = atoll(cl + 15);
				}
				body += 4;
				out = fopen(t->path, "wb");
				if (out != NULL) {
					post(env, ON_PREPARED, t->id, 0);
					post(env, ON_FILE_TYPE, t->id, FILE_TYPE_MP4);
					size_t first = got - (size_t) (body - buf);
					fwrite(body, 1, first, out);
					done = first;
					long long started = now_ms();
					int lastPercent = -1;
					ok = 1;
					for (;;) {
						pthread_mutex_lock(&s_lock);
						while (t->paused && !t->stopped) {
							pthread_cond_wait(&s_cond, &s_lock);
						}
						int stopped = t->stopped;
						pthread_mutex_unlock(&s_lock);
						if (stopped) {
							ok = 0;
							break;
						}
						r = read(fd, buf, sizeof(buf));
						if (r < 0) {
							ok = 0;
							break;
						}
						if (r == 0) {
							break;
						}
						fwrite(buf, 1, r, out);
						done += r;
						pthread_mutex_lock(&s_lock);
						s_bytes += r;
						pthread_mutex_unlock(&s_lock);
						if (total > 0) {
							int percent = (int) (done * 100 / total);
							if (percent != lastPercent) {
								lastPercent = percent;
								post(env, ON_BUFFERING_PERCENTAGE, t->id, (float) percent);
								long long ms = now_ms() - started;
								post(env, ON_BUFFERING_RATE, t->id, ms > 0 ? (float) (done * 1000 / ms) : 0);
							}
						}
					}
					fclose(out);
				}
			}
		}
		close(fd);
	}
	if (ok) {
		post(env, ON_DOWNLOAD_FINISH, t->id, 100);
		post(env, ON_COMPLETED, t->id, 100);
	} else if (!t->stopped) {
		post(env, ON_ERROR, t->id, 0);
	}
	pthread_mutex_lock(&s_lock);
	t->used = 0;
	pthread_mutex_unlock(&s_lock);
	(*s_vm)->DetachCurrentThread(s_vm);
	return NULL;
}

static void keep_server(JNIEnv *env, jobject obj) {
	if (s_vm == NULL) {
		(*env)->GetJavaVM(env, &s_vm);
	}
	if (s_server == NULL) {
		s_server = (*env)->NewGlobalRef(env, obj);
	}
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeCreate(JNIEnv *env, jobject obj) {
	keep_server(env, obj);
	s_since = now_ms();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeStart(JNIEnv *env, jobject obj,
		jstring id, jstring playUrl, jstring cachePath, jint bitrate) {
	keep_server(env, obj);
	if (id == NULL || playUrl == NULL || cachePath == NULL) {
		return -1;
	}
	const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
	const char *curl = (*env)->GetStringUTFChars(env, playUrl, NULL);
	const char *cpath = (*env)->GetStringUTFChars(env, cachePath, NULL);
	int ret = -1;
	pthread_mutex_lock(&s_lock);
	if (find(cid) == NULL) {
		for (int i = 0; i < MAX_TASKS; i++) {
			task *t = &s_tasks[i];
			if (!t->used) {
				memset(t, 0, sizeof(*t));
				t->used = 1;
				snprintf(t->id, sizeof(t->id), "%s", cid);
				snprintf(t->url, sizeof(t->url), "%s", curl);
				snprintf(t->path, sizeof(t->path), "%s", cpath);
				if (pthread_create(&t->thread, NULL, run, t) == 0) {
					pthread_detach(t->thread);
					ret = 0;
				} else {
					t->used = 0;
				}
				break;
			}
		}
	}
	pthread_mutex_unlock(&s_lock);
	(*env)->ReleaseStringUTFChars(env, id, cid);
	(*env)->ReleaseStringUTFChars(env, playUrl, curl);
	(*env)->ReleaseStringUTFChars(env, cachePath, cpath);
	return ret;
}

static jint set_state(JNIEnv *env, jstring id, int pause, int stop) {
	if (id == NULL) {
		return -1;
	}
	const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
	pthread_mutex_lock(&s_lock);
	task *t = find(cid);
	if (t != NULL) {
		t->paused = pause;
		t->stopped |= stop;
		pthread_cond_broadcast(&s_cond);
	}
	pthread_mutex_unlock(&s_lock);
	(*env)->ReleaseStringUTFChars(env, id, cid);
	return t != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeStop(JNIEnv *env, jobject obj) {
	pthread_mutex_lock(&s_lock);
	for (int i = 0; i < MAX_TASKS; i++) {
		s_tasks[i].stopped = 1;
	}
	pthread_cond_broadcast(&s_cond);
	pthread_mutex_unlock(&s_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativePause(JNIEnv *env, jobject obj, jstring id) {
	return set_state(env, id, 1, 0);
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeResume(JNIEnv *env, jobject obj, jstring id) {
	return set_state(env, id, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeClear(JNIEnv *env, jobject obj, jstring id) {
	if (id == NULL) {
		return -1;
	}
	const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
	char path[1024] = "";
	pthread_mutex_lock(&s_lock);
	task *t = find(cid);
	if (t != NULL) {
		snprintf(path, sizeof(path), "%s", t->path);
		t->paused = 0;
		t->stopped = 1;
		pthread_cond_broadcast(&s_cond);
	}
	pthread_mutex_unlock(&s_lock);
	(*env)->ReleaseStringUTFChars(env, id, cid);
	if (path[0]) {
		unlink(path);
	}
	return t != NULL ? 0 : -1;
}

/* bytes per second read by all tasks since the previous call; the window is that time, not
 * `duration` */
JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeNetwork(JNIEnv *env, jobject obj, jint duration) {
	pthread_mutex_lock(&s_lock);
	long long now = now_ms();
	long long ms = now - s_since;
	jint rate = ms > 0 ? (jint) (s_bytes * 1000 / ms) : 0;
	s_bytes = 0;
	s_since = now;
	pthread_mutex_unlock(&s_lock);
	return rate;
}

JNIEXPORT jint JNICALL Java_com_alvilin_mediacenter_server_DownloadServer_nativeKeyEvent(JNIEnv *env, jobject obj, jint duration) {
	return 0;
}
