// What the two parts of native-lib share: calc.cpp (the parser, the calculations, the error
// message and the stored values) and geometry.cpp (models, curves and mesh transforms).
#pragma once
#include <jni.h>
#include <map>
#include <memory>
#include <string>

namespace core {
struct Node;                                    // a parsed expression, defined in calc.cpp
using NodePtr = std::shared_ptr<Node>;

// Parses one expression in the calculation text, without any "y=" left side (calc.cpp's top
// comment tells the reading); nullptr and SetError on failure.
NodePtr Parse(const std::u16string& text);
// Evaluates with the given letter values, then the stored ones ("a=…" lines of Comput; π and e
// are constants); angles in radians. NaN and SetError on failure.
double Eval(const NodePtr& node, const std::map<char16_t, double>& vars);
// Reads an integral "∫f;[a,b]" (f may be written "y=f" and end in "dx"): the integrand, its
// variable (named by "dx", else x or the one letter without stored value) and the range.
// false and SetError on failure.
bool ParseIntegral(const std::u16string& text, NodePtr& f, char16_t& var, double& a, double& b);

void SetError(const std::string& utf8);         // what GetErrorMsg answers next
void ClearError();                              // GetErrorMsg answers null
void ClearMesh();                               // geometry.cpp: forgets the last mesh

// Java strings as UTF-16, unchanged (they hold Chinese and control characters); null reads "".
std::u16string FromJava(JNIEnv* env, jstring s);
jstring ToJava(JNIEnv* env, const std::u16string& s);
}
