/*
 * Stand-in helper shared by the native stand-ins that fetch over HTTP (libDownloadServer.so,
 * libpredec.so): opens a plain TCP connection to the host of an http:// URL.
 */
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* "http://host[:port]/path" -> connected socket, or -1 */
static int open_http(const char *url, char *path_out, size_t n, char *host_out, size_t hn) {
	if (strncmp(url, "http://", 7) != 0) {
		return -1;
	}
	const char *h = url + 7;
	const char *slash = strchr(h, '/');
	size_t hl = slash ? (size_t) (slash - h) : strlen(h);
	char hostport[512];
	if (hl >= sizeof(hostport)) {
		return -1;
	}
	memcpy(hostport, h, hl);
	hostport[hl] = 0;
	snprintf(path_out, n, "%s", slash ? slash : "/");
	snprintf(host_out, hn, "%s", hostport);
	char *port = strchr(hostport, ':');
	if (port) {
		*port++ = 0;
	}
	struct addrinfo hints, *res;
	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(hostport, port ? port : "80", &hints, &res) != 0) {
		return -1;
	}
	int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
	if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}
