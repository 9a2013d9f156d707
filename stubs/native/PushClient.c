/*
 * Stand-in for libPushClient.so, the notification push client behind
 * com.alvilin.common.notification.pushMessage.PushMessageNative (can't be had). The real library
 * knows its server; this one takes "host:port" from the system property doule.push.server and
 * talks to the stand-in push server over TCP, one line per message:
 *   client: "PUSH <deviceid>", "BEAT", "REPLY <msgid> <level> <data>"
 *   server: "{\"errcode\":0,\"msgid\":\"<id>\",\"type\":\"<0|1>\",\"receiver_id\":\"…\",\"data\":\"…\"}"
 * recvMessage blocks; a closed connection gives {"errcode":-1}.
 */
#include "lineconn.h"

JNIEXPORT jlong JNICALL Java_com_alvilin_common_notification_pushMessage_PushMessageNative_pushInit(JNIEnv *env,
		jclass cls, jstring deviceid) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring prop = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "doule.push.server"));
	if (prop == NULL || deviceid == NULL) {
		return 0;
	}
	char host[256];
	const char *p = (*env)->GetStringUTFChars(env, prop, NULL);
	snprintf(host, sizeof(host), "%s", p);
	(*env)->ReleaseStringUTFChars(env, prop, p);
	char *colon = strrchr(host, ':');
	if (colon == NULL) {
		return 0;
	}
	*colon = 0;
	const char *id = (*env)->GetStringUTFChars(env, deviceid, NULL);
	char hello[1024];
	snprintf(hello, sizeof(hello), "PUSH %s\n", id);
	(*env)->ReleaseStringUTFChars(env, deviceid, id);
	return (jlong) (intptr_t) conn_open(host, atoi(colon + 1), hello);
}

JNIEXPORT jint JNICALL Java_com_alvilin_common_notification_pushMessage_PushMessageNative_replyMessage(JNIEnv *env,
		jclass cls, jlong connect, jstring data, jlong msgid, jbyte level) {
	if (data == NULL) {
		return -1;
	}
	const char *d = (*env)->GetStringUTFChars(env, data, NULL);
	char *line = malloc(strlen(d) + 64);
	sprintf(line, "REPLY %lld %d %s", (long long) msgid, (int) level, d);
	int r = conn_send(conn_of(connect), line);
	free(line);
	(*env)->ReleaseStringUTFChars(env, data, d);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_alvilin_common_notification_pushMessage_PushMessageNative_recvMessage(JNIEnv *env,
		jclass cls, jlong connect) {
	conn *c = conn_of(connect);
	if (conn_read_line(c, -1) < 0) {
		return (*env)->NewStringUTF(env, "{\"errcode\":-1}");
	}
	return (*env)->NewStringUTF(env, c->line);
}

JNIEXPORT jint JNICALL Java_com_alvilin_common_notification_pushMessage_PushMessageNative_free(JNIEnv *env,
		jclass cls, jlong connect) {
	return conn_close(conn_of(connect));
}

JNIEXPORT jint JNICALL Java_com_alvilin_common_notification_pushMessage_PushMessageNative_sendHeartBeat(JNIEnv *env,
		jclass cls, jlong connect) {
	return conn_send(conn_of(connect), "BEAT");
}
