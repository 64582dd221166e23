/* Plain stand-in for the BaZiCore native calendar core of com.pelderix.util.Native: keeps the
 * database path and answers each call with its own arguments; not the vendor's code. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

static char db_path[1024];

JNIEXPORT void JNICALL Java_com_pelderix_util_Native_init(JNIEnv *env, jobject self, jstring path)
{
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    snprintf(db_path, sizeof db_path, "%s", s ? s : "");
    if (s) {
        (*env)->ReleaseStringUTFChars(env, path, s);
    }
}

/* Appends s to out as a JSON string; out has room for 6 bytes per input byte plus 3. */
static char *put_json(char *out, const char *s)
{
    *out++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            *out++ = '\\';
            *out++ = c;
        } else if (c == '\n') {
            out += sprintf(out, "\\n");
        } else if (c == '\r') {
            out += sprintf(out, "\\r");
        } else if (c == '\t') {
            out += sprintf(out, "\\t");
        } else if (c < 0x20) {
            out += sprintf(out, "\\u%04x", c);
        } else {
            *out++ = c;
        }
    }
    *out++ = '"';
    *out = 0;
    return out;
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_pelderix_util_Native_callModule(JNIEnv *env, jobject self,
        jstring module, jstring method, jstring args, jobject handler)
{
    if (!handler) {
        return;
    }
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "handler",
            "(ILjava/lang/String;Ljava/lang/String;)V");
    if (!mid) {
        return;
    }
    const char *mo = chars(env, module), *me = chars(env, method), *ar = chars(env, args);
    int code = -1;
    char *data = NULL;
    if (*me) {
        data = malloc(6 * (strlen(mo) + strlen(me) + strlen(ar)) + 64);
    }
    if (data) {
        char *p = data + sprintf(data, "{\"module\":");
        p = put_json(p, mo);
        p += sprintf(p, ",\"method\":");
        p = put_json(p, me);
        p += sprintf(p, ",\"args\":");
        p = put_json(p, ar);
        strcpy(p, "}");
        code = 0;
    }
    jstring jdata = (*env)->NewStringUTF(env, data ? data : "");
    jstring jerror = (*env)->NewStringUTF(env, code == 0 ? "" : *me ? "out of memory" : "empty method");
    free(data);
    release(env, module, mo);
    release(env, method, me);
    release(env, args, ar);
    (*env)->CallVoidMethod(env, handler, mid, (jint) code, jdata, jerror);
    (*env)->DeleteLocalRef(env, jdata);
    (*env)->DeleteLocalRef(env, jerror);
}
