/*
 * Stand-in: shared part of the two native push clients (libMessageClient.so, libPushClient.so),
 * which can't be had. A connection is a TCP socket to the stand-in push server
 * (stubs/server/java/.../PushServer.java) that carries one text line per message.
 * A handle is the address of a conn; 0 means no connection. Its memory is kept after free so
 * that a thread still waiting on it never reads freed memory.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
	int fd;
	char buf[65536];
	size_t len;
	char line[65536];
} conn;

static conn *conn_open(const char *host, int port, const char *hello) {
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0) {
		return NULL;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd < 0) {
		return NULL;
	}
	conn *c = calloc(1, sizeof(conn));
	c->fd = fd;
	if (send(fd, hello, strlen(hello), MSG_NOSIGNAL) < 0) {
		close(fd);
		free(c);
		return NULL;
	}
	return c;
}

/* sends one line; 0 on success, -1 when the connection is gone */
static int conn_send(conn *c, const char *text) {
	if (c == NULL || c->fd < 0) {
		return -1;
	}
	size_t n = strlen(text);
	char *out = malloc(n + 2);
	memcpy(out, text, n);
	out[n] = '\n';
	out[n + 1] = 0;
	size_t done = 0;
	while (done < n + 1) {
		ssize_t w = send(c->fd, out + done, n + 1 - done, MSG_NOSIGNAL);
		if (w <= 0) {
			free(out);
			return -1;
		}
		done += w;
	}
	free(out);
	return 0;
}

/* moves a complete line from the buffer to c->line; returns its length, or -1 when none is there */
static int conn_take_line(conn *c) {
	char *nl = memchr(c->buf, '\n', c->len);
	if (nl == NULL) {
		return -1;
	}
	size_t n = nl - c->buf;
	memcpy(c->line, c->buf, n);
	c->line[n] = 0;
	c->len -= n + 1;
	memmove(c->buf, nl + 1, c->len);
	return (int) n;
}

/*
 * waits up to timeout_ms (-1: no limit) for a line; returns its length (>0 when there is data),
 * 0 when nothing came in time, -1 when the connection is closed
 */
static int conn_read_line(conn *c, int timeout_ms) {
	if (c == NULL || c->fd < 0) {
		return -1;
	}
	for (;;) {
		int n = conn_take_line(c);
		if (n >= 0) {
			return n;
		}
		struct pollfd p = { c->fd, POLLIN, 0 };
		int r = poll(&p, 1, timeout_ms);
		if (r == 0) {
			return 0;
		}
		if (r < 0) {
			if (errno == EINTR) {
				continue;
			}
			return -1;
		}
		if (c->len >= sizeof(c->buf)) {
			c->len = 0; /* a line longer than the buffer is dropped */
		}
		ssize_t got = recv(c->fd, c->buf + c->len, sizeof(c->buf) - c->len, 0);
		if (got <= 0) {
			return -1;
		}
		c->len += got;
	}
}

static int conn_close(conn *c) {
	if (c == NULL || c->fd < 0) {
		return -1;
	}
	int fd = c->fd;
	c->fd = -1;
	shutdown(fd, SHUT_RDWR);
	return close(fd);
}

static conn *conn_of(jlong handle) {
	return (conn *) (intptr_t) handle;
}
