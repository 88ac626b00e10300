// native-lib, geometry part: the nine solid models, function curves and surfaces, the in-place
// transforms of a mesh's vertex buffer and the screenshot pixel conversion.
//
// The last mesh. CreateShape and CreateCurve replace it; GetVertexs answers its x,y,z triples and
// GetFaces its indices, three per face: a triangle (counter-clockwise seen from outside) when the
// mesh is filled, else an edge i0-i1 with i2 = i1 (Mesh.GetFaceBuffer reads i0 and i1 of a line).
// Every index is below the vertex count. ClearMem (calc.cpp) empties it through ClearMesh.
//
// CreateShape(type, data, closed), data as Mesh.CreateModel passes it, closed = Mesh.isFace.
// Every model is centred on the origin, its axis along z, flat ones in the xy plane:
//   0 regular polygon (sides, side length): a vertex per corner, the first at angle
//     -90°-180°/sides, so the bottom edge lies along x.
//   1 circle arc (radius, start, end in radians): the sector, centre first then 65 points, drawn
//     counter-clockwise from start to end; a full turn is a 64-point circle without centre.
//   2 ellipse (half axis along x, half axis along y): 64 points from angle 0.
//   3 cuboid (x, y, z): 8 corners, the first (-x/2, -y/2, -z/2), bottom four then top four.
//   4 cut sphere (radius r, cut height h, 0 <= h < 2r): the sphere less the cap of height h at
//     its top; 17 sections, from the bottom pole (one point) up to the ring of 32 at the cut
//     (closed by a flat disk), or up to the top pole (one point) when h = 0.
//   5 ellipsoid (half axes along x, y, z): 17 sections, the poles one point, 15 rings of 32.
//   6 regular pyramid frustum (sides, height, bottom edge, top edge): bottom corners then top
//     corners as in 0; a top edge of 0 is one apex point.
//   7 cone frustum (bottom radius, top radius, height): two rings of 32, a radius of 0 one point.
//   8 Möbius strip (radius, width, turns): 65 pairs of edge points around z, the width turning
//     by turns × 180° over the loop (1: the usual strip); the first pair is (r∓w/2, 0, 0).
//   Solids have flat end disks; line meshes draw the rings, the edges between rings (apex and
//   pole spokes) and the outlines.
// Answer: {vertexCount, indexCount, closed ? 1 : 0}; {-1} and GetErrorMsg's reason (empty mesh)
// for an unknown type or parameters that make no model (sides < 3, sizes <= 0, h >= 2r…).
//
// CreateCurve(x, y, z, left, right), the contract with VertexManage:
//   x, y, z are the texts as the user wrote them (calc.cpp's top comment), null or "" when absent:
//   "y=x\u00052\u0006", "γ=2sinθ", "x=cosθ", "z=x×y", "∫x\u00052\u0006;[0,1]". Each is known by
//   its left letter (x, y, z or γ, then "="), not by its place; a text may end with ";[a,b]",
//   which replaces left and right (the first such range counts). The mesh is:
//   - for an ∫ text (first, the others ignored; CoordView.DrawFun passes it alone), read as Comput
//     reads it (ParseIntegral: its own ";[a,b]", "y=" and "dx" allowed, the variable x unless dx
//     or its one free letter says otherwise): the solid swept by turning y=f(x), x in [a,b],
//     about the x axis (Comput's "V=∫…" is its volume): 101 sections, each a ring of 32 points
//     (x, |f|cos φ, |f|sin φ) from φ = 0, one point where f is 0; each run of defined sections
//     is closed by flat end disks. Kind 1.
//   - for a θ in any text, or a γ text: one curve, θ from left to right in 200 steps; γ=f(θ) gives
//     x = γcosθ, y = γsinθ, and x=, y=, z= texts give their coordinate (those missing are 0).
//     Kind 0.
//   - for a lone "z=f(x,y)": the surface over x and y both in [left,right], a 41 × 41 grid (rows
//     along y). Kind 1.
//   - otherwise one curve in 200 steps whose parameter is the first of x, y, z that has no text,
//     the texts evaluated in x, y, z order, each with the values found before it: "y=f(x)" is
//     (x, f(x), 0), "x=f(y)" is (f(y), y, 0), "y=f(x)" with "z=g(x,y)" a space curve. Kind 0.
//   The range is swapped when left > right; an empty one is an error. Samples where a value is
//   undefined (the evaluator fails: outside the domain, division by 0…) are left out with their
//   lines and faces. Kind 0: lines, index triples i0, i1, i1 (Mesh.isFace false); kind 1:
//   triangles (isFace true).
//   Vertices are in the user's own units: VertexManage scales them to the view afterwards
//   (× 0.3/Zoom, as Mesh.CreateModel does for models, e.g. with MeshZoom on the buffer).
//   Answer: {vertexCount, indexCount, kind}; on failure {-1} and GetErrorMsg's reason: no text, a
//   text the parser refuses, an unknown left letter, a bad range, three coordinates without θ,
//   or no two neighbouring defined samples (then the evaluator's reason).
//
// MeshMove / MeshZoom / MeshRotate change the x,y,z triples of the direct FloatBuffer they get;
// MeshRotate turns about x, then y, then z with the signs of Vertex.RotateVertex.
// ToArgb(pixels, width): glReadPixels' RGBA bytes (read as little-endian ints: A,B,G,R from the
// top byte) bottom row first, into Android's ARGB ints top row first, in place.
#include "core.h"
#include <cmath>
#include <cstdint>
#include <initializer_list>
#include <utility>
#include <vector>

using namespace core;

namespace {
const double PI = 3.14159265358979323846;
std::vector<float> verts;
std::vector<jshort> faces;
bool filled;                                    // triangles, else edges

int Count() { return (int) verts.size() / 3; }
int V(double x, double y, double z) {
    verts.insert(verts.end(), {(float) x, (float) y, (float) z});
    return Count() - 1;
}
void T(int a, int b, int c) { if (filled) faces.insert(faces.end(), {(jshort) a, (jshort) b, (jshort) c}); }
void E(int a, int b) { if (!filled) faces.insert(faces.end(), {(jshort) a, (jshort) b, (jshort) b}); }

// The outline of k points from f, and its fill as a fan from f (counter-clockwise when up).
void Loop(int f, int k) { for (int i = 0; i < k; i++) E(f + i, f + (i + 1) % k); }
void Cap(int f, int k, bool up) {
    for (int i = 1; i + 1 < k; i++) up ? T(f, f + i, f + i + 1) : T(f, f + i + 1, f + i);
}
int Ring(double r, double z, int n, double a0, double sx, double sy) {
    int f = Count();
    for (int k = 0; k < n; k++) V(r * sx * std::cos(a0 + 2 * PI * k / n), r * sy * std::sin(a0 + 2 * PI * k / n), z);
    Loop(f, n);
    return f;
}
// A solid of revolution about z: each profile entry (r, z), bottom first, is a ring of n points
// (one point when r is 0); rings are joined to the next entry and the end rings closed by disks.
void Lathe(const std::vector<std::pair<double, double>>& profile, int n, double a0, double sx, double sy) {
    int prev = -1;
    bool prevRing = false;
    for (size_t p = 0; p < profile.size(); p++) {
        bool ring = std::fabs(profile[p].first) > 1e-9;
        int cur = ring ? Ring(profile[p].first, profile[p].second, n, a0, sx, sy) : V(0, 0, profile[p].second);
        if (ring && p == 0) Cap(cur, n, false);
        for (int k = 0; prev >= 0 && k < n; k++) {
            int a = prev + (prevRing ? k : 0), a1 = prev + (prevRing ? (k + 1) % n : 0);
            int b = cur + (ring ? k : 0), b1 = cur + (ring ? (k + 1) % n : 0);
            if (prevRing) T(a, a1, b1);
            if (ring) T(a, b1, b);
            if (prevRing || ring || k == 0) E(a, b);
        }
        prev = cur;
        prevRing = ring;
    }
    if (prevRing) Cap(prev, n, true);
}
// Joins a rows × cols grid of vertex ids (-1: no vertex) by its edges or two triangles a cell.
void Grid(const std::vector<int>& id, int rows, int cols) {
    for (int i = 0; i < rows; i++)
        for (int j = 0; j < cols; j++) {
            int a = id[i * cols + j], b = j + 1 < cols ? id[i * cols + j + 1] : -1;
            int c = i + 1 < rows ? id[(i + 1) * cols + j] : -1, d = b >= 0 && c >= 0 ? id[(i + 1) * cols + j + 1] : -1;
            if (a < 0) continue;
            if (b >= 0) E(a, b);
            if (c >= 0) E(a, c);
            if (d >= 0) T(a, b, d), T(a, d, c);
        }
}

bool Shape(int type, const double* p) {
    int n = (int) std::lround(p[0]);
    double edge = std::sin(PI / n) * 2;         // side of a regular n-gon of circumradius 1
    std::vector<std::pair<double, double>> profile;
    switch (type) {
    case 0:
        if (n < 3 || n > 1000 || p[1] <= 0) return false;
        Cap(Ring(p[1] / edge, 0, n, -PI / 2 - PI / n, 1, 1), n, true);
        return true;
    case 1: {
        double d = p[2] - p[1];
        if (p[0] <= 0 || d == 0) return false;
        if (std::fabs(d) >= 2 * PI - 1e-4) {
            Cap(Ring(p[0], 0, 64, p[1], 1, 1), 64, true);
            return true;
        }
        int c = V(0, 0, 0);
        for (int k = 0; k <= 64; k++) V(p[0] * std::cos(p[1] + d * k / 64), p[0] * std::sin(p[1] + d * k / 64), 0);
        Loop(c, 66);
        Cap(c, 66, d > 0);
        return true;
    }
    case 2:
        if (p[0] <= 0 || p[1] <= 0) return false;
        Cap(Ring(1, 0, 64, 0, p[0], p[1]), 64, true);
        return true;
    case 3:
        if (p[0] <= 0 || p[1] <= 0 || p[2] <= 0) return false;
        Lathe({{std::sqrt(2.0), -p[2] / 2}, {std::sqrt(2.0), p[2] / 2}}, 4, -3 * PI / 4, p[0] / 2, p[1] / 2);
        return true;
    case 4: {
        if (p[0] <= 0 || p[1] < 0 || p[1] >= 2 * p[0]) return false;
        double cut = std::acos((p[1] - p[0]) / p[0]);
        for (int i = 0; i <= 16; i++) profile.push_back({p[0] * std::sin(cut * i / 16), -p[0] * std::cos(cut * i / 16)});
        Lathe(profile, 32, 0, 1, 1);
        return true;
    }
    case 5:
        if (p[0] <= 0 || p[1] <= 0 || p[2] <= 0) return false;
        for (int i = 0; i <= 16; i++) profile.push_back({std::sin(PI * i / 16), -p[2] * std::cos(PI * i / 16)});
        Lathe(profile, 32, 0, p[0], p[1]);
        return true;
    case 6:
        if (n < 3 || n > 1000 || p[1] <= 0 || p[2] < 0 || p[3] < 0 || p[2] + p[3] <= 0) return false;
        Lathe({{p[2] / edge, -p[1] / 2}, {p[3] / edge, p[1] / 2}}, n, -PI / 2 - PI / n, 1, 1);
        return true;
    case 7:
        if (p[0] < 0 || p[1] < 0 || p[0] + p[1] <= 0 || p[2] <= 0) return false;
        Lathe({{p[0], -p[2] / 2}, {p[1], p[2] / 2}}, 32, 0, 1, 1);
        return true;
    case 8: {
        if (p[0] <= 0 || p[1] <= 0) return false;
        std::vector<int> id;
        for (int j = 0; j <= 64; j++) {
            double t = 2 * PI * j / 64, w = p[1] / 2;
            for (double s : {-w, w}) {
                double r = p[0] + s * std::cos(p[2] * t / 2);
                id.push_back(V(r * std::cos(t), r * std::sin(t), s * std::sin(p[2] * t / 2)));
            }
        }
        Grid(id, 65, 2);
        return true;
    }
    }
    return false;
}

jintArray Answer(JNIEnv* env, std::initializer_list<jint> values) {
    jintArray a = env->NewIntArray((jsize) values.size());
    env->SetIntArrayRegion(a, 0, (jsize) values.size(), values.begin());
    return a;
}
jintArray Fail(JNIEnv* env, const char* reason) {
    if (reason) SetError(reason);
    ClearMesh();
    return Answer(env, {-1});
}

using Texts = std::map<char16_t, NodePtr>;
double Value(const std::u16string& text) {
    NodePtr node = Parse(text);
    return node ? Eval(node, {}) : NAN;
}
// One text into its role (its left letter) and its parsed right side, taking its range.
bool Read(std::u16string t, Texts& texts, double& lo, double& hi, bool& ranged) {
    size_t semi = t.find(u';');
    if (semi != std::u16string::npos) {
        std::u16string r = t.substr(semi + 1);
        size_t comma = r.find(u',');
        t.resize(semi);
        if (r.size() < 5 || r.front() != u'[' || r.back() != u']' || comma == std::u16string::npos)
            return SetError("区间格式错误！"), false;
        double a = Value(r.substr(1, comma - 1)), b = Value(r.substr(comma + 1, r.size() - comma - 2));
        if (std::isnan(a) || std::isnan(b)) return false;
        if (!ranged) lo = a, hi = b, ranged = true;
    }
    if (t.size() < 3 || t[1] != u'=' || std::u16string(u"xyzγ").find(t[0]) == std::u16string::npos)
        return SetError("无法识别的函数式！"), false;
    return (texts[t[0]] = Parse(t.substr(2))) != nullptr;
}

bool undefinedSeen;                             // some sample was NaN: the evaluator set a reason
bool Finite(double a, double b, double c) {
    undefinedSeen = undefinedSeen || std::isnan(a) || std::isnan(b) || std::isnan(c);
    return std::isfinite(a) && std::isfinite(b) && std::isfinite(c);
}

// Samples one curve: param runs over [lo,hi], the texts are evaluated in γ, x, y, z order.
void Curve(const Texts& texts, char16_t param, double lo, double hi) {
    std::vector<int> id;
    for (int i = 0; i <= 200; i++) {
        double t = lo + (hi - lo) * i / 200;
        std::map<char16_t, double> v{{param, t}};
        for (char16_t r : {u'γ', u'x', u'y', u'z'})
            if (texts.count(r)) v[r] = Eval(texts.at(r), v);
        double g = v.count(u'γ') ? v[u'γ'] : 0;
        double x = v.count(u'x') ? v[u'x'] : g * std::cos(t), y = v.count(u'y') ? v[u'y'] : g * std::sin(t);
        double z = v.count(u'z') ? v[u'z'] : 0;
        id.push_back(Finite(x, y, z) ? V(x, y, z) : -1);
    }
    Grid(id, 201, 1);
}
void Surface(const NodePtr& f, double lo, double hi) {
    std::vector<int> id;
    for (int i = 0; i <= 40; i++)
        for (int j = 0; j <= 40; j++) {
            double x = lo + (hi - lo) * j / 40, y = lo + (hi - lo) * i / 40, z = Eval(f, {{u'x', x}, {u'y', y}});
            id.push_back(Finite(x, y, z) ? V(x, y, z) : -1);
        }
    Grid(id, 41, 41);
}
// Each run of defined samples is turned about z, then its axis z becomes x (x,y,z -> z,x,y).
void Sweep(const NodePtr& f, char16_t var, double lo, double hi) {
    std::vector<std::pair<double, double>> run;
    for (int i = 0; i <= 101; i++) {
        double x = lo + (hi - lo) * i / 100, r = i <= 100 ? Eval(f, {{var, x}}) : NAN;
        if (i <= 100 && Finite(r, x, 0)) {
            run.push_back({std::fabs(r), x});
            continue;
        }
        int first = Count();
        if (run.size() > 1) Lathe(run, 32, 0, 1, 1);
        run.clear();
        for (size_t k = first * 3; k < verts.size(); k += 3) {
            float z = verts[k + 2];
            verts[k + 2] = verts[k + 1], verts[k + 1] = verts[k], verts[k] = z;
        }
    }
}

// Reads the texts and samples what they describe (see CreateCurve above); false: error set.
bool Build(const std::vector<std::u16string>& list, double lo, double hi) {
    if (list.empty()) return SetError("缺少函数式！"), false;
    Texts texts;
    char16_t var = 0;
    bool ranged = false, theta = false;
    if (list[0][0] == u'∫') {
        if (!ParseIntegral(list[0], texts[u'∫'], var, lo, hi)) return false;
    } else
        for (const auto& t : list) {
            theta = theta || t.find(u'θ') != std::u16string::npos;
            if (!Read(t, texts, lo, hi, ranged)) return false;
        }
    if (!(lo < hi || lo > hi)) return SetError("区间错误！"), false;
    if (lo > hi) std::swap(lo, hi);
    filled = var || (texts.size() == 1 && texts.count(u'z') && !theta);
    if (var) Sweep(texts[u'∫'], var, lo, hi);
    else if (theta || texts.count(u'γ')) Curve(texts, u'θ', lo, hi);
    else if (filled) Surface(texts[u'z'], lo, hi);
    else {
        char16_t param = !texts.count(u'x') ? u'x' : !texts.count(u'y') ? u'y' : !texts.count(u'z') ? u'z' : 0;
        if (!param) return SetError("曲线缺少参数θ！"), false;
        Curve(texts, param, lo, hi);
    }
    return true;
}

template <class F> void EachVertex(JNIEnv* env, jobject buffer, F change) {
    float* v = buffer ? (float*) env->GetDirectBufferAddress(buffer) : nullptr;
    jlong n = v ? env->GetDirectBufferCapacity(buffer) : 0;
    for (jlong i = 0; i + 2 < n; i += 3) change(v[i], v[i + 1], v[i + 2]);
}
// One turn of Vertex.RotateVertex: a' = a cos - b sin, b' = b cos + a sin.
void Turn(float& a, float& b, double angle) {
    if (angle == 0) return;
    double c = std::cos(angle), s = std::sin(angle), a0 = a;
    a = (float) (a0 * c - b * s);
    b = (float) (b * c + a0 * s);
}
jint Argb(jint rgba) {
    auto u = (uint32_t) rgba;
    return (jint) ((u & 0xFF00FF00u) | ((u & 0xFFu) << 16) | ((u >> 16) & 0xFFu));
}
}

namespace core {
void ClearMesh() {
    verts.clear();
    faces.clear();
}
}

#define FN(name) JNICALL Java_com_melralor_honors_huahua_##name

extern "C" {
JNIEXPORT jintArray FN(CreateShape)(JNIEnv* env, jclass, jint type, jfloatArray data, jboolean closed) {
    ClearError();
    ClearMesh();
    filled = closed;
    double p[4] = {};
    jsize size = data ? env->GetArrayLength(data) : 0;
    jfloat* d = size ? env->GetFloatArrayElements(data, nullptr) : nullptr;
    for (jsize i = 0; i < size && i < 4; i++) p[i] = d[i];
    if (d) env->ReleaseFloatArrayElements(data, d, JNI_ABORT);
    if (!Shape(type, p)) return Fail(env, "模型参数错误！");
    return Answer(env, {Count(), (jint) faces.size(), closed ? 1 : 0});
}

JNIEXPORT jintArray FN(CreateCurve)(JNIEnv* env, jclass, jstring x, jstring y, jstring z, jfloat left, jfloat right) {
    ClearError();
    ClearMesh();
    undefinedSeen = false;
    std::vector<std::u16string> texts;
    for (jstring s : {x, y, z}) {
        std::u16string t = FromJava(env, s);
        if (!t.empty()) texts.push_back(t);
    }
    if (!Build(texts, left, right)) return Fail(env, nullptr);
    if (faces.empty()) return Fail(env, undefinedSeen ? nullptr : "函数在区间内无定义！");
    ClearError();
    return Answer(env, {Count(), (jint) faces.size(), filled ? 1 : 0});
}

JNIEXPORT jfloatArray FN(GetVertexs)(JNIEnv* env, jclass) {
    jfloatArray a = env->NewFloatArray((jsize) verts.size());
    env->SetFloatArrayRegion(a, 0, (jsize) verts.size(), verts.data());
    return a;
}
JNIEXPORT jshortArray FN(GetFaces)(JNIEnv* env, jclass) {
    jshortArray a = env->NewShortArray((jsize) faces.size());
    env->SetShortArrayRegion(a, 0, (jsize) faces.size(), faces.data());
    return a;
}

JNIEXPORT void FN(MeshMove)(JNIEnv* env, jclass, jobject buffer, jdouble dx, jdouble dy, jdouble dz) {
    EachVertex(env, buffer, [&](float& x, float& y, float& z) { x += (float) dx, y += (float) dy, z += (float) dz; });
}
JNIEXPORT void FN(MeshZoom)(JNIEnv* env, jclass, jobject buffer, jdouble k) {
    EachVertex(env, buffer, [&](float& x, float& y, float& z) { x = (float) (x * k), y = (float) (y * k), z = (float) (z * k); });
}
JNIEXPORT void FN(MeshRotate)(JNIEnv* env, jclass, jobject buffer, jdouble ax, jdouble ay, jdouble az) {
    EachVertex(env, buffer, [&](float& x, float& y, float& z) { Turn(y, z, ax), Turn(x, z, ay), Turn(x, y, az); });
}

JNIEXPORT void FN(ToArgb)(JNIEnv* env, jclass, jintArray pixels, jint width) {
    jsize size = pixels && width > 0 ? env->GetArrayLength(pixels) : 0;
    if (size < width || width <= 0) return;
    jint* p = env->GetIntArrayElements(pixels, nullptr);
    int h = size / width;
    for (int r = 0; r < (h + 1) / 2; r++) {
        jint *a = p + r * width, *b = p + (h - 1 - r) * width;
        for (int i = 0; i < width; i++) {
            jint top = Argb(b[i]);
            b[i] = Argb(a[i]);
            a[i] = top;
        }
    }
    env->ReleaseIntArrayElements(pixels, p, 0);
}
}
