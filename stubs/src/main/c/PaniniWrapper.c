/*
 * Stand-in for the Panini Vision check scanner's JNI wrapper (PaniniWrapper, over the vendor's
 * VisionAPI): the native methods of com.milerel.webutils.services.hardware.checkreader.panini
 * .PaniniWrapper. init() runs the device on the calling Java thread: it reports ready() and then
 * waits for scan requests until close(). nativeScan() hands it one request with the text to print;
 * the device feeds one check (the Java stand-in standin.CheckDocument, found on the class path),
 * calls setMICR() with its E13B code line and setImages() with its JPEG front and back, the text
 * printed on the back. stopWaiting() drops a request whose answer is no longer awaited.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CLOSE_WAIT_SECONDS 5

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int running;       /* the device loop of init() is up */
static int quit;          /* close() asked the loop to end */
static int requested;     /* a scan waits for the loop */
static int cancelled;     /* stopWaiting() since the last request */
static char *printText;   /* text to print on the requested check, UTF-8 */

static void logInfo(JNIEnv *env, jclass wrapper, const char *message) {
    jmethodID log = (*env)->GetStaticMethodID(env, wrapper, "logInfoFromJNI", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, wrapper, log, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Clears and logs a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env, jclass wrapper, const char *step) {
    char message[128];
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    snprintf(message, sizeof message, "PaniniWrapper stand-in: %s failed", step);
    logInfo(env, wrapper, message);
    return 1;
}

/* Feeds one check and reports it through setMICR and setImages, unless stopWaiting came first. */
static void scanCheck(JNIEnv *env, jclass wrapper, jclass document, const char *text) {
    jmethodID feed = (*env)->GetStaticMethodID(env, document, "feed", "()Lstandin/CheckDocument;");
    jmethodID e13b = (*env)->GetMethodID(env, document, "e13b", "()Ljava/lang/String;");
    jmethodID front = (*env)->GetMethodID(env, document, "front", "(Ljava/lang/String;Z)Ljava/awt/image/BufferedImage;");
    jmethodID back = (*env)->GetMethodID(env, document, "back", "(Ljava/lang/String;Z)Ljava/awt/image/BufferedImage;");
    jmethodID encode = (*env)->GetStaticMethodID(env, document, "encode", "(Ljava/awt/image/BufferedImage;Ljava/lang/String;)[B");
    jmethodID setMICR = (*env)->GetStaticMethodID(env, wrapper, "setMICR", "(Ljava/lang/String;)V");
    jmethodID setImages = (*env)->GetStaticMethodID(env, wrapper, "setImages", "([B[B)V");
    if (failed(env, wrapper, "finding the check and callback methods")) {
        return;
    }
    if ((*env)->PushLocalFrame(env, 16) < 0) {
        failed(env, wrapper, "reserving local references");
        return;
    }
    jobject check = (*env)->CallStaticObjectMethod(env, document, feed);
    jstring codeLine = check ? (*env)->CallObjectMethod(env, check, e13b) : NULL;
    jstring endorsement = (*env)->NewStringUTF(env, text);
    jstring format = (*env)->NewStringUTF(env, "jpeg");
    jobject frontImage = codeLine ? (*env)->CallObjectMethod(env, check, front, codeLine, JNI_TRUE) : NULL;
    jobject backImage = frontImage ? (*env)->CallObjectMethod(env, check, back, endorsement, JNI_TRUE) : NULL;
    jobject frontJpeg = backImage ? (*env)->CallStaticObjectMethod(env, document, encode, frontImage, format) : NULL;
    jobject backJpeg = frontJpeg ? (*env)->CallStaticObjectMethod(env, document, encode, backImage, format) : NULL;
    if (!failed(env, wrapper, "scanning the check") && backJpeg != NULL) {
        pthread_mutex_lock(&mutex);
        int stop = cancelled;
        pthread_mutex_unlock(&mutex);
        if (stop) {
            logInfo(env, wrapper, "PaniniWrapper stand-in: scan no longer awaited, check dropped");
        } else {
            (*env)->CallStaticVoidMethod(env, wrapper, setMICR, codeLine);
            if (!failed(env, wrapper, "setMICR")) {
                (*env)->CallStaticVoidMethod(env, wrapper, setImages, frontJpeg, backJpeg);
                failed(env, wrapper, "setImages");
            }
        }
    }
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_com_milerel_webutils_services_hardware_checkreader_panini_PaniniWrapper_init(JNIEnv *env, jobject self) {
    jclass wrapper = (*env)->GetObjectClass(env, self);
    pthread_mutex_lock(&mutex);
    if (running) {
        pthread_mutex_unlock(&mutex);
        logInfo(env, wrapper, "PaniniWrapper stand-in: device already open");
        return;
    }
    running = 1;
    quit = 0;
    requested = 0;
    pthread_mutex_unlock(&mutex);

    jclass document = (*env)->FindClass(env, "standin/CheckDocument");
    jmethodID ready = (*env)->GetStaticMethodID(env, wrapper, "ready", "()V");
    if (!failed(env, wrapper, "opening the device")) {
        logInfo(env, wrapper, "PaniniWrapper stand-in: device open");
        (*env)->CallStaticVoidMethod(env, wrapper, ready);
        failed(env, wrapper, "ready");
        for (;;) {
            pthread_mutex_lock(&mutex);
            while (!quit && !requested) {
                pthread_cond_wait(&changed, &mutex);
            }
            if (quit) {
                pthread_mutex_unlock(&mutex);
                break;
            }
            requested = 0;
            char *text = printText;
            printText = NULL;
            pthread_mutex_unlock(&mutex);

            scanCheck(env, wrapper, document, text ? text : "");
            free(text);
        }
    }

    pthread_mutex_lock(&mutex);
    running = 0;
    requested = 0;
    free(printText);
    printText = NULL;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&mutex);
    logInfo(env, wrapper, "PaniniWrapper stand-in: device closed");
}

JNIEXPORT jboolean JNICALL Java_com_milerel_webutils_services_hardware_checkreader_panini_PaniniWrapper_nativeScan(JNIEnv *env, jobject self, jstring text) {
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char *copy = strdup(chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    pthread_mutex_lock(&mutex);
    jboolean accepted = running && !quit && !requested && copy != NULL;
    if (accepted) {
        printText = copy;
        copy = NULL;
        requested = 1;
        cancelled = 0;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&mutex);
    free(copy);
    return accepted;
}

JNIEXPORT void JNICALL Java_com_milerel_webutils_services_hardware_checkreader_panini_PaniniWrapper_stopWaiting(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mutex);
    requested = 0;
    cancelled = 1;
    free(printText);
    printText = NULL;
    pthread_mutex_unlock(&mutex);
}

/* Ends the device loop and waits, at most CLOSE_WAIT_SECONDS, until init() has returned. */
JNIEXPORT jboolean JNICALL Java_com_milerel_webutils_services_hardware_checkreader_panini_PaniniWrapper_close(JNIEnv *env, jobject self) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += CLOSE_WAIT_SECONDS;
    pthread_mutex_lock(&mutex);
    if (!running) {
        pthread_mutex_unlock(&mutex);
        return JNI_FALSE;
    }
    quit = 1;
    pthread_cond_broadcast(&changed);
    while (running && pthread_cond_timedwait(&changed, &mutex, &until) == 0) {
    }
    jboolean closed = !running;
    pthread_mutex_unlock(&mutex);
    return closed;
}
