/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): the parts that the
 * SDK's jobs call, shared by the stand-in's files. Every jlong handle is a pointer to a struct. */
#ifndef COMMONJNI_STUB_H
#define COMMONJNI_STUB_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <cjson/cJSON.h>

#define STREAM_DEPTH 64

/* OputStream / IputStream: a binary buffer (StreamData) or a text document (StreamXml, StreamJson) */
typedef struct Stream {
    int type;
    unsigned char *buf;
    size_t len, cap, pos;
    cJSON *root;                   /* text: the whole document */
    cJSON *stack[STREAM_DEPTH];    /* text: the objects entered, stack[depth] is the current one */
    int depth;
} Stream;

/* VerList: a flat list of versions */
typedef struct VerList {
    short *vers;
    int count, pos;
} VerList;

extern JavaVM *g_vm;

/* throws Common.Exception(reason) into Java */
void throw_exception(JNIEnv *env, const char *reason);
/* a malloc'd UTF-8 copy of a Java string ("" for null) */
char *jstr_dup(JNIEnv *env, jstring s);
/* a Java string of UTF-8 text (NULL for NULL; a malformed sequence reads as U+FFFD) */
jstring jstr_new(JNIEnv *env, const char *text);

Stream *stream_new(int type);
void stream_free(Stream *s);
void stream_put(Stream *s, const void *data, size_t n);
void stream_put_int(Stream *s, int32_t v);
void stream_put_str(Stream *s, const char *str, size_t n);
/* appends the bytes of a Java byte array (null: none) */
void stream_put_bytes(JNIEnv *env, Stream *s, jbyteArray a);
/* a Java byte array of n bytes */
jbyteArray new_bytes(JNIEnv *env, const void *data, size_t n);
/* reads n bytes; 0 past the end (and throws when env is given) */
int stream_get(JNIEnv *env, Stream *s, void *out, size_t n);
/* reads an int length then the bytes into a malloc'd, 0-terminated copy; NULL past the end */
char *stream_get_str(JNIEnv *env, Stream *s, int32_t *len);

VerList *verlist_new(const short *vers, int count);

/* a malloc'd base64 text of n bytes */
char *b64_encode(const unsigned char *in, size_t n);
/* decodes base64 text into a malloc'd buffer; NULL when the text is not base64 */
unsigned char *b64_decode(const char *in, size_t *n);

/* one log line (time, level, app, key, info) to standard output and the log file, as set */
void log_line(int level, const char *key, const char *info);

/* process-wide traffic counters, for the application's statistics */
void traffic_add(int sent, size_t bytes);

#endif
