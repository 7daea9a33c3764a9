/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): clustering (J18). The router,
 * the other replicas and the balancer are a cluster that cannot be had, so the router client and the
 * replica and balance managers are one-process stand-ins. Object evictors and server locators do real
 * work: they take the requests for `category/identity` that no server of the adapter has. */
#include "rpc.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define UNLOAD_CHECK_SECS 10

static jmethodID m_loadBegin, m_checkValid, m_checkUnload, m_unload, m_locateBegin;
static jmethodID m_onMasterSync, m_onMasterReady;

void cluster_init(JNIEnv *env)
{
    jclass loader = (*env)->FindClass(env, "Common/ObjectEvictor$ObjectLoader");
    jclass locator = (*env)->FindClass(env, "Common/ServerLocator");
    jclass listener = (*env)->FindClass(env, "Common/ReplicaManager$Listener");
    m_loadBegin = (*env)->GetMethodID(env, loader, "loadObject_begin__", "(JLjava/lang/String;J)V");
    m_checkValid = (*env)->GetMethodID(env, loader, "checkValidObject__", "(JLjava/lang/String;LCommon/ObjectServer;)Z");
    m_checkUnload = (*env)->GetMethodID(env, loader, "checkUnloadObject__", "(JLjava/lang/String;LCommon/ObjectServer;)Z");
    m_unload = (*env)->GetMethodID(env, loader, "unloadObject__", "(JLjava/lang/String;LCommon/ObjectServer;)V");
    m_locateBegin = (*env)->GetMethodID(env, locator, "locateServer_begin__", "(Ljava/lang/String;JJ)V");
    m_onMasterSync = (*env)->GetMethodID(env, listener, "onMasterSync", "(I)V");
    m_onMasterReady = (*env)->GetMethodID(env, listener, "onMasterReady", "()V");
}

/* ---- structs: requests that wait for their server, evictors, locators ---- */

typedef struct Waiting {
    Conn *conn;
    int32_t id;
    char *identity, *cmd;
    Stream *f; /* the request frame after its command */
    struct Waiting *next;
} Waiting;

typedef struct Evictor Evictor;

/* a LoadResult or a LocateResult: the requests that wait for its server */
typedef struct Result {
    Evictor *ev; /* NULL: a locate */
    char *location;
    int ended;
    Waiting *waiting;
} Result;

typedef struct Cached {
    char *identity;
    jobject server; /* NULL while it loads */
    Result *load;   /* the load under way */
    struct Cached *next;
} Cached;

struct Evictor {
    char *category;
    jobject loader;
    Cached *cache;
    pthread_mutex_t lock;
    struct Evictor *next;
};

typedef struct Locator {
    char *category;
    jobject locator;
    struct Locator *next;
} Locator;

typedef struct Run {
    jobject server;
    Waiting *waiting;
} Run;

#define EV(obj) ((Evictor *)(intptr_t)(obj))
#define RES(obj) ((Result *)(intptr_t)(obj))

static pthread_mutex_t g_locate_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- waiting requests ---- */

static Waiting *waiting_new(Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f)
{
    Waiting *w = calloc(1, sizeof(Waiting));
    conn_ref(conn);
    w->conn = conn;
    w->id = id;
    w->identity = strdup(identity);
    w->cmd = strdup(cmd);
    w->f = stream_new(0);
    stream_put(w->f, f->buf + f->pos, f->len - f->pos);
    return w;
}

static void waiting_free(Waiting *w)
{
    conn_unref(w->conn);
    free(w->identity);
    free(w->cmd);
    stream_free(w->f);
    free(w);
}

static Result *result_new(Evictor *ev, const char *location, Waiting *w)
{
    Result *res = calloc(1, sizeof(Result));
    res->ev = ev;
    res->location = strdup(location);
    res->waiting = w;
    return res;
}

static pthread_mutex_t *result_lock(Result *res)
{
    return res->ev != NULL ? &res->ev->lock : &g_locate_lock;
}

static void *run_thread(void *arg)
{
    Run *r = arg;
    JNIEnv *env = attach();
    while (r->waiting != NULL) {
        Waiting *w = r->waiting;
        r->waiting = w->next;
        run_request(env, w->conn, w->id, w->identity, w->cmd, r->server, w->f);
        waiting_free(w);
    }
    (*env)->DeleteGlobalRef(env, r->server);
    free(r);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ends a load or a locate once: an evictor caches server; the waiting requests run on server (on a
 * runtime thread), or get reason as an exception (ObjectNotExist when empty) */
static void result_end(JNIEnv *env, Result *res, jobject server, const char *reason)
{
    pthread_mutex_lock(result_lock(res));
    if (res->ended) {
        pthread_mutex_unlock(result_lock(res));
        return;
    }
    res->ended = 1;
    Waiting *waiting = res->waiting;
    res->waiting = NULL;
    for (Cached **q = res->ev != NULL ? &res->ev->cache : NULL; q != NULL && *q != NULL; q = &(*q)->next) {
        Cached *c = *q;
        if (c->load != res)
            continue;
        c->load = NULL;
        if (server != NULL) {
            c->server = (*env)->NewGlobalRef(env, server);
        } else {
            *q = c->next;
            free(c->identity);
            free(c);
        }
        break;
    }
    pthread_mutex_unlock(result_lock(res));
    if (waiting != NULL && server != NULL) {
        Run *r = malloc(sizeof(Run));
        r->server = (*env)->NewGlobalRef(env, server);
        r->waiting = waiting;
        spawn(run_thread, r);
        return;
    }
    while (waiting != NULL) {
        Waiting *w = waiting;
        waiting = w->next;
        send_exception(w->conn, w->id, *reason ? reason : "ObjectNotExist", res->location);
        waiting_free(w);
    }
}

/* ---- ObjectEvictor: loads, caches and unloads the servers of a category ---- */

/* drops identity's cached server (only when it is still `server`, if given) and unloads it */
static void evictor_drop(JNIEnv *env, Evictor *ev, const char *identity, jobject server)
{
    jobject dropped = NULL;
    pthread_mutex_lock(&ev->lock);
    for (Cached **q = &ev->cache; *q != NULL; q = &(*q)->next) {
        Cached *c = *q;
        if (c->server != NULL && strcmp(c->identity, identity) == 0
            && (server == NULL || (*env)->IsSameObject(env, c->server, server))) {
            *q = c->next;
            dropped = c->server;
            free(c->identity);
            free(c);
            break;
        }
    }
    pthread_mutex_unlock(&ev->lock);
    if (dropped == NULL)
        return;
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, ev->loader, m_unload, (jlong)(intptr_t)ev, jstr_new(env, identity), dropped);
    java_check(env);
    (*env)->PopLocalFrame(env, NULL);
    (*env)->DeleteGlobalRef(env, dropped);
}

/* a request for one of the evictor's identities: runs on the cached server if it is still valid,
 * otherwise waits for its load */
static void evictor_request(JNIEnv *env, Evictor *ev, const char *identity, const char *location, Conn *conn,
                            int32_t id, const char *cmd, Stream *f)
{
    for (;;) {
        pthread_mutex_lock(&ev->lock);
        Cached *c = ev->cache;
        while (c != NULL && strcmp(c->identity, identity) != 0)
            c = c->next;
        if (c == NULL || c->load != NULL) {
            Result *load = NULL;
            Waiting *w = waiting_new(conn, id, location, cmd, f);
            if (c == NULL) {
                c = calloc(1, sizeof(Cached));
                c->identity = strdup(identity);
                c->load = load = result_new(ev, location, w);
                c->next = ev->cache;
                ev->cache = c;
            } else {
                Waiting **q = &c->load->waiting;
                while (*q != NULL)
                    q = &(*q)->next;
                *q = w;
            }
            pthread_mutex_unlock(&ev->lock);
            if (load != NULL) {
                (*env)->PushLocalFrame(env, 16);
                (*env)->CallVoidMethod(env, ev->loader, m_loadBegin, (jlong)(intptr_t)ev,
                                       jstr_new(env, identity), (jlong)(intptr_t)load);
                java_check(env);
                (*env)->PopLocalFrame(env, NULL);
            }
            return;
        }
        jobject server = (*env)->NewLocalRef(env, c->server);
        pthread_mutex_unlock(&ev->lock);
        (*env)->PushLocalFrame(env, 16);
        jboolean valid = (*env)->CallBooleanMethod(env, ev->loader, m_checkValid, (jlong)(intptr_t)ev,
                                                   jstr_new(env, identity), server);
        java_check(env);
        (*env)->PopLocalFrame(env, NULL);
        if (valid)
            run_request(env, conn, id, location, cmd, server, f);
        else
            evictor_drop(env, ev, identity, server);
        (*env)->DeleteLocalRef(env, server);
        if (valid)
            return;
    }
}

/* every UNLOAD_CHECK_SECS each cached server is asked whether it may be unloaded */
static void *unload_thread(void *arg)
{
    Evictor *ev = arg;
    JNIEnv *env = attach();
    for (;;) {
        sleep(UNLOAD_CHECK_SECS);
        int n = 0, i = 0;
        pthread_mutex_lock(&ev->lock);
        for (Cached *c = ev->cache; c != NULL; c = c->next)
            n += c->server != NULL;
        char **ids = malloc(sizeof(char *) * (n + 1));
        jobject *servers = malloc(sizeof(jobject) * (n + 1));
        for (Cached *c = ev->cache; c != NULL; c = c->next)
            if (c->server != NULL) {
                ids[i] = strdup(c->identity);
                servers[i++] = (*env)->NewGlobalRef(env, c->server);
            }
        pthread_mutex_unlock(&ev->lock);
        for (i = 0; i < n; ++i) {
            (*env)->PushLocalFrame(env, 16);
            jboolean unload = (*env)->CallBooleanMethod(env, ev->loader, m_checkUnload, (jlong)(intptr_t)ev,
                                                        jstr_new(env, ids[i]), servers[i]);
            java_check(env);
            (*env)->PopLocalFrame(env, NULL);
            if (unload)
                evictor_drop(env, ev, ids[i], servers[i]);
            (*env)->DeleteGlobalRef(env, servers[i]);
            free(ids[i]);
        }
        free(ids);
        free(servers);
    }
    return NULL;
}

JNIEXPORT jlong JNICALL Java_Common_Application_openObjectEvictor(JNIEnv *env, jclass c, jlong obj, jstring category,
                                                                  jobject loader, jlong adapterObj, jboolean famous)
{
    Adapter *ad = AD(adapterObj);
    if (ad == NULL || loader == NULL)
        return 0;
    Evictor *ev = calloc(1, sizeof(Evictor));
    ev->category = jstr_dup(env, category);
    ev->loader = (*env)->NewGlobalRef(env, loader);
    pthread_mutex_init(&ev->lock, NULL);
    pthread_mutex_lock(&ad->lock);
    for (Evictor *e = ad->evictors; e != NULL; e = e->next)
        if (strcmp(e->category, ev->category) == 0) {
            /* one evictor per category */
            pthread_mutex_unlock(&ad->lock);
            (*env)->DeleteGlobalRef(env, ev->loader);
            free(ev->category);
            free(ev);
            return 0;
        }
    ev->next = ad->evictors;
    ad->evictors = ev;
    pthread_mutex_unlock(&ad->lock);
    spawn(unload_thread, ev);
    return (jlong)(intptr_t)ev;
}

JNIEXPORT void JNICALL Java_Common_ObjectEvictor_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the evictor belongs to the runtime (its callbacks wrap it again): it lives until the process ends */
}

JNIEXPORT jstring JNICALL Java_Common_ObjectEvictor_getCategory(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, EV(obj)->category);
}

JNIEXPORT jobject JNICALL Java_Common_ObjectEvictor_getCacheObject(JNIEnv *env, jclass c, jlong obj, jstring identity)
{
    Evictor *ev = EV(obj);
    char *id = jstr_dup(env, identity);
    jobject server = NULL;
    pthread_mutex_lock(&ev->lock);
    for (Cached *e = ev->cache; e != NULL && server == NULL; e = e->next)
        if (e->server != NULL && strcmp(e->identity, id) == 0)
            server = (*env)->NewLocalRef(env, e->server);
    pthread_mutex_unlock(&ev->lock);
    free(id);
    return server;
}

JNIEXPORT void JNICALL Java_Common_ObjectEvictor_removeCacheObject(JNIEnv *env, jclass c, jlong obj, jstring identity)
{
    char *id = jstr_dup(env, identity);
    evictor_drop(env, EV(obj), id, NULL);
    free(id);
}

JNIEXPORT void JNICALL Java_Common_ObjectEvictor_loadResultLoadObjectEnd(JNIEnv *env, jclass c, jlong obj, jobject server,
                                                                         jstring reason)
{
    char *r = jstr_dup(env, reason);
    result_end(env, RES(obj), server, r);
    free(r);
}

static void result_release(JNIEnv *env, Result *res)
{
    /* never ended: its requests get ObjectNotExist */
    result_end(env, res, NULL, "");
    free(res->location);
    free(res);
}

JNIEXPORT void JNICALL Java_Common_ObjectEvictor_loadResultRelease(JNIEnv *env, jclass c, jlong obj)
{
    result_release(env, RES(obj));
}

/* ---- ServerLocator: locates the server of each request for its category ---- */

JNIEXPORT jboolean JNICALL Java_Common_Adapter_addServerLocator(JNIEnv *env, jclass c, jlong obj, jstring category,
                                                                jobject locator, jboolean famous)
{
    Adapter *ad = AD(obj);
    if (locator == NULL)
        return JNI_FALSE;
    char *cat = jstr_dup(env, category);
    pthread_mutex_lock(&ad->lock);
    for (Locator *l = ad->locators; l != NULL; l = l->next)
        if (strcmp(l->category, cat) == 0) {
            pthread_mutex_unlock(&ad->lock);
            free(cat);
            return JNI_FALSE;
        }
    Locator *l = calloc(1, sizeof(Locator));
    l->category = cat;
    l->locator = (*env)->NewGlobalRef(env, locator);
    l->next = ad->locators;
    ad->locators = l;
    pthread_mutex_unlock(&ad->lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_Adapter_removeServerLocator(JNIEnv *env, jclass c, jlong obj, jstring category)
{
    Adapter *ad = AD(obj);
    char *cat = jstr_dup(env, category);
    Locator *gone = NULL;
    pthread_mutex_lock(&ad->lock);
    for (Locator **q = &ad->locators; *q != NULL; q = &(*q)->next)
        if (strcmp((*q)->category, cat) == 0) {
            gone = *q;
            *q = gone->next;
            break;
        }
    pthread_mutex_unlock(&ad->lock);
    free(cat);
    if (gone != NULL) {
        (*env)->DeleteGlobalRef(env, gone->locator);
        free(gone->category);
        free(gone);
    }
}

/* asks the locator for the server of a request: interface (the command after its first dot),
 * the server id (identity, then the categories) and the result that the request waits on */
static void locate_request(JNIEnv *env, jobject locator, const char *category, const char *identity,
                           const char *location, Conn *conn, int32_t id, const char *cmd, Stream *f)
{
    Result *res = result_new(NULL, location, waiting_new(conn, id, location, cmd, f));
    Stream *sid = stream_new(0);
    stream_put_str(sid, identity, strlen(identity));
    int n = 1;
    for (const char *p = category; *p; ++p)
        n += *p == '/';
    stream_put_int(sid, n);
    for (const char *p = category;; ++p) {
        const char *end = strchr(p, '/');
        size_t len = end != NULL ? (size_t)(end - p) : strlen(p);
        stream_put_str(sid, p, len);
        if (end == NULL)
            break;
        p = end;
    }
    const char *dot = strchr(cmd, '.');
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, locator, m_locateBegin, jstr_new(env, dot != NULL ? dot + 1 : ""),
                           (jlong)(intptr_t)sid, (jlong)(intptr_t)res);
    java_check(env);
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_Common_ServerLocator_locateResultLocateServerEnd(JNIEnv *env, jclass c, jlong obj,
                                                                            jobject server, jstring hostName,
                                                                            jboolean isMinPrepare, jstring exHint)
{
    /* one process: the located server is here, whatever host is named */
    char *hint = jstr_dup(env, exHint);
    result_end(env, RES(obj), server, hint);
    free(hint);
}

JNIEXPORT void JNICALL Java_Common_ServerLocator_locateResultRelease(JNIEnv *env, jclass c, jlong obj)
{
    result_release(env, RES(obj));
}

/* ---- the hook in dispatch ---- */

int cluster_dispatch(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f)
{
    const char *slash = strrchr(identity, '/');
    if (slash == NULL)
        return 0;
    char *category = strndup(identity, slash - identity);
    Adapter *ad = conn->adapter;
    Evictor *ev;
    jobject locator = NULL;
    pthread_mutex_lock(&ad->lock);
    for (ev = ad->evictors; ev != NULL && strcmp(ev->category, category) != 0; ev = ev->next)
        ;
    for (Locator *l = ad->locators; ev == NULL && l != NULL && locator == NULL; l = l->next)
        if (strcmp(l->category, category) == 0)
            locator = (*env)->NewLocalRef(env, l->locator);
    pthread_mutex_unlock(&ad->lock);
    if (ev != NULL)
        evictor_request(env, ev, slash + 1, identity, conn, id, cmd, f);
    else if (locator != NULL)
        locate_request(env, locator, category, slash + 1, identity, conn, id, cmd, f);
    if (locator != NULL)
        (*env)->DeleteLocalRef(env, locator);
    free(category);
    return ev != NULL || locator != NULL;
}

/* ---- ReplicaManager: this process is the only replica, so it is the master ---- */

typedef struct Replica {
    jobject listener;
    int index, ready, released, thread_done;
    pthread_mutex_t lock;
    pthread_cond_t cond;
} Replica;

#define RM(obj) ((Replica *)(intptr_t)(obj))

static void replica_free(JNIEnv *env, Replica *r)
{
    if (r->listener != NULL)
        (*env)->DeleteGlobalRef(env, r->listener);
    pthread_mutex_destroy(&r->lock);
    pthread_cond_destroy(&r->cond);
    free(r);
}

/* tells the listener onMasterSync(-1), then onMasterReady() once masterSyncCompleted; the last of
 * this thread and release frees the manager */
static void *replica_thread(void *arg)
{
    Replica *r = arg;
    JNIEnv *env = attach();
    if (r->listener != NULL) {
        (*env)->CallVoidMethod(env, r->listener, m_onMasterSync, -1);
        java_check(env);
    }
    pthread_mutex_lock(&r->lock);
    while (!r->ready && !r->released)
        pthread_cond_wait(&r->cond, &r->lock);
    int ready = !r->released;
    pthread_mutex_unlock(&r->lock);
    if (ready && r->listener != NULL) {
        (*env)->CallVoidMethod(env, r->listener, m_onMasterReady);
        java_check(env);
    }
    pthread_mutex_lock(&r->lock);
    r->thread_done = 1;
    int last = r->released;
    pthread_mutex_unlock(&r->lock);
    if (last)
        replica_free(env, r);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_Common_Application_openReplicaManager(JNIEnv *env, jclass c, jlong obj,
                                                                   jlong replicaAdapterObj, jobject listener)
{
    Replica *r = calloc(1, sizeof(Replica));
    r->listener = listener != NULL ? (*env)->NewGlobalRef(env, listener) : NULL;
    r->index = A(obj)->replica_index; /* the app name's `#ReplicaIndex/ReplicaCount` (names.c) */
    pthread_mutex_init(&r->lock, NULL);
    pthread_cond_init(&r->cond, NULL);
    spawn(replica_thread, r);
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_Common_ReplicaManager_release(JNIEnv *env, jclass c, jlong obj)
{
    Replica *r = RM(obj);
    pthread_mutex_lock(&r->lock);
    r->released = 1;
    int last = r->thread_done;
    pthread_cond_broadcast(&r->cond);
    pthread_mutex_unlock(&r->lock);
    if (last)
        replica_free(env, r);
}

JNIEXPORT jboolean JNICALL Java_Common_ReplicaManager_isMasterReady(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&RM(obj)->lock);
    int ready = RM(obj)->ready;
    pthread_mutex_unlock(&RM(obj)->lock);
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_Common_ReplicaManager_isMasterSync(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&RM(obj)->lock);
    int ready = RM(obj)->ready;
    pthread_mutex_unlock(&RM(obj)->lock);
    if (ready)
        return NULL;
    /* syncing, with no master before this one */
    jint last = -1;
    jintArray r = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, r, 0, 1, &last);
    return r;
}

JNIEXPORT jintArray JNICALL Java_Common_ReplicaManager_isSlaveReady(JNIEnv *env, jclass c, jlong obj)
{
    return NULL; /* never a slave */
}

JNIEXPORT jintArray JNICALL Java_Common_ReplicaManager_isSlaveSync(JNIEnv *env, jclass c, jlong obj)
{
    return NULL; /* never a slave */
}

JNIEXPORT jboolean JNICALL Java_Common_ReplicaManager_isReplicaAlive(JNIEnv *env, jclass c, jlong obj, jint index)
{
    return index == RM(obj)->index ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_ReplicaManager_masterSyncCompleted(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&RM(obj)->lock);
    RM(obj)->ready = 1;
    pthread_cond_broadcast(&RM(obj)->cond);
    pthread_mutex_unlock(&RM(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_ReplicaManager_slaveSyncCompleted(JNIEnv *env, jclass c, jlong obj, jint masterIndex)
{
    /* never a slave: no slave sync to complete */
}

JNIEXPORT jint JNICALL Java_Common_ReplicaManager_getMasterIndex(JNIEnv *env, jclass c, jlong obj)
{
    return RM(obj)->index;
}

/* ---- BalanceManager and HAObjectEvictor: no balancer, so they only keep what they are given ---- */

typedef struct Balance {
    Adapter *adapter;
    char *identity;
} Balance;

typedef struct HAEvictor {
    Adapter *adapter;
    char *category;
    jobject loader; /* HAObjectEvictor.ObjectLoader has no calls */
} HAEvictor;

JNIEXPORT jlong JNICALL Java_Common_Application_openBalanceManager(JNIEnv *env, jclass c, jlong obj,
                                                                   jlong balanceAdapterObj, jstring balanceIdentity)
{
    Balance *b = calloc(1, sizeof(Balance));
    b->adapter = AD(balanceAdapterObj);
    b->identity = jstr_dup(env, balanceIdentity);
    return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL Java_Common_BalanceManager_release(JNIEnv *env, jclass c, jlong obj)
{
    free(((Balance *)(intptr_t)obj)->identity);
    free((void *)(intptr_t)obj);
}

JNIEXPORT jlong JNICALL Java_Common_BalanceManager_openHAObjectEvictor(JNIEnv *env, jclass c, jlong obj, jstring category,
                                                                       jobject loader, jlong adapterObj, jboolean famous)
{
    HAEvictor *h = calloc(1, sizeof(HAEvictor));
    h->adapter = AD(adapterObj);
    h->category = jstr_dup(env, category);
    h->loader = loader != NULL ? (*env)->NewGlobalRef(env, loader) : NULL;
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL Java_Common_HAObjectEvictor_release(JNIEnv *env, jclass c, jlong obj)
{
    HAEvictor *h = (HAEvictor *)(intptr_t)obj;
    if (h->loader != NULL)
        (*env)->DeleteGlobalRef(env, h->loader);
    free(h->category);
    free(h);
}

/* ---- RouterClient: no router, calls go direct; it keeps what it is given ---- */

typedef struct Router {
    Driver driver; /* first: a RouterClient is a NetDriver */
    char *zone;
    jbyte *configs;
    jsize nconfigs;
    int started, domain, background;
    double x, y;
    pthread_mutex_t lock;
} Router;

#define RT(obj) ((Router *)(intptr_t)(obj))

JNIEXPORT jlong JNICALL Java_Common_RouterClient_setup(JNIEnv *env, jclass c, jlong parent)
{
    Router *r = calloc(1, sizeof(Router));
    driver_init(&r->driver, 0);
    r->zone = strdup("");
    pthread_mutex_init(&r->lock, NULL);
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_Common_RouterClient_release(JNIEnv *env, jclass c, jlong obj)
{
    /* router handles live until the process ends */
}

JNIEXPORT jboolean JNICALL Java_Common_RouterClient_start(JNIEnv *env, jclass c, jlong obj, jlong app,
                                                          jstring localZone, jbyteArray configs)
{
    Router *r = RT(obj);
    jsize n = configs != NULL ? (*env)->GetArrayLength(env, configs) : 0;
    jbyte *copy = configs != NULL ? malloc(n + 1) : NULL;
    if (copy != NULL)
        (*env)->GetByteArrayRegion(env, configs, 0, n, copy);
    char *zone = jstr_dup(env, localZone);
    pthread_mutex_lock(&r->lock);
    free(r->zone);
    free(r->configs);
    r->zone = zone;
    r->configs = copy;
    r->nconfigs = n;
    r->started = 1;
    pthread_mutex_unlock(&r->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_Common_RouterClient_startCompleted(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&RT(obj)->lock);
    int started = RT(obj)->started;
    pthread_mutex_unlock(&RT(obj)->lock);
    return started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_Common_RouterClient_saveConfigs(JNIEnv *env, jclass c, jlong obj)
{
    Router *r = RT(obj);
    jbyteArray a = NULL;
    pthread_mutex_lock(&r->lock);
    if (r->configs != NULL) {
        a = new_bytes(env, r->configs, r->nconfigs);
    }
    pthread_mutex_unlock(&r->lock);
    return a;
}

JNIEXPORT void JNICALL Java_Common_RouterClient_setLocation(JNIEnv *env, jclass c, jlong obj, jdouble x, jdouble y)
{
    pthread_mutex_lock(&RT(obj)->lock);
    RT(obj)->x = x;
    RT(obj)->y = y;
    pthread_mutex_unlock(&RT(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_RouterClient_setDomainId(JNIEnv *env, jclass c, jlong obj, jint val)
{
    pthread_mutex_lock(&RT(obj)->lock);
    RT(obj)->domain = val;
    pthread_mutex_unlock(&RT(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_RouterClient_setBackground(JNIEnv *env, jclass c, jlong obj, jboolean value)
{
    pthread_mutex_lock(&RT(obj)->lock);
    RT(obj)->background = value;
    pthread_mutex_unlock(&RT(obj)->lock);
}

JNIEXPORT void JNICALL Java_Common_RouterClient_refresh(JNIEnv *env, jclass c, jlong obj)
{
    /* no router to refresh from */
}

JNIEXPORT jstring JNICALL Java_Common_RouterClient_getStatistics(JNIEnv *env, jclass c, jlong obj)
{
    Router *r = RT(obj);
    char text[512];
    pthread_mutex_lock(&r->lock);
    snprintf(text, sizeof(text), "zone=%s domain=%d location=%g,%g background=%s", r->zone, r->domain, r->x, r->y,
             r->background ? "true" : "false");
    pthread_mutex_unlock(&r->lock);
    return jstr_new(env, text);
}
