/*
 * Stand-in for the native engine gaa-backend, which is not in this repository and is not rebuilt.
 * It implements the native methods that the Java code declares and no more:
 * - GdxEnv's callbacks each queue one JSON text naming the call and its arguments (bytes as hex),
 *   so that what GdxEnv hands the engine can be read back; prepareD2P and
 *   initJavaObjectsForJNI do nothing.
 * - AndroidModuleInterface.sendMessage queues a JSON-RPC reply carrying the request's id, with its
 *   method as the result; for "uninit" it first calls DataCollection.uninit(), as the engine does
 *   on shutdown.
 * - AndroidModuleInterface.pollForMessage hands out the oldest queued text, or null.
 * A mutex guards the queue.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct node {
    struct node *next;
    char *text;
} node;

static node *head, *tail;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    char *buf;
    size_t len, cap;
} text;

static void add(text *t, const char *s, size_t n) {
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->buf = realloc(t->buf, t->cap);
    }
    memcpy(t->buf + t->len, s, n);
    t->len += n;
    t->buf[t->len] = 0;
}

static void adds(text *t, const char *s) {
    add(t, s, strlen(s));
}

static void push(text *t) {
    node *n = malloc(sizeof *n);
    n->next = NULL;
    n->text = t->buf;
    pthread_mutex_lock(&lock);
    if (tail) tail->next = n; else head = n;
    tail = n;
    pthread_mutex_unlock(&lock);
}

/* The record of one call begins {"call":"<name>" and each argument adds ,"<key>":<value>. */
static text call(const char *name) {
    text t = {0};
    adds(&t, "{\"call\":\"");
    adds(&t, name);
    adds(&t, "\"");
    return t;
}

static void key(text *t, const char *k) {
    adds(t, ",\"");
    adds(t, k);
    adds(t, "\":");
}

static void str(text *t, JNIEnv *env, const char *k, jstring s) {
    key(t, k);
    if (!s) { adds(t, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    adds(t, "\"");
    for (const char *p = c; *p; p++) {
        char u[8];
        if ((unsigned char) *p < 0x20) { snprintf(u, sizeof u, "\\u%04x", *p); adds(t, u); continue; }
        if (*p == '"' || *p == '\\') add(t, "\\", 1);
        add(t, p, 1);
    }
    adds(t, "\"");
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void hex(text *t, JNIEnv *env, const char *k, jbyteArray a, jint n) {
    key(t, k);
    if (!a) { adds(t, "null"); return; }
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    adds(t, "\"");
    for (jint i = 0; i < n; i++) {
        char h[3];
        snprintf(h, sizeof h, "%02x", (unsigned char) b[i]);
        add(t, h, 2);
    }
    adds(t, "\"");
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

static void num(text *t, const char *k, jint v) {
    char s[16];
    key(t, k);
    snprintf(s, sizeof s, "%d", (int) v);
    adds(t, s);
}

static void end(text *t) {
    adds(t, "}");
    push(t);
}

#define GDX(name) JNIEXPORT void JNICALL Java_com_bratelix_android_backend_GdxEnv_##name

GDX(prepareD2P)(JNIEnv *env, jobject self, jobject context) {
}

GDX(initJavaObjectsForJNI)(JNIEnv *env, jclass cls) {
}

GDX(nativeDidDiscoverPeripheral)(JNIEnv *env, jobject self, jstring addr, jstring name,
                                 jbyteArray data, jint rssi) {
    text t = call("nativeDidDiscoverPeripheral");
    str(&t, env, "addr", addr);
    str(&t, env, "name", name);
    hex(&t, env, "data", data, data ? (*env)->GetArrayLength(env, data) : 0);
    num(&t, "rssi", rssi);
    end(&t);
}

GDX(nativeDidConnectPeripheral)(JNIEnv *env, jobject self, jstring name) {
    text t = call("nativeDidConnectPeripheral");
    str(&t, env, "name", name);
    end(&t);
}

GDX(nativeDidDisconnectPeripheral)(JNIEnv *env, jobject self, jstring name, jboolean unexpected) {
    text t = call("nativeDidDisconnectPeripheral");
    str(&t, env, "name", name);
    key(&t, "unexpected");
    adds(&t, unexpected ? "true" : "false");
    end(&t);
}

static void characteristic(JNIEnv *env, const char *name, jstring device, jstring service,
                           jstring chr, jbyteArray data, jint length) {
    text t = call(name);
    str(&t, env, "name", device);
    str(&t, env, "serviceUUID", service);
    str(&t, env, "characteristicUUID", chr);
    if (data) {
        hex(&t, env, "data", data, length);
        num(&t, "length", length);
    }
    end(&t);
}

GDX(nativeNotificationsEnabled)(JNIEnv *env, jobject self, jstring name, jstring s, jstring c) {
    characteristic(env, "nativeNotificationsEnabled", name, s, c, NULL, 0);
}

GDX(nativeCharacteristicWasWritten)(JNIEnv *env, jobject self, jstring name, jstring s, jstring c) {
    characteristic(env, "nativeCharacteristicWasWritten", name, s, c, NULL, 0);
}

GDX(nativeCharacteristicWasRead)(JNIEnv *env, jobject self, jstring name, jstring s, jstring c,
                                 jbyteArray data, jint length) {
    characteristic(env, "nativeCharacteristicWasRead", name, s, c, data, length);
}

GDX(nativeCharacteristicNotification)(JNIEnv *env, jobject self, jstring name, jstring s,
                                      jstring c, jbyteArray data, jint length) {
    characteristic(env, "nativeCharacteristicNotification", name, s, c, data, length);
}

/* The raw JSON value of the first "<k>" member of a request, or NULL. */
static char *member(const char *json, const char *k) {
    char pattern[16];
    snprintf(pattern, sizeof pattern, "\"%s\"", k);
    const char *p = strstr(json, pattern);
    if (!p) return NULL;
    p += strlen(pattern);
    p += strspn(p, " \t\r\n");
    if (*p++ != ':') return NULL;
    p += strspn(p, " \t\r\n");
    const char *e = p;
    if (*e == '"') {
        for (e++; *e && *e != '"'; e++) if (*e == '\\' && e[1]) e++;
        if (*e) e++;
    } else {
        e += strcspn(e, ",} \t\r\n");
    }
    return e > p ? strndup(p, e - p) : NULL;
}

JNIEXPORT void JNICALL Java_com_bratelix_android_backend_AndroidModuleInterface_sendMessage(
        JNIEnv *env, jclass cls, jstring message) {
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    char *id = member(m, "id"), *method = member(m, "method");
    (*env)->ReleaseStringUTFChars(env, message, m);
    if (method && strcmp(method, "\"uninit\"") == 0) {
        jclass dc = (*env)->FindClass(env, "com/bratelix/android/backend/DataCollection");
        (*env)->CallStaticVoidMethod(env, dc, (*env)->GetStaticMethodID(env, dc, "uninit", "()V"));
    }
    text t = {0};
    adds(&t, "{\"jsonrpc\":\"2.0\",\"id\":");
    adds(&t, id ? id : "null");
    adds(&t, ",\"result\":");
    adds(&t, method ? method : "null");
    adds(&t, "}");
    push(&t);
    free(id);
    free(method);
}

JNIEXPORT jstring JNICALL Java_com_bratelix_android_backend_AndroidModuleInterface_pollForMessage(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    node *n = head;
    if (n) {
        head = n->next;
        if (!head) tail = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (!n) return NULL;
    jstring s = (*env)->NewStringUTF(env, n->text);
    free(n->text);
    free(n);
    return s;
}
