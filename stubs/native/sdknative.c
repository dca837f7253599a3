/*
 * Stand-in for the SDK's native library (com.ads.NativeBridge, loaded under AppConfig2.sdkName), which is not in the
 * project. It holds the four encodings that the SDK's protocol and its save file need, in formats of its own that the
 * SDK server stand-in (stubs/sdkserver) reads and writes: encode gives the UTF-8 bytes of a text in hex, decode reads
 * that back (null for text that is not such hex); the save file is the line "SAVE1" followed by the data's UTF-8 bytes.
 * The build compiles it with the machine's gcc into target/native/libsdknative.so, on the tests' java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char MAGIC[] = "SAVE1\n";

/* new String(bytes, "UTF-8") */
static jstring utf8String(JNIEnv *env, const char *bytes, jsize size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) bytes);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_ads_NativeBridge_encode(JNIEnv *env, jclass cls, jobject context, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(s);
    char *hex = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) s[i]);
    hex[2 * n] = 0;
    (*env)->ReleaseStringUTFChars(env, text, s);
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_ads_NativeBridge_decode(JNIEnv *env, jclass cls, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(s);
    char *bytes = malloc(n / 2 + 1);
    int valid = n % 2 == 0;
    for (size_t i = 0; valid && i < n / 2; i++) {
        int high = hexValue(s[2 * i]), low = hexValue(s[2 * i + 1]);
        valid = high >= 0 && low >= 0;
        bytes[i] = (char) (high * 16 + low);
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    jstring result = valid ? utf8String(env, bytes, (jsize) (n / 2)) : NULL;
    free(bytes);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_ads_NativeBridge_data2File(JNIEnv *env, jclass cls, jstring data, jstring tmpPath) {
    const char *path = (*env)->GetStringUTFChars(env, tmpPath, NULL);
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    FILE *file = fopen(path, "wb");
    int written = file != NULL && fputs(MAGIC, file) >= 0 && fwrite(s, 1, strlen(s), file) == strlen(s);
    if (file != NULL && fclose(file) != 0) written = 0;
    (*env)->ReleaseStringUTFChars(env, data, s);
    (*env)->ReleaseStringUTFChars(env, tmpPath, path);
    return written ? NULL : (*env)->NewStringUTF(env, "data2File: can't write the file");
}

JNIEXPORT jobjectArray JNICALL Java_com_ads_NativeBridge_file2Data(JNIEnv *env, jclass cls, jstring tmpPath) {
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    const char *path = (*env)->GetStringUTFChars(env, tmpPath, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, tmpPath, path);
    if (file == NULL) {
        (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, "file2Data: can't read the file"));
        return result;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    char *bytes = malloc(size + 1);
    size_t read = fread(bytes, 1, size, file);
    fclose(file);
    size_t head = strlen(MAGIC);
    if (read != (size_t) size || read < head || memcmp(bytes, MAGIC, head) != 0) {
        (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, "file2Data: not a save file"));
    } else {
        (*env)->SetObjectArrayElement(env, result, 0, utf8String(env, bytes + head, (jsize) (read - head)));
    }
    free(bytes);
    return result;
}
