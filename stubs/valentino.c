/*
 * Stand-in for the native client of the key management service, for tests and the example only.
 * A JNI library for Valentino's natives: it holds one TCP connection to the service at
 * "host:port", sends each request as a frame (4-byte big-endian length, then the bytes), returns
 * the reply frame, and caches successful list_keys replies by the request's exact bytes.
 */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

struct entry {
    struct entry *next;
    jsize req_len, res_len;
    char *req, *res;
};

struct client {
    int fd;
    struct entry *cache;
};

static const char list_keys[] = "\xa1\x69list_keys";

static void fail(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/cysavik/valentino/ValentinoException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

JNIEXPORT jlong JNICALL Java_com_cysavik_valentino_Valentino_newClient(JNIEnv *env, jclass cls, jstring endpoint) {
    if (endpoint == NULL) {
        fail(env, "no endpoint: CYSAVIK_API_ENDPOINT is not set");
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, endpoint, NULL);
    char *host = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, endpoint, chars);
    char *port = strrchr(host, ':');
    int fd = -1;
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (port != NULL) {
        *port++ = '\0';
        if (getaddrinfo(host, port, &hints, &res) == 0) {
            for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
                fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
                if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                    close(fd);
                    fd = -1;
                }
            }
            freeaddrinfo(res);
        }
    }
    free(host);
    if (fd < 0) {
        fail(env, "cannot connect to the endpoint");
        return 0;
    }
    struct client *c = calloc(1, sizeof *c);
    c->fd = fd;
    return (jlong)(intptr_t)c;
}

static void clear(struct client *c) {
    while (c->cache != NULL) {
        struct entry *e = c->cache;
        c->cache = e->next;
        free(e->req);
        free(e->res);
        free(e);
    }
}

JNIEXPORT void JNICALL Java_com_cysavik_valentino_Valentino_clearCache(JNIEnv *env, jclass cls, jlong ptr) {
    clear((struct client *)(intptr_t)ptr);
}

JNIEXPORT void JNICALL Java_com_cysavik_valentino_Valentino_freeClient(JNIEnv *env, jclass cls, jlong ptr) {
    struct client *c = (struct client *)(intptr_t)ptr;
    if (c != NULL) {
        clear(c);
        close(c->fd);
        free(c);
    }
}

static int io_all(int fd, char *buf, size_t len, int writing) {
    while (len > 0) {
        ssize_t n = writing ? write(fd, buf, len) : read(fd, buf, len);
        if (n <= 0) {
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

static jbyteArray to_java(JNIEnv *env, const char *bytes, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)bytes);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_cysavik_valentino_Valentino_rpc(JNIEnv *env, jclass cls, jlong ptr, jbyteArray request) {
    struct client *c = (struct client *)(intptr_t)ptr;
    jsize len = (*env)->GetArrayLength(env, request);
    char *req = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, request, 0, len, (jbyte *)req);
    for (struct entry *e = c->cache; e != NULL; e = e->next) {
        if (e->req_len == len && memcmp(e->req, req, len) == 0) {
            free(req);
            return to_java(env, e->res, e->res_len);
        }
    }
    unsigned char head[4] = {len >> 24, len >> 16, len >> 8, len};
    char *res = NULL;
    jsize res_len = 0;
    if (io_all(c->fd, (char *)head, 4, 1) == 0 && io_all(c->fd, req, len, 1) == 0
            && io_all(c->fd, (char *)head, 4, 0) == 0) {
        res_len = (jsize)((unsigned)head[0] << 24 | head[1] << 16 | head[2] << 8 | head[3]);
        res = malloc(res_len + 1);
        if (io_all(c->fd, res, res_len, 0) != 0) {
            free(res);
            res = NULL;
        }
    }
    if (res == NULL) {
        free(req);
        fail(env, "connection to the service failed");
        return NULL;
    }
    jbyteArray out = to_java(env, res, res_len);
    /* An error reply is a CBOR text string (major type 3) and is not cached. */
    if (len >= (jsize)sizeof list_keys - 1 && memcmp(req, list_keys, sizeof list_keys - 1) == 0
            && res_len > 0 && (res[0] & 0xe0) != 0x60) {
        struct entry *e = malloc(sizeof *e);
        *e = (struct entry){c->cache, len, res_len, req, res};
        c->cache = e;
    } else {
        free(req);
        free(res);
    }
    return out;
}
