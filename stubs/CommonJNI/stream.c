/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): binary streams
 * (OputStream/IputStream, little-endian), version lists and the Util natives that the jobs call. */
#include "common.h"

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JavaVM *g_vm;

void throw_exception(JNIEnv *env, const char *reason)
{
    /* not ThrowNew, which reads the reason as JNI's own form of UTF-8 */
    jclass cls = (*env)->FindClass(env, "Common/Exception");
    if (cls != NULL)
        (*env)->Throw(env, (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"),
                                             jstr_new(env, reason)));
}

/* real UTF-8, not JNI's own form (which writes a character past U+FFFF as two 3-byte surrogates) */
char *jstr_dup(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    static const unsigned char lead[] = {0, 0xC0, 0xE0, 0xF0};
    unsigned char *r = malloc(3 * (size_t)n + 1), *o = r;
    for (jsize i = 0; i < n; ++i) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        int more = c < 0x80 ? 0 : c < 0x800 ? 1 : c < 0x10000 ? 2 : 3;
        *o++ = lead[more] | c >> (6 * more);
        while (more-- > 0)
            *o++ = 0x80 | (c >> (6 * more) & 0x3F);
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return (char *)r;
}

jstring jstr_new(JNIEnv *env, const char *text)
{
    if (text == NULL)
        return NULL;
    const unsigned char *p = (const unsigned char *)text;
    jchar *u = malloc(sizeof(jchar) * (strlen(text) + 1));
    jsize n = 0;
    while (*p != 0) {
        uint32_t c = *p++;
        int more = c < 0xC0 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3, bad = (c >= 0x80 && c < 0xC0) || c >= 0xF8;
        c &= more == 0 ? 0x7F : 0x7F >> (more + 1);
        for (; more > 0 && (*p & 0xC0) == 0x80; --more)
            c = c << 6 | (*p++ & 0x3F);
        if (bad || more > 0 || c > 0x10FFFF)
            c = 0xFFFD;
        if (c >= 0x10000) {
            u[n++] = 0xD800 + ((c - 0x10000) >> 10);
            c = 0xDC00 + (c & 0x3FF);
        }
        u[n++] = c;
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    return r;
}

Stream *stream_new(int type)
{
    Stream *s = calloc(1, sizeof(Stream));
    s->type = type;
    if (type == 1 || type == 2) {
        s->root = cJSON_CreateObject();
        s->stack[0] = s->root;
    }
    return s;
}

void stream_free(Stream *s)
{
    if (s == NULL)
        return;
    free(s->buf);
    cJSON_Delete(s->root);
    free(s);
}

void stream_put(Stream *s, const void *data, size_t n)
{
    if (s->len + n > s->cap) {
        s->cap = (s->len + n) * 2 + 64;
        s->buf = realloc(s->buf, s->cap);
    }
    if (n > 0)
        memcpy(s->buf + s->len, data, n);
    s->len += n;
}

static void put_le(Stream *s, uint64_t v, int n)
{
    unsigned char b[8];
    for (int i = 0; i < n; ++i)
        b[i] = (unsigned char)(v >> (8 * i));
    stream_put(s, b, n);
}

void stream_put_int(Stream *s, int32_t v)
{
    put_le(s, (uint32_t)v, 4);
}

void stream_put_str(Stream *s, const char *str, size_t n)
{
    stream_put_int(s, (int32_t)n);
    stream_put(s, str, n);
}

void stream_put_bytes(JNIEnv *env, Stream *s, jbyteArray a)
{
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    if (n > 0) {
        jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
        stream_put(s, b, n);
        (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    }
}

jbyteArray new_bytes(JNIEnv *env, const void *data, size_t n)
{
    jbyteArray r = (*env)->NewByteArray(env, (jsize)n);
    if (r != NULL && n > 0)
        (*env)->SetByteArrayRegion(env, r, 0, (jsize)n, (const jbyte *)data);
    return r;
}

int stream_get(JNIEnv *env, Stream *s, void *out, size_t n)
{
    if (s->pos + n > s->len) {
        if (env != NULL)
            throw_exception(env, "read past the end of the stream");
        return 0;
    }
    memcpy(out, s->buf + s->pos, n);
    s->pos += n;
    return 1;
}

static uint64_t get_le(JNIEnv *env, Stream *s, int n)
{
    unsigned char b[8];
    uint64_t v = 0;
    if (!stream_get(env, s, b, n))
        return 0;
    for (int i = 0; i < n; ++i)
        v |= (uint64_t)b[i] << (8 * i);
    return v;
}

char *stream_get_str(JNIEnv *env, Stream *s, int32_t *len)
{
    int32_t n = (int32_t)get_le(env, s, 4);
    if (n < 0 || s->pos + n > s->len) {
        if (env != NULL && !(*env)->ExceptionCheck(env))
            throw_exception(env, "read past the end of the stream");
        return NULL;
    }
    char *r = malloc(n + 1);
    memcpy(r, s->buf + s->pos, n);
    r[n] = 0;
    s->pos += n;
    if (len != NULL)
        *len = n;
    return r;
}

VerList *verlist_new(const short *vers, int count)
{
    VerList *v = calloc(1, sizeof(VerList));
    v->count = count;
    v->vers = malloc(sizeof(short) * (count > 0 ? count : 1));
    if (count > 0)
        memcpy(v->vers, vers, sizeof(short) * count);
    return v;
}

#define S(obj) ((Stream *)(intptr_t)(obj))

/* ---- OputStream ---- */

JNIEXPORT jlong JNICALL Java_Common_OputStream_setup1(JNIEnv *env, jclass c, jint type)
{
    return (jlong)(intptr_t)stream_new(type);
}

JNIEXPORT jlong JNICALL Java_Common_IputStream_setup1(JNIEnv *env, jclass c, jbyteArray data);

/* a binary stream that starts with data */
JNIEXPORT jlong JNICALL Java_Common_OputStream_setup2(JNIEnv *env, jclass c, jbyteArray data)
{
    return Java_Common_IputStream_setup1(env, c, data);
}

JNIEXPORT jint JNICALL Java_Common_OputStream_type(JNIEnv *env, jclass c, jlong obj)
{
    return S(obj)->type;
}

JNIEXPORT void JNICALL Java_Common_OputStream_release(JNIEnv *env, jclass c, jlong obj)
{
    stream_free(S(obj));
}

JNIEXPORT jbyteArray JNICALL Java_Common_OputStream_save(JNIEnv *env, jclass c, jlong obj)
{
    return new_bytes(env, S(obj)->buf, S(obj)->len);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeBool(JNIEnv *env, jclass c, jlong obj, jboolean v)
{
    put_le(S(obj), v ? 1 : 0, 1);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeByte(JNIEnv *env, jclass c, jlong obj, jbyte v)
{
    put_le(S(obj), (uint8_t)v, 1);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeShort(JNIEnv *env, jclass c, jlong obj, jshort v)
{
    put_le(S(obj), (uint16_t)v, 2);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeInt(JNIEnv *env, jclass c, jlong obj, jint v)
{
    put_le(S(obj), (uint32_t)v, 4);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeLong(JNIEnv *env, jclass c, jlong obj, jlong v)
{
    put_le(S(obj), (uint64_t)v, 8);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeDouble(JNIEnv *env, jclass c, jlong obj, jdouble v)
{
    uint64_t u;
    memcpy(&u, &v, 8);
    put_le(S(obj), u, 8);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeFloat(JNIEnv *env, jclass c, jlong obj, jfloat v)
{
    uint32_t u;
    memcpy(&u, &v, 4);
    put_le(S(obj), u, 4);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeString(JNIEnv *env, jclass c, jlong obj, jstring v)
{
    char *str = jstr_dup(env, v);
    stream_put_str(S(obj), str, strlen(str));
    free(str);
}

JNIEXPORT void JNICALL Java_Common_OputStream_writeStream(JNIEnv *env, jclass c, jlong obj, jbyteArray v)
{
    stream_put_int(S(obj), v == NULL ? 0 : (*env)->GetArrayLength(env, v));
    stream_put_bytes(env, S(obj), v);
}

/* ---- IputStream ---- */

JNIEXPORT jlong JNICALL Java_Common_IputStream_setup1(JNIEnv *env, jclass c, jbyteArray data)
{
    Stream *s = stream_new(0);
    stream_put_bytes(env, s, data);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jint JNICALL Java_Common_IputStream_type(JNIEnv *env, jclass c, jlong obj)
{
    return S(obj)->type;
}

/* the whole buffer, wherever reading is */
JNIEXPORT jbyteArray JNICALL Java_Common_IputStream_save(JNIEnv *env, jclass c, jlong obj)
{
    return Java_Common_OputStream_save(env, c, obj);
}

JNIEXPORT void JNICALL Java_Common_IputStream_release(JNIEnv *env, jclass c, jlong obj)
{
    stream_free(S(obj));
}

JNIEXPORT jboolean JNICALL Java_Common_IputStream_readBool(JNIEnv *env, jclass c, jlong obj)
{
    return get_le(env, S(obj), 1) != 0;
}

JNIEXPORT jbyte JNICALL Java_Common_IputStream_readByte(JNIEnv *env, jclass c, jlong obj)
{
    return (jbyte)get_le(env, S(obj), 1);
}

JNIEXPORT jshort JNICALL Java_Common_IputStream_readShort(JNIEnv *env, jclass c, jlong obj)
{
    return (jshort)get_le(env, S(obj), 2);
}

JNIEXPORT jint JNICALL Java_Common_IputStream_readInt(JNIEnv *env, jclass c, jlong obj)
{
    return (jint)get_le(env, S(obj), 4);
}

JNIEXPORT jlong JNICALL Java_Common_IputStream_readLong(JNIEnv *env, jclass c, jlong obj)
{
    return (jlong)get_le(env, S(obj), 8);
}

JNIEXPORT jdouble JNICALL Java_Common_IputStream_readDouble(JNIEnv *env, jclass c, jlong obj)
{
    uint64_t u = get_le(env, S(obj), 8);
    jdouble v;
    memcpy(&v, &u, 8);
    return v;
}

JNIEXPORT jfloat JNICALL Java_Common_IputStream_readFloat(JNIEnv *env, jclass c, jlong obj)
{
    uint32_t u = (uint32_t)get_le(env, S(obj), 4);
    jfloat v;
    memcpy(&v, &u, 4);
    return v;
}

JNIEXPORT jstring JNICALL Java_Common_IputStream_readString(JNIEnv *env, jclass c, jlong obj)
{
    char *str = stream_get_str(env, S(obj), NULL);
    if (str == NULL)
        return NULL;
    jstring r = jstr_new(env, str);
    free(str);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_Common_IputStream_readStream(JNIEnv *env, jclass c, jlong obj)
{
    int32_t n;
    char *b = stream_get_str(env, S(obj), &n);
    if (b == NULL)
        return NULL;
    jbyteArray r = new_bytes(env, b, n);
    free(b);
    return r;
}

/* ---- VerList ---- */

#define V(obj) ((VerList *)(intptr_t)(obj))

JNIEXPORT void JNICALL Java_Common_VerList_release(JNIEnv *env, jclass c, jlong obj)
{
    free(V(obj)->vers);
    free(V(obj));
}

JNIEXPORT jshort JNICALL Java_Common_VerList_ver(JNIEnv *env, jclass c, jlong obj, jboolean skip)
{
    VerList *v = V(obj);
    short r = v->pos < v->count ? v->vers[v->pos] : 0;
    if (skip && v->pos < v->count)
        v->pos++;
    return r;
}

JNIEXPORT void JNICALL Java_Common_VerList_skipsub(JNIEnv *env, jclass c, jlong obj)
{
}

JNIEXPORT jint JNICALL Java_Common_VerList_getpos(JNIEnv *env, jclass c, jlong obj)
{
    return V(obj)->pos;
}

JNIEXPORT void JNICALL Java_Common_VerList_setpos(JNIEnv *env, jclass c, jlong obj, jint pos)
{
    V(obj)->pos = pos;
}

/* ---- Util ---- */

JNIEXPORT jint JNICALL Java_Common_Util_getPid(JNIEnv *env, jclass c)
{
    return getpid();
}

JNIEXPORT jstring JNICALL Java_Common_Util_randString(JNIEnv *env, jclass c)
{
    static const char chars[] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    unsigned char b[16];
    char out[17];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(b, 1, sizeof(b), f) != sizeof(b)) {
        for (size_t i = 0; i < sizeof(b); ++i)
            b[i] = (unsigned char)rand();
    }
    if (f != NULL)
        fclose(f);
    for (int i = 0; i < 16; ++i)
        out[i] = chars[b[i] % (sizeof(chars) - 1)];
    out[16] = 0;
    return jstr_new(env, out);
}

JNIEXPORT void JNICALL Java_Common_Util_addLogShieldCall(JNIEnv *env, jclass c, jstring call, jint level)
{
    /* the stand-in logs no calls: nothing to shield */
}

JNIEXPORT jstring JNICALL Java_Common_Util_fileReadString(JNIEnv *env, jclass c, jstring path, jint limit)
{
    char *p = jstr_dup(env, path);
    FILE *f = fopen(p, "rb");
    free(p);
    if (f == NULL)
        return NULL;
    Stream *s = stream_new(0);
    char b[4096];
    size_t n;
    while ((n = fread(b, 1, sizeof(b), f)) > 0 && (limit <= 0 || s->len < (size_t)limit))
        stream_put(s, b, n);
    fclose(f);
    if (limit > 0 && s->len > (size_t)limit)
        s->len = limit;
    stream_put(s, "", 1);
    jstring r = jstr_new(env, (const char *)s->buf);
    stream_free(s);
    return r;
}
