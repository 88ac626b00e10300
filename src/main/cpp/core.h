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

// Parses one expression in the calculation text (shared/FORMAT.md); nullptr and SetError on failure.
NodePtr Parse(const std::u16string& text);
// Evaluates with the given letter values, then the stored ones; NaN and SetError on failure.
double Eval(const NodePtr& node, const std::map<char16_t, double>& vars);

void SetError(const std::string& utf8);         // what GetErrorMsg answers next
void ClearError();                              // GetErrorMsg answers null
void ClearMesh();                               // geometry.cpp: forgets the last mesh

std::u16string FromJava(JNIEnv* env, jstring s);
jstring ToJava(JNIEnv* env, const std::u16string& s);
}
