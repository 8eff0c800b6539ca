/*
 * A plain stand-in written for this project for the native AV stream library (libavstream.so)
 * behind com.philips.ipm.AvStreamApi, built with gcc against the JDK's jni.h for the JVM tests and
 * standalone runs. It carries no media: no GStreamer, no TLS, no video decoding, no microphone.
 *
 * What it does for real, over plain TCP to the camera at the address and port it was given
 * (the stand-in server's camera, stubs/server/java/standin/Camera.java), in an RTSP-like text
 * exchange:
 *  - a stream (nativeRun with a surface or without AV_FLAG_LOCAL_AUDIO_FROM_FILE) sends
 *    "PLAY rtsp://host:port/<play factory> RTSP/1.0"; after "RTSP/1.0 200" it reports the stream
 *    playing, counts the frame lines ("FRAME n") the camera sends and reports their rate once a
 *    second, until nativeInvokeClose (returns 0) or until the connection fails or the camera
 *    closes it (reports not playing, returns AV_BUS_ERROR);
 *  - the microphone mute switch is sent to the camera as "SET_PARAMETER ... microphone: open|muted";
 *  - with AV_FLAG_LOCAL_AUDIO_FROM_FILE (the voice message) it sends the bytes given to
 *    nativeSetAudioSourceData in an "ANNOUNCE" request and returns 0 once the camera answers 200.
 *
 * Threading: nativeRun blocks on the calling (Java) thread and makes every callback there.
 * nativeInvokeClose and nativeSetLocalMicrophoneMute come from other threads, nativeGetStatistics
 * from a timer thread; one lock guards the handle. A close that arrives before nativeCreate or
 * between nativeCreate and nativeRun is latched, so the next nativeRun returns at once.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define AV_SUCCESS 0
#define AV_BUS_ERROR 1009
#define AV_E_INVALID 1001
#define FLAG_LOCAL_AUDIO_FROM_FILE (1 << 5)
#define CONNECT_TIMEOUT_MS 5000
#define ANSWER_TIMEOUT_MS 10000

typedef struct {
    int flags, port, callbacks, closed, muted, sock, cseq;
    int wake[2];               /* self-pipe: nativeInvokeClose wakes nativeRun */
    char host[256], play[64], record[64];
    jbyte *audio;
    jsize audioLength;
    int playing;
    double fps, averageFps;
    long frames, bytes;
} Stream;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* objects closed while they had no stream (weak global refs), waiting for their next create */
static jweak pendingCloses[16];

static jfieldID handleField(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "_handle", "J");
}

static Stream *streamOf(JNIEnv *env, jobject thiz) {
    return (Stream *) (intptr_t) (*env)->GetLongField(env, thiz, handleField(env, thiz));
}

static long long nowMs(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void callback(JNIEnv *env, jobject thiz, Stream *s, const char *name, const char *sig, ...) {
    if (!s->callbacks) {
        return;
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        /* the listener threw: reported on stderr, the stream goes on */
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void setPlaying(JNIEnv *env, jobject thiz, Stream *s, int playing) {
    if (s->playing != playing) {
        s->playing = playing;
        callback(env, thiz, s, "onStreamStateChangedCallback", "(Z)V", (jboolean) playing);
    }
}

static int sendAll(int sock, const char *data, size_t length) {
    while (length > 0) {
        ssize_t sent = send(sock, data, length, MSG_NOSIGNAL);
        if (sent <= 0) {
            return -1;
        }
        data += sent;
        length -= (size_t) sent;
    }
    return 0;
}

/* Waits for the socket (events) or the wake pipe; returns 1 socket ready, 0 timeout, -1 closed. */
static int waitFor(Stream *s, short events, int timeoutMs) {
    struct pollfd fds[2] = {{s->sock, events, 0}, {s->wake[0], POLLIN, 0}};
    int n;
    do {
        n = poll(fds, 2, timeoutMs < 0 ? 0 : timeoutMs);
    } while (n < 0 && errno == EINTR);
    if (s->closed || fds[1].revents) {
        return -1;
    }
    return n > 0 ? 1 : 0;
}

/* Connects with a timeout; 0 or an AV error code (a close during the connect gives AV_SUCCESS). */
static int connectTo(Stream *s) {
    char port[16];
    struct addrinfo hints = {0}, *found, *a;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", s->port);
    if (getaddrinfo(s->host, port, &hints, &found) != 0) {
        return AV_BUS_ERROR;
    }
    int result = AV_BUS_ERROR;
    for (a = found; a != NULL && result == AV_BUS_ERROR; a = a->ai_next) {
        int sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (sock < 0) {
            continue;
        }
        fcntl(sock, F_SETFL, O_NONBLOCK);
        s->sock = sock;
        if (connect(sock, a->ai_addr, a->ai_addrlen) == 0
                || (errno == EINPROGRESS && waitFor(s, POLLOUT, CONNECT_TIMEOUT_MS) == 1)) {
            int error = 0;
            socklen_t length = sizeof error;
            getsockopt(sock, SOL_SOCKET, SO_ERROR, &error, &length);
            if (error == 0) {
                fcntl(sock, F_SETFL, 0); /* blocking again: sends wait for the camera to read */
                result = AV_SUCCESS;
                break;
            }
        }
        if (s->closed) {
            result = AV_SUCCESS;
        }
        close(sock);
        s->sock = -1;
    }
    freeaddrinfo(found);
    return result;
}

/* Reads the answer head up to the blank line into buffer; the status code, 0 if closed, -1 if failed. */
static int readAnswer(Stream *s, char *buffer, size_t size, size_t *length) {
    long long end = nowMs() + ANSWER_TIMEOUT_MS;
    *length = 0;
    while (*length < size - 1) {
        int ready = waitFor(s, POLLIN, (int) (end - nowMs()));
        if (ready <= 0) {
            return ready < 0 ? 0 : -1;
        }
        ssize_t n = recv(s->sock, buffer + *length, size - 1 - *length, 0);
        if (n <= 0) {
            return -1;
        }
        *length += (size_t) n;
        buffer[*length] = 0;
        if (strstr(buffer, "\r\n\r\n") != NULL) {
            int status = -1;
            return sscanf(buffer, "RTSP/1.0 %d", &status) == 1 ? status : -1;
        }
    }
    return -1;
}

static int sendRequest(Stream *s, const char *method, const char *path, const char *type,
                       const char *body, size_t bodyLength) {
    char head[768];
    int n = snprintf(head, sizeof head, "%s rtsp://%s:%d/%s RTSP/1.0\r\nCSeq: %d\r\n"
                     "User-Agent: avstream stand-in\r\n", method, s->host, s->port, path, ++s->cseq);
    if (body != NULL) {
        n += snprintf(head + n, sizeof head - n, "Content-Type: %s\r\nContent-Length: %zu\r\n", type, bodyLength);
    }
    n += snprintf(head + n, sizeof head - n, "\r\n");
    return sendAll(s->sock, head, (size_t) n) == 0 && (body == NULL || sendAll(s->sock, body, bodyLength) == 0) ? 0 : -1;
}

static int sendMute(Stream *s) {
    const char *body = s->muted ? "microphone: muted\r\n" : "microphone: open\r\n";
    return sendRequest(s, "SET_PARAMETER", s->record, "text/parameters", body, strlen(body));
}

/* The voice message: the WAV bytes in one ANNOUNCE, done when the camera answers 200. */
static int upload(Stream *s) {
    char answer[1024];
    size_t length;
    if (sendRequest(s, "ANNOUNCE", s->record, "audio/wav", (const char *) s->audio, (size_t) s->audioLength) != 0) {
        return AV_BUS_ERROR;
    }
    int status = readAnswer(s, answer, sizeof answer, &length);
    return status == 200 || (status == 0 && s->closed) ? AV_SUCCESS : AV_BUS_ERROR;
}

/* The live stream: PLAY, then count the camera's frame lines until closed or failed. */
static int play(JNIEnv *env, jobject thiz, Stream *s) {
    char buffer[4096];
    size_t length;
    pthread_mutex_lock(&lock);
    int sent = sendRequest(s, "PLAY", s->play, NULL, NULL, 0) == 0 && sendMute(s) == 0;
    pthread_mutex_unlock(&lock);
    if (!sent) {
        return AV_BUS_ERROR;
    }
    int status = readAnswer(s, buffer, sizeof buffer, &length);
    if (status != 200) {
        return status == 0 && s->closed ? AV_SUCCESS : AV_BUS_ERROR;
    }
    /* frame lines that came with the answer */
    char *rest = strstr(buffer, "\r\n\r\n") + 4;
    long frames = 0;
    for (char *c = rest; *c; c++) {
        frames += *c == '\n';
    }
    setPlaying(env, thiz, s, 1);
    long long start = nowMs(), periodStart = start;
    int result = AV_SUCCESS;
    for (;;) {
        int ready = waitFor(s, POLLIN, 200);
        if (ready < 0) {
            break;
        }
        if (ready > 0) {
            ssize_t n = recv(s->sock, buffer, sizeof buffer, 0);
            if (n <= 0) {
                result = AV_BUS_ERROR;
                break;
            }
            for (ssize_t i = 0; i < n; i++) {
                frames += buffer[i] == '\n';
            }
            pthread_mutex_lock(&lock);
            s->bytes += n;
            pthread_mutex_unlock(&lock);
        }
        long long now = nowMs();
        if (now - periodStart >= 1000) {
            pthread_mutex_lock(&lock);
            s->frames += frames;
            s->fps = frames * 1000.0 / (double) (now - periodStart);
            s->averageFps = s->frames * 1000.0 / (double) (now - start);
            double fps = s->fps, average = s->averageFps;
            pthread_mutex_unlock(&lock);
            callback(env, thiz, s, "onFpsCallback", "(DDD)V", fps, average, 25.0);
            frames = 0;
            periodStart = now;
        }
    }
    setPlaying(env, thiz, s, 0);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_philips_ipm_AvStreamApi_nativeInitAvLibrary(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_philips_ipm_AvStreamApi_nativeGetVersionInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "avstream stand-in 1.0 (plain TCP to the camera stand-in, no media)");
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeCreate(JNIEnv *env, jobject thiz, jint options) {
    Stream *s = calloc(1, sizeof(Stream));
    if (s == NULL || pipe(s->wake) != 0) {
        free(s);
        return AV_E_INVALID;
    }
    s->flags = options;
    s->sock = -1;
    s->muted = 1;
    pthread_mutex_lock(&lock);
    Stream *old = streamOf(env, thiz);
    for (int i = 0; i < 16; i++) {
        if (pendingCloses[i] != NULL && (*env)->IsSameObject(env, pendingCloses[i], thiz)) {
            (*env)->DeleteWeakGlobalRef(env, pendingCloses[i]);
            pendingCloses[i] = NULL;
            s->closed = 1;
        }
    }
    (*env)->SetLongField(env, thiz, handleField(env, thiz), (jlong) (intptr_t) s);
    pthread_mutex_unlock(&lock);
    if (old != NULL) {
        close(old->wake[0]);
        close(old->wake[1]);
        free(old->audio);
        free(old);
    }
    return AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeDestroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Stream *s = streamOf(env, thiz);
    (*env)->SetLongField(env, thiz, handleField(env, thiz), 0);
    pthread_mutex_unlock(&lock);
    if (s == NULL) {
        return AV_E_INVALID;
    }
    if (s->sock >= 0) {
        close(s->sock);
    }
    close(s->wake[0]);
    close(s->wake[1]);
    free(s->audio);
    free(s);
    return AV_SUCCESS;
}

static jint setCallbacks(JNIEnv *env, jobject thiz, int enabled) {
    pthread_mutex_lock(&lock);
    Stream *s = streamOf(env, thiz);
    if (s != NULL) {
        s->callbacks = enabled;
    }
    pthread_mutex_unlock(&lock);
    return s == NULL ? AV_E_INVALID : AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeEnableCallbacks(JNIEnv *env, jobject thiz) {
    return setCallbacks(env, thiz, 1);
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeDisableCallbacks(JNIEnv *env, jobject thiz) {
    return setCallbacks(env, thiz, 0);
}

static void copyString(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = 0;
    if (from != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
        snprintf(to, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, from, chars);
    }
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetServerAddress(JNIEnv *env, jobject thiz,
        jstring host, jint port, jstring playFactory, jstring recordFactory) {
    Stream *s = streamOf(env, thiz);
    if (s == NULL || host == NULL || port <= 0) {
        return AV_E_INVALID;
    }
    copyString(env, host, s->host, sizeof s->host);
    copyString(env, playFactory, s->play, sizeof s->play);
    copyString(env, recordFactory, s->record, sizeof s->record);
    s->port = port;
    return AV_SUCCESS;
}

/* No TLS in the stand-in: the certificate paths are accepted and not read. */
JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetAuthFromFiles(JNIEnv *env, jobject thiz,
        jstring ca, jstring cert, jstring key) {
    return streamOf(env, thiz) == NULL ? AV_E_INVALID : AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetSinkSyncMode(JNIEnv *env, jobject thiz, jboolean enable) {
    return streamOf(env, thiz) == NULL ? AV_E_INVALID : AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetBufferTimes(JNIEnv *env, jobject thiz, jint audioMs, jint networkMs) {
    return streamOf(env, thiz) == NULL || audioMs < 0 || networkMs < 0 ? AV_E_INVALID : AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetAudioSourceData(JNIEnv *env, jobject thiz, jbyteArray data) {
    Stream *s = streamOf(env, thiz);
    if (s == NULL || data == NULL) {
        return AV_E_INVALID;
    }
    free(s->audio);
    s->audioLength = (*env)->GetArrayLength(env, data);
    s->audio = malloc(s->audioLength > 0 ? (size_t) s->audioLength : 1);
    (*env)->GetByteArrayRegion(env, data, 0, s->audioLength, s->audio);
    return AV_SUCCESS;
}

/* Called from the UI thread while nativeRun blocks: the switch goes to the camera at once. */
JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeSetLocalMicrophoneMute(JNIEnv *env, jobject thiz, jboolean muted) {
    pthread_mutex_lock(&lock);
    Stream *s = streamOf(env, thiz);
    int result = s == NULL ? AV_E_INVALID : AV_SUCCESS;
    if (s != NULL && s->muted != muted) {
        s->muted = muted;
        /* once PLAY went out (cseq counts requests) the camera hears of it; before, play() sends it */
        if (s->sock >= 0 && s->cseq > 0 && !(s->flags & FLAG_LOCAL_AUDIO_FROM_FILE) && sendMute(s) != 0) {
            result = AV_BUS_ERROR;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeRun(JNIEnv *env, jobject thiz, jobject surface) {
    Stream *s = streamOf(env, thiz);
    if (s == NULL || s->port <= 0) {
        return AV_E_INVALID;
    }
    if (s->closed) {
        return AV_SUCCESS;
    }
    int result = connectTo(s);
    if (result != AV_SUCCESS || s->sock < 0) {
        return result;
    }
    result = (s->flags & FLAG_LOCAL_AUDIO_FROM_FILE) ? upload(s) : play(env, thiz, s);
    pthread_mutex_lock(&lock);
    close(s->sock);
    s->sock = -1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeInvokeClose(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Stream *s = streamOf(env, thiz);
    if (s != NULL) {
        s->closed = 1;
        if (write(s->wake[1], "x", 1) < 0) {
            perror("avstream: wake");
        }
    } else {
        for (int i = 0; i < 16; i++) {
            if (pendingCloses[i] == NULL || (*env)->IsSameObject(env, pendingCloses[i], NULL)) {
                if (pendingCloses[i] != NULL) {
                    (*env)->DeleteWeakGlobalRef(env, pendingCloses[i]);
                }
                pendingCloses[i] = (*env)->NewWeakGlobalRef(env, thiz);
                break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return AV_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_philips_ipm_AvStreamApi_nativeGetErrorText(JNIEnv *env, jobject thiz, jint code, jobject buffer) {
    char text[128];
    switch (code) {
        case AV_BUS_ERROR: snprintf(text, sizeof text, "AV_BUS_ERROR (no connection to the camera, or the camera closed it)"); break;
        case AV_E_INVALID: snprintf(text, sizeof text, "AV_E_INVALID (call out of order or invalid argument)"); break;
        default: snprintf(text, sizeof text, "error %d", code);
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID append = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, append, (*env)->NewStringUTF(env, text)));
    return AV_SUCCESS;
}

JNIEXPORT jobject JNICALL Java_com_philips_ipm_AvStreamApi_nativeGetStatistics(JNIEnv *env, jobject thiz) {
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jclass doubleClass = (*env)->FindClass(env, "java/lang/Double");
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, doubleClass, "valueOf", "(D)Ljava/lang/Double;");
    jobject map = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    pthread_mutex_lock(&lock);
    Stream *s = streamOf(env, thiz);
    if (s != NULL) {
        const char *names[] = {"playing", "fps", "averageFps", "framesReceived", "bytesReceived"};
        double values[] = {s->playing, s->fps, s->averageFps, (double) s->frames, (double) s->bytes};
        for (int i = 0; i < 5; i++) {
            jobject value = (*env)->CallStaticObjectMethod(env, doubleClass, valueOf, values[i]);
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, names[i]), value));
        }
    }
    pthread_mutex_unlock(&lock);
    return map;
}
