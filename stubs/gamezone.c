/*
 * Stand-in for the lobby (package com.belbevo.gamezone2) and its server, which are another
 * program. `gamezone NAME...` holds each NAME as a listening Unix-domain socket in Linux's
 * abstract namespace, takes any number of clients and answers each line a client sends with that
 * same line, until it is ended. It prints "ready" once every name is held.
 */
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static void *Echo(void *arg)
{
	int iSocket = (int)(intptr_t)arg;
	char buf[512];
	ssize_t iRead;
	while ((iRead = recv(iSocket, buf, sizeof(buf), 0)) > 0)
		if (send(iSocket, buf, iRead, MSG_NOSIGNAL) != iRead)
			break;
	close(iSocket);
	return NULL;
}

static void *Accept(void *arg)
{
	int iServer = (int)(intptr_t)arg;
	pthread_t thread;
	for (;;) {
		int iClient = accept(iServer, NULL, NULL);
		if (iClient >= 0 && pthread_create(&thread, NULL, Echo, (void *)(intptr_t)iClient) == 0)
			pthread_detach(thread);
	}
	return NULL;
}

int main(int argc, char **argv)
{
	pthread_t thread;
	for (int i = 1; i < argc; i++) {
		struct sockaddr_un addr;
		size_t iLen = strnlen(argv[i], sizeof(addr.sun_path) - 1);
		memset(&addr, 0, sizeof(addr));
		addr.sun_family = AF_UNIX;
		memcpy(addr.sun_path + 1, argv[i], iLen);
		int iServer = socket(AF_UNIX, SOCK_STREAM, 0);
		if (bind(iServer, (struct sockaddr *)&addr, offsetof(struct sockaddr_un, sun_path) + 1 + iLen) != 0
				|| listen(iServer, 16) != 0) {
			perror(argv[i]);
			return 1;
		}
		pthread_create(&thread, NULL, Accept, (void *)(intptr_t)iServer);
	}
	printf("ready\n");
	fflush(stdout);
	pause();
	return 0;
}
