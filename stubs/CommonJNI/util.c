/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): the rest of the Util natives
 * (threads, events, sleep, ticks, time, random, base64, md5, crc32, RSA, distance, files, log settings,
 * TotalTool) and the log line that the whole stand-in writes. md5 and RSA through OpenSSL, crc32 zlib's. */
#define _GNU_SOURCE
#include "common.h"

#include <dirent.h>
#include <errno.h>
#include <fnmatch.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <zlib.h>

/* a malloc'd copy of a Java byte array (NULL: empty) */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray a, size_t *n)
{
    *n = a == NULL ? 0 : (size_t)(*env)->GetArrayLength(env, a);
    unsigned char *b = malloc(*n + 1);
    if (*n > 0)
        (*env)->GetByteArrayRegion(env, a, 0, (jsize)*n, (jbyte *)b);
    return b;
}

/* ---- threads, events, sleep, ticks, time, random ---- */

JNIEXPORT jlong JNICALL Java_Common_Util_getTid(JNIEnv *env, jclass c)
{
    return gettid();
}

/* an auto-reset event */
typedef struct Event {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int set;
} Event;

#define E(obj) ((Event *)(intptr_t)(obj))

JNIEXPORT jlong JNICALL Java_Common_Util_createEvent(JNIEnv *env, jclass c)
{
    Event *e = calloc(1, sizeof(Event));
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->cond, &attr);
    pthread_condattr_destroy(&attr);
    return (jlong)(intptr_t)e;
}

JNIEXPORT jboolean JNICALL Java_Common_Util_waitEvent(JNIEnv *env, jclass c, jlong event, jint timeout)
{
    Event *e = E(event);
    struct timespec until;
    int rc = 0, set;
    clock_gettime(CLOCK_MONOTONIC, &until);
    until.tv_sec += timeout / 1000;
    until.tv_nsec += (long)(timeout % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&e->lock);
    while (!e->set && rc == 0)
        rc = timeout < 0 ? pthread_cond_wait(&e->cond, &e->lock) : pthread_cond_timedwait(&e->cond, &e->lock, &until);
    set = e->set;
    e->set = 0;
    pthread_mutex_unlock(&e->lock);
    return set ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Common_Util_setEvent(JNIEnv *env, jclass c, jlong event)
{
    pthread_mutex_lock(&E(event)->lock);
    E(event)->set = 1;
    pthread_cond_signal(&E(event)->cond);
    pthread_mutex_unlock(&E(event)->lock);
}

JNIEXPORT void JNICALL Java_Common_Util_destroyEvent(JNIEnv *env, jclass c, jlong event)
{
    pthread_cond_destroy(&E(event)->cond);
    pthread_mutex_destroy(&E(event)->lock);
    free(E(event));
}

static volatile int sleep_suspend = 1, sleep_min_interval;

JNIEXPORT void JNICALL Java_Common_Util_setSleepSuspend(JNIEnv *env, jclass c, jboolean suspend)
{
    sleep_suspend = suspend;
}

JNIEXPORT void JNICALL Java_Common_Util_setSleepMinInterval(JNIEnv *env, jclass c, jint minInterval)
{
    sleep_min_interval = minInterval;
}

JNIEXPORT void JNICALL Java_Common_Util_sleep(JNIEnv *env, jclass c, jint ms)
{
    if (!sleep_suspend)
        return;
    if (ms < sleep_min_interval)
        ms = sleep_min_interval;
    struct timespec ts = {ms / 1000, (long)(ms % 1000) * 1000000L};
    while (ms > 0 && nanosleep(&ts, &ts) != 0 && errno == EINTR)
        ;
}

static __thread jint thread_ticks;   /* the thread's ticks as initCurTicks kept them */

static jint now_ticks(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jint)((int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000);
}

JNIEXPORT jint JNICALL Java_Common_Util_initCurTicks(JNIEnv *env, jclass c)
{
    thread_ticks = now_ticks();
    return thread_ticks;
}

JNIEXPORT jint JNICALL Java_Common_Util_getCurTicks(JNIEnv *env, jclass c)
{
    return now_ticks();
}

JNIEXPORT void JNICALL Java_Common_Util_schdRelease(JNIEnv *env, jclass c)
{
    thread_ticks = 0;
}

JNIEXPORT jlong JNICALL Java_Common_Util_getCurTimeMs(JNIEnv *env, jclass c)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* curTime in ms, as getCurTimeMs gives it */
JNIEXPORT jstring JNICALL Java_Common_Util_getTimeStr(JNIEnv *env, jclass c, jstring style, jlong curTime)
{
    char *fmt = jstr_dup(env, style), out[256];
    time_t t = (time_t)(curTime / 1000);
    struct tm tm = {0};
    localtime_r(&t, &tm);
    if (strftime(out, sizeof(out), fmt[0] != 0 ? fmt : "%Y-%m-%d %H:%M:%S", &tm) == 0)
        out[0] = 0;
    free(fmt);
    return jstr_new(env, out);
}

JNIEXPORT jint JNICALL Java_Common_Util_getRand(JNIEnv *env, jclass c, jint max)
{
    return max > 0 ? (jint)arc4random_uniform((uint32_t)max) : 0;
}

/* ---- base64, md5, crc32 ---- */

JNIEXPORT jstring JNICALL Java_Common_Util_encodeBase64(JNIEnv *env, jclass c, jbyteArray data)
{
    size_t n;
    unsigned char *b = get_bytes(env, data, &n);
    char *text = b64_encode(b, n);
    jstring r = jstr_new(env, text);
    free(b);
    free(text);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_decodeBase64(JNIEnv *env, jclass c, jstring str)
{
    char *text = jstr_dup(env, str);
    size_t n = 0;
    unsigned char *b = b64_decode(text, &n);
    jbyteArray r = b != NULL ? new_bytes(env, b, n) : NULL;
    free(text);
    free(b);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_Util_md5(JNIEnv *env, jclass c, jstring str)
{
    /* the string's real UTF-8 bytes (JNI's own form differs for NUL and supplementary characters) */
    jbyteArray utf8 = NULL;
    if (str != NULL) {
        jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, str), "getBytes", "(Ljava/lang/String;)[B");
        utf8 = (*env)->CallObjectMethod(env, str, getBytes, jstr_new(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }
    size_t n;
    unsigned char *b = get_bytes(env, utf8, &n), md[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    EVP_Digest(b, n, md, &len, EVP_md5(), NULL);
    for (unsigned int i = 0; i < len; ++i)
        sprintf(hex + 2 * i, "%02x", md[i]);
    hex[2 * len] = 0;
    free(b);
    return jstr_new(env, hex);
}

JNIEXPORT jint JNICALL Java_Common_Util_crc32(JNIEnv *env, jclass c, jbyteArray bytes)
{
    size_t n;
    unsigned char *b = get_bytes(env, bytes, &n);
    uLong crc = crc32(crc32(0L, Z_NULL, 0), b, (uInt)n);
    free(b);
    return (jint)crc;
}

/* ---- RSA: PEM keys, one block with PKCS#1 padding; NULL on any failure ---- */

JNIEXPORT jobjectArray JNICALL Java_Common_Util_rsaCreate(JNIEnv *env, jclass c, jint nbits)
{
    EVP_PKEY *key = nbits > 0 ? EVP_RSA_gen((unsigned int)nbits) : NULL;
    BIO *pub = BIO_new(BIO_s_mem()), *prv = BIO_new(BIO_s_mem());
    jobjectArray r = NULL;
    if (key != NULL && PEM_write_bio_PUBKEY(pub, key) > 0 && PEM_write_bio_PrivateKey(prv, key, NULL, NULL, 0, NULL, NULL) > 0) {
        BIO *bios[2] = {pub, prv};
        r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < 2; ++i) {
            char *data, *pem;
            long n = BIO_get_mem_data(bios[i], &data);
            pem = strndup(data, (size_t)n);
            jstring s = jstr_new(env, pem);
            (*env)->SetObjectArrayElement(env, r, i, s);
            (*env)->DeleteLocalRef(env, s);
            free(pem);
        }
    }
    BIO_free(pub);
    BIO_free(prv);
    EVP_PKEY_free(key);
    ERR_clear_error();
    return r;
}

enum { RSA_PUB_ENCRYPT, RSA_PRV_DECRYPT, RSA_PRV_ENCRYPT, RSA_PUB_DECRYPT };

static jbyteArray rsa_block(JNIEnv *env, jstring pem, jbyteArray iput, int op)
{
    char *text = jstr_dup(env, pem);
    BIO *bio = BIO_new_mem_buf(text, -1);
    int prv = op == RSA_PRV_DECRYPT || op == RSA_PRV_ENCRYPT;
    /* "" as the pass phrase: an encrypted key fails instead of prompting */
    EVP_PKEY *key = prv ? PEM_read_bio_PrivateKey(bio, NULL, NULL, "") : PEM_read_bio_PUBKEY(bio, NULL, NULL, "");
    EVP_PKEY_CTX *ctx = key != NULL ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t n, outlen = key != NULL ? (size_t)EVP_PKEY_get_size(key) : 0;
    unsigned char *in = get_bytes(env, iput, &n), *out = malloc(outlen + 1);
    unsigned int no = 0;
    /* a bad padding must fail, not give random bytes (OpenSSL 3.2's implicit rejection) */
    OSSL_PARAM strict[] = {OSSL_PARAM_construct_uint("implicit-rejection", &no), OSSL_PARAM_END};
    int ok = 0;
    if (ctx != NULL) {
        switch (op) {
        case RSA_PUB_ENCRYPT: ok = EVP_PKEY_encrypt_init(ctx); break;
        case RSA_PRV_DECRYPT: ok = EVP_PKEY_decrypt_init(ctx); break;
        case RSA_PRV_ENCRYPT: ok = EVP_PKEY_sign_init(ctx); break;
        default: ok = EVP_PKEY_verify_recover_init(ctx); break;
        }
        ok = ok > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0;
        if (ok && op == RSA_PRV_DECRYPT)
            EVP_PKEY_CTX_set_params(ctx, strict);
    }
    if (ok) {
        switch (op) {
        case RSA_PUB_ENCRYPT: ok = EVP_PKEY_encrypt(ctx, out, &outlen, in, n); break;
        case RSA_PRV_DECRYPT: ok = EVP_PKEY_decrypt(ctx, out, &outlen, in, n); break;
        case RSA_PRV_ENCRYPT: ok = EVP_PKEY_sign(ctx, out, &outlen, in, n); break;
        default: ok = EVP_PKEY_verify_recover(ctx, out, &outlen, in, n); break;
        }
    }
    jbyteArray r = ok > 0 ? new_bytes(env, out, outlen) : NULL;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    BIO_free(bio);
    ERR_clear_error();
    free(text);
    free(in);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_rsaPubEncrypt(JNIEnv *env, jclass c, jstring pubkey, jbyteArray iput)
{
    return rsa_block(env, pubkey, iput, RSA_PUB_ENCRYPT);
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_rsaPubDecrypt(JNIEnv *env, jclass c, jstring pubkey, jbyteArray iput)
{
    return rsa_block(env, pubkey, iput, RSA_PUB_DECRYPT);
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_rsaPrvEncrypt(JNIEnv *env, jclass c, jstring prvkey, jbyteArray iput)
{
    return rsa_block(env, prvkey, iput, RSA_PRV_ENCRYPT);
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_rsaPrvDecrypt(JNIEnv *env, jclass c, jstring prvkey, jbyteArray iput)
{
    return rsa_block(env, prvkey, iput, RSA_PRV_DECRYPT);
}

/* great-circle metres between (longitude x1, latitude y1) and (x2, y2) */
JNIEXPORT jdouble JNICALL Java_Common_Util_distance(JNIEnv *env, jclass c, jdouble x1, jdouble y1, jdouble x2, jdouble y2)
{
    double rad = M_PI / 180, dy = sin((y2 - y1) * rad / 2), dx = sin((x2 - x1) * rad / 2);
    double a = dy * dy + cos(y1 * rad) * cos(y2 * rad) * dx * dx;
    return 2 * 6371000.0 * asin(sqrt(fmin(1, a)));
}

/* ---- files ---- */

JNIEXPORT jlongArray JNICALL Java_Common_Util_fileInfo(JNIEnv *env, jclass c, jstring name)
{
    char *p = jstr_dup(env, name);
    struct stat st;
    int ok = stat(p, &st) == 0;
    free(p);
    if (!ok)
        return NULL;
    jlong v[2] = {(jlong)st.st_size, (jlong)st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000};
    jlongArray r = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, r, 0, 2, v);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_Common_Util_fileReadStream(JNIEnv *env, jclass c, jstring path, jint limit)
{
    char *p = jstr_dup(env, path), b[4096];
    FILE *f = fopen(p, "rb");
    size_t n, want;
    free(p);
    if (f == NULL)
        return NULL;
    Stream *s = stream_new(0);
    while ((want = limit > 0 && (size_t)limit - s->len < sizeof(b) ? (size_t)limit - s->len : sizeof(b)) > 0
           && (n = fread(b, 1, want, f)) > 0)
        stream_put(s, b, n);
    fclose(f);
    jbyteArray r = new_bytes(env, s->buf, s->len);
    stream_free(s);
    return r;
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT jboolean JNICALL Java_Common_Util_isDirExist(JNIEnv *env, jclass c, jstring path)
{
    char *p = jstr_dup(env, path);
    int r = is_dir(p);
    free(p);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* makes the folder and its parents */
JNIEXPORT jboolean JNICALL Java_Common_Util_makeDir(JNIEnv *env, jclass c, jstring path)
{
    char *p = jstr_dup(env, path);
    for (char *q = p + (p[0] == '/'); *q != 0; ++q) {
        if (*q == '/') {
            *q = 0;
            mkdir(p, 0777);
            *q = '/';
        }
    }
    mkdir(p, 0777);
    int r = is_dir(p);
    free(p);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* the names in dir that match filter as a shell pattern (empty: all), without . and ..; NULL: no dir */
JNIEXPORT jobjectArray JNICALL Java_Common_Util_listDir(JNIEnv *env, jclass c, jstring dir, jstring filter)
{
    char *d = jstr_dup(env, dir), *pattern = jstr_dup(env, filter), **names = NULL;
    DIR *dp = opendir(d);
    struct dirent *e;
    jsize count = 0;
    jobjectArray r = NULL;
    free(d);
    if (dp != NULL) {
        while ((e = readdir(dp)) != NULL) {
            if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0
                || (pattern[0] != 0 && fnmatch(pattern, e->d_name, 0) != 0))
                continue;
            names = realloc(names, sizeof(char *) * (count + 1));
            names[count++] = strdup(e->d_name);
        }
        closedir(dp);
        r = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (jsize i = 0; i < count; ++i) {
            jstring s = jstr_new(env, names[i]);
            (*env)->SetObjectArrayElement(env, r, i, s);
            (*env)->DeleteLocalRef(env, s);
            free(names[i]);
        }
    }
    free(names);
    free(pattern);
    return r;
}

JNIEXPORT jboolean JNICALL Java_Common_Util_removeFile(JNIEnv *env, jclass c, jstring path)
{
    char *p = jstr_dup(env, path);
    int r = remove(p) == 0;
    free(p);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* ---- log ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char *log_app, *log_path;
static int log_level = INT_MAX, log_print = 1, log_rolling, log_call_enter, log_call_leave;
static FILE *log_file;

void log_line(int level, const char *key, const char *info)
{
    static const char *levels[] = {"ERR", "IFO", "WRN", "DBG"};
    char when[32], line[64];
    struct timeval tv;
    struct tm tm;
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", &tm);
    snprintf(line, sizeof(line), "%s.%03d %s", when, (int)(tv.tv_usec / 1000),
             level >= 0 && level < 4 ? levels[level] : "???");
    pthread_mutex_lock(&log_lock);
    if (level <= log_level) {
        const char *app = log_app != NULL ? log_app : "", *sep = app[0] != 0 ? " " : "";
        if (log_print) {
            printf("%s %s%s%s: %s\n", line, app, sep, key, info);
            fflush(stdout);
        }
        if (log_file != NULL) {
            fprintf(log_file, "%s %s%s%s: %s\n", line, app, sep, key, info);
            fflush(log_file);
            /* past rolling bytes: the file becomes path.1 and a new one starts */
            if (log_rolling > 0 && ftell(log_file) > log_rolling) {
                char *old = malloc(strlen(log_path) + 3);
                sprintf(old, "%s.1", log_path);
                fclose(log_file);
                rename(log_path, old);
                log_file = fopen(log_path, "a");
                free(old);
            }
        }
    }
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_Common_Util_log(JNIEnv *env, jclass c, jint level, jstring key, jstring info)
{
    char *k = jstr_dup(env, key), *i = jstr_dup(env, info);
    log_line(level, k, i);
    free(k);
    free(i);
}

JNIEXPORT void JNICALL Java_Common_Util_setLogApp(JNIEnv *env, jclass c, jstring app)
{
    char *a = jstr_dup(env, app);
    pthread_mutex_lock(&log_lock);
    free(log_app);
    log_app = a;
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_Common_Util_setLogLevel(JNIEnv *env, jclass c, jint level)
{
    pthread_mutex_lock(&log_lock);
    log_level = level;
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_Common_Util_setLogPrint(JNIEnv *env, jclass c, jboolean print)
{
    pthread_mutex_lock(&log_lock);
    log_print = print;
    pthread_mutex_unlock(&log_lock);
}

/* lines go also to path (appended; empty path: no file) */
JNIEXPORT void JNICALL Java_Common_Util_setLogFile(JNIEnv *env, jclass c, jstring path, jint rolling)
{
    char *p = jstr_dup(env, path);
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL)
        fclose(log_file);
    free(log_path);
    log_path = p;
    log_rolling = rolling;
    log_file = p[0] != 0 ? fopen(p, "a") : NULL;
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_Common_Util_setLogCallVerbose(JNIEnv *env, jclass c, jboolean enter, jboolean leave)
{
    /* recorded only: the stand-in logs no calls */
    pthread_mutex_lock(&log_lock);
    log_call_enter = enter;
    log_call_leave = leave;
    pthread_mutex_unlock(&log_lock);
}

/* ---- TotalTool: the integer mean of the values added ---- */

typedef struct TotalTool {
    int64_t sum, count;
} TotalTool;

#define T(obj) ((TotalTool *)(intptr_t)(obj))

JNIEXPORT jlong JNICALL Java_Common_Util_totalToolSetup(JNIEnv *env, jclass c)
{
    return (jlong)(intptr_t)calloc(1, sizeof(TotalTool));
}

JNIEXPORT void JNICALL Java_Common_Util_totalToolRelease(JNIEnv *env, jclass c, jlong obj)
{
    free(T(obj));
}

JNIEXPORT void JNICALL Java_Common_Util_totalToolTotalAdd(JNIEnv *env, jclass c, jlong obj, jint value)
{
    T(obj)->sum += value;
    T(obj)->count++;
}

JNIEXPORT jint JNICALL Java_Common_Util_totalToolTotalAvg(JNIEnv *env, jclass c, jlong obj)
{
    return T(obj)->count > 0 ? (jint)(T(obj)->sum / T(obj)->count) : 0;
}
