/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): raw requests (job J15).
 * An adapter's request receiver takes its requests instead of the servers, and dispatchRequest hands
 * it requests from this process; server calls answer through call_answer, which keeps replies for
 * cacheSave and serves cacheLoad from them; agent options: request timeout (sync and async), network
 * error retry, cancelRqsts, and the recorded knobs. */
#include "rpc.h"

#include <arpa/inet.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

static jmethodID m_onRequest, m_onResult;

void raw_init(JNIEnv *env)
{
    jclass rq = (*env)->FindClass(env, "Common/Adapter$RequestReceiver");
    jclass rs = (*env)->FindClass(env, "Common/Adapter$ResultReceiver");
    if (rq != NULL)
        m_onRequest = (*env)->GetMethodID(env, rq, "onRequest__", "(JLjava/lang/String;[B)V");
    if (rs != NULL)
        m_onResult = (*env)->GetMethodID(env, rs, "onResult__", "(JI[B)V");
}

static jbyteArray bytes(JNIEnv *env, Stream *s)
{
    return new_bytes(env, s != NULL ? s->buf : NULL, s != NULL ? s->len : 0);
}

static Stream *copy_stream(Stream *s)
{
    Stream *r = stream_new(0);
    if (s != NULL)
        stream_put(r, s->buf, s->len);
    return r;
}

/* ---- server calls ---- */

/* a call on ad; payload is the raw request payload (copied whole, version list first) */
Call *call_new(Adapter *ad, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *payload)
{
    Call *call = calloc(1, sizeof(Call));
    call->adapter = ad;
    call->conn = conn;
    call->id = id;
    call->identity = strdup(identity);
    call->cmd = strdup(cmd);
    call->payload = copy_stream(payload);
    if (conn != NULL) {
        int port;
        conn_ref(conn);
        conn_peer(conn, call->remote, sizeof(call->remote), &port);
    }
    return call;
}

void call_free(JNIEnv *env, Call *call)
{
    if (call->conn != NULL)
        conn_unref(call->conn);
    if (call->result != NULL)
        (*env)->DeleteGlobalRef(env, call->result);
    params_free(call->params);
    stream_free(call->payload);
    free(call->identity);
    free(call->cmd);
    free(call->reason);
    free(call->vers);
    free(call);
}

static void cache_put(Call *call, int32_t rslt, Stream *reply)
{
    Adapter *ad = call->adapter;
    CacheEntry *e = calloc(1, sizeof(CacheEntry));
    e->identity = strdup(call->identity);
    e->cmd = strdup(call->cmd);
    e->payload = copy_stream(call->payload);
    e->reply = copy_stream(reply);
    e->rslt = rslt;
    e->expires = time(NULL) + call->cache_secs;
    pthread_mutex_lock(&ad->lock);
    e->next = ad->cache;
    ad->cache = e;
    pthread_mutex_unlock(&ad->lock);
}

/* answers without touching the cache */
static void call_send(JNIEnv *env, Call *call, int32_t rslt, Stream *payload)
{
    if (call->reason != NULL) {
        char line[1024];
        snprintf(line, sizeof(line), "%s %s: %s", call->identity, call->cmd, call->reason);
        log_line(1, "ServerCall", line);
    }
    if (call->conn != NULL) {
        conn_send(call->conn, reply_frame(call->id, rslt, payload));
        return;
    }
    if (call->result == NULL)
        return;
    /* dispatchRequest: the ResultReceiver gets a call of its own (its wrapper frees it) */
    Call *copy = call_new(call->adapter, NULL, call->id, call->identity, call->cmd, call->payload);
    copy->params = params_copy(call->params);
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, call->result, m_onResult, (jlong)(intptr_t)copy, rslt, bytes(env, payload));
    java_check(env);
    (*env)->PopLocalFrame(env, NULL);
}

void call_answer(JNIEnv *env, Call *call, int32_t rslt, Stream *payload)
{
    if (call->cache_secs > 0 && call->adapter != NULL)
        cache_put(call, rslt, payload);
    call_send(env, call, rslt, payload);
}

void call_answer_exception(JNIEnv *env, Call *call, const char *reason, const char *location)
{
    Stream *p = exception_payload(reason, location);
    call_answer(env, call, -1, p);
    stream_free(p);
}

/* answers with the exception that Java names (ServerCall.throwException and its kinds) */
void call_throw(JNIEnv *env, Call *call, jstring reason, jstring location)
{
    char *r = jstr_dup(env, reason), *l = jstr_dup(env, location);
    call_answer_exception(env, call, r, l);
    free(r);
    free(l);
}

/* the call of a request frame (after its command) that came on conn, its params read */
Call *call_of_frame(Adapter *ad, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f)
{
    Stream *payload = payload_stream(f);
    Call *call = call_new(ad, conn, id, identity, cmd, payload);
    call->params = params_read(f);
    stream_free(payload);
    return call;
}

/* hands call to the request receiver rr (an adapter's or a connection's) */
void call_to_receiver(JNIEnv *env, Call *call, jobject rr)
{
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, rr, m_onRequest, (jlong)(intptr_t)call, jstr_new(env, call->cmd),
                           bytes(env, call->payload));
    java_check(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* the adapter's request receiver takes the request (call handed to Java); 0 when it has none */
static int to_receiver(JNIEnv *env, Call *call)
{
    Adapter *ad = call->adapter;
    jobject rr = NULL;
    pthread_mutex_lock(&ad->lock);
    if (ad->receiver != NULL)
        rr = (*env)->NewLocalRef(env, ad->receiver);
    pthread_mutex_unlock(&ad->lock);
    if (rr == NULL)
        return 0;
    call_to_receiver(env, call, rr);
    (*env)->DeleteLocalRef(env, rr);
    return 1;
}

/* dispatch's hook: a request that reached an adapter with a request receiver goes to it */
int raw_request(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f)
{
    pthread_mutex_lock(&conn->adapter->lock);
    int has = conn->adapter->receiver != NULL;
    pthread_mutex_unlock(&conn->adapter->lock);
    if (!has)
        return 0;
    Call *call = call_of_frame(conn->adapter, conn, id, identity, cmd, f);
    if (!to_receiver(env, call)) {
        /* removed meanwhile */
        call_answer_exception(env, call, "ObjectNotExist", identity);
        call_free(env, call);
    }
    return 1;
}

static void *dispatch_thread(void *arg)
{
    Call *call = arg;
    JNIEnv *env = attach();
    if (!to_receiver(env, call)) {
        call_answer_exception(env, call, "ObjectNotExist", "");
        call_free(env, call);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_Common_Adapter_setRequestReceiver(JNIEnv *env, jclass c, jlong obj, jobject receiver)
{
    Adapter *ad = AD(obj);
    jobject ref = receiver != NULL ? (*env)->NewGlobalRef(env, receiver) : NULL;
    pthread_mutex_lock(&ad->lock);
    jobject old = ad->receiver;
    ad->receiver = ref;
    pthread_mutex_unlock(&ad->lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_Common_Adapter_dispatchRequest(JNIEnv *env, jclass c, jlong obj, jstring cmd, jbyteArray is,
                                                          jlong params, jobject receiver)
{
    char *command = jstr_dup(env, cmd);
    Stream *payload = stream_new(0);
    stream_put_bytes(env, payload, is);
    Call *call = call_new(AD(obj), NULL, 0, "", command, payload);
    call->result = receiver != NULL ? (*env)->NewGlobalRef(env, receiver) : NULL;
    call->params = params_copy((Params *)(intptr_t)params);
    stream_free(payload);
    free(command);
    spawn(dispatch_thread, call);
}

JNIEXPORT jlong JNICALL Java_Common_ServerCall_start(JNIEnv *env, jclass c, jlong obj, jbyteArray is)
{
    Call *call = CALL(obj);
    Stream *s = stream_new(0);
    stream_put_bytes(env, s, is);
    free(call->vers);
    call->vers = read_vers(s, &call->nvers);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jboolean JNICALL Java_Common_ServerCall_cacheLoad(JNIEnv *env, jclass c, jlong obj)
{
    Call *call = CALL(obj);
    Adapter *ad = call->adapter;
    Stream *reply = NULL;
    int32_t rslt = 0;
    time_t now = time(NULL);
    if (ad == NULL)
        return JNI_FALSE; /* a call on a connection without an adapter: no cache */
    pthread_mutex_lock(&ad->lock);
    for (CacheEntry **q = &ad->cache; *q != NULL;) {
        CacheEntry *e = *q;
        if (e->expires <= now) {
            *q = e->next;
            free(e->identity);
            free(e->cmd);
            stream_free(e->payload);
            stream_free(e->reply);
            free(e);
            continue;
        }
        if (reply == NULL && strcmp(e->identity, call->identity) == 0 && strcmp(e->cmd, call->cmd) == 0
            && e->payload->len == call->payload->len
            && (e->payload->len == 0 || memcmp(e->payload->buf, call->payload->buf, e->payload->len) == 0)) {
            reply = copy_stream(e->reply);
            rslt = e->rslt;
        }
        q = &e->next;
    }
    pthread_mutex_unlock(&ad->lock);
    if (reply == NULL)
        return JNI_FALSE;
    call_send(env, call, rslt, reply);
    stream_free(reply);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_ServerCall_cacheSave(JNIEnv *env, jclass c, jlong obj, jint invalid)
{
    CALL(obj)->cache_secs = invalid;
}

JNIEXPORT jstring JNICALL Java_Common_ServerCall_getOid(JNIEnv *env, jclass c, jlong obj)
{
    Call *call = CALL(obj);
    Adapter *ad = call->adapter;
    if (ad == NULL)
        return jstr_new(env, call->identity);
    return adapter_oid(env, ad, call->identity, "");
}

JNIEXPORT jbyteArray JNICALL Java_Common_ServerCall_getMagic(JNIEnv *env, jclass c, jlong obj)
{
    unsigned char b[4];
    for (int i = 0; i < 4; ++i)
        b[i] = (unsigned char)((uint32_t)CALL(obj)->id >> (8 * i));
    return new_bytes(env, b, 4);
}

JNIEXPORT jlong JNICALL Java_Common_ServerCall_getAdapter(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)(intptr_t)CALL(obj)->adapter;
}

JNIEXPORT jstring JNICALL Java_Common_ServerCall_getRemoteHost(JNIEnv *env, jclass c, jlong obj, jboolean ipaddr)
{
    return jstr_new(env, CALL(obj)->remote);
}

JNIEXPORT jstring JNICALL Java_Common_ServerCall_getRemoteIpaddr(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, CALL(obj)->remote);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_setReason(JNIEnv *env, jclass c, jlong obj, jstring reason)
{
    free(CALL(obj)->reason);
    CALL(obj)->reason = jstr_dup(env, reason);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_throwAdapterException(JNIEnv *env, jclass c, jlong obj, jstring reason,
                                                                   jstring location)
{
    call_throw(env, CALL(obj), reason, location);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_throwLocateException(JNIEnv *env, jclass c, jlong obj, jstring reason,
                                                                  jstring location)
{
    call_throw(env, CALL(obj), reason, location);
}

/* ---- agent options ---- */

static int before(const struct timespec *a, const struct timespec *b)
{
    return a->tv_sec < b->tv_sec || (a->tv_sec == b->tv_sec && a->tv_nsec <= b->tv_nsec);
}

/* ends with reason the agent's pending calls (expired given: the async ones past it; conn given: those
 * sent on it); with the agent locked, returns the async ones, taken out of the list, for deliver_ended */
Pending *end_pending(Agent *a, const char *reason, const struct timespec *expired, Conn *conn)
{
    Pending *out = NULL;
    for (Pending **q = &a->pending; *q != NULL;) {
        Pending *p = *q;
        if (p->done || (expired != NULL && (p->async == NULL || !before(&p->deadline, expired)))
            || (conn != NULL && p->conn != conn)) {
            q = &p->next;
            continue;
        }
        p->done = 1;
        p->rslt = -1;
        p->reply = exception_payload(reason, "");
        if (p->async != NULL) {
            *q = p->next;
            p->next = out;
            out = p;
        } else {
            q = &p->next;
        }
    }
    pthread_cond_broadcast(&a->cond);
    return out;
}

/* delivers the calls that end_pending ended to their asyncs, outside the agent's lock */
void deliver_ended(JNIEnv *env, Pending *list)
{
    while (list != NULL) {
        Pending *p = list;
        list = p->next;
        deliver_async(env, p->async, -1, p->reply, p->userdata);
        pending_free(env, p);
    }
}

/* ends the agent's async calls with Timeout at their deadlines */
static void *timeout_thread(void *arg)
{
    Agent *a = arg;
    JNIEnv *env = attach();
    pthread_mutex_lock(&a->lock);
    for (;;) {
        struct timespec now, next = {0, 0};
        clock_gettime(CLOCK_REALTIME, &now);
        Pending *ended = end_pending(a, "Timeout", &now, NULL);
        if (ended != NULL) {
            pthread_mutex_unlock(&a->lock);
            deliver_ended(env, ended);
            pthread_mutex_lock(&a->lock);
            continue;
        }
        for (Pending *p = a->pending; p != NULL; p = p->next)
            if (p->async != NULL && !p->done && (next.tv_sec == 0 || before(&p->deadline, &next)))
                next = p->deadline;
        if (next.tv_sec == 0)
            pthread_cond_wait(&a->cond, &a->lock);
        else
            pthread_cond_timedwait(&a->cond, &a->lock, &next);
    }
    return NULL;
}

/* with the agent locked: an async call was sent; it ends with Timeout after the agent's timeout */
void agent_watch(Agent *a, Pending *p)
{
    clock_gettime(CLOCK_REALTIME, &p->deadline);
    p->deadline.tv_sec += a->timeout;
    if (!a->watching) {
        a->watching = 1;
        spawn(timeout_thread, a);
    }
    pthread_cond_broadcast(&a->cond);
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setRqstTimeout(JNIEnv *env, jclass c, jlong obj, jint secs)
{
    pthread_mutex_lock(&AG(obj)->lock);
    if (secs > 0)
        AG(obj)->timeout = secs;
    pthread_mutex_unlock(&AG(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setNetworkErrorRetry(JNIEnv *env, jclass c, jlong obj, jint secs)
{
    pthread_mutex_lock(&AG(obj)->lock);
    AG(obj)->retry = secs > 0 ? secs : 0;
    pthread_mutex_unlock(&AG(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setRqstRandom(JNIEnv *env, jclass c, jlong obj, jboolean random)
{
    AG(obj)->random = random;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setConnCache(JNIEnv *env, jclass c, jlong obj, jboolean cachable)
{
    AG(obj)->conn_cache = cachable;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_cancelRqsts(JNIEnv *env, jclass c, jlong obj)
{
    Agent *a = AG(obj);
    pthread_mutex_lock(&a->lock);
    Pending *ended = end_pending(a, "Cancelled", NULL, NULL);
    pthread_mutex_unlock(&a->lock);
    deliver_ended(env, ended);
}

JNIEXPORT jboolean JNICALL Java_Common_ObjectAgent_setRouter(JNIEnv *env, jclass c, jlong obj, jlong router)
{
    /* recorded: the stand-in connects directly */
    AG(obj)->router = AG(router);
    return JNI_TRUE;
}
