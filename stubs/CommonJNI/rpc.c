/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): the application, adapters,
 * object agents and server calls that the SDK's jobs call, over TCP. A frame is an int length, then
 * a request (byte 0, int request id, string identity, string command, stream payload, int n, n x (string
 * name, string value) call params) or a reply (byte 1, int request id, int rslt, stream payload).
 * rslt -1 is an exception: payload reason, location. */
#include "rpc.h"

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

jclass c_exception;
jmethodID m_ex, m_cmdResult, m_toString;
jmethodID m_onSchd, m_onUpdateConfigs, m_onShutdown, m_onActivate, m_onDeactivate;
static jfieldID f_reason, f_location;

static pthread_mutex_t g_traffic_lock = PTHREAD_MUTEX_INITIALIZER;
static double g_sent_bytes, g_recv_bytes, g_sent_pkts, g_recv_pkts;
static struct timespec g_start;

static __thread char *t_last_reason;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    g_vm = vm;
    clock_gettime(CLOCK_MONOTONIC, &g_start);
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    jclass server = (*env)->FindClass(env, "Common/ObjectServer");
    jclass async = (*env)->FindClass(env, "Common/AgentAsync");
    jclass schd = (*env)->FindClass(env, "Common/Application$AppScheduler");
    jclass exception = (*env)->FindClass(env, "Common/Exception");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    if (server == NULL || async == NULL || schd == NULL || exception == NULL || object == NULL)
        return JNI_ERR;
    c_exception = (*env)->NewGlobalRef(env, exception);
    m_ex = (*env)->GetMethodID(env, server, "__ex__", "(JLjava/lang/String;J)Z");
    m_cmdResult = (*env)->GetMethodID(env, async, "cmdResult__", "(IJLjava/lang/Object;)V");
    m_toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    m_onSchd = (*env)->GetMethodID(env, schd, "onSchd", "()V");
    m_onUpdateConfigs = (*env)->GetMethodID(env, schd, "onUpdateConfigs", "()V");
    m_onShutdown = (*env)->GetMethodID(env, schd, "onShutdown", "()V");
    m_onActivate = (*env)->GetMethodID(env, schd, "onActivate", "()Z");
    m_onDeactivate = (*env)->GetMethodID(env, schd, "onDeactivate", "()V");
    f_reason = (*env)->GetFieldID(env, exception, "_reason", "Ljava/lang/String;");
    f_location = (*env)->GetFieldID(env, exception, "_location", "Ljava/lang/String;");
    config_init(env);
    timer_init(env);
    cluster_init(env);
    raw_init(env);
    net_init(env);
    return JNI_VERSION_1_8;
}

void traffic_add(int sent, size_t bytes)
{
    pthread_mutex_lock(&g_traffic_lock);
    if (sent) {
        g_sent_bytes += bytes;
        g_sent_pkts += 1;
    } else {
        g_recv_bytes += bytes;
        g_recv_pkts += 1;
    }
    pthread_mutex_unlock(&g_traffic_lock);
}

void spawn(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_create(&t, NULL, fn, arg);
    pthread_detach(t);
}

JNIEnv *attach(void)
{
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    return env;
}

/* after a call into Java on a runtime thread: prints (and so clears) what it threw */
void java_check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
}

jobjectArray str_array(JNIEnv *env, char **strs, int n)
{
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; ++i) {
        jstring s = jstr_new(env, strs[i]);
        (*env)->SetObjectArrayElement(env, r, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return r;
}

/* ---- frames ---- */

int send_frame(int fd, Stream *f)
{
    unsigned char head[4];
    for (int i = 0; i < 4; ++i)
        head[i] = (unsigned char)(f->len >> (8 * i));
    struct iovec iov[2] = {{head, 4}, {f->buf, f->len}};
    struct msghdr msg = {.msg_iov = iov, .msg_iovlen = 2};
    size_t left = 4 + f->len;
    while (left > 0) {
        ssize_t n = sendmsg(fd, &msg, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return 0;
        left -= n;
        while (n > 0 && msg.msg_iovlen > 0) {
            size_t take = (size_t)n < msg.msg_iov->iov_len ? (size_t)n : msg.msg_iov->iov_len;
            msg.msg_iov->iov_base = (char *)msg.msg_iov->iov_base + take;
            msg.msg_iov->iov_len -= take;
            n -= take;
            if (msg.msg_iov->iov_len == 0) {
                msg.msg_iov++;
                msg.msg_iovlen--;
            }
        }
    }
    traffic_add(1, 4 + f->len);
    return 1;
}

static int read_all(int fd, void *buf, size_t n)
{
    while (n > 0) {
        ssize_t r = recv(fd, buf, n, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return 0;
        buf = (char *)buf + r;
        n -= r;
    }
    return 1;
}

Stream *read_frame(int fd)
{
    unsigned char head[4];
    if (!read_all(fd, head, 4))
        return NULL;
    uint32_t len = head[0] | head[1] << 8 | head[2] << 16 | (uint32_t)head[3] << 24;
    if (len > (1u << 30))
        return NULL;
    Stream *f = stream_new(0);
    f->buf = malloc(len + 1);
    f->cap = len + 1;
    f->len = len;
    if (!read_all(fd, f->buf, len)) {
        stream_free(f);
        return NULL;
    }
    traffic_add(0, 4 + len);
    return f;
}

/* a reply frame; payload may be NULL */
Stream *reply_frame(int32_t id, int32_t rslt, Stream *payload)
{
    Stream *f = stream_new(0);
    stream_put(f, "\1", 1);
    stream_put_int(f, id);
    stream_put_int(f, rslt);
    stream_put_str(f, payload != NULL ? (const char *)payload->buf : "", payload != NULL ? payload->len : 0);
    return f;
}

Stream *exception_payload(const char *reason, const char *location)
{
    Stream *p = stream_new(0);
    stream_put_str(p, reason, strlen(reason));
    stream_put_str(p, location, strlen(location));
    return p;
}

/* the payload of a frame as a stream of its own */
Stream *payload_stream(Stream *f)
{
    int32_t n;
    char *b = stream_get_str(NULL, f, &n);
    Stream *p = stream_new(0);
    if (b != NULL)
        stream_put(p, b, n);
    free(b);
    return p;
}

/* reads "short count, count x short" at the start of s into a malloc'd array */
short *read_vers(Stream *s, int *count)
{
    short n = 0;
    *count = 0;
    if (!stream_get(NULL, s, &n, 2) || n < 0)
        return NULL;
    short *v = malloc(sizeof(short) * (n > 0 ? n : 1));
    while (*count < n && stream_get(NULL, s, &v[*count], 2))
        ++*count;
    return v;
}

/* "proto -h HOST -p PORT;" */
int parse_endpoint(const char *text, char *proto, size_t plen, char *host, size_t hlen, int *port)
{
    char buf[512], *save = NULL, *tok;
    snprintf(buf, sizeof(buf), "%s", text);
    char *end = strchr(buf, ';');
    if (end != NULL)
        *end = 0;
    snprintf(host, hlen, "127.0.0.1");
    *port = 0;
    if ((tok = strtok_r(buf, " \t\r\n", &save)) == NULL)
        return 0;
    snprintf(proto, plen, "%s", tok);
    while ((tok = strtok_r(NULL, " \t\r\n", &save)) != NULL) {
        char *val = strtok_r(NULL, " \t\r\n", &save);
        if (val == NULL)
            return 0;
        if (strcmp(tok, "-h") == 0)
            snprintf(host, hlen, "%s", val);
        else if (strcmp(tok, "-p") == 0)
            *port = atoi(val);
    }
    return 1;
}

int resolve(const char *host, int port, struct sockaddr_in *addr)
{
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_STREAM}, *res;
    if (getaddrinfo(host, NULL, &hints, &res) != 0)
        return 0;
    *addr = *(struct sockaddr_in *)res->ai_addr;
    addr->sin_port = htons((uint16_t)port);
    freeaddrinfo(res);
    return 1;
}

/* fd connected to host:port (TCP_NODELAY), or -1 (fd closed) */
int tcp_connect(int fd, const char *host, int port)
{
    struct sockaddr_in addr;
    int one = 1;
    if (fd < 0 || !resolve(host, port, &addr) || connect(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    return fd;
}

/* the next connection accepted on lfd (TCP_NODELAY), or -1 once lfd is shut */
int accept_one(int lfd)
{
    int fd, one = 1;
    while ((fd = accept(lfd, NULL, NULL)) < 0 && errno == EINTR)
        ;
    if (fd >= 0)
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    return fd;
}

/* ---- Application ---- */

char *trim(char *s)
{
    while (*s == ' ' || *s == '\t')
        ++s;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n'))
        *--e = 0;
    return s;
}

/* the entry of name in list (its owner locked), or NULL */
Config *config_find(Config *list, const char *name)
{
    while (list != NULL && strcmp(list->name, name) != 0)
        list = list->next;
    return list;
}

/* frees a whole list */
void config_free(Config *list)
{
    while (list != NULL) {
        Config *next = list->next;
        free(list->name);
        free(list->value);
        free(list);
        list = next;
    }
}

/* sets name in *list (its owner locked), adding it at the end when absent */
Config *config_put(Config **list, const char *name, const char *value)
{
    while (*list != NULL && strcmp((*list)->name, name) != 0)
        list = &(*list)->next;
    if (*list == NULL) {
        *list = calloc(1, sizeof(Config));
        (*list)->name = strdup(name);
    }
    free((*list)->value);
    (*list)->value = strdup(value);
    return *list;
}

/* sets a config; 1 when its value changed */
int app_set_config(App *app, const char *name, const char *value)
{
    pthread_mutex_lock(&app->lock);
    Config *old = config_find(app->configs, name);
    int changed = old == NULL || strcmp(old->value, value) != 0;
    config_put(&app->configs, name, value)->from_file = 0;
    pthread_mutex_unlock(&app->lock);
    return changed;
}

/* a malloc'd copy of a config's value, or NULL */
char *app_get_config(App *app, const char *name)
{
    char *r = NULL;
    pthread_mutex_lock(&app->lock);
    for (Config *c = app->configs; c != NULL; c = c->next)
        if (strcmp(c->name, name) == 0)
            r = strdup(c->value);
    pthread_mutex_unlock(&app->lock);
    return r;
}

JNIEXPORT jlong JNICALL Java_Common_Application_setup(JNIEnv *env, jclass c, jstring appName,
                                                      jstring configPath, jlong driver, jobjectArray configs)
{
    App *app = calloc(1, sizeof(App));
    pthread_mutex_init(&app->lock, NULL);
    pthread_cond_init(&app->cond, NULL);
    app->name = jstr_dup(env, appName);
    app->driver = driver != 0 ? DRV(driver) : driver_new(0);
    app_name_parts(app);
    app->config_path = configPath != NULL ? jstr_dup(env, configPath) : NULL;
    app_read_file(app);
    jsize n = configs == NULL ? 0 : (*env)->GetArrayLength(env, configs);
    for (jsize i = 0; i + 1 < n; i += 2) {
        char *name = jstr_dup(env, (*env)->GetObjectArrayElement(env, configs, i));
        char *value = jstr_dup(env, (*env)->GetObjectArrayElement(env, configs, i + 1));
        app_set_config(app, name, value);
        free(name);
        free(value);
    }
    return (jlong)(intptr_t)app;
}

JNIEXPORT void JNICALL Java_Common_Application_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the application lives until the process ends: its threads may still use it */
}

JNIEXPORT void JNICALL Java_Common_Application_setConfig(JNIEnv *env, jclass c, jlong obj, jstring name, jstring value)
{
    char *n = jstr_dup(env, name), *v = jstr_dup(env, value);
    if (app_set_config(A(obj), n, v))
        config_changed(env, A(obj), n);
    free(n);
    free(v);
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getAppConfigs1(JNIEnv *env, jclass c, jlong obj)
{
    App *app = A(obj);
    pthread_mutex_lock(&app->lock);
    jobjectArray r = config_pairs(env, app->configs, NULL, NULL);
    pthread_mutex_unlock(&app->lock);
    return r;
}

JNIEXPORT void JNICALL Java_Common_Application_addScheduler(JNIEnv *env, jclass c, jlong obj, jobject scheduler)
{
    App *app = A(obj);
    pthread_mutex_lock(&app->lock);
    app->scheds = realloc(app->scheds, sizeof(jobject) * (app->nsched + 1));
    app->scheds[app->nsched++] = (*env)->NewGlobalRef(env, scheduler);
    pthread_mutex_unlock(&app->lock);
}

/* calls method m of every scheduler; for onActivate, stops at the first false */
int call_scheds(JNIEnv *env, App *app, jmethodID m)
{
    int n, ok = 1;
    jobject *scheds = app_scheds(env, app, &n);
    for (int i = 0; i < n && ok; ++i) {
        if (m == m_onActivate)
            ok = (*env)->CallBooleanMethod(env, scheds[i], m);
        else
            (*env)->CallVoidMethod(env, scheds[i], m);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            ok = 0;
        }
        if (m != m_onActivate)
            ok = 1;
    }
    for (int i = 0; i < n; ++i)
        (*env)->DeleteLocalRef(env, scheds[i]);
    free(scheds);
    return ok;
}

static void *app_thread(void *arg)
{
    App *app = arg;
    JNIEnv *env = attach();
    int tick = 0;
    pthread_mutex_lock(&app->lock);
    while (!app->shutdown_ind) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 1;
        pthread_cond_timedwait(&app->cond, &app->lock, &until);
        if (app->shutdown_ind)
            break;
        pthread_mutex_unlock(&app->lock);
        call_scheds(env, app, m_onSchd);
        if (++tick % 3 == 0)
            call_scheds(env, app, m_onUpdateConfigs);
        pthread_mutex_lock(&app->lock);
    }
    pthread_mutex_unlock(&app->lock);
    call_scheds(env, app, m_onDeactivate);
    call_scheds(env, app, m_onShutdown);
    pthread_mutex_lock(&app->lock);
    app->shutdown = 1;
    pthread_mutex_unlock(&app->lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_Common_Application_activate(JNIEnv *env, jclass c, jlong obj)
{
    App *app = A(obj);
    if (!call_scheds(env, app, m_onActivate))
        return JNI_FALSE;
    call_scheds(env, app, m_onUpdateConfigs);
    pthread_mutex_lock(&app->lock);
    if (!app->running && !app->shutdown) {
        app->running = 1;
        spawn(app_thread, app);
    }
    pthread_mutex_unlock(&app->lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_Application_indShutdown(JNIEnv *env, jclass c, jlong obj)
{
    App *app = A(obj);
    pthread_mutex_lock(&app->lock);
    app->shutdown_ind = 1;
    if (!app->running)
        app->shutdown = 1;
    pthread_cond_broadcast(&app->cond);
    pthread_mutex_unlock(&app->lock);
}

JNIEXPORT jboolean JNICALL Java_Common_Application_isShutdown(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&A(obj)->lock);
    int r = A(obj)->shutdown;
    pthread_mutex_unlock(&A(obj)->lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_Application_setOutOfService(JNIEnv *env, jclass c, jlong obj, jboolean enable)
{
    A(obj)->oos = enable;
    log_line(1, "Application", enable ? "out of service: on" : "out of service: off");
}

JNIEXPORT jboolean JNICALL Java_Common_Application_isOutOfService(JNIEnv *env, jclass c, jlong obj)
{
    return A(obj)->oos ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_Common_Application_getAppName(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, A(obj)->name);
}

JNIEXPORT jstring JNICALL Java_Common_Application_getPrefixName(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, A(obj)->prefix);
}

JNIEXPORT jstring JNICALL Java_Common_Application_getDataCenter(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, A(obj)->dc);
}

static const char *g_stat_names[] = {"Network.SendAvgKbps", "Network.RecvAvgKbps", "Network.SendAvgPkts",
                                     "Network.RecvAvgPkts", "Common.Build"};

/* the name of the runtime's statistic i (NULL past the last) and its value, averaged over the process's life */
const char *runtime_stat(int i, char *out, size_t n)
{
    if (i < 0 || i >= (int)(sizeof(g_stat_names) / sizeof(g_stat_names[0])))
        return NULL;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double secs = (now.tv_sec - g_start.tv_sec) + (now.tv_nsec - g_start.tv_nsec) / 1e9;
    if (secs < 1)
        secs = 1;
    pthread_mutex_lock(&g_traffic_lock);
    double v[] = {g_sent_bytes * 8 / 1000 / secs, g_recv_bytes * 8 / 1000 / secs, g_sent_pkts / secs,
                  g_recv_pkts / secs};
    pthread_mutex_unlock(&g_traffic_lock);
    if (i < 4)
        snprintf(out, n, "%.3f", v[i]);
    else
        snprintf(out, n, "%s %s", __DATE__, __TIME__);
    return g_stat_names[i];
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getStatistics1(JNIEnv *env, jclass c, jlong obj)
{
    return app_statistics(env, A(obj), NULL, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getStatistics3(JNIEnv *env, jclass c, jlong obj, jobjectArray names)
{
    return app_statistics(env, A(obj), names, NULL);
}

/* ---- Adapter: servers by identity, listening with TCP when activated ---- */

void send_exception(Conn *conn, int32_t id, const char *reason, const char *location)
{
    Stream *p = exception_payload(reason, location);
    conn_send(conn, reply_frame(id, -1, p));
    stream_free(p);
}

/* the reason and location of a Java exception thrown by a server */
void exception_text(JNIEnv *env, jthrowable ex, char **reason, char **location)
{
    if ((*env)->IsInstanceOf(env, ex, c_exception)) {
        *reason = jstr_dup(env, (*env)->GetObjectField(env, ex, f_reason));
        *location = jstr_dup(env, (*env)->GetObjectField(env, ex, f_location));
    } else {
        *reason = jstr_dup(env, (*env)->CallObjectMethod(env, ex, m_toString));
        *location = strdup("");
    }
    (*env)->ExceptionClear(env);
}

/* runs a request on server, as its adapter does: f is the request frame after its command */
void run_request(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, jobject server, Stream *f)
{
    Stream *iput = payload_stream(f);
    Call *call = call_new(conn->adapter, conn, id, identity, cmd, iput);
    call->vers = read_vers(iput, &call->nvers);
    call->params = params_read(f);
    (*env)->PushLocalFrame(env, 16);
    jboolean found = (*env)->CallBooleanMethod(env, server, m_ex, (jlong)(intptr_t)call,
                                               jstr_new(env, cmd), (jlong)(intptr_t)iput);
    jthrowable ex = (*env)->ExceptionOccurred(env);
    if (ex != NULL) {
        char *reason, *location;
        (*env)->ExceptionClear(env);
        exception_text(env, ex, &reason, &location);
        send_exception(conn, id, reason, location);
        free(reason);
        free(location);
    } else if (!found) {
        send_exception(conn, id, "CommandNotFound", cmd);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* a request frame (after its kind) that reached a connection: to its request receiver, its own servers,
 * then its adapter's */
void dispatch(JNIEnv *env, Conn *conn, Stream *f)
{
    int32_t id = 0;
    stream_get(NULL, f, &id, 4);
    char *identity = stream_get_str(NULL, f, NULL);
    char *cmd = stream_get_str(NULL, f, NULL);
    if (identity == NULL || cmd == NULL) {
        free(identity);
        free(cmd);
        return;
    }
    if (conn_request(env, conn, id, identity, cmd, f)) {
        free(identity);
        free(cmd);
        return;
    }
    jobject server = conn_server(env, conn, identity);
    if (server == NULL && conn->adapter != NULL && raw_request(env, conn, id, identity, cmd, f)) {
        free(identity);
        free(cmd);
        return;
    }
    if (server == NULL && conn->adapter != NULL) {
        pthread_mutex_lock(&conn->adapter->lock);
        for (Server *s = conn->adapter->servers; s != NULL; s = s->next)
            if (strcmp(s->identity, identity) == 0)
                server = (*env)->NewLocalRef(env, s->server);
        pthread_mutex_unlock(&conn->adapter->lock);
    }
    if (server == NULL) {
        /* no server: the category's evictor or locator (cluster.c) may take it */
        if (conn->adapter == NULL || !cluster_dispatch(env, conn, id, identity, cmd, f))
            send_exception(conn, id, "ObjectNotExist", identity);
    } else {
        run_request(env, conn, id, identity, cmd, server, f);
        (*env)->DeleteLocalRef(env, server);
    }
    free(identity);
    free(cmd);
}

static void *accept_thread(void *arg)
{
    Adapter *ad = arg;
    int lfd = ad->fd, fd;
    while ((fd = accept_one(lfd)) >= 0)
        conn_accepted(ad, fd);
    close(lfd);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_Common_Application_createAdapter(JNIEnv *env, jclass c, jlong obj, jstring name, jboolean direct)
{
    char *n = jstr_dup(env, name), key[300];
    snprintf(key, sizeof(key), "global.%s.Endpoints", n);
    char *endpoints = app_get_config(A(obj), key);
    if (endpoints == NULL) {
        free(n);
        return 0;
    }
    Adapter *ad = calloc(1, sizeof(Adapter));
    ad->app = A(obj);
    snprintf(ad->name, sizeof(ad->name), "%s", n);
    free(n);
    struct sockaddr_in addr;
    socklen_t alen = sizeof(addr);
    Endpoint *ep = &ad->ep;
    int one = 1, ok = parse_endpoint(endpoints, ep->proto, sizeof(ep->proto), ep->host, sizeof(ep->host), &ep->port)
                      && resolve(ep->host, ep->port, &addr);
    free(endpoints);
    /* the port is taken now, so that object ids are known before the adapter is activated */
    ad->fd = ok ? socket(AF_INET, SOCK_STREAM, 0) : -1;
    if (ad->fd < 0 || setsockopt(ad->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) < 0
        || bind(ad->fd, (struct sockaddr *)&addr, sizeof(addr)) < 0
        || getsockname(ad->fd, (struct sockaddr *)&addr, &alen) < 0) {
        if (ad->fd >= 0)
            close(ad->fd);
        free(ad);
        return 0;
    }
    ad->ep.port = ntohs(addr.sin_port);
    ad->driver = A(obj)->driver;
    pthread_mutex_init(&ad->lock, NULL);
    return (jlong)(intptr_t)ad;
}

/* adds a server under identity to *list (guarded by lock); false when the identity has one */
jboolean server_add(JNIEnv *env, Server **list, pthread_mutex_t *lock, jstring identity, jobject server)
{
    char *id = jstr_dup(env, identity);
    pthread_mutex_lock(lock);
    for (Server *s = *list; s != NULL; s = s->next) {
        if (strcmp(s->identity, id) == 0) {
            pthread_mutex_unlock(lock);
            free(id);
            return JNI_FALSE;
        }
    }
    Server *s = calloc(1, sizeof(Server));
    s->identity = id;
    s->server = (*env)->NewGlobalRef(env, server);
    s->next = *list;
    *list = s;
    pthread_mutex_unlock(lock);
    return JNI_TRUE;
}

/* drops the server under identity from *list (guarded by lock) */
void server_remove(JNIEnv *env, Server **list, pthread_mutex_t *lock, jstring identity)
{
    char *id = jstr_dup(env, identity);
    Server *gone = NULL;
    pthread_mutex_lock(lock);
    for (Server **q = list; *q != NULL; q = &(*q)->next)
        if (strcmp((*q)->identity, id) == 0) {
            gone = *q;
            *q = gone->next;
            break;
        }
    pthread_mutex_unlock(lock);
    free(id);
    if (gone != NULL) {
        (*env)->DeleteGlobalRef(env, gone->server);
        free(gone->identity);
        free(gone);
    }
}

JNIEXPORT jboolean JNICALL Java_Common_Adapter_addServer(JNIEnv *env, jclass c, jlong obj, jstring identity,
                                                         jobject server, jboolean famous)
{
    return server_add(env, &AD(obj)->servers, &AD(obj)->lock, identity, server);
}

/* identity's oid on ad: `identity:proto -h HOST -p PORT` (host "": the adapter's; a client adapter has no endpoint) */
jstring adapter_oid(JNIEnv *env, Adapter *ad, const char *identity, const char *host)
{
    char oid[1024];
    if (ad->client)
        return jstr_new(env, identity);
    snprintf(oid, sizeof(oid), "%s:%s -h %s -p %d", identity, ad->ep.proto, *host ? host : ad->ep.host, ad->ep.port);
    return jstr_new(env, oid);
}

static jstring object_id(JNIEnv *env, Adapter *ad, jstring identity, jstring host)
{
    char *id = jstr_dup(env, identity), *h = jstr_dup(env, host);
    jstring r = adapter_oid(env, ad, id, h);
    free(id);
    free(h);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getObjectId1(JNIEnv *env, jclass c, jlong obj, jstring identity, jstring host)
{
    return object_id(env, AD(obj), identity, host);
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getReplicaObjectId1(JNIEnv *env, jclass c, jlong obj, jint balanceIndex,
                                                                 jint replicaCount, jint replicaIndex, jstring identity)
{
    /* the stand-in runs one replica */
    return object_id(env, AD(obj), identity, NULL);
}

JNIEXPORT jboolean JNICALL Java_Common_Adapter_activate(JNIEnv *env, jclass c, jlong obj, jint serviceDelay)
{
    Adapter *ad = AD(obj);
    pthread_mutex_lock(&ad->lock);
    int ok = ad->client || ad->listening || (ad->fd >= 0 && listen(ad->fd, 64) == 0);
    if (ok && !ad->listening && !ad->client) {
        ad->listening = 1;
        spawn(accept_thread, ad);
    }
    pthread_mutex_unlock(&ad->lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_Adapter_deactivate(JNIEnv *env, jclass c, jlong obj)
{
    Adapter *ad = AD(obj);
    pthread_mutex_lock(&ad->lock);
    if (ad->fd >= 0) {
        /* wakes the accept thread, which closes the socket */
        shutdown(ad->fd, SHUT_RDWR);
        if (!ad->listening)
            close(ad->fd);
        ad->fd = -1;
    }
    pthread_mutex_unlock(&ad->lock);
}

JNIEXPORT void JNICALL Java_Common_Adapter_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the adapter lives until the process ends: its connections may still use it */
}

/* ---- ServerCall ---- */

JNIEXPORT jlong JNICALL Java_Common_ServerCall_verList(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)(intptr_t)verlist_new(CALL(obj)->vers, CALL(obj)->nvers);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_cmdResult(JNIEnv *env, jclass c, jlong obj, jint rslt, jlong os)
{
    call_answer(env, CALL(obj), rslt, (Stream *)(intptr_t)os);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_throwException(JNIEnv *env, jclass c, jlong obj, jstring reason, jstring location)
{
    call_throw(env, CALL(obj), reason, location);
}

JNIEXPORT void JNICALL Java_Common_ServerCall_release(JNIEnv *env, jclass c, jlong obj)
{
    call_free(env, CALL(obj));
}

/* ---- ObjectAgent: one connection, made on first use ---- */

void deliver_async(JNIEnv *env, jobject async, int32_t rslt, Stream *reply, jobject userdata)
{
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, async, m_cmdResult, rslt, (jlong)(intptr_t)reply, userdata);
    java_check(env);
    (*env)->PopLocalFrame(env, NULL);
}

void pending_free(JNIEnv *env, Pending *p)
{
    if (p->async != NULL)
        (*env)->DeleteGlobalRef(env, p->async);
    if (p->userdata != NULL)
        (*env)->DeleteGlobalRef(env, p->userdata);
    free(p->cmd);
    free(p);
}

void pending_remove(Agent *a, Pending *p)
{
    for (Pending **q = &a->pending; *q != NULL; q = &(*q)->next)
        if (*q == p) {
            *q = p->next;
            break;
        }
}

/* with the agent locked: a reply with rslt >> 16 == 1 carries the server's version list */
static void keep_vers(Agent *a, const char *cmd, Stream *reply)
{
    VerEntry *e;
    for (e = a->vers; e != NULL; e = e->next)
        if (strcmp(e->cmd, cmd) == 0)
            break;
    if (e == NULL) {
        e = calloc(1, sizeof(VerEntry));
        e->cmd = strdup(cmd);
        e->next = a->vers;
        a->vers = e;
    }
    free(e->vers);
    e->vers = read_vers(reply, &e->count);
}

/* a reply that reached the agent's connection: 1 when it is for one of the agent's calls (the agent
 * then owns reply) */
int agent_reply(JNIEnv *env, Agent *a, int32_t id, int32_t rslt, Stream *reply)
{
    pthread_mutex_lock(&a->lock);
    Pending *p = a->pending;
    while (p != NULL && p->id != id)
        p = p->next;
    if (p == NULL || p->done) {
        pthread_mutex_unlock(&a->lock);
        return 0;
    }
    if (rslt >> 16 == 1)
        keep_vers(a, p->cmd, reply);
    p->done = 1;
    p->rslt = rslt;
    p->reply = reply;
    /* a sync caller frees its own entry as soon as the lock is released */
    int async = p->async != NULL;
    if (async)
        pending_remove(a, p);
    pthread_cond_broadcast(&a->cond);
    pthread_mutex_unlock(&a->lock);
    if (async) {
        deliver_async(env, p->async, rslt, reply, p->userdata);
        pending_free(env, p);
    }
    return 1;
}

/* the connection is gone: every call sent on it ends with ConnectionClosed */
void agent_closed(JNIEnv *env, Agent *a, Conn *conn)
{
    pthread_mutex_lock(&a->lock);
    Pending *closed = end_pending(a, "ConnectionClosed", NULL, conn);
    pthread_mutex_unlock(&a->lock);
    deliver_ended(env, closed);
}

JNIEXPORT jlong JNICALL Java_Common_Application_createAgent(JNIEnv *env, jclass c, jlong obj, jstring oid, jboolean cachable)
{
    char *text = jstr_dup(env, oid);
    Agent *a = agent_new(trim(text)); /* names.c: the full oid form */
    free(text);
    if (a != NULL) {
        a->timeout = SYNC_TIMEOUT_SECS;
        a->driver = A(obj)->driver;
    }
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the agent lives until the process ends: its connection may still use it */
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setUrgent(JNIEnv *env, jclass c, jlong obj, jboolean urgent)
{
    AG(obj)->urgent = urgent;
}

JNIEXPORT jlong JNICALL Java_Common_ObjectAgent_verList(JNIEnv *env, jclass c, jlong obj, jstring cmd)
{
    Agent *a = AG(obj);
    char *name = jstr_dup(env, cmd);
    VerList *v = NULL;
    pthread_mutex_lock(&a->lock);
    for (VerEntry *e = a->vers; e != NULL; e = e->next)
        if (strcmp(e->cmd, name) == 0)
            v = verlist_new(e->vers, e->count);
    pthread_mutex_unlock(&a->lock);
    free(name);
    return (jlong)(intptr_t)v;
}

/* with the agent locked: sends a request, connecting first when needed; the reason on failure */
static const char *agent_send(JNIEnv *env, Agent *a, Pending *p, jstring cmd, jlong oput, jlong params)
{
    static int32_t next_id;
    if ((p->conn = agent_conn(env, a)) == NULL)
        return a->bound ? "ConnectionClosed" : "ConnectFailed";
    Stream *os = (Stream *)(intptr_t)oput, *f = stream_new(0);
    p->id = __atomic_add_fetch(&next_id, 1, __ATOMIC_RELAXED);
    p->cmd = jstr_dup(env, cmd);
    stream_put(f, "\0", 1);
    stream_put_int(f, p->id);
    stream_put_str(f, a->identity, strlen(a->identity));
    stream_put_str(f, p->cmd, strlen(p->cmd));
    stream_put_str(f, os != NULL ? (const char *)os->buf : "", os != NULL ? os->len : 0);
    params_write(f, a->params, (Params *)(intptr_t)params);
    int ok = conn_send_frame(p->conn, f);
    stream_free(f);
    if (!ok)
        return "ConnectionClosed";
    p->next = a->pending;
    a->pending = p;
    return NULL;
}

JNIEXPORT jlongArray JNICALL Java_Common_ObjectAgent_exSync(JNIEnv *env, jclass c, jlong obj, jstring cmd,
                                                           jlong oput, jlong params)
{
    Agent *a = AG(obj);
    Pending *p = calloc(1, sizeof(Pending));
    pthread_mutex_lock(&a->lock);
    const char *failed = agent_send(env, a, p, cmd, oput, params);
    if (failed != NULL) {
        pthread_mutex_unlock(&a->lock);
        pending_free(env, p);
        throw_exception(env, failed);
        return NULL;
    }
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += a->timeout;
    while (!p->done && pthread_cond_timedwait(&a->cond, &a->lock, &until) != ETIMEDOUT)
        ;
    pending_remove(a, p);
    pthread_mutex_unlock(&a->lock);
    Stream *reply = p->reply;
    int32_t rslt = p->rslt;
    int done = p->done;
    pending_free(env, p);
    if (!done) {
        throw_exception(env, "Timeout");
        return NULL;
    }
    if (rslt < 0) {
        char *reason = stream_get_str(NULL, reply, NULL);
        throw_exception(env, reason != NULL ? reason : "");
        free(reason);
        stream_free(reply);
        return NULL;
    }
    jlong r[2] = {rslt, (jlong)(intptr_t)reply};
    jlongArray arr = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, arr, 0, 2, r);
    return arr;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_exAsync(JNIEnv *env, jclass c, jlong obj, jobject async, jstring cmd,
                                                      jlong oput, jlong params, jobject userdata)
{
    Agent *a = AG(obj);
    Pending *p = calloc(1, sizeof(Pending));
    p->async = (*env)->NewGlobalRef(env, async);
    p->userdata = userdata != NULL ? (*env)->NewGlobalRef(env, userdata) : NULL;
    pthread_mutex_lock(&a->lock);
    const char *failed = agent_send(env, a, p, cmd, oput, params);
    if (failed == NULL)
        agent_watch(a, p);
    pthread_mutex_unlock(&a->lock);
    if (failed != NULL) {
        pending_free(env, p);
        throw_exception(env, failed);
    }
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_processFirst(JNIEnv *env, jclass c, jint rslt, jlong iput)
{
    if (rslt >= 0)
        return;
    char *reason = iput != 0 ? stream_get_str(NULL, (Stream *)(intptr_t)iput, NULL) : NULL;
    throw_exception(env, reason != NULL ? reason : "");
    free(reason);
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_processFinal1(JNIEnv *env, jclass c, jlong iput)
{
    free(t_last_reason);
    t_last_reason = NULL;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_processFinal2(JNIEnv *env, jclass c, jstring reason, jstring location)
{
    free(t_last_reason);
    t_last_reason = jstr_dup(env, reason);
}

JNIEXPORT jstring JNICALL Java_Common_ObjectAgent_getLastReason(JNIEnv *env, jclass c)
{
    return jstr_new(env, t_last_reason != NULL ? t_last_reason : "");
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_throwException(JNIEnv *env, jclass c, jobject async, jstring reason,
                                                             jstring location, jobject userdata)
{
    char *r = jstr_dup(env, reason), *l = jstr_dup(env, location);
    Stream *reply = exception_payload(r, l);
    free(r);
    free(l);
    if (async != NULL)
        deliver_async(env, async, -1, reply, userdata);
    else
        stream_free(reply);
}

/* ---- RouterAgent: the stand-in connects directly, no router ---- */

JNIEXPORT jlong JNICALL Java_Common_RouterAgent_setup(JNIEnv *env, jclass c, jlong parent)
{
    /* a NetDriver: the application is given it as its driver */
    return (jlong)(intptr_t)driver_new(0);
}

JNIEXPORT jboolean JNICALL Java_Common_RouterAgent_start(JNIEnv *env, jclass c, jlong obj, jlong app)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_RouterAgent_release(JNIEnv *env, jclass c, jlong obj)
{
    /* like any NetDriver, it lives until the process ends */
}
