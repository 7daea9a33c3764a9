/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): timers (Application.createTimer,
 * Timer). Each timer has a runtime thread that calls its listener's onTimeout__ after the timeout, and
 * again every timeout ms while it loops. A timer belongs to the runtime: release frees nothing. */
#include "rpc.h"

#include <stdlib.h>
#include <time.h>

typedef struct Timer {
    jobject listener;
    int ms, loop, armed, closed;
    unsigned gen; /* bumped by start, stop and close */
    struct timespec due; /* CLOCK_MONOTONIC */
    pthread_mutex_t lock;
    pthread_cond_t cond;
} Timer;

#define TM(obj) ((Timer *)(intptr_t)(obj))

static jmethodID m_onTimeout;

void timer_init(JNIEnv *env)
{
    jclass listener = (*env)->FindClass(env, "Common/Timer$Listener");
    if (listener != NULL)
        m_onTimeout = (*env)->GetMethodID(env, listener, "onTimeout__", "(J)V");
}

/* with the timer locked: due in ms from now */
static void arm(Timer *t)
{
    clock_gettime(CLOCK_MONOTONIC, &t->due);
    t->due.tv_sec += t->ms / 1000;
    t->due.tv_nsec += (long)(t->ms % 1000) * 1000000;
    if (t->due.tv_nsec >= 1000000000) {
        t->due.tv_sec++;
        t->due.tv_nsec -= 1000000000;
    }
    t->armed = 1;
    t->gen++;
}

static int passed(const struct timespec *due)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec > due->tv_sec || (now.tv_sec == due->tv_sec && now.tv_nsec >= due->tv_nsec);
}

static void *timer_thread(void *arg)
{
    Timer *t = arg;
    JNIEnv *env = attach();
    pthread_mutex_lock(&t->lock);
    while (!t->closed) {
        if (!t->armed) {
            pthread_cond_wait(&t->cond, &t->lock);
            continue;
        }
        if (!passed(&t->due)) {
            pthread_cond_timedwait(&t->cond, &t->lock, &t->due);
            continue;
        }
        unsigned gen = t->gen;
        t->armed = t->loop;
        pthread_mutex_unlock(&t->lock);
        (*env)->CallVoidMethod(env, t->listener, m_onTimeout, (jlong)(intptr_t)t);
        java_check(env);
        pthread_mutex_lock(&t->lock);
        /* a loop goes on unless the listener stopped or restarted it meanwhile */
        if (t->armed && t->gen == gen)
            arm(t);
    }
    pthread_mutex_unlock(&t->lock);
    (*env)->DeleteGlobalRef(env, t->listener);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_Common_Application_createTimer(JNIEnv *env, jclass c, jlong obj, jobject listener)
{
    if (listener == NULL)
        return 0;
    Timer *t = calloc(1, sizeof(Timer));
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&t->cond, &attr);
    pthread_condattr_destroy(&attr);
    pthread_mutex_init(&t->lock, NULL);
    t->listener = (*env)->NewGlobalRef(env, listener);
    spawn(timer_thread, t);
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_Common_Timer_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the timer belongs to the runtime: its thread may still use it */
}

JNIEXPORT void JNICALL Java_Common_Timer_start(JNIEnv *env, jclass c, jlong obj, jint timeout, jboolean loop)
{
    Timer *t = TM(obj);
    pthread_mutex_lock(&t->lock);
    if (!t->closed) {
        t->ms = timeout > 0 ? timeout : 0;
        t->loop = loop;
        arm(t);
        pthread_cond_broadcast(&t->cond);
    }
    pthread_mutex_unlock(&t->lock);
}

JNIEXPORT jint JNICALL Java_Common_Timer_timeout(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&TM(obj)->lock);
    int ms = TM(obj)->ms;
    pthread_mutex_unlock(&TM(obj)->lock);
    return ms;
}

/* disarms the timer; for good when close */
static void disarm(Timer *t, int close)
{
    pthread_mutex_lock(&t->lock);
    t->armed = 0;
    t->gen++;
    t->closed |= close;
    pthread_cond_broadcast(&t->cond);
    pthread_mutex_unlock(&t->lock);
}

JNIEXPORT void JNICALL Java_Common_Timer_stop(JNIEnv *env, jclass c, jlong obj)
{
    disarm(TM(obj), 0);
}

JNIEXPORT void JNICALL Java_Common_Timer_close(JNIEnv *env, jclass c, jlong obj)
{
    disarm(TM(obj), 1);
}
