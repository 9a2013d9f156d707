/*
 * Stand-in for libMessageClient.so, the WeChat push client behind com.alvilin.weixin.MessageClient
 * (can't be had). It talks to the stand-in push server over TCP, one line per message:
 *   client: "HELLO <deviceid>", "ONLINE", "REPLY <uuid> <data>"
 *   server: "<URL-encoded '<id> <json>'>"
 * waitForData's timeout is in microseconds, as select() takes it.
 */
#include "lineconn.h"

JNIEXPORT jlong JNICALL Java_com_alvilin_weixin_MessageClient_init(JNIEnv *env, jclass cls,
		jstring deviceid, jstring addr, jint port) {
	if (deviceid == NULL || addr == NULL) {
		return 0;
	}
	const char *id = (*env)->GetStringUTFChars(env, deviceid, NULL);
	const char *host = (*env)->GetStringUTFChars(env, addr, NULL);
	char hello[1024];
	snprintf(hello, sizeof(hello), "HELLO %s\n", id);
	conn *c = conn_open(host, port, hello);
	(*env)->ReleaseStringUTFChars(env, deviceid, id);
	(*env)->ReleaseStringUTFChars(env, addr, host);
	return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_alvilin_weixin_MessageClient_free(JNIEnv *env, jclass cls, jlong sock) {
	return conn_close(conn_of(sock));
}

JNIEXPORT jint JNICALL Java_com_alvilin_weixin_MessageClient_sendOnlineMessage(JNIEnv *env, jclass cls,
		jlong sock, jint timeout) {
	return conn_send(conn_of(sock), "ONLINE");
}

JNIEXPORT jint JNICALL Java_com_alvilin_weixin_MessageClient_waitForData(JNIEnv *env, jclass cls,
		jlong sock, jint timeout) {
	conn *c = conn_of(sock);
	int n = conn_read_line(c, timeout / 1000);
	if (n < 0 && c != NULL && c->fd >= 0) {
		/* the server has gone: wait out the timeout so the caller's loop does not spin */
		usleep(timeout);
	}
	return n;
}

JNIEXPORT jstring JNICALL Java_com_alvilin_weixin_MessageClient_getMessage(JNIEnv *env, jclass cls, jlong sock) {
	conn *c = conn_of(sock);
	return (*env)->NewStringUTF(env, c == NULL ? "" : c->line);
}

JNIEXPORT jint JNICALL Java_com_alvilin_weixin_MessageClient_replyMessage(JNIEnv *env, jclass cls,
		jlong sock, jstring data, jint uuid) {
	if (data == NULL) {
		return -1;
	}
	const char *d = (*env)->GetStringUTFChars(env, data, NULL);
	char *line = malloc(strlen(d) + 32);
	sprintf(line, "REPLY %d %s", uuid, d);
	int r = conn_send(conn_of(sock), line);
	free(line);
	(*env)->ReleaseStringUTFChars(env, data, d);
	return r;
}
