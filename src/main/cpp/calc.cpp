// native-lib, calculation part. Placeholder: "native-lib, calculation part" fills it.
#include "core.h"
#include <cmath>

namespace core {
struct Node {};
static std::string error;
static bool failed = false;

NodePtr Parse(const std::u16string&) { return nullptr; }
double Eval(const NodePtr&, const std::map<char16_t, double>&) { return NAN; }
void SetError(const std::string& utf8) { error = utf8; failed = true; }
void ClearError() { failed = false; }

std::u16string FromJava(JNIEnv* env, jstring s) {
    if (s == nullptr) return u"";
    const jchar* chars = env->GetStringChars(s, nullptr);
    std::u16string out(reinterpret_cast<const char16_t*>(chars), env->GetStringLength(s));
    env->ReleaseStringChars(s, chars);
    return out;
}
jstring ToJava(JNIEnv* env, const std::u16string& s) {
    return env->NewString(reinterpret_cast<const jchar*>(s.data()), (jsize) s.size());
}
}

using namespace core;
#define FN(name) JNICALL Java_com_melralor_honors_huahua_##name

extern "C" {
JNIEXPORT jstring FN(InitCore)(JNIEnv* env, jclass) { return ToJava(env, u""); }
JNIEXPORT void FN(ExitCore)(JNIEnv*, jclass) {}
JNIEXPORT jstring FN(Comput)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT void FN(SetDecim)(JNIEnv*, jclass, jint) {}
JNIEXPORT jstring FN(Substitution)(JNIEnv* env, jclass, jstring, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(EquationComput)(JNIEnv* env, jclass, jstring, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(MultiMerge)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(MultiExpand)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(MultiMove)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(MultiFraction)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(MultiReduce)(JNIEnv* env, jclass, jstring) { return ToJava(env, u""); }
JNIEXPORT jstring FN(GetErrorMsg)(JNIEnv* env, jclass) {
    return failed ? env->NewStringUTF(error.c_str()) : nullptr;
}
JNIEXPORT void FN(ClearMem)(JNIEnv*, jclass) { ClearMesh(); }
}
