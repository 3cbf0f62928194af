/*
 * libdygameinterface: the native side of LibInterface (IGameInterface).
 * A po or fifo name is a Unix-domain stream socket in Linux's abstract namespace, as Android's
 * LocalServerSocket and LocalSocket use it: the name's bytes after a leading NUL.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define MAX_CLIENT 64

typedef struct {
	int iStatus;	//0:not start; 1:start; 2:stop
	int iSocket;	//-1 once stopped
	pthread_t thread;
	char *sQueue;	//bytes received and not read yet; each message ends in \n
	size_t iQueueLen;
} FifoClient;

static JavaVM *g_vm;
static jclass g_log;
static pthread_t g_monitor;
static volatile int g_bMonitorRun = 0;
static char g_sMonitorName[108];

//handle i is g_clients[i]; 0 is never handed out
static FifoClient g_clients[MAX_CLIENT];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

static socklen_t MakeAddress(struct sockaddr_un *pAddr, const char *sName)
{
	size_t iLen = strlen(sName);
	if (iLen > sizeof(pAddr->sun_path) - 1)
		iLen = sizeof(pAddr->sun_path) - 1;
	memset(pAddr, 0, sizeof(*pAddr));
	pAddr->sun_family = AF_UNIX;
	memcpy(pAddr->sun_path + 1, sName, iLen);
	return offsetof(struct sockaddr_un, sun_path) + 1 + iLen;
}

//1 when another process holds sPOName; the check leaves nothing bound
static int CheckIsExist(const char *sPOName)
{
	struct sockaddr_un addr;
	socklen_t iLen = MakeAddress(&addr, sPOName);
	int iRtn = 0;
	int iSocket = socket(AF_UNIX, SOCK_STREAM, 0);
	if (iSocket < 0)
		return 0;
	if (bind(iSocket, (struct sockaddr *)&addr, iLen) != 0 && errno == EADDRINUSE)
		iRtn = 1;
	close(iSocket);
	return iRtn;
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_GamezoneCheckIsExist(JNIEnv *env, jobject thiz, jstring sPOName)
{
	const char *sName = (*env)->GetStringUTFChars(env, sPOName, NULL);
	int iRtn = CheckIsExist(sName);
	(*env)->ReleaseStringUTFChars(env, sPOName, sName);
	return iRtn;
}

//logs each result that differs from the last one, about once a second
static void *ExistCheckThread(void *arg)
{
	JNIEnv *env;
	int iLast = -1;
	(*g_vm)->AttachCurrentThread(g_vm, (void *)&env, NULL);
	jmethodID mLogI = (*env)->GetStaticMethodID(env, g_log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	while (g_bMonitorRun) {
		int iExist = CheckIsExist(g_sMonitorName);
		if (iExist != iLast) {
			char sText[160];
			snprintf(sText, sizeof(sText), "%s %s", g_sMonitorName, iExist ? "running" : "stopped");
			jstring sTag = (*env)->NewStringUTF(env, "dygameinterface");
			jstring sMsg = (*env)->NewStringUTF(env, sText);
			(*env)->CallStaticIntMethod(env, g_log, mLogI, sTag, sMsg);
			(*env)->DeleteLocalRef(env, sTag);
			(*env)->DeleteLocalRef(env, sMsg);
			iLast = iExist;
		}
		sleep(1);
	}
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_GamezoneExistCheckStart(JNIEnv *env, jobject thiz, jstring sPOName)
{
	if (g_bMonitorRun)
		return 1;
	(*env)->GetJavaVM(env, &g_vm);
	if (g_log == NULL)
		g_log = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
	const char *sName = (*env)->GetStringUTFChars(env, sPOName, NULL);
	snprintf(g_sMonitorName, sizeof(g_sMonitorName), "%s", sName);
	(*env)->ReleaseStringUTFChars(env, sPOName, sName);
	g_bMonitorRun = 1;
	if (pthread_create(&g_monitor, NULL, ExistCheckThread, NULL) != 0) {
		g_bMonitorRun = 0;
		return 1;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_belbevo_jardyfifo_LibInterface_GamezoneExistCheckStop(JNIEnv *env, jobject thiz, jint iGamezoneExistCheckID)
{
	if (!g_bMonitorRun)
		return;
	g_bMonitorRun = 0;
	pthread_join(g_monitor, NULL);
}

static FifoClient *GetClient(int iClientHandle)
{
	return (iClientHandle > 0 && iClientHandle < MAX_CLIENT) ? &g_clients[iClientHandle] : NULL;
}

//queues what the server sends until it closes the connection or the client is stopped
static void *FifoReadThread(void *arg)
{
	FifoClient *pClient = arg;
	char buf[512];
	ssize_t iRead;
	while ((iRead = recv(pClient->iSocket, buf, sizeof(buf), 0)) > 0) {
		pthread_mutex_lock(&g_lock);
		pClient->sQueue = realloc(pClient->sQueue, pClient->iQueueLen + iRead);
		memcpy(pClient->sQueue + pClient->iQueueLen, buf, iRead);
		pClient->iQueueLen += iRead;
		pthread_cond_broadcast(&g_cond);
		pthread_mutex_unlock(&g_lock);
	}
	pthread_mutex_lock(&g_lock);
	pClient->iStatus = 2;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoClnStart(JNIEnv *env, jobject thiz, jstring sFifoName)
{
	struct sockaddr_un addr;
	const char *sName = (*env)->GetStringUTFChars(env, sFifoName, NULL);
	socklen_t iLen = MakeAddress(&addr, sName);
	(*env)->ReleaseStringUTFChars(env, sFifoName, sName);
	int iSocket = socket(AF_UNIX, SOCK_STREAM, 0);
	if (iSocket < 0)
		return 0;
	if (connect(iSocket, (struct sockaddr *)&addr, iLen) != 0) {
		close(iSocket);
		return 0;
	}
	pthread_mutex_lock(&g_lock);
	int iClientHandle;
	//a slot is free when it was never started or has been stopped
	for (iClientHandle = 1; iClientHandle < MAX_CLIENT; iClientHandle++) {
		FifoClient *pSlot = &g_clients[iClientHandle];
		if (pSlot->iStatus == 0 || (pSlot->iStatus == 2 && pSlot->iSocket < 0))
			break;
	}
	FifoClient *pClient = GetClient(iClientHandle);
	if (pClient != NULL) {
		free(pClient->sQueue);
		memset(pClient, 0, sizeof(*pClient));
		pClient->iSocket = iSocket;
		pClient->iStatus = 1;
		if (pthread_create(&pClient->thread, NULL, FifoReadThread, pClient) != 0) {
			memset(pClient, 0, sizeof(*pClient));
			pClient = NULL;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (pClient == NULL) {
		close(iSocket);
		return 0;
	}
	return iClientHandle;
}

JNIEXPORT void JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoStop(JNIEnv *env, jobject thiz, jint iClientHandle)
{
	FifoClient *pClient = GetClient(iClientHandle);
	if (pClient == NULL || pClient->iStatus == 0 || pClient->iSocket < 0)
		return;
	shutdown(pClient->iSocket, SHUT_RDWR);
	pthread_join(pClient->thread, NULL);
	close(pClient->iSocket);
	pthread_mutex_lock(&g_lock);
	pClient->iSocket = -1;
	pClient->iStatus = 2;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoWrite(JNIEnv *env, jobject thiz, jint iClientHandle, jstring sMsg)
{
	FifoClient *pClient = GetClient(iClientHandle);
	if (pClient == NULL || pClient->iStatus != 1)
		return 1;
	const char *sText = (*env)->GetStringUTFChars(env, sMsg, NULL);
	size_t iLen = strlen(sText);
	char *sLine = malloc(iLen + 1);
	memcpy(sLine, sText, iLen);
	sLine[iLen] = '\n';
	(*env)->ReleaseStringUTFChars(env, sMsg, sText);
	size_t iSent = 0;
	while (iSent <= iLen) {
		ssize_t iRtn = send(pClient->iSocket, sLine + iSent, iLen + 1 - iSent, MSG_NOSIGNAL);
		if (iRtn <= 0)
			break;
		iSent += iRtn;
	}
	free(sLine);
	return iSent == iLen + 1 ? 0 : 1;
}

//the \n that ends the oldest queued message, or NULL when none is complete
static char *MsgEnd(FifoClient *pClient)
{
	return pClient->iQueueLen > 0 ? memchr(pClient->sQueue, '\n', pClient->iQueueLen) : NULL;
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoWaitMsg(JNIEnv *env, jobject thiz, jint iClientHandle, jlong lTimeInSec)
{
	FifoClient *pClient = GetClient(iClientHandle);
	if (pClient == NULL)
		return 1;
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += lTimeInSec;
	pthread_mutex_lock(&g_lock);
	int iWait = 0;
	while (MsgEnd(pClient) == NULL && pClient->iStatus == 1 && iWait == 0)
		iWait = pthread_cond_timedwait(&g_cond, &g_lock, &until);
	int iRtn = MsgEnd(pClient) != NULL ? 0 : 1;
	pthread_mutex_unlock(&g_lock);
	return iRtn;
}

JNIEXPORT jint JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoStatus(JNIEnv *env, jobject thiz, jint iClientHandle)
{
	FifoClient *pClient = GetClient(iClientHandle);
	return pClient == NULL ? 0 : pClient->iStatus;
}

JNIEXPORT jstring JNICALL Java_com_belbevo_jardyfifo_LibInterface_InterfaceFifoRead(JNIEnv *env, jobject thiz, jint iClientHandle)
{
	FifoClient *pClient = GetClient(iClientHandle);
	char *sLine = NULL;
	if (pClient != NULL) {
		pthread_mutex_lock(&g_lock);
		char *pEnd = MsgEnd(pClient);
		if (pEnd != NULL) {
			size_t iLen = pEnd - pClient->sQueue;
			sLine = malloc(iLen + 1);
			memcpy(sLine, pClient->sQueue, iLen);
			sLine[iLen] = '\0';
			pClient->iQueueLen -= iLen + 1;
			memmove(pClient->sQueue, pClient->sQueue + iLen + 1, pClient->iQueueLen);
		}
		pthread_mutex_unlock(&g_lock);
	}
	jstring sRtn = (*env)->NewStringUTF(env, sLine != NULL ? sLine : "");
	free(sLine);
	return sRtn;
}
