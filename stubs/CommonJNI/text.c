/* Stand-in for the maker's CommonJNI native runtime (it cannot be had): JSON and XML text streams
 * (OputStream/IputStream of type StreamJson, StreamXml) over one cJSON tree; byte streams are base64
 * strings. XML through libxml2. */
#include "common.h"

#include <errno.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/parser.h>
#include <libxml/tree.h>

#define S(obj) ((Stream *)(intptr_t)(obj))

static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

char *b64_encode(const unsigned char *in, size_t n)
{
    char *out = malloc((n + 2) / 3 * 4 + 1), *o = out;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t)in[i] << 16 | (i + 1 < n ? in[i + 1] : 0) << 8 | (i + 2 < n ? in[i + 2] : 0);
        *o++ = b64[v >> 18 & 63];
        *o++ = b64[v >> 12 & 63];
        *o++ = i + 1 < n ? b64[v >> 6 & 63] : '=';
        *o++ = i + 2 < n ? b64[v & 63] : '=';
    }
    *o = 0;
    return out;
}

static int b64_value(char c)
{
    const char *p = c != 0 ? strchr(b64, c) : NULL;
    return p != NULL ? (int)(p - b64) : -1;
}

unsigned char *b64_decode(const char *in, size_t *n)
{
    size_t len = strlen(in);
    if (len % 4 != 0)
        return NULL;
    unsigned char *out = malloc(len / 4 * 3 + 1);
    *n = 0;
    for (size_t i = 0; i < len; i += 4) {
        int pad = in[i + 3] == '=' ? (in[i + 2] == '=' ? 2 : 1) : 0;
        uint32_t v = 0;
        for (int k = 0; k < 4; ++k) {
            int d = k >= 4 - pad ? 0 : b64_value(in[i + k]);
            if (d < 0 || (pad > 0 && i + 4 < len)) {
                free(out);
                return NULL;
            }
            v = v << 6 | (uint32_t)d;
        }
        out[(*n)++] = (unsigned char)(v >> 16);
        if (pad < 2)
            out[(*n)++] = (unsigned char)(v >> 8);
        if (pad < 1)
            out[(*n)++] = (unsigned char)v;
    }
    return out;
}

/* ---- OputStream ---- */

/* a number printed exactly (cJSON prints 15 digits when they come near enough), as a float with the
   fewest digits that read back as it; null for NaN/inf */
static cJSON *double_item(double v, int is_float)
{
    char buf[32], *comma;
    if (!isfinite(v))
        return cJSON_CreateNull();
    for (int p = is_float ? 6 : 15; p <= 17; ++p) {
        snprintf(buf, sizeof(buf), "%.*g", p, v);
        if (is_float ? (float)strtod(buf, NULL) == (float)v : strtod(buf, NULL) == v)
            break;
    }
    if ((comma = strchr(buf, ',')) != NULL)
        *comma = '.';
    return cJSON_CreateRaw(buf);
}

/* sets member name of the current object to item, or appends item when the member is an array */
static void put_item(JNIEnv *env, Stream *s, jstring name, cJSON *item)
{
    char *n = jstr_dup(env, name);
    cJSON *cur = s->stack[s->depth], *old = cJSON_GetObjectItemCaseSensitive(cur, n);
    if (cJSON_IsArray(old))
        cJSON_AddItemToArray(old, item);
    else if (old != NULL)
        cJSON_ReplaceItemInObjectCaseSensitive(cur, n, item);
    else
        cJSON_AddItemToObject(cur, n, item);
    free(n);
}

static void xml_init(void)
{
    static pthread_once_t once = PTHREAD_ONCE_INIT;
    pthread_once(&once, xmlInitParser);
}

static void xml_put(xmlNodePtr node, cJSON *o);

/* member name with value v as a child element of parent: named so when name is an XML name, else an
   element "item" with attribute name; a value is the element's text, an object its children */
static void xml_member(xmlNodePtr parent, const char *name, cJSON *v)
{
    int plain = xmlValidateNCName((const xmlChar *)name, 0) == 0;
    char *printed = cJSON_IsString(v) || cJSON_IsObject(v) ? NULL : cJSON_PrintUnformatted(v);
    const char *text = cJSON_IsString(v) ? v->valuestring : printed;
    xmlNodePtr n = xmlNewTextChild(parent, NULL, BAD_CAST(plain ? name : "item"), BAD_CAST text);
    cJSON_free(printed);
    if (!plain)
        xmlNewProp(n, BAD_CAST "name", BAD_CAST name);
    if (cJSON_IsObject(v))
        xml_put(n, v);
}

/* the members of object o as children of node; an array repeats its element */
static void xml_put(xmlNodePtr node, cJSON *o)
{
    cJSON *m, *e;
    cJSON_ArrayForEach(m, o) {
        if (!cJSON_IsArray(m))
            xml_member(node, m->string, m);
        else
            cJSON_ArrayForEach(e, m) xml_member(node, m->string, e);
    }
}

/* the document as XML: a root element holds its members */
static char *xml_save(cJSON *root)
{
    xmlChar *buf = NULL;
    int len = 0;
    xml_init();
    xmlDocPtr doc = xmlNewDoc(BAD_CAST "1.0");
    xmlNodePtr top = xmlNewDocNode(doc, NULL, BAD_CAST "root", NULL);
    xmlDocSetRootElement(doc, top);
    xml_put(top, root);
    xmlDocDumpFormatMemoryEnc(doc, &buf, &len, "UTF-8", 1);
    char *r = strdup(buf != NULL ? (const char *)buf : "");
    xmlFree(buf);
    xmlFreeDoc(doc);
    return r;
}

JNIEXPORT jstring JNICALL Java_Common_OputStream_saveText(JNIEnv *env, jclass c, jlong obj)
{
    if (S(obj)->type == 1) {
        char *xml = xml_save(S(obj)->root);
        jstring r = jstr_new(env, xml);
        free(xml);
        return r;
    }
    char *text = cJSON_PrintUnformatted(S(obj)->root);
    jstring r = jstr_new(env, text != NULL ? text : "");
    cJSON_free(text);
    return r;
}

JNIEXPORT void JNICALL Java_Common_OputStream_textArray(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    char *n = jstr_dup(env, name);
    cJSON *cur = S(obj)->stack[S(obj)->depth];
    if (cJSON_GetObjectItemCaseSensitive(cur, n) != NULL)
        cJSON_ReplaceItemInObjectCaseSensitive(cur, n, cJSON_CreateArray());
    else
        cJSON_AddItemToObject(cur, n, cJSON_CreateArray());
    free(n);
}

JNIEXPORT void JNICALL Java_Common_OputStream_textStart(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    Stream *s = S(obj);
    if (s->depth + 1 >= STREAM_DEPTH) {
        throw_exception(env, "text stream nested too deep");
        return;
    }
    cJSON *o = cJSON_CreateObject();
    put_item(env, s, name, o);
    s->stack[++s->depth] = o;
}

JNIEXPORT void JNICALL Java_Common_OputStream_textEnd(JNIEnv *env, jclass c, jlong obj)
{
    if (S(obj)->depth > 0)
        S(obj)->depth--;
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteBool(JNIEnv *env, jclass c, jlong obj, jstring name, jboolean v)
{
    put_item(env, S(obj), name, cJSON_CreateBool(v));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteByte(JNIEnv *env, jclass c, jlong obj, jstring name, jbyte v)
{
    put_item(env, S(obj), name, cJSON_CreateNumber(v));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteShort(JNIEnv *env, jclass c, jlong obj, jstring name, jshort v)
{
    put_item(env, S(obj), name, cJSON_CreateNumber(v));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteInt(JNIEnv *env, jclass c, jlong obj, jstring name, jint v)
{
    put_item(env, S(obj), name, cJSON_CreateNumber(v));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteLong(JNIEnv *env, jclass c, jlong obj, jstring name, jlong v)
{
    char buf[24];
    snprintf(buf, sizeof(buf), "%lld", (long long)v);
    put_item(env, S(obj), name, cJSON_CreateRaw(buf));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteFloat(JNIEnv *env, jclass c, jlong obj, jstring name, jfloat v)
{
    put_item(env, S(obj), name, double_item(v, 1));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteDouble(JNIEnv *env, jclass c, jlong obj, jstring name, jdouble v)
{
    put_item(env, S(obj), name, double_item(v, 0));
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteString(JNIEnv *env, jclass c, jlong obj, jstring name, jstring v)
{
    char *str = jstr_dup(env, v);
    put_item(env, S(obj), name, cJSON_CreateString(str));
    free(str);
}

JNIEXPORT void JNICALL Java_Common_OputStream_textWriteStream(JNIEnv *env, jclass c, jlong obj, jstring name, jbyteArray v)
{
    jsize n = v == NULL ? 0 : (*env)->GetArrayLength(env, v);
    jbyte *b = n > 0 ? (*env)->GetByteArrayElements(env, v, NULL) : NULL;
    char *str = b64_encode((const unsigned char *)b, n);
    if (b != NULL)
        (*env)->ReleaseByteArrayElements(env, v, b, JNI_ABORT);
    put_item(env, S(obj), name, cJSON_CreateString(str));
    free(str);
}

/* text data: as a text stream */
JNIEXPORT void JNICALL Java_Common_OputStream_textWriteData(JNIEnv *env, jclass c, jlong obj, jstring name, jbyteArray v)
{
    Java_Common_OputStream_textWriteStream(env, c, obj, name, v);
}

/* ---- IputStream ---- */

/* the members of an XML element as an object: a child element with child elements is an object, any
   other a string of its text; its name is its name attribute, else its own; repeated names make an array */
static cJSON *xml_get(xmlNodePtr node)
{
    cJSON *o = cJSON_CreateObject();
    for (xmlNodePtr n = node->children; n != NULL; n = n->next) {
        if (n->type != XML_ELEMENT_NODE)
            continue;
        xmlChar *attr = xmlGetProp(n, BAD_CAST "name");
        const char *name = attr != NULL ? (const char *)attr : (const char *)n->name;
        cJSON *v, *old = cJSON_GetObjectItemCaseSensitive(o, name);
        if (xmlFirstElementChild(n) != NULL) {
            v = xml_get(n);
        } else {
            xmlChar *t = xmlNodeGetContent(n);
            v = cJSON_CreateString(t != NULL ? (const char *)t : "");
            xmlFree(t);
        }
        if (cJSON_IsArray(old)) {
            cJSON_AddItemToArray(old, v);
        } else if (old != NULL) {
            cJSON *a = cJSON_CreateArray();
            cJSON_DetachItemViaPointer(o, old);
            cJSON_AddItemToArray(a, old);
            cJSON_AddItemToArray(a, v);
            cJSON_AddItemToObject(o, name, a);
        } else {
            cJSON_AddItemToObject(o, name, v);
        }
        xmlFree(attr);
    }
    return o;
}

static cJSON *xml_parse(const char *text)
{
    xml_init();
    xmlDocPtr doc = xmlReadMemory(text, (int)strlen(text), NULL, "UTF-8",
                                  XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    xmlNodePtr top = xmlDocGetRootElement(doc);
    cJSON *r = top != NULL ? xml_get(top) : NULL;
    xmlFreeDoc(doc);
    return r;
}

/* the next number token of JSON text p (outside strings) */
static const char *next_number(const char *p)
{
    for (; *p != 0; ++p) {
        if (*p == '-' || (*p >= '0' && *p <= '9'))
            return p;
        if (*p == '"') {
            for (++p; *p != 0 && *p != '"'; ++p)
                if (*p == '\\' && p[1] != 0)
                    ++p;
            if (*p == 0)
                break;
        }
    }
    return p;
}

/* keeps each number's token of the text it was parsed from as its valuestring (cJSON keeps only a
   double), so that a long reads back exactly; items and tokens come in the same order */
static const char *keep_numbers(cJSON *item, const char *p)
{
    for (; item != NULL; item = item->next) {
        if (cJSON_IsNumber(item)) {
            p = next_number(p);
            size_t n = strspn(p, "+-0123456789.eE");
            item->valuestring = strndup(p, n);
            p += n;
        } else if (item->child != NULL) {
            p = keep_numbers(item->child, p);
        }
    }
    return p;
}

JNIEXPORT jlong JNICALL Java_Common_IputStream_setup2(JNIEnv *env, jclass c, jint type, jstring text)
{
    if (type != 1 && type != 2) {
        throw_exception(env, "not a text stream type (StreamXml or StreamJson)");
        return 0;
    }
    char *t = jstr_dup(env, text);
    cJSON *root = type == 1 ? xml_parse(t) : cJSON_Parse(t);
    if (type == 2 && cJSON_IsObject(root))
        keep_numbers(root, t);
    free(t);
    if (!cJSON_IsObject(root)) {
        cJSON_Delete(root);
        throw_exception(env, type == 1 ? "malformed XML text" : "malformed JSON text");
        return 0;
    }
    Stream *s = stream_new(0);
    s->type = type;
    s->root = s->stack[0] = root;
    return (jlong)(intptr_t)s;
}

/* member name of the current object, element idx of it when it is an array; NULL when absent */
static cJSON *get_item(JNIEnv *env, Stream *s, jstring name, jint idx)
{
    char *n = jstr_dup(env, name);
    cJSON *item = cJSON_GetObjectItemCaseSensitive(s->stack[s->depth], n);
    free(n);
    if (cJSON_IsArray(item))
        return idx >= 0 ? cJSON_GetArrayItem(item, idx) : NULL;
    return idx == 0 ? item : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_Common_IputStream_textList(JNIEnv *env, jclass c, jlong obj)
{
    cJSON *cur = S(obj)->stack[S(obj)->depth], *m;
    jobjectArray r = (*env)->NewObjectArray(env, cJSON_GetArraySize(cur), (*env)->FindClass(env, "java/lang/String"), NULL);
    jsize i = 0;
    cJSON_ArrayForEach(m, cur) {
        jstring k = jstr_new(env, m->string != NULL ? m->string : "");
        (*env)->SetObjectArrayElement(env, r, i++, k);
        (*env)->DeleteLocalRef(env, k);
    }
    return r;
}

JNIEXPORT jboolean JNICALL Java_Common_IputStream_textStart(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    Stream *s = S(obj);
    cJSON *item = get_item(env, s, name, idx);
    /* an empty XML element is an empty string or an empty object */
    int empty = s->type == 1 && cJSON_IsString(item) && item->valuestring[0] == 0;
    if (!(cJSON_IsObject(item) || empty) || s->depth + 1 >= STREAM_DEPTH)
        return JNI_FALSE;
    s->stack[++s->depth] = item;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_Common_IputStream_textEnd(JNIEnv *env, jclass c, jlong obj)
{
    if (S(obj)->depth > 0)
        S(obj)->depth--;
}

JNIEXPORT jint JNICALL Java_Common_IputStream_textCount(JNIEnv *env, jclass c, jlong obj, jstring name)
{
    char *n = jstr_dup(env, name);
    cJSON *item = cJSON_GetObjectItemCaseSensitive(S(obj)->stack[S(obj)->depth], n);
    free(n);
    return item == NULL ? 0 : cJSON_IsArray(item) ? cJSON_GetArraySize(item) : 1;
}

/* reads a number in [lo, hi] into *v (in an XML stream: parsed from the element's text) and its text
   into *text when kept; throws and returns 0 when absent, not a number or out of range */
static int get_number(JNIEnv *env, jlong obj, jstring name, jint idx, double lo, double hi, double *v, const char **text)
{
    cJSON *item = get_item(env, S(obj), name, idx);
    char *end;
    int ok = cJSON_IsNumber(item);
    if (ok) {
        *v = item->valuedouble;
    } else if (S(obj)->type == 1 && cJSON_IsString(item)) {
        *v = strtod(item->valuestring, &end);
        ok = end != item->valuestring && *end == 0;
    }
    if (!ok || !(*v >= lo && *v <= hi)) {
        throw_exception(env, item == NULL ? "no such member" : "member is not a number in range");
        return 0;
    }
    if (text != NULL)
        *text = item->valuestring;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_Common_IputStream_textReadBool(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    cJSON *item = get_item(env, S(obj), name, idx);
    const char *t = S(obj)->type == 1 && cJSON_IsString(item) ? item->valuestring : NULL;
    if (t != NULL && (strcmp(t, "true") == 0 || strcmp(t, "false") == 0))
        return t[0] == 't' ? JNI_TRUE : JNI_FALSE;
    if (!cJSON_IsBool(item)) {
        throw_exception(env, item == NULL ? "no such member" : "member is not a bool");
        return JNI_FALSE;
    }
    return cJSON_IsTrue(item) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyte JNICALL Java_Common_IputStream_textReadByte(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    get_number(env, obj, name, idx, -128.0, 127.0, &v, NULL);
    return (jbyte)v;
}

JNIEXPORT jshort JNICALL Java_Common_IputStream_textReadShort(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    get_number(env, obj, name, idx, -32768.0, 32767.0, &v, NULL);
    return (jshort)v;
}

JNIEXPORT jint JNICALL Java_Common_IputStream_textReadInt(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    get_number(env, obj, name, idx, -2147483648.0, 2147483647.0, &v, NULL);
    return (jint)v;
}

JNIEXPORT jlong JNICALL Java_Common_IputStream_textReadLong(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    const char *text = NULL;
    char *end;
    if (!get_number(env, obj, name, idx, -9223372036854775808.0, 9223372036854775808.0, &v, &text))
        return 0;
    /* exactly from the text when it is an integer in range, else from the double (2^63 saturates) */
    if (text != NULL) {
        errno = 0;
        long long l = strtoll(text, &end, 10);
        if (end != text && *end == 0 && errno == 0)
            return l;
    }
    return v >= 9223372036854775808.0 ? INT64_MAX : (jlong)v;
}

JNIEXPORT jfloat JNICALL Java_Common_IputStream_textReadFloat(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    if (get_number(env, obj, name, idx, -DBL_MAX, DBL_MAX, &v, NULL) && !isfinite((float)v))
        throw_exception(env, "member is not a number in range");
    return (jfloat)v;
}

JNIEXPORT jdouble JNICALL Java_Common_IputStream_textReadDouble(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    double v = 0;
    get_number(env, obj, name, idx, -DBL_MAX, DBL_MAX, &v, NULL);
    return v;
}

JNIEXPORT jstring JNICALL Java_Common_IputStream_textReadString(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    cJSON *item = get_item(env, S(obj), name, idx);
    if (!cJSON_IsString(item)) {
        throw_exception(env, item == NULL ? "no such member" : "member is not a string");
        return NULL;
    }
    return jstr_new(env, item->valuestring);
}

JNIEXPORT jbyteArray JNICALL Java_Common_IputStream_textReadStream(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    cJSON *item = get_item(env, S(obj), name, idx);
    size_t n = 0;
    unsigned char *b = cJSON_IsString(item) ? b64_decode(item->valuestring, &n) : NULL;
    if (b == NULL) {
        throw_exception(env, item == NULL ? "no such member" : "member is not a base64 string");
        return NULL;
    }
    jbyteArray r = new_bytes(env, b, n);
    free(b);
    return r;
}

/* text data: as a text stream */
JNIEXPORT jbyteArray JNICALL Java_Common_IputStream_textReadData(JNIEnv *env, jclass c, jlong obj, jstring name, jint idx)
{
    return Java_Common_IputStream_textReadStream(env, c, obj, name, idx);
}
