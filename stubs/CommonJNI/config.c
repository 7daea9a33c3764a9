/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): the application's configs
 * (by name, prefix and names), change listeners, schedulers' removal, refresh (J11) and the statistics
 * that the application sets beside the runtime's own (J12). */
#include "rpc.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jmethodID m_onChanged;

void config_init(JNIEnv *env)
{
    jclass listener = (*env)->FindClass(env, "Common/Application$ChangeListener");
    if (listener != NULL)
        m_onChanged = (*env)->GetMethodID(env, listener, "onChanged", "(Ljava/lang/String;)V");
}

static int starts_with(const char *s, const char *prefix)
{
    return strncmp(s, prefix, strlen(prefix)) == 0;
}

/* reads the name=value lines of the config file; a name that was set since (not from the file) keeps its value */
void app_read_file(App *app)
{
    char *line = NULL;
    size_t cap = 0;
    FILE *f = app->config_path != NULL ? fopen(app->config_path, "r") : NULL;
    while (f != NULL && getline(&line, &cap, f) != -1) {
        char *eq = strchr(line, '=');
        if (eq == NULL)
            continue;
        *eq = 0;
        char *name = trim(line);
        if (*name == 0 || *name == '#')
            continue;
        pthread_mutex_lock(&app->lock);
        Config *c = config_find(app->configs, name);
        if (c == NULL || c->from_file)
            config_put(&app->configs, name, trim(eq + 1))->from_file = 1;
        pthread_mutex_unlock(&app->lock);
    }
    free(line);
    if (f != NULL)
        fclose(f);
}

/* the schedulers as local refs (the caller deletes them and frees the array) */
jobject *app_scheds(JNIEnv *env, App *app, int *n)
{
    pthread_mutex_lock(&app->lock);
    jobject *r = malloc(sizeof(jobject) * (app->nsched + 1));
    for (*n = 0; *n < app->nsched; ++*n)
        r[*n] = (*env)->NewLocalRef(env, app->scheds[*n]);
    pthread_mutex_unlock(&app->lock);
    return r;
}

/* tells each listener whose prefix starts name, outside the table's lock */
void config_changed(JNIEnv *env, App *app, const char *name)
{
    int n = 0;
    pthread_mutex_lock(&app->lock);
    for (Listener *l = app->listeners; l != NULL; l = l->next)
        ++n;
    jobject *told = malloc(sizeof(jobject) * (n + 1));
    n = 0;
    for (Listener *l = app->listeners; l != NULL; l = l->next)
        if (starts_with(name, l->prefix))
            told[n++] = (*env)->NewLocalRef(env, l->listener);
    pthread_mutex_unlock(&app->lock);
    jstring jname = jstr_new(env, name);
    for (int i = 0; i < n; ++i) {
        (*env)->CallVoidMethod(env, told[i], m_onChanged, jname);
        java_check(env);
        (*env)->DeleteLocalRef(env, told[i]);
    }
    (*env)->DeleteLocalRef(env, jname);
    free(told);
}

/* ---- configs (J11) ---- */

static jstring get_config(JNIEnv *env, jlong obj, jstring name)
{
    char *n = jstr_dup(env, name), *v = app_get_config(A(obj), n);
    jstring r = v != NULL ? jstr_new(env, v) : NULL;
    free(n);
    free(v);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_Application_getConfig(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    return get_config(env, obj, name);
}

JNIEXPORT jstring JNICALL Java_Common_Application_getAppConfig(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    return get_config(env, obj, name);
}

/* the pairs of list whose names start with prefix (NULL: any) and, when names is given, are named there */
jobjectArray config_pairs(JNIEnv *env, Config *list, const char *prefix, jobjectArray names)
{
    jsize count = names == NULL ? 0 : (*env)->GetArrayLength(env, names);
    char **wanted = malloc(sizeof(char *) * (count + 1));
    for (jsize k = 0; k < count; ++k)
        wanted[k] = jstr_dup(env, (*env)->GetObjectArrayElement(env, names, k));
    int n = 0;
    for (Config *cf = list; cf != NULL; cf = cf->next)
        n += 2;
    char **strs = malloc(sizeof(char *) * (n + 1));
    n = 0;
    for (Config *cf = list; cf != NULL; cf = cf->next) {
        int ok = prefix == NULL || starts_with(cf->name, prefix);
        if (ok && names != NULL) {
            ok = 0;
            for (jsize k = 0; k < count && !ok; ++k)
                ok = strcmp(cf->name, wanted[k]) == 0;
        }
        if (ok) {
            strs[n++] = cf->name;
            strs[n++] = cf->value;
        }
    }
    jobjectArray r = str_array(env, strs, n);
    for (jsize k = 0; k < count; ++k)
        free(wanted[k]);
    free(wanted);
    free(strs);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getAppConfigs2(JNIEnv *env, jclass c, jlong obj, jstring prefix)
{
    App *app = A(obj);
    char *pre = jstr_dup(env, prefix);
    pthread_mutex_lock(&app->lock);
    jobjectArray r = config_pairs(env, app->configs, pre, NULL);
    pthread_mutex_unlock(&app->lock);
    free(pre);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getAppConfigs3(JNIEnv *env, jclass c, jlong obj, jobjectArray names)
{
    App *app = A(obj);
    pthread_mutex_lock(&app->lock);
    jobjectArray r = names != NULL ? config_pairs(env, app->configs, NULL, names) : str_array(env, NULL, 0);
    pthread_mutex_unlock(&app->lock);
    return r;
}

JNIEXPORT void JNICALL Java_Common_Application_addChangeListener(JNIEnv *env, jclass c, jlong obj, jstring prefix,
                                                                jobject listener)
{
    App *app = A(obj);
    Listener *l = calloc(1, sizeof(Listener));
    l->prefix = jstr_dup(env, prefix);
    l->listener = (*env)->NewGlobalRef(env, listener);
    pthread_mutex_lock(&app->lock);
    l->next = app->listeners;
    app->listeners = l;
    pthread_mutex_unlock(&app->lock);
}

JNIEXPORT void JNICALL Java_Common_Application_removeChangeListener(JNIEnv *env, jclass c, jlong obj, jstring prefix,
                                                                   jobject listener)
{
    App *app = A(obj);
    char *pre = jstr_dup(env, prefix);
    Listener *gone = NULL;
    pthread_mutex_lock(&app->lock);
    for (Listener **l = &app->listeners; *l != NULL; l = &(*l)->next)
        if (strcmp((*l)->prefix, pre) == 0 && (*env)->IsSameObject(env, (*l)->listener, listener)) {
            gone = *l;
            *l = gone->next;
            break;
        }
    pthread_mutex_unlock(&app->lock);
    free(pre);
    if (gone != NULL) {
        (*env)->DeleteGlobalRef(env, gone->listener);
        free(gone->prefix);
        free(gone);
    }
}

JNIEXPORT void JNICALL Java_Common_Application_removeScheduler(JNIEnv *env, jclass c, jlong obj, jobject scheduler)
{
    App *app = A(obj);
    jobject gone = NULL;
    pthread_mutex_lock(&app->lock);
    for (int i = 0; i < app->nsched && gone == NULL; ++i)
        if ((*env)->IsSameObject(env, app->scheds[i], scheduler)) {
            gone = app->scheds[i];
            memmove(&app->scheds[i], &app->scheds[i + 1], sizeof(jobject) * (app->nsched - i - 1));
            app->nsched--;
        }
    pthread_mutex_unlock(&app->lock);
    if (gone != NULL)
        (*env)->DeleteGlobalRef(env, gone);
}

JNIEXPORT void JNICALL Java_Common_Application_refresh(JNIEnv *env, jclass c, jlong obj)
{
    app_read_file(A(obj));
    call_scheds(env, A(obj), m_onUpdateConfigs);
}

/* ---- statistics (J12) ---- */

/* the runtime's statistics, then the application's, filtered by names and prefix (NULL: no filter) */
jobjectArray app_statistics(JNIEnv *env, App *app, jobjectArray names, const char *prefix)
{
    char values[64];
    const char *name;
    Config *all = NULL;
    pthread_mutex_lock(&app->lock);
    for (int i = 0; (name = runtime_stat(i, values, sizeof(values))) != NULL; ++i)
        if (config_find(app->stats, name) == NULL)
            config_put(&all, name, values);
    for (Config *s = app->stats; s != NULL; s = s->next)
        config_put(&all, s->name, s->value);
    pthread_mutex_unlock(&app->lock);
    jobjectArray r = config_pairs(env, all, prefix, names);
    config_free(all);
    return r;
}

JNIEXPORT void JNICALL Java_Common_Application_setStatistics(JNIEnv *env, jclass c, jlong obj, jstring name, jstring value)
{
    App *app = A(obj);
    char *n = jstr_dup(env, name), *v = jstr_dup(env, value);
    pthread_mutex_lock(&app->lock);
    config_put(&app->stats, n, v);
    pthread_mutex_unlock(&app->lock);
    free(n);
    free(v);
}

/* sets (add 0) or adds to (add 1; an absent or non-numeric one counts as 0) a numeric statistic */
static void stat_long(JNIEnv *env, App *app, jstring name, jlong value, int add)
{
    char *n = jstr_dup(env, name), text[32];
    pthread_mutex_lock(&app->lock);
    Config *s = config_find(app->stats, n);
    long long v = value + (add && s != NULL ? strtoll(s->value, NULL, 10) : 0);
    snprintf(text, sizeof(text), "%lld", v);
    config_put(&app->stats, n, text);
    pthread_mutex_unlock(&app->lock);
    free(n);
}

JNIEXPORT void JNICALL Java_Common_Application_setStatisticsLong(JNIEnv *env, jclass c, jlong obj, jstring name, jlong value)
{
    stat_long(env, A(obj), name, value, 0);
}

JNIEXPORT void JNICALL Java_Common_Application_addStatisticsLong(JNIEnv *env, jclass c, jlong obj, jstring name, jlong value)
{
    stat_long(env, A(obj), name, value, 1);
}

JNIEXPORT jstring JNICALL Java_Common_Application_getStatistic(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    jobjectArray names = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), name);
    jobjectArray found = app_statistics(env, A(obj), names, NULL);
    return (*env)->GetArrayLength(env, found) == 2 ? (*env)->GetObjectArrayElement(env, found, 1) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_Common_Application_getStatistics2(JNIEnv *env, jclass c, jlong obj, jstring prefix)
{
    char *pre = jstr_dup(env, prefix);
    jobjectArray r = app_statistics(env, A(obj), NULL, pre);
    free(pre);
    return r;
}
