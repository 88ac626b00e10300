// native-lib, geometry part. Placeholder: "native-lib, geometry part" fills it.
#include "core.h"

namespace core {
void ClearMesh() {}
}

using namespace core;
#define FN(name) JNICALL Java_com_melralor_honors_huahua_##name

extern "C" {
JNIEXPORT jintArray FN(CreateCurve)(JNIEnv* env, jclass, jstring, jstring, jstring, jfloat, jfloat) {
    return env->NewIntArray(0);
}
JNIEXPORT jintArray FN(CreateShape)(JNIEnv* env, jclass, jint, jfloatArray, jboolean) {
    return env->NewIntArray(0);
}
JNIEXPORT jfloatArray FN(GetVertexs)(JNIEnv* env, jclass) { return env->NewFloatArray(0); }
JNIEXPORT jshortArray FN(GetFaces)(JNIEnv* env, jclass) { return env->NewShortArray(0); }
JNIEXPORT void FN(MeshMove)(JNIEnv*, jclass, jobject, jdouble, jdouble, jdouble) {}
JNIEXPORT void FN(MeshZoom)(JNIEnv*, jclass, jobject, jdouble) {}
JNIEXPORT void FN(MeshRotate)(JNIEnv*, jclass, jobject, jdouble, jdouble, jdouble) {}
JNIEXPORT void FN(ToArgb)(JNIEnv*, jclass, jintArray, jint) {}
}
