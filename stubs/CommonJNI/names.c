/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): names and ids (job J14).
 * App names `Prefix[.DataCenter[.BalanceSuffix]][#ReplicaIndex/ReplicaCount]`; the text forms of a
 * ServerId (`cat/.../identity`), an endpoint (`proto -h HOST -p PORT`), an endpoint list (each followed
 * by `;`) and an oid (`serverId[@adapterId][#cloudId]:endpoint[:endpoint...]`), encoded from and decoded
 * into the binary stream layout of Common's ServerId/Endpoint/EndpointVec/ObjectId __write/__read;
 * adapter ids and endpoints; agents made from the full oid form. */
#include "rpc.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define S(obj) ((Stream *)(intptr_t)(obj))

static void put_cstr(Stream *s, const char *str)
{
    stream_put_str(s, str, strlen(str));
}

/* text: appends str (no terminator) */
static void put_text(Stream *s, const char *str)
{
    stream_put(s, str, strlen(str));
}

static jstring text_string(JNIEnv *env, Stream *t)
{
    stream_put(t, "", 1);
    jstring r = jstr_new(env, (const char *)t->buf);
    stream_free(t);
    return r;
}

/* a view over the bytes of a Java stream handle, read from the start */
static Stream view(jlong obj)
{
    Stream v = {0};
    if (obj != 0) {
        v.buf = S(obj)->buf;
        v.len = S(obj)->len;
    }
    return v;
}

/* ---- app names ---- */

/* splits name into its parts (malloc'd); 0 when it does not follow the form (the parts are still set) */
static int split_app_name(const char *name, char **prefix, char **dc, char **suffix, int *count, int *index)
{
    char *copy = strdup(name), *hash = strchr(copy, '#'), *dot, *rest = NULL;
    int ok = *copy != 0 && *copy != '#' && *copy != '.';
    *count = 1;
    *index = 0;
    if (hash != NULL) {
        char *slash = strchr(hash + 1, '/'), *end1, *end2 = NULL;
        *hash = 0;
        long i = strtol(hash + 1, &end1, 10), n = slash != NULL ? strtol(slash + 1, &end2, 10) : 0;
        if (slash == NULL || end1 != slash || end1 == hash + 1 || *end2 != 0 || end2 == slash + 1 || i < 0 || n < 0)
            ok = 0;
        else {
            *index = (int)i;
            *count = (int)n;
        }
    }
    if ((dot = strchr(copy, '.')) != NULL) {
        *dot = 0;
        rest = dot + 1;
        if ((dot = strchr(rest, '.')) != NULL)
            *dot = 0;
    }
    *prefix = strdup(copy);
    *dc = strdup(rest != NULL ? rest : "");
    *suffix = strdup(dot != NULL ? dot + 1 : "");
    free(copy);
    return ok;
}

void app_name_parts(App *app)
{
    split_app_name(app->name, &app->prefix, &app->dc, &app->suffix, &app->replica_count, &app->replica_index);
}

JNIEXPORT jstring JNICALL Java_Common_Application_encodeAppName(JNIEnv *env, jclass c, jstring prefixName,
                                                               jstring dataCenter, jstring balanceSuffix,
                                                               jint replicaCount, jint replicaIndex)
{
    char *p = jstr_dup(env, prefixName), *dc = jstr_dup(env, dataCenter), *bs = jstr_dup(env, balanceSuffix);
    Stream *t = stream_new(0);
    put_text(t, p);
    if (*dc != 0 || *bs != 0) {
        put_text(t, ".");
        put_text(t, dc);
    }
    if (*bs != 0) {
        put_text(t, ".");
        put_text(t, bs);
    }
    if (replicaCount != 1 || replicaIndex != 0) {
        char num[32];
        snprintf(num, sizeof(num), "#%d/%d", (int)replicaIndex, (int)replicaCount);
        put_text(t, num);
    }
    free(p);
    free(dc);
    free(bs);
    return text_string(env, t);
}

JNIEXPORT jlong JNICALL Java_Common_Application_decodeAppName(JNIEnv *env, jclass c, jstring appName)
{
    char *name = jstr_dup(env, appName), *prefix, *dc, *suffix;
    int count, index, ok = split_app_name(name, &prefix, &dc, &suffix, &count, &index);
    Stream *s = NULL;
    if (ok) {
        s = stream_new(0);
        put_cstr(s, prefix);
        put_cstr(s, dc);
        put_cstr(s, suffix);
        stream_put_int(s, count);
        stream_put_int(s, index);
    }
    free(name);
    free(prefix);
    free(dc);
    free(suffix);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jstring JNICALL Java_Common_Application_getBalanceSuffix(JNIEnv *env, jclass c, jlong obj)
{
    return jstr_new(env, A(obj)->suffix);
}

JNIEXPORT jint JNICALL Java_Common_Application_getBalanceIndex(JNIEnv *env, jclass c, jlong obj)
{
    /* the number the suffix ends with */
    const char *s = A(obj)->suffix, *e = s + strlen(s);
    while (e > s && e[-1] >= '0' && e[-1] <= '9')
        --e;
    return atoi(e);
}

JNIEXPORT jint JNICALL Java_Common_Application_getReplicaCount(JNIEnv *env, jclass c, jlong obj)
{
    return A(obj)->replica_count;
}

JNIEXPORT jint JNICALL Java_Common_Application_getReplicaIndex(JNIEnv *env, jclass c, jlong obj)
{
    return A(obj)->replica_index;
}

JNIEXPORT jstring JNICALL Java_Common_Application_getCloudId(JNIEnv *env, jclass c, jlong obj)
{
    char *v = app_get_config(A(obj), "global.CloudId");
    jstring r = jstr_new(env, v != NULL ? v : "");
    free(v);
    return r;
}

JNIEXPORT void JNICALL Java_Common_Application_setStatistics(JNIEnv *env, jclass c, jlong obj, jstring name, jstring value);

JNIEXPORT void JNICALL Java_Common_Application_updateIdentity(JNIEnv *env, jclass c, jlong obj, jstring identity)
{
    char *id = jstr_dup(env, identity), line[512];
    snprintf(line, sizeof(line), "identity: %s", id);
    log_line(1, "Application", line);
    free(id);
    /* the statistic Application.Identity (config.c) */
    Java_Common_Application_setStatistics(env, c, obj, jstr_new(env, "Application.Identity"), identity);
}

/* ---- text forms <-> binary streams ---- */

/* a ServerId text into the stream: string identity, int n, n categories; 0 when it does not parse */
static int parse_sid(const char *text, Stream *out)
{
    int n = 0;
    const char *parts[64], *p = text;
    size_t lens[64];
    for (;;) {
        const char *slash = strchr(p, '/');
        size_t len = slash != NULL ? (size_t)(slash - p) : strlen(p);
        if (len == 0 || n == 64 || strcspn(p, ":@#; \t") < len)
            return 0;
        parts[n] = p;
        lens[n++] = len;
        if (slash == NULL)
            break;
        p = slash + 1;
    }
    stream_put_str(out, parts[n - 1], lens[n - 1]);
    stream_put_int(out, n - 1);
    for (int i = 0; i < n - 1; ++i)
        stream_put_str(out, parts[i], lens[i]);
    return 1;
}

/* `proto [-h HOST] [-p PORT]`; 0 when it does not parse */
static int parse_ep(const char *text, Endpoint *ep)
{
    char buf[512], *save = NULL, *tok;
    if (snprintf(buf, sizeof(buf), "%s", text) >= (int)sizeof(buf))
        return 0;
    memset(ep, 0, sizeof(*ep));
    if ((tok = strtok_r(buf, " \t\r\n", &save)) == NULL || *tok == '-' || strlen(tok) >= sizeof(ep->proto))
        return 0;
    strcpy(ep->proto, tok);
    while ((tok = strtok_r(NULL, " \t\r\n", &save)) != NULL) {
        char *val = strtok_r(NULL, " \t\r\n", &save), *end;
        if (val == NULL)
            return 0;
        if (strcmp(tok, "-h") == 0 && strlen(val) < sizeof(ep->host)) {
            strcpy(ep->host, val);
        } else if (strcmp(tok, "-p") == 0) {
            long port = strtol(val, &end, 10);
            if (*end != 0 || port < 0 || port > 65535)
                return 0;
            ep->port = (int)port;
        } else {
            return 0;
        }
    }
    return 1;
}

static void put_ep(Stream *out, const Endpoint *ep)
{
    put_cstr(out, ep->proto);
    put_cstr(out, ep->host);
    stream_put_int(out, ep->port);
}

/* endpoints separated by sep (empty pieces skipped) into a malloc'd array; 0 when one does not parse */
static int parse_eps(const char *text, char sep, Endpoint **eps, int *n)
{
    char *copy = strdup(text), *p = copy;
    int ok = 1;
    *eps = NULL;
    *n = 0;
    while (p != NULL && ok) {
        char *end = strchr(p, sep);
        if (end != NULL)
            *end++ = 0;
        if (strspn(p, " \t\r\n") < strlen(p)) {
            *eps = realloc(*eps, sizeof(Endpoint) * (*n + 1));
            ok = parse_ep(p, &(*eps)[(*n)++]);
        }
        p = end;
    }
    free(copy);
    if (!ok) {
        free(*eps);
        *eps = NULL;
    }
    return ok;
}

/* an oid text into the ObjectId stream (and its endpoints); 0 when it does not parse */
static int parse_oid(const char *text, Stream *out, Endpoint **eps, int *n)
{
    char *copy = strdup(text), *colon = strchr(copy, ':'), *hash, *at;
    const char *adapter = "", *cloud = "";
    int ok = 0;
    *eps = NULL;
    *n = 0;
    if (colon != NULL)
        *colon = 0;
    if ((hash = strchr(copy, '#')) != NULL) {
        *hash = 0;
        cloud = hash + 1;
    }
    if ((at = strchr(copy, '@')) != NULL) {
        *at = 0;
        adapter = at + 1;
    }
    if (parse_sid(copy, out) && (colon == NULL || parse_eps(colon + 1, ':', eps, n))) {
        put_cstr(out, adapter);
        put_cstr(out, cloud);
        stream_put_int(out, *n);
        for (int i = 0; i < *n; ++i)
            put_ep(out, &(*eps)[i]);
        ok = 1;
    }
    free(copy);
    return ok;
}

/* reads a ServerId from the stream into its text; 0 past the end */
static int sid_text(Stream *in, Stream *t)
{
    int32_t n = 0;
    char *identity = stream_get_str(NULL, in, NULL);
    int ok = identity != NULL && stream_get(NULL, in, &n, 4);
    for (int i = 0; ok && i < n; ++i) {
        char *cat = stream_get_str(NULL, in, NULL);
        ok = cat != NULL;
        if (ok) {
            put_text(t, cat);
            put_text(t, "/");
        }
        free(cat);
    }
    if (ok)
        put_text(t, identity);
    free(identity);
    return ok;
}

static void ep_text(Stream *t, const Endpoint *ep, const char *host)
{
    char buf[400];
    snprintf(buf, sizeof(buf), "%s -h %s -p %d", ep->proto, *host ? host : ep->host, ep->port);
    put_text(t, buf);
}

/* reads an Endpoint from the stream; 0 past the end */
static int read_ep(Stream *in, Endpoint *ep)
{
    char *proto = stream_get_str(NULL, in, NULL), *host = stream_get_str(NULL, in, NULL);
    int ok = proto != NULL && host != NULL && stream_get(NULL, in, &ep->port, 4);
    if (ok) {
        snprintf(ep->proto, sizeof(ep->proto), "%s", proto);
        snprintf(ep->host, sizeof(ep->host), "%s", host);
    }
    free(proto);
    free(host);
    return ok;
}

/* reads an EndpointVec and appends each endpoint, preceded by before and followed by after */
static int eps_text(Stream *in, Stream *t, const char *host, const char *before, const char *after)
{
    int32_t n = 0;
    Endpoint ep;
    if (!stream_get(NULL, in, &n, 4))
        return 0;
    for (int i = 0; i < n; ++i) {
        if (!read_ep(in, &ep))
            return 0;
        put_text(t, before);
        ep_text(t, &ep, host);
        put_text(t, after);
    }
    return 1;
}

static jlong decoded(Stream *s, int ok)
{
    if (ok)
        return (jlong)(intptr_t)s;
    stream_free(s);
    return 0;
}

JNIEXPORT jlong JNICALL Java_Common_Util_decodeServerIdx(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str);
    Stream *s = stream_new(0);
    int ok = parse_sid(text, s);
    free(text);
    return decoded(s, ok);
}

JNIEXPORT jlong JNICALL Java_Common_Util_decodeEndpointx(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str);
    Endpoint ep;
    Stream *s = stream_new(0);
    int ok = parse_ep(text, &ep);
    if (ok)
        put_ep(s, &ep);
    free(text);
    return decoded(s, ok);
}

JNIEXPORT jlong JNICALL Java_Common_Util_decodeEndpointVecx(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str);
    Endpoint *eps;
    int n, ok = parse_eps(text, ';', &eps, &n);
    Stream *s = stream_new(0);
    stream_put_int(s, n);
    for (int i = 0; ok && i < n; ++i)
        put_ep(s, &eps[i]);
    free(eps);
    free(text);
    return decoded(s, ok);
}

JNIEXPORT jlong JNICALL Java_Common_Util_decodeObjectIdx(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str);
    Endpoint *eps;
    int n;
    Stream *s = stream_new(0);
    int ok = parse_oid(text, s, &eps, &n);
    free(eps);
    free(text);
    return decoded(s, ok);
}

JNIEXPORT jobjectArray JNICALL Java_Common_Util_decodeEndpointHosts(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str), **hosts;
    Endpoint *eps;
    int n;
    if (!parse_eps(text, ';', &eps, &n)) {
        free(text);
        return NULL;
    }
    hosts = malloc(sizeof(char *) * (n + 1));
    for (int i = 0; i < n; ++i)
        hosts[i] = eps[i].host;
    jobjectArray r = str_array(env, hosts, n);
    free(hosts);
    free(eps);
    free(text);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_Util_encodeServerId(JNIEnv *env, jclass c, jlong obj)
{
    Stream in = view(obj), *t = stream_new(0);
    sid_text(&in, t);
    return text_string(env, t);
}

JNIEXPORT jstring JNICALL Java_Common_Util_encodeEndpoint(JNIEnv *env, jclass c, jlong obj, jstring host)
{
    Stream in = view(obj), *t = stream_new(0);
    char *h = jstr_dup(env, host);
    Endpoint ep;
    if (read_ep(&in, &ep))
        ep_text(t, &ep, h);
    free(h);
    return text_string(env, t);
}

JNIEXPORT jstring JNICALL Java_Common_Util_encodeEndpointVec(JNIEnv *env, jclass c, jlong obj, jstring host)
{
    Stream in = view(obj), *t = stream_new(0);
    char *h = jstr_dup(env, host);
    eps_text(&in, t, h, "", ";");
    free(h);
    return text_string(env, t);
}

JNIEXPORT jstring JNICALL Java_Common_Util_encodeObjectId(JNIEnv *env, jclass c, jlong obj, jstring host)
{
    Stream in = view(obj), *t = stream_new(0);
    char *h = jstr_dup(env, host), *adapter = NULL, *cloud = NULL;
    if (sid_text(&in, t) && (adapter = stream_get_str(NULL, &in, NULL)) != NULL
        && (cloud = stream_get_str(NULL, &in, NULL)) != NULL) {
        if (*adapter) {
            put_text(t, "@");
            put_text(t, adapter);
        }
        if (*cloud) {
            put_text(t, "#");
            put_text(t, cloud);
        }
        eps_text(&in, t, h, ":", "");
    }
    free(adapter);
    free(cloud);
    free(h);
    return text_string(env, t);
}

/* ---- Adapter ids and endpoints ---- */

JNIEXPORT jlong JNICALL Java_Common_Application_createClientAdapter(JNIEnv *env, jclass c, jlong obj)
{
    Adapter *ad = calloc(1, sizeof(Adapter));
    ad->app = A(obj);
    ad->client = 1;
    ad->fd = -1;
    pthread_mutex_init(&ad->lock, NULL);
    return (jlong)(intptr_t)ad;
}

/* `<appName>.<adapterName>`, the name without its `#` replica part (a `#` would end an oid's adapter id) */
static jstring adapter_id(JNIEnv *env, Adapter *ad)
{
    Stream *t = stream_new(0);
    stream_put(t, ad->app->name, strcspn(ad->app->name, "#"));
    put_text(t, ".");
    put_text(t, ad->name);
    return text_string(env, t);
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getAdapterId(JNIEnv *env, jclass c, jlong obj)
{
    return adapter_id(env, AD(obj));
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getReplicaAdapterId(JNIEnv *env, jclass c, jlong obj, jint balanceIndex,
                                                                 jint replicaCount, jint replicaIndex)
{
    /* the stand-in runs one replica */
    return adapter_id(env, AD(obj));
}

/* the oid of the ServerId in the stream on this adapter; a client adapter has no endpoint */
static jstring sid_object_id(JNIEnv *env, Adapter *ad, jlong serverId, const char *host)
{
    Stream in = view(serverId), *t = stream_new(0);
    sid_text(&in, t);
    if (!ad->client) {
        put_text(t, ":");
        ep_text(t, &ad->ep, host);
    }
    return text_string(env, t);
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getObjectId2(JNIEnv *env, jclass c, jlong obj, jlong serverId, jstring host)
{
    char *h = jstr_dup(env, host);
    jstring r = sid_object_id(env, AD(obj), serverId, h);
    free(h);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_Adapter_getReplicaObjectId2(JNIEnv *env, jclass c, jlong obj, jint balanceIndex,
                                                                 jint replicaCount, jint replicaIndex, jlong serverId)
{
    return sid_object_id(env, AD(obj), serverId, "");
}

JNIEXPORT jlong JNICALL Java_Common_Adapter_getEndpoints(JNIEnv *env, jclass c, jlong obj)
{
    Adapter *ad = AD(obj);
    Stream *s = stream_new(0);
    stream_put_int(s, ad->client ? 0 : 1);
    if (!ad->client)
        put_ep(s, &ad->ep);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_Common_Adapter_removeServer(JNIEnv *env, jclass c, jlong obj, jstring identity)
{
    server_remove(env, &AD(obj)->servers, &AD(obj)->lock, identity);
}

JNIEXPORT void JNICALL Java_Common_Adapter_localOptimize(JNIEnv *env, jclass c, jlong obj, jboolean enable)
{
    AD(obj)->local_optimize = enable;
}

JNIEXPORT void JNICALL Java_Common_Adapter_setReplicaAcceptCall(JNIEnv *env, jclass c, jlong obj, jboolean slaveEnable,
                                                               jboolean syncEnable)
{
    AD(obj)->replica_slave = slaveEnable;
    AD(obj)->replica_sync = syncEnable;
}

/* ---- agents: the full oid form ---- */

Agent *agent_new(const char *oid)
{
    Stream *s = stream_new(0), in;
    Endpoint *eps;
    int n;
    if (!parse_oid(oid, s, &eps, &n)) {
        stream_free(s);
        return NULL;
    }
    Agent *a = calloc(1, sizeof(Agent));
    in = view((jlong)(intptr_t)s);
    Stream *t = stream_new(0);
    sid_text(&in, t);
    stream_put(t, "", 1);
    snprintf(a->identity, sizeof(a->identity), "%s", (const char *)t->buf);
    stream_free(t);
    stream_free(s);
    a->eps = eps;
    a->neps = n;
    pthread_mutex_init(&a->lock, NULL);
    pthread_cond_init(&a->cond, NULL);
    return a;
}

static int elapsed_ms(const struct timespec *since)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int)((now.tv_sec - since->tv_sec) * 1000 + (now.tv_nsec - since->tv_nsec) / 1000000);
}

/* with the agent locked: a socket connected to the first endpoint that answers, retrying for the
 * agent's network error retry secs; -1 when none does */
int agent_connect(Agent *a)
{
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        for (int i = 0; i < a->neps; ++i) {
            Endpoint *ep = &a->eps[i];
            int fd = ep->port <= 0 ? -1
                     : tcp_connect(socket(AF_INET, SOCK_STREAM, 0), *ep->host ? ep->host : "127.0.0.1", ep->port);
            if (fd >= 0)
                return fd;
        }
        if (elapsed_ms(&start) >= a->retry * 1000)
            return -1;
        usleep(100 * 1000);
    }
}
