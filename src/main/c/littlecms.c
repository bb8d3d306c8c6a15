/*
 * JNI part of com.welnemex.littlecms.IccProfile: opens ICC profiles and converts D50 Lab to CMYK
 * with Little CMS 2 (liblcms2). Every call opens the profile by path and closes it again.
 */
#include <jni.h>
#include <lcms2.h>

static cmsHPROFILE openProfile(JNIEnv *env, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (file == NULL) {
        return NULL;
    }
    cmsHPROFILE profile = cmsOpenProfileFromFile(file, "r");
    (*env)->ReleaseStringUTFChars(env, path, file);
    return profile;
}

static void throwIllegalArgument(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
}

JNIEXPORT jboolean JNICALL Java_com_welnemex_littlecms_IccProfile_canOpen(JNIEnv *env, jclass type, jstring path) {
    cmsHPROFILE profile = openProfile(env, path);
    if (profile == NULL) {
        return JNI_FALSE;
    }
    cmsCloseProfile(profile);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_welnemex_littlecms_IccProfile_isIntentSupported(JNIEnv *env, jclass type, jstring path, jint intent) {
    cmsHPROFILE profile = openProfile(env, path);
    if (profile == NULL) {
        return JNI_FALSE;
    }
    cmsBool supported = cmsIsIntentSupported(profile, (cmsUInt32Number) intent, LCMS_USED_AS_OUTPUT);
    cmsCloseProfile(profile);
    return supported ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL Java_com_welnemex_littlecms_IccProfile_lab2cmyk(JNIEnv *env, jclass type, jstring path, jint intent, jfloatArray lab) {
    if ((*env)->GetArrayLength(env, lab) != 3) {
        throwIllegalArgument(env, "Lab needs three components");
        return NULL;
    }
    cmsHPROFILE profile = openProfile(env, path);
    if (profile == NULL) {
        throwIllegalArgument(env, "cannot open ICC profile");
        return NULL;
    }
    cmsHPROFILE labProfile = cmsCreateLab4Profile(NULL); /* NULL white point = D50 */
    cmsHTRANSFORM transform = cmsCreateTransform(labProfile, TYPE_Lab_FLT, profile, TYPE_CMYK_FLT, (cmsUInt32Number) intent, 0);
    cmsCloseProfile(labProfile);
    cmsCloseProfile(profile);
    if (transform == NULL) {
        throwIllegalArgument(env, "ICC profile cannot convert Lab to CMYK with this intent");
        return NULL;
    }
    float in[3];
    float out[4];
    (*env)->GetFloatArrayRegion(env, lab, 0, 3, in);
    cmsDoTransform(transform, in, out, 1);
    cmsDeleteTransform(transform);

    jfloatArray cmyk = (*env)->NewFloatArray(env, 4);
    if (cmyk != NULL) {
        (*env)->SetFloatArrayRegion(env, cmyk, 0, 4, out);
    }
    return cmyk;
}
