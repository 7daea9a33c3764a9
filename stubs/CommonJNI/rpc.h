/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): the RPC runtime's structs and
 * helpers (rpc.c), shared by the stand-in's files that work on applications, adapters and agents. */
#ifndef COMMONJNI_STUB_RPC_H
#define COMMONJNI_STUB_RPC_H

#include "common.h"

#include <netinet/in.h>
#include <pthread.h>
#include <time.h>

/* ---- NetDriver, NetReceiver, NetSender (net.c) ---- */

typedef struct Driver {
    int max_fds, ipv6, down;
    struct Config *configs;
    double sent_bytes, recv_bytes, sent_pkts, recv_pkts;
    struct timespec start;
    struct Sender *senders;
    pthread_mutex_t lock;
} Driver;

#define DRV(obj) ((Driver *)(intptr_t)(obj))

/* a Java NetReceiver.Receiver, or a Connection's own receiver */
typedef struct NetRecv {
    jobject receiver;
    struct Conn *conn;
} NetRecv;

/* one TCP socket, listening or connected; a reader thread hands its frames to its receiver */
typedef struct Sender {
    Driver *driver;
    NetRecv *recv;
    char proto[64];
    int fd, listening, closed, pinned;
    struct Config *params;
    struct Sender *next;   /* in the driver's list */
    pthread_mutex_t lock;  /* state; the fd is closed holding both locks */
    pthread_mutex_t wlock; /* one frame at a time */
} Sender;

/* ---- Application ---- */

typedef struct Config {
    char *name, *value;
    int from_file; /* set from the config file (refresh may read it again) */
    struct Config *next;
} Config;

/* a change listener (J11) */
typedef struct Listener {
    char *prefix;
    jobject listener;
    struct Listener *next;
} Listener;

/* CallParams (J10): a string map */
typedef struct Params {
    Config *list;
    pthread_mutex_t lock;
} Params;

typedef struct App {
    char *name, *prefix, *dc, *suffix, *config_path; /* prefix, dc, suffix: the name's parts (names.c) */
    int replica_count, replica_index;
    Config *configs, *stats; /* stats: the application's own statistics (J12) */
    Listener *listeners;
    jobject *scheds;
    int nsched;
    int running, shutdown_ind, shutdown, oos;
    Driver *driver;
    pthread_mutex_t lock;
    pthread_cond_t cond;
} App;

#define A(obj) ((App *)(intptr_t)(obj))

/* ---- Adapter: servers by identity, listening with TCP when activated ---- */

typedef struct Server {
    char *identity;
    jobject server;
    struct Server *next;
} Server;

struct Evictor;
struct Locator;

/* a reply kept by ServerCall.cacheSave, keyed by identity, command and payload (raw.c) */
typedef struct CacheEntry {
    char *identity, *cmd;
    Stream *payload, *reply;
    int32_t rslt;
    time_t expires;
    struct CacheEntry *next;
} CacheEntry;

typedef struct Endpoint {
    char proto[64], host[256];
    int port;
} Endpoint;

typedef struct Adapter {
    Endpoint ep; /* where it listens, with the bound port */
    char name[128];
    int fd, listening, client; /* client: createClientAdapter, never listens */
    int local_optimize, replica_slave, replica_sync; /* recorded tuning knobs */
    struct App *app;
    Server *servers;
    struct Evictor *evictors; /* by category (cluster.c) */
    struct Locator *locators; /* by category (cluster.c) */
    jobject receiver; /* Adapter.RequestReceiver: takes every request instead of the servers */
    CacheEntry *cache;
    Driver *driver;
    jobject listener, data_receiver; /* Adapter.Listener, Connection.Receiver */
    pthread_mutex_t lock;
} Adapter;

#define AD(obj) ((Adapter *)(intptr_t)(obj))

/* a Connection: RPC both ways and data frames over its sender. Refs: its first sender's reader, server
 * calls, agents, and one for good once Java has the handle (pinned) */
typedef struct Conn {
    Adapter *adapter; /* requests for no server of its own go there */
    Sender *sender;
    NetRecv recv;     /* getReceiver: frames that reach it come here */
    Server *servers;
    struct Agent **agents;
    int nagents, refs, pinned, released, accepted, by_agent, idle_secs, idle_watch;
    char proto[64];
    jobject listener, receiver, request_receiver, userdata;
    int64_t last; /* monotonic ms of the last frame */
    pthread_mutex_t lock;
} Conn;

#define CONN(obj) ((Conn *)(intptr_t)(obj))

typedef struct Call {
    Conn *conn; /* NULL for Adapter.dispatchRequest: the answer goes to result */
    int32_t id;
    short *vers;
    int nvers;
    Params *params;
    Adapter *adapter;
    char *identity, *cmd, *reason, remote[64];
    Stream *payload; /* the raw request payload, version list first */
    int cache_secs;
    jobject result; /* Adapter.ResultReceiver */
} Call;

#define CALL(obj) ((Call *)(intptr_t)(obj))

/* ---- ObjectAgent: one connection, made on first use ---- */

typedef struct Pending {
    int32_t id, rslt;
    struct timespec deadline; /* async: Timeout after it */
    char *cmd;
    int done;
    Stream *reply;
    jobject async, userdata; /* NULL async: a sync call */
    Conn *conn;              /* the connection it was sent on */
    struct Pending *next;
} Pending;

typedef struct VerEntry {
    char *cmd;
    short *vers;
    int count;
    struct VerEntry *next;
} VerEntry;

typedef struct Agent {
    char identity[256];
    Endpoint *eps; /* the oid's endpoints: the first that connects is used */
    int neps, urgent, bound; /* bound: Connection.createAgent's, only ever on that connection */
    int timeout, retry, random, conn_cache, watching; /* J15 options, secs */
    struct Agent *router;
    Conn *conn; /* NULL: connects on first use */
    Driver *driver;
    jobject listener;
    Pending *pending;
    VerEntry *vers;
    Params *params; /* ObjectAgent.setParams */
    pthread_mutex_t lock;
    pthread_cond_t cond;
} Agent;

#define AG(obj) ((Agent *)(intptr_t)(obj))
#define SYNC_TIMEOUT_SECS 10

/* ---- helpers (rpc.c) ---- */

extern jclass c_exception;
extern jmethodID m_ex, m_cmdResult, m_toString;
extern jmethodID m_onSchd, m_onUpdateConfigs, m_onShutdown, m_onActivate, m_onDeactivate;

void spawn(void *(*fn)(void *), void *arg);
JNIEnv *attach(void);
void java_check(JNIEnv *env);
jobjectArray str_array(JNIEnv *env, char **strs, int n);
int send_frame(int fd, Stream *f);
Stream *read_frame(int fd);
Stream *reply_frame(int32_t id, int32_t rslt, Stream *payload);
Stream *exception_payload(const char *reason, const char *location);
Stream *payload_stream(Stream *f);
short *read_vers(Stream *s, int *count);
int parse_endpoint(const char *text, char *proto, size_t plen, char *host, size_t hlen, int *port);
int resolve(const char *host, int port, struct sockaddr_in *addr);
int tcp_connect(int fd, const char *host, int port);
int accept_one(int lfd);
char *trim(char *s);
Config *config_find(Config *list, const char *name);
Config *config_put(Config **list, const char *name, const char *value);
void config_free(Config *list);
int app_set_config(App *app, const char *name, const char *value);
jboolean server_add(JNIEnv *env, Server **list, pthread_mutex_t *lock, jstring identity, jobject server);
void server_remove(JNIEnv *env, Server **list, pthread_mutex_t *lock, jstring identity);
void app_read_file(App *app);
char *app_get_config(App *app, const char *name);
jstring adapter_oid(JNIEnv *env, Adapter *ad, const char *identity, const char *host);
void send_exception(Conn *conn, int32_t id, const char *reason, const char *location);
void exception_text(JNIEnv *env, jthrowable ex, char **reason, char **location);
void deliver_async(JNIEnv *env, jobject async, int32_t rslt, Stream *reply, jobject userdata);
void pending_free(JNIEnv *env, Pending *p);
void pending_remove(Agent *a, Pending *p);
void run_request(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, jobject server, Stream *f);

/* ---- clustering (cluster.c) ---- */

void cluster_init(JNIEnv *env);
/* a request for `category/identity` that no server has: 1 when an evictor or a locator takes it */
int cluster_dispatch(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f);

/* ---- call params (params.c), configs and statistics (config.c) ---- */

Params *params_new(void);
Params *params_copy(Params *p);
void params_free(Params *p);
void params_write(Stream *f, Params *agent, Params *call);
Params *params_read(Stream *f);
void config_init(JNIEnv *env);
void timer_init(JNIEnv *env);
int call_scheds(JNIEnv *env, App *app, jmethodID m);
void config_changed(JNIEnv *env, App *app, const char *name);
jobject *app_scheds(JNIEnv *env, App *app, int *n);
const char *runtime_stat(int i, char *out, size_t n);
/* the pairs of list whose names start with prefix (NULL: any) and, when names is given, are named there */
jobjectArray config_pairs(JNIEnv *env, Config *list, const char *prefix, jobjectArray names);
jobjectArray app_statistics(JNIEnv *env, App *app, jobjectArray names, const char *prefix);
void dispatch(JNIEnv *env, Conn *conn, Stream *f);
int agent_reply(JNIEnv *env, Agent *a, int32_t id, int32_t rslt, Stream *reply);
void agent_closed(JNIEnv *env, Agent *a, Conn *conn);

/* ---- connections (net.c) ---- */

void net_init(JNIEnv *env);
void driver_init(Driver *d, int max_fds);
Driver *driver_new(int max_fds);
void driver_network_changed(Driver *d);
jlong conn_handle(Conn *c);
jobject conn_server(JNIEnv *env, Conn *c, const char *identity);
int conn_request(JNIEnv *env, Conn *c, int32_t id, const char *identity, const char *cmd, Stream *f);
int conn_peer(Conn *c, char *host, size_t n, int *port);
void conn_accepted(Adapter *ad, int fd);
void conn_send(Conn *conn, Stream *f);
int conn_send_frame(Conn *c, Stream *f);
void conn_ref(Conn *conn);
void conn_unref(Conn *conn);
Conn *agent_conn(JNIEnv *env, Agent *a);

/* ---- names and ids (names.c) ---- */
void app_name_parts(App *app);
Agent *agent_new(const char *oid);
int agent_connect(Agent *a);

/* ---- raw requests, reply cache, agent options (raw.c) ---- */
void raw_init(JNIEnv *env);
int raw_request(JNIEnv *env, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f);
Call *call_new(Adapter *ad, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *payload);
Call *call_of_frame(Adapter *ad, Conn *conn, int32_t id, const char *identity, const char *cmd, Stream *f);
void call_to_receiver(JNIEnv *env, Call *call, jobject rr);
void call_free(JNIEnv *env, Call *call);
void call_answer(JNIEnv *env, Call *call, int32_t rslt, Stream *payload);
void call_answer_exception(JNIEnv *env, Call *call, const char *reason, const char *location);
void call_throw(JNIEnv *env, Call *call, jstring reason, jstring location);
void agent_watch(Agent *a, Pending *p);
Pending *end_pending(Agent *a, const char *reason, const struct timespec *expired, Conn *conn);
void deliver_ended(JNIEnv *env, Pending *list);

#endif
