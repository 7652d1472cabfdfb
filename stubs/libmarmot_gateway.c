/*
 * Stand-in for libmarmot_gateway.so, the gateway's native MQTT/P2P client of a remote broker.
 * It implements the JNI methods that com.valvivik.scrcpy.gateway.ScrcpyGatewayNative declares,
 * and talks to no network. Instead, next to the config file that nativeStart is given:
 *   stub-native/inbox/       every *.json file dropped here (one native event object, e.g.
 *                            {"type":"gateway_command","sessionId":..,"requestId":..,"payload":{..}})
 *                            is delivered to ScrcpyGatewayRuntime.onNativeEvent and then deleted;
 *   stub-native/outbox.jsonl every publishResponse / sendP2pFrame / sendP2pBinaryFrame is appended
 *                            as one JSON line, so a test reads the answers there.
 * Status changes are reported as gateway_status events (starting, online); a stop the caller asks
 * for is not reported back, and a stopped client's status carries no connection state.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libmarmot_gateway.so libmarmot_gateway.c -lpthread
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <libgen.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_runtime;
static pthread_t g_thread;
static int g_running;
static int g_scrcpy_alive;
static char g_dir[4096];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void deliver_event(JNIEnv *env, jobject runtime, const char *json) {
    jclass cls = (*env)->GetObjectClass(env, runtime);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onNativeEvent", "(Ljava/lang/String;)V");
    if (mid != NULL) {
        jstring text = (*env)->NewStringUTF(env, json);
        (*env)->CallVoidMethod(env, runtime, mid, text);
        (*env)->DeleteLocalRef(env, text);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void report_status(JNIEnv *env, jobject runtime, int running, const char *state) {
    char json[256];
    snprintf(json, sizeof json, "{\"type\":\"gateway_status\",\"running\":%s,\"state\":\"%s\",\"error\":\"\"}",
             running ? "true" : "false", state);
    deliver_event(env, runtime, json);
}

static void append_outbox(const char *line) {
    char path[4200];
    pthread_mutex_lock(&g_lock);
    if (g_dir[0] != '\0') {
        snprintf(path, sizeof path, "%s/outbox.jsonl", g_dir);
        FILE *out = fopen(path, "a");
        if (out != NULL) {
            fputs(line, out);
            fputc('\n', out);
            fclose(out);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

static int cmp_names(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

/* Delivers the inbox files in name order. */
static void drain_inbox(JNIEnv *env, jobject runtime) {
    char inbox[4200];
    snprintf(inbox, sizeof inbox, "%s/inbox", g_dir);
    DIR *dir = opendir(inbox);
    if (dir == NULL) return;
    char *names[256];
    int count = 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL && count < 256) {
        size_t len = strlen(entry->d_name);
        if (len > 5 && strcmp(entry->d_name + len - 5, ".json") == 0) names[count++] = strdup(entry->d_name);
    }
    closedir(dir);
    qsort(names, count, sizeof(char *), cmp_names);
    for (int i = 0; i < count; i++) {
        char path[4500];
        snprintf(path, sizeof path, "%s/%s", inbox, names[i]);
        FILE *in = fopen(path, "rb");
        if (in != NULL) {
            fseek(in, 0, SEEK_END);
            long size = ftell(in);
            fseek(in, 0, SEEK_SET);
            char *text = malloc(size + 1);
            size_t read = fread(text, 1, size, in);
            text[read] = '\0';
            fclose(in);
            unlink(path);
            deliver_event(env, runtime, text);
            free(text);
        }
        free(names[i]);
    }
}

static void *event_loop(void *arg) {
    (void) arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    pthread_mutex_lock(&g_lock);
    jobject runtime = g_runtime != NULL ? (*env)->NewGlobalRef(env, g_runtime) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (runtime != NULL) {
        report_status(env, runtime, 1, "online");
        while (1) {
            pthread_mutex_lock(&g_lock);
            int running = g_running;
            pthread_mutex_unlock(&g_lock);
            if (!running) break;
            drain_inbox(env, runtime);
            usleep(100 * 1000);
        }
        (*env)->DeleteGlobalRef(env, runtime);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_loop(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    int was_running = g_running;
    g_running = 0;
    jobject runtime = g_runtime;
    g_runtime = NULL;
    pthread_mutex_unlock(&g_lock);
    if (was_running) pthread_join(g_thread, NULL);
    if (runtime != NULL) (*env)->DeleteGlobalRef(env, runtime);
}

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeStart(
        JNIEnv *env, jclass cls, jstring configPath, jobject runtime) {
    (void) cls;
    if (configPath == NULL || runtime == NULL) return -2;
    stop_loop(env);
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    char copy[4096];
    snprintf(copy, sizeof copy, "%s", path);
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    if (access(copy, R_OK) != 0) return -3;
    pthread_mutex_lock(&g_lock);
    snprintf(g_dir, sizeof g_dir, "%s/stub-native", dirname(copy));
    mkdir(g_dir, 0700);
    char inbox[4200];
    snprintf(inbox, sizeof inbox, "%s/inbox", g_dir);
    mkdir(inbox, 0700);
    g_runtime = (*env)->NewGlobalRef(env, runtime);
    g_running = 1;
    pthread_mutex_unlock(&g_lock);
    report_status(env, runtime, 1, "starting");
    if (pthread_create(&g_thread, NULL, event_loop, NULL) != 0) {
        pthread_mutex_lock(&g_lock);
        g_running = 0;
        pthread_mutex_unlock(&g_lock);
        stop_loop(env);
        return -4;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeStop(JNIEnv *env, jclass cls) {
    (void) cls;
    stop_loop(env);
    return 0;
}

JNIEXPORT void JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeInitAndroidContext(
        JNIEnv *env, jclass cls, jobject context) {
    (void) env; (void) cls; (void) context;
}

JNIEXPORT jstring JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeStatus(JNIEnv *env, jclass cls) {
    (void) cls;
    char json[256];
    pthread_mutex_lock(&g_lock);
    snprintf(json, sizeof json, "{\"running\":%s,%s\"scrcpyAlive\":%s}",
             g_running ? "true" : "false", g_running ? "\"state\":\"online\"," : "", g_scrcpy_alive ? "true" : "false");
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, json);
}

/* Writes s as a JSON string literal. */
static void json_string(char *out, size_t cap, const char *s) {
    size_t n = 0;
    if (cap < 3) return;
    out[n++] = '"';
    for (; s != NULL && *s != '\0' && n + 7 < cap; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { out[n++] = '\\'; out[n++] = c; }
        else if (c < 0x20) n += snprintf(out + n, cap - n, "\\u%04x", c);
        else out[n++] = c;
    }
    out[n++] = '"';
    out[n] = '\0';
}

static char *utf(JNIEnv *env, jstring value) {
    if (value == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* kind + two named strings + one raw JSON value (or a JSON string when raw is 0). */
static void append_record(const char *kind, const char *k1, const char *v1, const char *k2, const char *v2,
                          const char *k3, const char *v3, int raw) {
    size_t cap = strlen(v1) * 6 + strlen(v2) * 6 + strlen(v3) * 6 + 256;
    char *line = malloc(cap);
    char *e1 = malloc(strlen(v1) * 6 + 3), *e2 = malloc(strlen(v2) * 6 + 3), *e3 = malloc(strlen(v3) * 6 + 3);
    json_string(e1, strlen(v1) * 6 + 3, v1);
    json_string(e2, strlen(v2) * 6 + 3, v2);
    json_string(e3, strlen(v3) * 6 + 3, v3);
    snprintf(line, cap, "{\"kind\":\"%s\",\"%s\":%s,\"%s\":%s,\"%s\":%s}", kind, k1, e1, k2, e2, k3,
             raw && v3[0] != '\0' ? v3 : e3);
    append_outbox(line);
    free(e1); free(e2); free(e3); free(line);
}

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativePublishResponse(
        JNIEnv *env, jclass cls, jstring topic, jstring requestId, jstring payload) {
    (void) cls;
    char *t = utf(env, topic), *r = utf(env, requestId), *p = utf(env, payload);
    append_record("publish", "topic", t, "requestId", r, "payload", p, 1);
    free(t); free(r); free(p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeSendP2pFrame(
        JNIEnv *env, jclass cls, jstring peer, jstring frame) {
    (void) cls;
    char *p = utf(env, peer), *f = utf(env, frame);
    append_record("p2p", "peer", p, "channel", "json", "frame", f, 1);
    free(p); free(f);
    return 0;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeSendP2pBinaryFrame(
        JNIEnv *env, jclass cls, jstring peer, jstring channel, jbyteArray payload) {
    (void) cls;
    jsize len = payload == NULL ? 0 : (*env)->GetArrayLength(env, payload);
    unsigned char *bytes = malloc(len + 1);
    if (len > 0) (*env)->GetByteArrayRegion(env, payload, 0, len, (jbyte *) bytes);
    char *b64 = malloc(((len + 2) / 3) * 4 + 1);
    size_t n = 0;
    for (jsize i = 0; i < len; i += 3) {
        unsigned v = bytes[i] << 16 | (i + 1 < len ? bytes[i + 1] << 8 : 0) | (i + 2 < len ? bytes[i + 2] : 0);
        b64[n++] = B64[v >> 18 & 63];
        b64[n++] = B64[v >> 12 & 63];
        b64[n++] = i + 1 < len ? B64[v >> 6 & 63] : '=';
        b64[n++] = i + 2 < len ? B64[v & 63] : '=';
    }
    b64[n] = '\0';
    char *p = utf(env, peer), *c = utf(env, channel);
    append_record("p2pBinary", "peer", p, "channel", c, "base64", b64, 0);
    free(p); free(c); free(b64); free(bytes);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeUpdateStorageRoots(
        JNIEnv *env, jclass cls, jstring roots) {
    (void) env; (void) cls; (void) roots;
    return 0;
}

JNIEXPORT void JNICALL Java_com_valvivik_scrcpy_gateway_ScrcpyGatewayNative_nativeUpdateScrcpyAlive(
        JNIEnv *env, jclass cls, jboolean alive) {
    (void) env; (void) cls;
    pthread_mutex_lock(&g_lock);
    g_scrcpy_alive = alive ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}
