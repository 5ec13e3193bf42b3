/* Native colour management for ColorManagement, built on Little CMS 2. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <lcms2.h>

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static cmsHPROFILE named(const char *name) {
    if (strcmp(name, "srgb") == 0) return cmsCreate_sRGBProfile();
    if (strcmp(name, "display-p3") == 0) {
        /* D65 white, Display P3 primaries and the sRGB tone curve. */
        cmsCIExyY white = {0.3127, 0.3290, 1.0};
        cmsCIExyYTRIPLE primaries = {{0.680, 0.320, 1.0}, {0.265, 0.690, 1.0}, {0.150, 0.060, 1.0}};
        cmsFloat64Number srgb[5] = {2.4, 1.0 / 1.055, 0.055 / 1.055, 1.0 / 12.92, 0.04045};
        cmsToneCurve *curve = cmsBuildParametricToneCurve(NULL, 4, srgb);
        cmsToneCurve *curves[3] = {curve, curve, curve};
        cmsHPROFILE profile = curve == NULL ? NULL : cmsCreateRGBProfile(&white, &primaries, curves);
        if (curve != NULL) cmsFreeToneCurve(curve);
        return profile;
    }
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_app_calnorio_pixluls_ColorManagement_profile(JNIEnv *env, jclass type, jstring name) {
    if (name == NULL) { fail(env, "Unknown color profile."); return NULL; }
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    if (text == NULL) return NULL;
    cmsHPROFILE profile = named(text);
    if (profile == NULL) {
        char message[160];
        snprintf(message, sizeof message, "Unknown color profile: %.100s", text);
        (*env)->ReleaseStringUTFChars(env, name, text);
        fail(env, message);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, name, text);
    cmsUInt32Number size = 0;
    jbyteArray result = NULL;
    if (cmsSaveProfileToMem(profile, NULL, &size) && size > 0) {
        result = (*env)->NewByteArray(env, (jsize) size);
        if (result != NULL) {
            jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
            int saved = bytes != NULL && cmsSaveProfileToMem(profile, bytes, &size);
            if (bytes != NULL) (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
            if (!saved) { result = NULL; fail(env, "The color profile could not be written."); }
        }
    } else fail(env, "The color profile could not be written.");
    cmsCloseProfile(profile);
    return result;
}

static cmsHPROFILE opened(JNIEnv *env, jbyteArray data) {
    if (data == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return NULL;
    cmsHPROFILE profile = cmsOpenProfileFromMem(bytes, (cmsUInt32Number) length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return profile;
}

/* Pixels are packed RGBA, 8 bits a channel; alpha is copied unchanged. */
JNIEXPORT jbyteArray JNICALL Java_app_calnorio_pixluls_ColorManagement_convert(JNIEnv *env, jclass type,
        jbyteArray pixels, jbyteArray source, jbyteArray destination, jint intent) {
    jsize length = pixels == NULL ? -1 : (*env)->GetArrayLength(env, pixels);
    if (length < 0 || length % 4 != 0) { fail(env, "Pixel data must be RGBA."); return NULL; }
    if (intent < 0 || intent > 3) { fail(env, "Unknown rendering intent."); return NULL; }
    cmsHPROFILE from = opened(env, source), to = opened(env, destination);
    cmsHTRANSFORM transform = from == NULL || to == NULL ? NULL
            : cmsCreateTransform(from, TYPE_RGBA_8, to, TYPE_RGBA_8, (cmsUInt32Number) intent, cmsFLAGS_COPY_ALPHA);
    if (from != NULL) cmsCloseProfile(from);
    if (to != NULL) cmsCloseProfile(to);
    if (transform == NULL) { fail(env, "The color profiles could not be read."); return NULL; }
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *input = result == NULL ? NULL : (*env)->GetByteArrayElements(env, pixels, NULL);
    jbyte *output = input == NULL ? NULL : (*env)->GetByteArrayElements(env, result, NULL);
    if (output != NULL) cmsDoTransform(transform, input, output, (cmsUInt32Number) (length / 4));
    if (output != NULL) (*env)->ReleaseByteArrayElements(env, result, output, 0);
    if (input != NULL) (*env)->ReleaseByteArrayElements(env, pixels, input, JNI_ABORT);
    cmsDeleteTransform(transform);
    return output == NULL ? NULL : result;
}
