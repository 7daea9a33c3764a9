/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): connections (NetDriver, NetSender,
 * NetReceiver, Connection). A NetDriver listens and connects with TCP whatever the protocol word; each
 * NetSender is one socket whose reader thread hands its frames (rpc.c's) to its NetReceiver: a Java
 * NetReceiver.Receiver gets the data frames, a Connection's own receiver every frame (requests and replies
 * both ways, and data). A data frame is byte 2, int did, int level, then the data. */
#include "rpc.h"

#include <arpa/inet.h>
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

static jmethodID m_recv, m_recvReady, m_recvClose, m_recvConnection;
static jmethodID m_onRecvData, m_connReady, m_connClose, m_connReset;
static jmethodID m_onRecvConnection, m_onGetConnection, m_onChangeConnection;
static int g_net_suspend;

#define SND(obj) ((Sender *)(intptr_t)(obj))
#define NR(obj) ((NetRecv *)(intptr_t)(obj))

void net_init(JNIEnv *env)
{
    jclass recv = (*env)->FindClass(env, "Common/NetReceiver$Receiver");
    jclass data = (*env)->FindClass(env, "Common/Connection$Receiver");
    jclass cl = (*env)->FindClass(env, "Common/Connection$Listener");
    jclass al = (*env)->FindClass(env, "Common/Adapter$Listener");
    jclass gl = (*env)->FindClass(env, "Common/ObjectAgent$Listener");
    m_recv = (*env)->GetMethodID(env, recv, "recv", "(II[B)V");
    m_recvReady = (*env)->GetMethodID(env, recv, "onConnReady", "()V");
    m_recvClose = (*env)->GetMethodID(env, recv, "onConnClose", "()V");
    m_recvConnection = (*env)->GetMethodID(env, recv, "recvConnection__", "(J)LCommon/NetReceiver$Receiver;");
    m_onRecvData = (*env)->GetMethodID(env, data, "onRecvData__", "(JII[B)V");
    m_connReady = (*env)->GetMethodID(env, cl, "onConnReady__", "(J)V");
    m_connClose = (*env)->GetMethodID(env, cl, "onConnClose__", "(J)V");
    m_connReset = (*env)->GetMethodID(env, cl, "onConnReset__", "(J)V");
    m_onRecvConnection = (*env)->GetMethodID(env, al, "onRecvConnection__", "(JJ)J");
    m_onGetConnection = (*env)->GetMethodID(env, gl, "onGetConnection__", "(JLjava/lang/String;)J");
    m_onChangeConnection = (*env)->GetMethodID(env, gl, "onChangeConnection__", "(JJ)V");
}

static int64_t now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* replaces the global ref in *slot (under lock) */
static void set_ref(JNIEnv *env, pthread_mutex_t *lock, jobject *slot, jobject value)
{
    jobject g = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_lock(lock);
    jobject old = *slot;
    *slot = g;
    pthread_mutex_unlock(lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
}

/* a local ref to the global ref in *slot (under lock), or NULL */
static jobject get_ref(JNIEnv *env, pthread_mutex_t *lock, jobject *slot)
{
    pthread_mutex_lock(lock);
    jobject r = *slot != NULL ? (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(lock);
    return r;
}

static jstring config_get(JNIEnv *env, Config *list, jstring name)
{
    char *n = jstr_dup(env, name);
    Config *c = config_find(list, n);
    free(n);
    return c != NULL ? jstr_new(env, c->value) : NULL;
}

/* ---- NetDriver ---- */

void driver_init(Driver *d, int max_fds)
{
    d->max_fds = max_fds;
    clock_gettime(CLOCK_MONOTONIC, &d->start);
    pthread_mutex_init(&d->lock, NULL);
}

Driver *driver_new(int max_fds)
{
    Driver *d = calloc(1, sizeof(Driver));
    driver_init(d, max_fds);
    return d;
}

static void driver_count(Driver *d, int sent, size_t bytes)
{
    pthread_mutex_lock(&d->lock);
    if (sent) {
        d->sent_bytes += bytes;
        d->sent_pkts += 1;
    } else {
        d->recv_bytes += bytes;
        d->recv_pkts += 1;
    }
    pthread_mutex_unlock(&d->lock);
}

/* ---- NetSender ---- */

static Sender *sender_new(Driver *d, int fd, const char *proto, int listening)
{
    Sender *s = calloc(1, sizeof(Sender));
    s->driver = d;
    s->fd = fd;
    s->listening = listening;
    snprintf(s->proto, sizeof(s->proto), "%s", proto);
    pthread_mutex_init(&s->lock, NULL);
    pthread_mutex_init(&s->wlock, NULL);
    pthread_mutex_lock(&d->lock);
    s->next = d->senders;
    d->senders = s;
    pthread_mutex_unlock(&d->lock);
    return s;
}

static void sender_free(Sender *s)
{
    pthread_mutex_lock(&s->driver->lock);
    for (Sender **q = &s->driver->senders; *q != NULL; q = &(*q)->next)
        if (*q == s) {
            *q = s->next;
            break;
        }
    pthread_mutex_unlock(&s->driver->lock);
    config_free(s->params);
    pthread_mutex_destroy(&s->lock);
    pthread_mutex_destroy(&s->wlock);
    free(s);
}

/* the handle for Java: from then on the sender is never freed */
static jlong sender_handle(Sender *s)
{
    pthread_mutex_lock(&s->lock);
    s->pinned = 1;
    pthread_mutex_unlock(&s->lock);
    return (jlong)(intptr_t)s;
}

/* wakes its reader (or accept) thread, which then closes the socket */
static void sender_close(Sender *s)
{
    pthread_mutex_lock(&s->lock);
    if (!s->closed && s->fd >= 0)
        shutdown(s->fd, SHUT_RDWR);
    s->closed = 1;
    pthread_mutex_unlock(&s->lock);
}

static int sender_send(Sender *s, Stream *f)
{
    pthread_mutex_lock(&s->wlock);
    pthread_mutex_lock(&s->lock);
    int fd = s->closed || s->listening ? -1 : s->fd;
    pthread_mutex_unlock(&s->lock);
    int ok = fd >= 0 && send_frame(fd, f);
    pthread_mutex_unlock(&s->wlock);
    if (ok)
        driver_count(s->driver, 1, 4 + f->len);
    return ok;
}

static Stream *data_frame(JNIEnv *env, jint did, jint level, jbyteArray data)
{
    Stream *f = stream_new(0);
    stream_put(f, "\2", 1);
    stream_put_int(f, did);
    stream_put_int(f, level);
    stream_put_bytes(env, f, data);
    return f;
}

/* a TCP socket bound to host:port when either is given ("" or 0: any) */
static int open_socket(JNIEnv *env, jstring host, int port, int reuse)
{
    char *h = jstr_dup(env, host);
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons((uint16_t)port)};
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    int ok = fd >= 0 && (*h == 0 || resolve(h, port, &addr));
    free(h);
    if (ok && reuse)
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (ok && (port != 0 || addr.sin_addr.s_addr != 0))
        ok = bind(fd, (struct sockaddr *)&addr, sizeof(addr)) == 0;
    if (!ok && fd >= 0)
        close(fd);
    return ok ? fd : -1;
}

/* a stream "host, int port" of the socket's local or remote address, or 0 */
static jlong address(Sender *s, int remote)
{
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    char host[INET_ADDRSTRLEN];
    pthread_mutex_lock(&s->lock);
    int ok = s->fd >= 0 && (remote ? getpeername(s->fd, (struct sockaddr *)&addr, &len)
                                   : getsockname(s->fd, (struct sockaddr *)&addr, &len)) == 0;
    pthread_mutex_unlock(&s->lock);
    if (!ok || inet_ntop(AF_INET, &addr.sin_addr, host, sizeof(host)) == NULL)
        return 0;
    Stream *r = stream_new(0);
    stream_put_str(r, host, strlen(host));
    stream_put_int(r, ntohs(addr.sin_port));
    return (jlong)(intptr_t)r;
}

/* ---- Connection: frames that reach it ---- */

static Conn *conn_new(const char *proto)
{
    Conn *c = calloc(1, sizeof(Conn));
    c->recv.conn = c;
    snprintf(c->proto, sizeof(c->proto), "%s", proto);
    c->last = now_ms();
    pthread_mutex_init(&c->lock, NULL);
    return c;
}

/* the handle for Java: from then on the connection is never freed */
jlong conn_handle(Conn *c)
{
    pthread_mutex_lock(&c->lock);
    if (!c->pinned) {
        c->pinned = 1;
        c->refs++;
    }
    pthread_mutex_unlock(&c->lock);
    return (jlong)(intptr_t)c;
}

void conn_ref(Conn *c)
{
    pthread_mutex_lock(&c->lock);
    c->refs++;
    pthread_mutex_unlock(&c->lock);
}

void conn_unref(Conn *c)
{
    pthread_mutex_lock(&c->lock);
    int refs = --c->refs;
    pthread_mutex_unlock(&c->lock);
    if (refs > 0)
        return;
    /* not pinned: Java never had it, so it has no servers or Java refs; its reader is done */
    Sender *s = c->sender;
    if (s != NULL && s->recv == &c->recv) {
        if (!s->pinned) {
            sender_free(s);
        } else {
            pthread_mutex_lock(&s->lock);
            s->recv = NULL;
            pthread_mutex_unlock(&s->lock);
        }
    }
    free(c->agents);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

/* frames of s go to c, and c sends on s */
static void conn_bind(Conn *c, Sender *s)
{
    pthread_mutex_lock(&s->lock);
    s->recv = &c->recv;
    pthread_mutex_unlock(&s->lock);
    pthread_mutex_lock(&c->lock);
    c->sender = s;
    c->last = now_ms();
    pthread_mutex_unlock(&c->lock);
}

static int conn_live(Conn *c)
{
    pthread_mutex_lock(&c->lock);
    Sender *s = c->released ? NULL : c->sender;
    pthread_mutex_unlock(&c->lock);
    if (s == NULL)
        return 0;
    pthread_mutex_lock(&s->lock);
    int live = !s->closed;
    pthread_mutex_unlock(&s->lock);
    return live;
}

int conn_send_frame(Conn *c, Stream *f)
{
    pthread_mutex_lock(&c->lock);
    Sender *s = c->released ? NULL : c->sender;
    c->last = now_ms();
    pthread_mutex_unlock(&c->lock);
    return s != NULL && sender_send(s, f);
}

void conn_send(Conn *conn, Stream *f)
{
    conn_send_frame(conn, f);
    stream_free(f);
}

jobject conn_server(JNIEnv *env, Conn *c, const char *identity)
{
    jobject r = NULL;
    pthread_mutex_lock(&c->lock);
    for (Server *s = c->servers; s != NULL && r == NULL; s = s->next)
        if (strcmp(s->identity, identity) == 0)
            r = (*env)->NewLocalRef(env, s->server);
    pthread_mutex_unlock(&c->lock);
    return r;
}

/* a request for the connection's request receiver (as an adapter's, J15): 1 when it took it */
int conn_request(JNIEnv *env, Conn *c, int32_t id, const char *identity, const char *cmd, Stream *f)
{
    jobject rr = get_ref(env, &c->lock, &c->request_receiver);
    if (rr == NULL)
        return 0;
    /* raw.c's, as an adapter's */
    call_to_receiver(env, call_of_frame(c->adapter, c, id, identity, cmd, f), rr);
    (*env)->DeleteLocalRef(env, rr);
    return 1;
}

int conn_peer(Conn *c, char *host, size_t n, int *port)
{
    pthread_mutex_lock(&c->lock);
    Sender *s = c->sender;
    pthread_mutex_unlock(&c->lock);
    Stream *a = s != NULL ? (Stream *)(intptr_t)address(s, 1) : NULL;
    char *h = a != NULL ? stream_get_str(NULL, a, NULL) : NULL;
    int ok = h != NULL && stream_get(NULL, a, port, 4);
    if (ok)
        snprintf(host, n, "%s", h);
    free(h);
    stream_free(a);
    return ok;
}

/* copies the agents that use c */
static Agent **conn_agents(Conn *c, int *n)
{
    pthread_mutex_lock(&c->lock);
    *n = c->nagents;
    Agent **r = malloc(sizeof(Agent *) * (*n + 1));
    memcpy(r, c->agents, sizeof(Agent *) * *n);
    pthread_mutex_unlock(&c->lock);
    return r;
}

static void conn_add_agent(Conn *c, Agent *a)
{
    pthread_mutex_lock(&c->lock);
    c->refs++;
    c->agents = realloc(c->agents, sizeof(Agent *) * (c->nagents + 1));
    c->agents[c->nagents++] = a;
    pthread_mutex_unlock(&c->lock);
}

static void conn_remove_agent(Conn *c, Agent *a)
{
    pthread_mutex_lock(&c->lock);
    for (int i = 0; i < c->nagents; ++i)
        if (c->agents[i] == a) {
            c->agents[i] = c->agents[--c->nagents];
            break;
        }
    pthread_mutex_unlock(&c->lock);
    conn_unref(c);
}

static void conn_listener(JNIEnv *env, Conn *c, jmethodID m)
{
    jobject l = get_ref(env, &c->lock, &c->listener);
    if (l == NULL)
        return;
    (*env)->CallVoidMethod(env, l, m, conn_handle(c));
    java_check(env);
    (*env)->DeleteLocalRef(env, l);
}

static void conn_frame(JNIEnv *env, Conn *c, unsigned char kind, Stream *f)
{
    pthread_mutex_lock(&c->lock);
    c->last = now_ms();
    pthread_mutex_unlock(&c->lock);
    int32_t id = 0, rslt = 0, level = 0;
    if (kind == 0) {
        dispatch(env, c, f);
    } else if (kind == 1 && stream_get(NULL, f, &id, 4) && stream_get(NULL, f, &rslt, 4)) {
        Stream *reply = payload_stream(f);
        int n, taken = 0;
        Agent **agents = conn_agents(c, &n);
        for (int i = 0; i < n && !taken; ++i)
            taken = agent_reply(env, agents[i], id, rslt, reply);
        free(agents);
        if (!taken)
            stream_free(reply);
    } else if (kind == 2 && stream_get(NULL, f, &id, 4) && stream_get(NULL, f, &level, 4)) {
        /* its own receiver, else the adapter's that it came to */
        jobject r = get_ref(env, &c->lock, &c->receiver);
        if (r == NULL && c->adapter != NULL)
            r = get_ref(env, &c->adapter->lock, &c->adapter->data_receiver);
        if (r == NULL)
            return;
        (*env)->PushLocalFrame(env, 16);
        (*env)->CallVoidMethod(env, r, m_onRecvData, conn_handle(c), id, level,
                               new_bytes(env, f->buf + f->pos, f->len - f->pos));
        java_check(env);
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteLocalRef(env, r);
    }
}

/* an adapter's accepted connection: its listener may take it with a Connection of its own */
static void conn_offer(JNIEnv *env, Conn *c, Sender *s)
{
    Adapter *ad = c->adapter;
    jobject l = c->accepted ? get_ref(env, &ad->lock, &ad->listener) : NULL;
    if (l == NULL)
        return;
    conn_handle(c); /* Java has its receiver */
    Conn *u = CONN((*env)->CallLongMethod(env, l, m_onRecvConnection, sender_handle(s), (jlong)(intptr_t)&c->recv));
    java_check(env);
    (*env)->DeleteLocalRef(env, l);
    if (u == NULL || u == c)
        return;
    conn_bind(u, s);
    pthread_mutex_lock(&u->lock);
    if (u->adapter == NULL)
        u->adapter = ad;
    pthread_mutex_unlock(&u->lock);
}

static NetRecv *sender_recv(Sender *s)
{
    pthread_mutex_lock(&s->lock);
    NetRecv *r = s->recv;
    pthread_mutex_unlock(&s->lock);
    return r;
}

/* the reader of a connected sender */
static void *sender_thread(void *arg)
{
    Sender *s = arg;
    JNIEnv *env = attach();
    NetRecv *r = sender_recv(s);
    Conn *first = r != NULL ? r->conn : NULL; /* sender_start took a ref on it */
    if (first != NULL)
        conn_offer(env, first, s);
    if ((r = sender_recv(s)) != NULL && r->conn != NULL) {
        conn_listener(env, r->conn, m_connReady);
    } else if (r != NULL) {
        (*env)->CallVoidMethod(env, r->receiver, m_recvReady);
        java_check(env);
    }
    pthread_mutex_lock(&s->lock);
    int fd = s->fd;
    pthread_mutex_unlock(&s->lock);
    Stream *f;
    for (;;) {
        errno = 0;
        if ((f = read_frame(fd)) == NULL)
            break;
        driver_count(s->driver, 0, 4 + f->len);
        unsigned char kind = 255;
        int32_t did = 0, level = 0;
        stream_get(NULL, f, &kind, 1);
        r = sender_recv(s);
        if (r != NULL && r->conn != NULL) {
            conn_frame(env, r->conn, kind, f);
        } else if (r != NULL && kind == 2 && stream_get(NULL, f, &did, 4) && stream_get(NULL, f, &level, 4)) {
            (*env)->PushLocalFrame(env, 16);
            (*env)->CallVoidMethod(env, r->receiver, m_recv, did, level,
                                   new_bytes(env, f->buf + f->pos, f->len - f->pos));
            java_check(env);
            (*env)->PopLocalFrame(env, NULL);
        }
        stream_free(f);
    }
    int reset = errno != 0;
    pthread_mutex_lock(&s->lock);
    s->closed = 1;
    shutdown(fd, SHUT_RDWR); /* a writer stops at once */
    pthread_mutex_unlock(&s->lock);
    pthread_mutex_lock(&s->wlock);
    pthread_mutex_lock(&s->lock);
    close(fd);
    s->fd = -1;
    r = s->recv;
    pthread_mutex_unlock(&s->lock);
    pthread_mutex_unlock(&s->wlock);
    if (r != NULL && r->conn != NULL) {
        Conn *c = r->conn;
        pthread_mutex_lock(&c->lock);
        int current = c->sender == s;
        pthread_mutex_unlock(&c->lock);
        if (current) {
            int n;
            Agent **agents = conn_agents(c, &n);
            for (int i = 0; i < n; ++i)
                agent_closed(env, agents[i], c);
            free(agents);
            conn_listener(env, c, reset ? m_connReset : m_connClose);
        }
    } else if (r != NULL) {
        (*env)->CallVoidMethod(env, r->receiver, m_recvClose);
        java_check(env);
    }
    if (first != NULL)
        conn_unref(first);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void sender_start(Sender *s, NetRecv *r)
{
    pthread_mutex_lock(&s->lock);
    s->recv = r;
    pthread_mutex_unlock(&s->lock);
    Conn *c = r != NULL ? r->conn : NULL;
    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        c->refs++;
        if (c->sender == NULL || c->sender->closed)
            c->sender = s;
        pthread_mutex_unlock(&c->lock);
    }
    spawn(sender_thread, s);
}

/* the accept thread of a listening sender */
static void *listen_thread(void *arg)
{
    Sender *ls = arg;
    JNIEnv *env = attach();
    int lfd = ls->fd, fd;
    while ((fd = accept_one(lfd)) >= 0) {
        Sender *s = sender_new(ls->driver, fd, ls->proto, 0);
        NetRecv *r = ls->recv;
        if (r != NULL && r->conn == NULL) {
            /* the Java receiver gives one for it (or binds it to a Connection); null: closed */
            jobject got = (*env)->CallObjectMethod(env, r->receiver, m_recvConnection, sender_handle(s));
            java_check(env);
            r = sender_recv(s);
            if (r == NULL && got != NULL) {
                r = calloc(1, sizeof(NetRecv));
                r->receiver = (*env)->NewGlobalRef(env, got);
            }
            if (got != NULL)
                (*env)->DeleteLocalRef(env, got);
        }
        if (r == NULL) {
            pthread_mutex_lock(&s->lock);
            close(fd);
            s->fd = -1;
            s->closed = 1;
            pthread_mutex_unlock(&s->lock);
            continue;
        }
        sender_start(s, r);
    }
    pthread_mutex_lock(&ls->lock);
    close(lfd);
    ls->fd = -1;
    ls->closed = 1;
    pthread_mutex_unlock(&ls->lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

void conn_accepted(Adapter *ad, int fd)
{
    Conn *c = conn_new(ad->ep.proto);
    c->adapter = ad;
    c->accepted = 1;
    sender_start(sender_new(ad->driver, fd, ad->ep.proto, 0), &c->recv);
}

/* with the agent locked: its live connection, made (or asked of its listener) when needed; NULL: none */
Conn *agent_conn(JNIEnv *env, Agent *a)
{
    if (a->bound)
        return conn_live(a->conn) ? a->conn : NULL;
    if (a->conn != NULL && conn_live(a->conn))
        return a->conn;
    Conn *c = NULL;
    if (a->listener != NULL) {
        char endpoint[400] = "";
        if (a->neps > 0)
            snprintf(endpoint, sizeof(endpoint), "%s -h %s -p %d", a->eps[0].proto, a->eps[0].host, a->eps[0].port);
        jobject l = (*env)->NewLocalRef(env, a->listener);
        jstring ep = jstr_new(env, endpoint);
        pthread_mutex_unlock(&a->lock);
        c = CONN((*env)->CallLongMethod(env, l, m_onGetConnection, (jlong)(intptr_t)a, ep));
        java_check(env);
        pthread_mutex_lock(&a->lock);
        (*env)->DeleteLocalRef(env, ep);
        (*env)->DeleteLocalRef(env, l);
        if (a->conn != NULL && conn_live(a->conn))
            return a->conn;
    }
    if (c == NULL) {
        int fd = agent_connect(a); /* names.c: the first endpoint that answers */
        if (fd < 0)
            return NULL;
        c = conn_new("tcp");
        c->by_agent = 1;
        sender_start(sender_new(a->driver, fd, "tcp", 0), &c->recv);
    }
    conn_add_agent(c, a);
    Conn *old = a->conn;
    a->conn = c;
    if (old != NULL)
        conn_remove_agent(old, a);
    if (a->listener != NULL) {
        jobject l = (*env)->NewLocalRef(env, a->listener);
        pthread_mutex_unlock(&a->lock);
        (*env)->CallVoidMethod(env, l, m_onChangeConnection, (jlong)(intptr_t)a, conn_handle(c));
        java_check(env);
        (*env)->DeleteLocalRef(env, l);
        pthread_mutex_lock(&a->lock);
    }
    return c;
}

/* closes the connections that agents made, so that their next call connects again */
void driver_network_changed(Driver *d)
{
    pthread_mutex_lock(&d->lock);
    for (Sender *s = d->senders; s != NULL; s = s->next) {
        pthread_mutex_lock(&s->lock);
        if (s->recv != NULL && s->recv->conn != NULL && s->recv->conn->by_agent && !s->closed && s->fd >= 0) {
            shutdown(s->fd, SHUT_RDWR);
            s->closed = 1;
        }
        pthread_mutex_unlock(&s->lock);
    }
    pthread_mutex_unlock(&d->lock);
}

/* ---- NetDriver natives ---- */

JNIEXPORT void JNICALL Java_Common_NetDriver_setNetSuspend(JNIEnv *env, jclass c, jboolean suspend)
{
    g_net_suspend = suspend;
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_setup(JNIEnv *env, jclass c, jint maxFds)
{
    return (jlong)(intptr_t)driver_new(maxFds);
}

JNIEXPORT void JNICALL Java_Common_NetDriver_release(JNIEnv *env, jclass c, jlong obj)
{
    /* applications, adapters and senders keep using a driver: it lives until the process ends */
}

JNIEXPORT void JNICALL Java_Common_NetDriver_shutdown(JNIEnv *env, jclass c, jlong obj)
{
    Driver *d = DRV(obj);
    pthread_mutex_lock(&d->lock);
    d->down = 1;
    for (Sender *s = d->senders; s != NULL; s = s->next)
        sender_close(s);
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jboolean JNICALL Java_Common_NetDriver_watchDogCheck(JNIEnv *env, jclass c, jlong obj)
{
    return DRV(obj)->down ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_NetDriver_setDefaultIpv6(JNIEnv *env, jclass c, jlong obj, jboolean enable)
{
    DRV(obj)->ipv6 = enable;
}

JNIEXPORT jboolean JNICALL Java_Common_NetDriver_getDefaultIpv6(JNIEnv *env, jclass c, jlong obj)
{
    return DRV(obj)->ipv6 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_NetDriver_setNetworkChanged(JNIEnv *env, jclass c, jlong obj)
{
    driver_network_changed(DRV(obj));
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_listen(JNIEnv *env, jclass c, jlong obj, jstring protocol, jstring localHost,
                                                    jint localPort, jlong receiver, jboolean reuseAddr)
{
    Driver *d = DRV(obj);
    int fd = d->down ? -1 : open_socket(env, localHost, localPort, reuseAddr);
    if (fd < 0 || listen(fd, 64) < 0) {
        if (fd >= 0)
            close(fd);
        return 0;
    }
    char *proto = jstr_dup(env, protocol);
    Sender *s = sender_new(d, fd, proto, 1);
    free(proto);
    s->recv = NR(receiver);
    spawn(listen_thread, s);
    return sender_handle(s);
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_connect(JNIEnv *env, jclass c, jlong obj, jstring protocol, jstring localHost,
                                                     jint localPort, jstring remoteHost, jint remotePort, jlong receiver,
                                                     jboolean reuseAddr)
{
    Driver *d = DRV(obj);
    char *host = jstr_dup(env, remoteHost);
    int fd = d->down ? -1 : tcp_connect(open_socket(env, localHost, localPort, reuseAddr), host, remotePort);
    free(host);
    if (fd < 0)
        return 0;
    char *proto = jstr_dup(env, protocol);
    Sender *s = sender_new(d, fd, proto, 0);
    free(proto);
    jlong h = sender_handle(s);
    sender_start(s, NR(receiver));
    return h;
}

JNIEXPORT void JNICALL Java_Common_NetDriver_setConfig(JNIEnv *env, jclass c, jlong obj, jstring name, jstring value)
{
    char *n = jstr_dup(env, name), *v = jstr_dup(env, value);
    pthread_mutex_lock(&DRV(obj)->lock);
    config_put(&DRV(obj)->configs, n, v);
    pthread_mutex_unlock(&DRV(obj)->lock);
    free(n);
    free(v);
}

JNIEXPORT jstring JNICALL Java_Common_NetDriver_getConfig(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    pthread_mutex_lock(&DRV(obj)->lock);
    jstring r = config_get(env, DRV(obj)->configs, name);
    pthread_mutex_unlock(&DRV(obj)->lock);
    return r;
}

/* traffic figure i of the driver: bytes and packets sent and received; averages are per second of its life */
static double traffic(Driver *d, int i, int avg)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    double secs = (now.tv_sec - d->start.tv_sec) + (now.tv_nsec - d->start.tv_nsec) / 1e9;
    pthread_mutex_lock(&d->lock);
    double v[] = {d->sent_bytes, d->recv_bytes, d->sent_pkts, d->recv_pkts};
    pthread_mutex_unlock(&d->lock);
    return avg ? v[i] * (i < 2 ? 8.0 / 1000 : 1) / (secs < 1 ? 1 : secs) : v[i];
}

JNIEXPORT jdouble JNICALL Java_Common_NetDriver_sendAvgKbps(JNIEnv *env, jclass c, jlong obj)
{
    return traffic(DRV(obj), 0, 1);
}

JNIEXPORT jdouble JNICALL Java_Common_NetDriver_recvAvgKbps(JNIEnv *env, jclass c, jlong obj)
{
    return traffic(DRV(obj), 1, 1);
}

JNIEXPORT jint JNICALL Java_Common_NetDriver_sendAvgPkts(JNIEnv *env, jclass c, jlong obj)
{
    return (jint)traffic(DRV(obj), 2, 1);
}

JNIEXPORT jint JNICALL Java_Common_NetDriver_recvAvgPkts(JNIEnv *env, jclass c, jlong obj)
{
    return (jint)traffic(DRV(obj), 3, 1);
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_totalSendBytes(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)traffic(DRV(obj), 0, 0);
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_totalRecvBytes(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)traffic(DRV(obj), 1, 0);
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_totalSendPkts(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)traffic(DRV(obj), 2, 0);
}

JNIEXPORT jlong JNICALL Java_Common_NetDriver_totalRecvPkts(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)traffic(DRV(obj), 3, 0);
}

/* a stream "int n, hosts..., int n, hosts..." (IPv4, IPv6), or 0 */
JNIEXPORT jlong JNICALL Java_Common_NetDriver_resolveHosts(JNIEnv *env, jclass c, jlong obj, jstring domain)
{
    char *name = jstr_dup(env, domain);
    struct addrinfo hints = {.ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM}, *res;
    int failed = getaddrinfo(name, NULL, &hints, &res);
    free(name);
    if (failed)
        return 0;
    Stream *r = stream_new(0);
    for (int family = AF_INET; family != 0; family = family == AF_INET ? AF_INET6 : 0) {
        char hosts[64][INET6_ADDRSTRLEN];
        int n = 0;
        for (struct addrinfo *ai = res; ai != NULL && n < 64; ai = ai->ai_next) {
            if (ai->ai_family != family)
                continue;
            void *a = family == AF_INET ? (void *)&((struct sockaddr_in *)ai->ai_addr)->sin_addr
                                        : (void *)&((struct sockaddr_in6 *)ai->ai_addr)->sin6_addr;
            inet_ntop(family, a, hosts[n], sizeof(hosts[n]));
            int dup = 0;
            for (int k = 0; k < n; ++k)
                dup |= strcmp(hosts[k], hosts[n]) == 0;
            n += !dup;
        }
        stream_put_int(r, n);
        for (int k = 0; k < n; ++k)
            stream_put_str(r, hosts[k], strlen(hosts[k]));
    }
    freeaddrinfo(res);
    return (jlong)(intptr_t)r;
}

/* ---- NetSender natives ---- */

JNIEXPORT void JNICALL Java_Common_NetSender_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the runtime's: it lives until the process ends */
}

JNIEXPORT jint JNICALL Java_Common_NetSender_send2(JNIEnv *env, jclass c, jlong obj, jint did, jint level, jbyteArray data)
{
    Stream *f = data_frame(env, did, level, data);
    int ok = sender_send(SND(obj), f);
    jint n = (jint)(f->len - 9);
    stream_free(f);
    return ok ? n : -1;
}

JNIEXPORT jint JNICALL Java_Common_NetSender_send1(JNIEnv *env, jclass c, jlong obj, jbyteArray data)
{
    return Java_Common_NetSender_send2(env, c, obj, 0, 0, data);
}

JNIEXPORT void JNICALL Java_Common_NetSender_close(JNIEnv *env, jclass c, jlong obj)
{
    sender_close(SND(obj));
}

JNIEXPORT jboolean JNICALL Java_Common_NetSender_isSendReady(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&SND(obj)->lock);
    int r = !SND(obj)->closed && !SND(obj)->listening;
    pthread_mutex_unlock(&SND(obj)->lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_Common_NetSender_isClosed(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&SND(obj)->lock);
    int r = SND(obj)->closed;
    pthread_mutex_unlock(&SND(obj)->lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_NetSender_setBufSize(JNIEnv *env, jclass c, jlong obj, jint sendBytes, jint recvBytes)
{
    Sender *s = SND(obj);
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0 && sendBytes > 0)
        setsockopt(s->fd, SOL_SOCKET, SO_SNDBUF, &sendBytes, sizeof(sendBytes));
    if (s->fd >= 0 && recvBytes > 0)
        setsockopt(s->fd, SOL_SOCKET, SO_RCVBUF, &recvBytes, sizeof(recvBytes));
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_Common_NetSender_setParams(JNIEnv *env, jclass c, jlong obj, jobjectArray params)
{
    Sender *s = SND(obj);
    jsize n = params != NULL ? (*env)->GetArrayLength(env, params) : 0;
    for (jsize i = 0; i + 1 < n; i += 2) {
        char *name = jstr_dup(env, (*env)->GetObjectArrayElement(env, params, i));
        char *value = jstr_dup(env, (*env)->GetObjectArrayElement(env, params, i + 1));
        pthread_mutex_lock(&s->lock);
        config_put(&s->params, name, value);
        pthread_mutex_unlock(&s->lock);
        free(name);
        free(value);
    }
}

JNIEXPORT jstring JNICALL Java_Common_NetSender_getParam(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    pthread_mutex_lock(&SND(obj)->lock);
    jstring r = config_get(env, SND(obj)->params, name);
    pthread_mutex_unlock(&SND(obj)->lock);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_NetSender_protocol(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, SND(obj)->proto);
}

JNIEXPORT jint JNICALL Java_Common_NetSender_getSocket(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&SND(obj)->lock);
    int fd = SND(obj)->fd;
    pthread_mutex_unlock(&SND(obj)->lock);
    return fd;
}

JNIEXPORT jlong JNICALL Java_Common_NetSender_getLocal(JNIEnv *env, jclass c, jlong obj)
{
    return address(SND(obj), 0);
}

JNIEXPORT jlong JNICALL Java_Common_NetSender_getRemote(JNIEnv *env, jclass c, jlong obj)
{
    return address(SND(obj), 1);
}

/* ---- NetReceiver natives ---- */

JNIEXPORT jlong JNICALL Java_Common_NetReceiver_setup(JNIEnv *env, jclass c, jobject receiver)
{
    if (receiver == NULL)
        return 0;
    NetRecv *r = calloc(1, sizeof(NetRecv));
    r->receiver = (*env)->NewGlobalRef(env, receiver);
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_Common_NetReceiver_release(JNIEnv *env, jclass c, jlong obj)
{
    /* senders keep using it (or it is a Connection's): it lives until the process ends */
}

/* ---- Connection natives ---- */

JNIEXPORT void JNICALL Java_Common_Connection_release(JNIEnv *env, jclass c, jlong obj)
{
    /* the runtime's: it lives until the process ends (releaseConnection closes it) */
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_connect(JNIEnv *env, jclass c, jlong obj, jlong senderObj)
{
    Sender *s = SND(senderObj);
    if (s == NULL || CONN(obj)->released)
        return JNI_FALSE;
    pthread_mutex_lock(&s->lock);
    int ok = !s->closed && !s->listening;
    pthread_mutex_unlock(&s->lock);
    if (ok)
        conn_bind(CONN(obj), s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_Common_Connection_getReceiver(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)(intptr_t)&CONN(obj)->recv;
}

JNIEXPORT jlong JNICALL Java_Common_Connection_createAgent(JNIEnv *env, jclass c, jlong obj, jstring oid, jboolean cachable)
{
    /* calls go over this connection, whatever endpoints the oid names */
    char *text = jstr_dup(env, oid);
    Agent *a = agent_new(trim(text));
    free(text);
    if (a == NULL)
        return 0;
    a->timeout = SYNC_TIMEOUT_SECS;
    a->bound = 1;
    a->conn = CONN(obj);
    conn_add_agent(a->conn, a);
    return (jlong)(intptr_t)a;
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_addServer(JNIEnv *env, jclass c, jlong obj, jstring identity, jobject server)
{
    return server_add(env, &CONN(obj)->servers, &CONN(obj)->lock, identity, server);
}

JNIEXPORT void JNICALL Java_Common_Connection_removeServer(JNIEnv *env, jclass c, jlong obj, jstring identity)
{
    server_remove(env, &CONN(obj)->servers, &CONN(obj)->lock, identity);
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_setAdapter(JNIEnv *env, jclass c, jlong obj, jlong adapterObj)
{
    pthread_mutex_lock(&CONN(obj)->lock);
    CONN(obj)->adapter = AD(adapterObj);
    pthread_mutex_unlock(&CONN(obj)->lock);
    return JNI_TRUE;
}

static void *idle_thread(void *arg)
{
    Conn *c = arg;
    for (;;) {
        struct timespec tick = {0, 200 * 1000 * 1000};
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&c->lock);
        int secs = c->released ? 0 : c->idle_secs;
        Sender *s = c->sender;
        int idle = now_ms() - c->last >= (int64_t)secs * 1000;
        if (secs <= 0)
            c->idle_watch = 0;
        pthread_mutex_unlock(&c->lock);
        if (secs <= 0)
            return NULL;
        if (idle && s != NULL)
            sender_close(s);
    }
}

JNIEXPORT void JNICALL Java_Common_Connection_setIdleTimeout(JNIEnv *env, jclass c, jlong obj, jint secs)
{
    Conn *cn = CONN(obj);
    pthread_mutex_lock(&cn->lock);
    cn->idle_secs = secs;
    cn->last = now_ms();
    int start = secs > 0 && !cn->idle_watch;
    if (start)
        cn->idle_watch = 1;
    pthread_mutex_unlock(&cn->lock);
    if (start)
        spawn(idle_thread, cn);
}

JNIEXPORT jstring JNICALL Java_Common_Connection_getProtocol(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, CONN(obj)->proto);
}

JNIEXPORT jstring JNICALL Java_Common_Connection_getRemoteIpaddr(JNIEnv *env, jclass c, jlong obj)
{
    char host[64];
    int port;
    return jstr_new(env, conn_peer(CONN(obj), host, sizeof(host), &port) ? host : "");
}

JNIEXPORT jstring JNICALL Java_Common_Connection_getRemoteHost(JNIEnv *env, jclass c, jlong obj, jboolean ipaddr)
{
    return Java_Common_Connection_getRemoteIpaddr(env, c, obj);
}

JNIEXPORT jlong JNICALL Java_Common_Connection_getSender(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&CONN(obj)->lock);
    Sender *s = CONN(obj)->sender;
    pthread_mutex_unlock(&CONN(obj)->lock);
    return s != NULL ? sender_handle(s) : 0;
}

JNIEXPORT jlong JNICALL Java_Common_Connection_getActiveSender(JNIEnv *env, jclass c, jlong obj)
{
    return conn_live(CONN(obj)) ? Java_Common_Connection_getSender(env, c, obj) : 0;
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_isConnected(JNIEnv *env, jclass c, jlong obj)
{
    return conn_live(CONN(obj)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_isReleased(JNIEnv *env, jclass c, jlong obj)
{
    return CONN(obj)->released ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_Connection_releaseConnection(JNIEnv *env, jclass c, jlong obj)
{
    Conn *cn = CONN(obj);
    pthread_mutex_lock(&cn->lock);
    cn->released = 1;
    Sender *s = cn->sender;
    pthread_mutex_unlock(&cn->lock);
    if (s != NULL)
        sender_close(s);
}

JNIEXPORT void JNICALL Java_Common_Connection_setListener(JNIEnv *env, jclass c, jlong obj, jobject listener)
{
    set_ref(env, &CONN(obj)->lock, &CONN(obj)->listener, listener);
}

JNIEXPORT void JNICALL Java_Common_Connection_setRequestReceiver(JNIEnv *env, jclass c, jlong obj, jobject receiver)
{
    set_ref(env, &CONN(obj)->lock, &CONN(obj)->request_receiver, receiver);
}

JNIEXPORT void JNICALL Java_Common_Connection_setReceiver(JNIEnv *env, jclass c, jlong obj, jobject receiver,
                                                          jboolean useEventThread)
{
    /* always delivered on the connection's reader thread */
    set_ref(env, &CONN(obj)->lock, &CONN(obj)->receiver, receiver);
}

JNIEXPORT void JNICALL Java_Common_Connection_setUserdata(JNIEnv *env, jclass c, jlong obj, jobject userdata)
{
    set_ref(env, &CONN(obj)->lock, &CONN(obj)->userdata, userdata);
}

JNIEXPORT jobject JNICALL Java_Common_Connection_getUserdata(JNIEnv *env, jclass c, jlong obj)
{
    return get_ref(env, &CONN(obj)->lock, &CONN(obj)->userdata);
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_sendData1(JNIEnv *env, jclass c, jlong obj, jbyteArray data)
{
    Stream *f = data_frame(env, 0, 0, data);
    int ok = conn_send_frame(CONN(obj), f);
    stream_free(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_Common_Connection_sendData2(JNIEnv *env, jclass c, jlong obj, jint did, jint level,
                                                           jbyteArray data)
{
    Stream *f = data_frame(env, did, level, data);
    int ok = conn_send_frame(CONN(obj), f);
    stream_free(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- the connection natives of Application, Adapter, ObjectAgent and ServerCall ---- */

JNIEXPORT jlong JNICALL Java_Common_Application_getDriver(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)(intptr_t)A(obj)->driver;
}

JNIEXPORT jlong JNICALL Java_Common_Application_createConnection(JNIEnv *env, jclass c, jlong obj, jstring protocol,
                                                                jboolean datagram, jboolean security, jint zipSize)
{
    /* TCP whatever is asked: no datagrams, security or compression */
    char *proto = jstr_dup(env, protocol);
    Conn *cn = conn_new(proto);
    free(proto);
    return conn_handle(cn);
}

JNIEXPORT void JNICALL Java_Common_Application_setNetworkChanged(JNIEnv *env, jclass c, jlong obj)
{
    driver_network_changed(A(obj)->driver);
}

JNIEXPORT void JNICALL Java_Common_Adapter_setNetDriver(JNIEnv *env, jclass c, jlong obj, jlong driverObj)
{
    if (driverObj != 0)
        AD(obj)->driver = DRV(driverObj);
}

JNIEXPORT void JNICALL Java_Common_Adapter_setListener(JNIEnv *env, jclass c, jlong obj, jobject listener)
{
    set_ref(env, &AD(obj)->lock, &AD(obj)->listener, listener);
}

JNIEXPORT void JNICALL Java_Common_Adapter_setReceiver(JNIEnv *env, jclass c, jlong obj, jobject receiver,
                                                       jboolean useEventThread)
{
    set_ref(env, &AD(obj)->lock, &AD(obj)->data_receiver, receiver);
}

JNIEXPORT jlong JNICALL Java_Common_ObjectAgent_getConnection(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&AG(obj)->lock);
    jlong h = AG(obj)->conn != NULL ? conn_handle(AG(obj)->conn) : 0;
    pthread_mutex_unlock(&AG(obj)->lock);
    return h;
}

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setListener(JNIEnv *env, jclass c, jlong obj, jobject listener)
{
    set_ref(env, &AG(obj)->lock, &AG(obj)->listener, listener);
}

JNIEXPORT jlong JNICALL Java_Common_ServerCall_getConnection(JNIEnv *env, jclass c, jlong obj)
{
    return CALL(obj)->conn != NULL ? conn_handle(CALL(obj)->conn) : 0;
}
