/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): call parameters (CallParams,
 * ObjectAgent.setParams, ServerCall.getParams/getParam). A CallParams handle is a string map; the agent's
 * params overlaid by the call's own travel after the request's payload as int n, n x (name, value). */
#include "rpc.h"

#include <stdlib.h>
#include <string.h>

#define CP(obj) ((Params *)(intptr_t)(obj))

Params *params_new(void)
{
    Params *p = calloc(1, sizeof(Params));
    pthread_mutex_init(&p->lock, NULL);
    return p;
}

static void params_clear(Params *p)
{
    config_free(p->list);
    p->list = NULL;
}

void params_free(Params *p)
{
    if (p == NULL)
        return;
    params_clear(p);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

/* copies every pair of from into to (either may be NULL) */
static void params_merge(Params *to, Params *from)
{
    if (to == NULL || from == NULL)
        return;
    pthread_mutex_lock(&from->lock);
    for (Config *c = from->list; c != NULL; c = c->next)
        config_put(&to->list, c->name, c->value);
    pthread_mutex_unlock(&from->lock);
}

/* a copy of p, or NULL for NULL */
Params *params_copy(Params *p)
{
    if (p == NULL)
        return NULL;
    Params *r = params_new();
    params_merge(r, p);
    return r;
}

/* appends the agent's params overlaid by the call's own to a request frame */
void params_write(Stream *f, Params *agent, Params *call)
{
    Params *all = params_copy(agent);
    if (all == NULL)
        all = params_new();
    params_merge(all, call);
    int32_t n = 0;
    for (Config *c = all->list; c != NULL; c = c->next)
        ++n;
    stream_put_int(f, n);
    for (Config *c = all->list; c != NULL; c = c->next) {
        stream_put_str(f, c->name, strlen(c->name));
        stream_put_str(f, c->value, strlen(c->value));
    }
    params_free(all);
}

/* the params after a request's payload (none when the frame ends there) */
Params *params_read(Stream *f)
{
    Params *p = params_new();
    int32_t n = 0;
    stream_get(NULL, f, &n, 4);
    for (int32_t i = 0; i < n; ++i) {
        char *name = stream_get_str(NULL, f, NULL), *value = stream_get_str(NULL, f, NULL);
        int ok = name != NULL && value != NULL;
        if (ok)
            config_put(&p->list, name, value);
        free(name);
        free(value);
        if (!ok)
            break;
    }
    return p;
}

/* sets each pair of a Java array name, value, name, value, ... */
static void params_set_array(JNIEnv *env, Params *p, jobjectArray pairs)
{
    jsize n = pairs == NULL ? 0 : (*env)->GetArrayLength(env, pairs);
    pthread_mutex_lock(&p->lock);
    for (jsize i = 0; i + 1 < n; i += 2) {
        char *name = jstr_dup(env, (*env)->GetObjectArrayElement(env, pairs, i));
        char *value = jstr_dup(env, (*env)->GetObjectArrayElement(env, pairs, i + 1));
        config_put(&p->list, name, value);
        free(name);
        free(value);
    }
    pthread_mutex_unlock(&p->lock);
}

static jstring params_get(JNIEnv *env, Params *p, jstring name)
{
    char *n = jstr_dup(env, name);
    pthread_mutex_lock(&p->lock);
    Config *c = config_find(p->list, n);
    jstring r = c != NULL ? jstr_new(env, c->value) : NULL;
    pthread_mutex_unlock(&p->lock);
    free(n);
    return r;
}

/* the pairs whose names start with prefix (NULL: all) */
static jobjectArray params_array(JNIEnv *env, Params *p, const char *prefix)
{
    pthread_mutex_lock(&p->lock);
    jobjectArray r = config_pairs(env, p->list, prefix, NULL);
    pthread_mutex_unlock(&p->lock);
    return r;
}

/* ---- CallParams ---- */

JNIEXPORT jlong JNICALL Java_Common_CallParams_setup1(JNIEnv *env, jclass c)
{
    return (jlong)(intptr_t)params_new();
}

JNIEXPORT jlong JNICALL Java_Common_CallParams_setup2(JNIEnv *env, jclass c, jstring name, jstring value)
{
    Params *p = params_new();
    char *n = jstr_dup(env, name), *v = jstr_dup(env, value);
    config_put(&p->list, n, v);
    free(n);
    free(v);
    return (jlong)(intptr_t)p;
}

JNIEXPORT jlong JNICALL Java_Common_CallParams_setup3(JNIEnv *env, jclass c, jobjectArray params)
{
    Params *p = params_new();
    params_set_array(env, p, params);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_Common_CallParams_release(JNIEnv *env, jclass c, jlong obj)
{
    params_free(CP(obj));
}

JNIEXPORT jstring JNICALL Java_Common_CallParams_getParam(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    return params_get(env, CP(obj), name);
}

JNIEXPORT void JNICALL Java_Common_CallParams_setParam(JNIEnv *env, jclass c, jlong obj, jstring name, jstring value)
{
    char *n = jstr_dup(env, name), *v = jstr_dup(env, value);
    pthread_mutex_lock(&CP(obj)->lock);
    config_put(&CP(obj)->list, n, v);
    pthread_mutex_unlock(&CP(obj)->lock);
    free(n);
    free(v);
}

JNIEXPORT void JNICALL Java_Common_CallParams_clear(JNIEnv *env, jclass c, jlong obj)
{
    pthread_mutex_lock(&CP(obj)->lock);
    params_clear(CP(obj));
    pthread_mutex_unlock(&CP(obj)->lock);
}

JNIEXPORT jobjectArray JNICALL Java_Common_CallParams_getParams1(JNIEnv *env, jclass c, jlong obj)
{
    return params_array(env, CP(obj), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_Common_CallParams_getParams2(JNIEnv *env, jclass c, jlong obj, jstring prefix)
{
    char *pre = jstr_dup(env, prefix);
    jobjectArray r = params_array(env, CP(obj), pre);
    free(pre);
    return r;
}

JNIEXPORT void JNICALL Java_Common_CallParams_setParams(JNIEnv *env, jclass c, jlong obj, jobjectArray params)
{
    params_set_array(env, CP(obj), params);
}

/* ---- the agent's params, the server call's params ---- */

JNIEXPORT void JNICALL Java_Common_ObjectAgent_setParams(JNIEnv *env, jclass c, jlong obj, jlong params)
{
    Agent *a = AG(obj);
    Params *copy = params_copy(CP(params));
    pthread_mutex_lock(&a->lock);
    Params *old = a->params;
    a->params = copy;
    pthread_mutex_unlock(&a->lock);
    params_free(old);
}

JNIEXPORT jlong JNICALL Java_Common_ServerCall_getParams(JNIEnv *env, jclass c, jlong obj)
{
    Params *p = params_copy(CALL(obj)->params);
    return (jlong)(intptr_t)(p != NULL ? p : params_new());
}

JNIEXPORT jstring JNICALL Java_Common_ServerCall_getParam(JNIEnv *env, jclass c, jlong obj, jstring key)
{
    return CALL(obj)->params != NULL ? params_get(env, CALL(obj)->params, key) : NULL;
}
