/*
 * Stand-in for the device library libmarmot_input.so (JNI side of
 * com.valvivik.scrcpy.bluetoothmouse.JniBluetoothMouseInput). On a device the library grabs the
 * Bluetooth/USB mouse input nodes exclusively and reports their evdev events. This stand-in grabs
 * nothing: it reads evdev-style events as text lines from a file or FIFO that a test (or the
 * person running the server) writes, and hands them to Java the way the device library does.
 *
 * Events path: environment variable MARMOT_INPUT_EVENTS, default /data/local/tmp/marmot_input_events.
 * Line format: "<type> <code> <value>" or "<deviceId> <type> <code> <value>" (evdev numbers, e.g.
 * "2 0 15" = REL_X +15, "1 272 1" = BTN_LEFT down, "0 0 0" = SYN_REPORT). Lines starting with '#'
 * are ignored. A FIFO is reopened when its writer closes; a regular file is followed like tail -f.
 *
 * Java callbacks (on the owner object passed to nativeCreate):
 *   onNativeGrabState(boolean grabbed, int nodeCount, int session, String error, String detail)
 *     - called from nativeStart: grabbed=true, nodeCount=1, a new session number per start;
 *       grabbed=false with error "NATIVE_EVENTS_UNAVAILABLE" when the events path cannot be used.
 *   onNativeInputEvent(int deviceId, long whenNanos, int timeBase, int type, int code, int value, int session)
 *     - one call per event line while delivery is on (events read while delivery is off are dropped).
 *   onNativeError(String code, String message) - reader failures.
 *
 * Build (see README): gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *   -o libmarmot_input.so stubs/libmarmot_input.c -lpthread
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    jobject owner;            /* global ref */
    pthread_t thread;
    int thread_started;
    volatile int running;
    volatile int delivery;
    int session;
    pthread_mutex_t lock;
} marmot_t;

static JavaVM *g_vm;
static int g_next_session = 1;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static const char *events_path(void) {
    const char *p = getenv("MARMOT_INPUT_EVENTS");
    return (p && *p) ? p : "/data/local/tmp/marmot_input_events";
}

static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != 0) return NULL;
        *attached = 1;
    }
    return env;
}

static void call_error(JNIEnv *env, jobject owner, const char *code, const char *msg) {
    jclass cls = (*env)->GetObjectClass(env, owner);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNativeError", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (m) {
        jstring c = (*env)->NewStringUTF(env, code);
        jstring s = (*env)->NewStringUTF(env, msg);
        (*env)->CallVoidMethod(env, owner, m, c, s);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void call_grab(JNIEnv *env, jobject owner, int grabbed, int count, int session,
                      const char *error, const char *detail) {
    jclass cls = (*env)->GetObjectClass(env, owner);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNativeGrabState",
                                      "(ZIILjava/lang/String;Ljava/lang/String;)V");
    if (m) {
        jstring e = (*env)->NewStringUTF(env, error);
        jstring d = (*env)->NewStringUTF(env, detail);
        (*env)->CallVoidMethod(env, owner, m, (jboolean) grabbed, count, session, e, d);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static long long now_nanos(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void handle_line(JNIEnv *env, jmethodID m, marmot_t *st, char *line) {
    int a[4];
    char *p = line;
    while (*p == ' ' || *p == '\t') p++;
    if (*p == '#' || *p == '\0' || *p == '\n') return;
    int n = sscanf(p, "%d %d %d %d", &a[0], &a[1], &a[2], &a[3]);
    int device, type, code, value;
    if (n == 4) {
        device = a[0]; type = a[1]; code = a[2]; value = a[3];
    } else if (n == 3) {
        device = 1; type = a[0]; code = a[1]; value = a[2];
    } else {
        return;
    }
    if (!st->delivery) return;
    (*env)->CallVoidMethod(env, st->owner, m, device, (jlong) now_nanos(), 1, type, code, value,
                           st->session);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *reader_main(void *arg) {
    marmot_t *st = (marmot_t *) arg;
    int attached;
    JNIEnv *env = attach(&attached);
    if (!env) return NULL;
    jclass cls = (*env)->GetObjectClass(env, st->owner);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNativeInputEvent", "(IJIIIII)V");
    char buf[4096];
    size_t used = 0;
    int fd = -1;
    while (st->running) {
        if (fd < 0) {
            fd = open(events_path(), O_RDONLY | O_NONBLOCK);
            if (fd < 0) {
                usleep(50000);
                continue;
            }
        }
        ssize_t r = read(fd, buf + used, sizeof(buf) - 1 - used);
        if (r > 0) {
            used += (size_t) r;
            buf[used] = '\0';
            char *start = buf;
            char *nl;
            while ((nl = strchr(start, '\n')) != NULL) {
                *nl = '\0';
                if (m) handle_line(env, m, st, start);
                start = nl + 1;
            }
            used = strlen(start);
            memmove(buf, start, used);
            if (used == sizeof(buf) - 1) used = 0; /* over-long line: drop it */
        } else if (r == 0) {
            struct stat sb;
            if (fstat(fd, &sb) == 0 && S_ISFIFO(sb.st_mode)) {
                /* writer closed: reopen so the next writer is seen */
                close(fd);
                fd = -1;
            }
            usleep(20000);
        } else if (errno == EAGAIN || errno == EINTR) {
            usleep(20000);
        } else {
            call_error(env, st->owner, "NATIVE_READ_FAILED", strerror(errno));
            close(fd);
            fd = -1;
            usleep(200000);
        }
    }
    if (fd >= 0) close(fd);
    (*env)->DeleteLocalRef(env, cls);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

#define JNI_FN(name) Java_com_valvivik_scrcpy_bluetoothmouse_JniBluetoothMouseInput_##name

JNIEXPORT jlong JNICALL JNI_FN(nativeCreate)(JNIEnv *env, jclass cls, jobject owner) {
    (void) cls;
    marmot_t *st = calloc(1, sizeof(marmot_t));
    if (!st) return 0;
    st->owner = (*env)->NewGlobalRef(env, owner);
    pthread_mutex_init(&st->lock, NULL);
    return (jlong) (intptr_t) st;
}

static void stop_reader(marmot_t *st) {
    if (st->thread_started) {
        st->running = 0;
        pthread_join(st->thread, NULL);
        st->thread_started = 0;
    }
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeStart)(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    marmot_t *st = (marmot_t *) (intptr_t) handle;
    if (!st) return JNI_FALSE;
    pthread_mutex_lock(&st->lock);
    stop_reader(st);
    st->delivery = 0;
    st->session = g_next_session++;
    const char *path = events_path();
    if (access(path, R_OK) != 0) {
        pthread_mutex_unlock(&st->lock);
        call_grab(env, st->owner, 0, 0, st->session, "NATIVE_EVENTS_UNAVAILABLE", path);
        return JNI_TRUE;
    }
    st->running = 1;
    if (pthread_create(&st->thread, NULL, reader_main, st) != 0) {
        st->running = 0;
        pthread_mutex_unlock(&st->lock);
        return JNI_FALSE;
    }
    st->thread_started = 1;
    int session = st->session;
    pthread_mutex_unlock(&st->lock);
    call_grab(env, st->owner, 1, 1, session, "", "");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(nativeSetDelivery)(JNIEnv *env, jclass cls, jlong handle, jboolean active) {
    (void) env; (void) cls;
    marmot_t *st = (marmot_t *) (intptr_t) handle;
    if (st) st->delivery = active ? 1 : 0;
}

JNIEXPORT void JNICALL JNI_FN(nativeStop)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    marmot_t *st = (marmot_t *) (intptr_t) handle;
    if (!st) return;
    pthread_mutex_lock(&st->lock);
    st->delivery = 0;
    stop_reader(st);
    pthread_mutex_unlock(&st->lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    marmot_t *st = (marmot_t *) (intptr_t) handle;
    if (!st) return;
    pthread_mutex_lock(&st->lock);
    st->delivery = 0;
    stop_reader(st);
    pthread_mutex_unlock(&st->lock);
    (*env)->DeleteGlobalRef(env, st->owner);
    pthread_mutex_destroy(&st->lock);
    free(st);
}
