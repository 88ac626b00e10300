// native-lib, calculation part: the one parser of the calculation text (read as below), its
// evaluation, Comput, equations, substitution, the polynomial rewrites, the error message and
// the stored values.
//
// Reading: numbers (2, 0.5, 30°15'20"), letters as variables (x, θ, γ…; π and e are constants),
// implicit products (2x, 3(x+1), xy: each letter is a variable), × ÷ (also * /) + -, brackets,
// exponent "\u0005n\u0006", root "√n\tr\t" (empty n: square), log "㏒b\ta" (empty b: 10), the
// functions sin cos tan arcsin arccos arctan ln lg abs (sin²x written "sin\u00052\u0006x"), n!.
// An implicit product binds tighter than × ÷ ("1÷2x" is 1/(2x)); a function without brackets
// takes the implicit product after it ("sin2x" is sin(2x), "sin x cos x" two factors); after
// brackets an exponent belongs to the function value ("sin(x)\u00052\u0006" is (sin x)²).
// Spaces and a trailing "\n" are ignored. Angles are in radians; ° ' " convert to radians; tan
// of an odd multiple of 90° is outside the domain.
//
// Answers (a failure answers "" and GetErrorMsg the reason; a success leaves GetErrorMsg null):
// - InitCore: "" (forgets stored values, SetDecim back to 4). ExitCore and ClearMem forget the
//   stored values and the last mesh.
// - Comput: "=" and the value rounded half away from zero to the SetDecim places (4 until set),
//   trailing zeros dropped: "2×(3+4)" -> "=14", "1÷3" -> "=0.3333". A trailing "=" is ignored.
//   "a=…" (one letter left of "=") stores a for later lines and answers its value.
//   "∫f;[a,b]" is the definite integral; f may be written "y=f" and end in "dx" (which names
//   the variable), else the variable is x or the integrand's one letter without stored value.
//   "L=∫…", "S=∫…", "V=∫…": length of the curve y=f over [a,b] (∫√(1+f'²)), area between it
//   and the axis (∫|f|), volume of its turn about the axis (π∫f²).
// - EquationComput(eqs, unknowns): one equation (polynomial, or a quotient of polynomials) in
//   one unknown: its real roots ascending, "x=2,x=3" (a double root once); several equations
//   "{…\f…\f\f" (or one in several unknowns): a linear system, "x=1,y=2" in the order of the
//   unknowns ("x,y"; "" takes the letters without stored value, alphabetically, or all letters
//   if each has one). Other stored letters count as known values. Rounded as in Comput.
// - Substitution(prev, cur): cur (its text before the first "\n") with every letter that prev
//   defines ("v=…", or each of a system or of an answer "x=3,y=2") replaced by its value, in
//   brackets unless a plain number or letter: "y=2x+1" and "x+y=7" -> "x+(2x+1)=7"; "a=3" and
//   "2a" -> "2×3".
// - The rewrites read the text before the first "\n" (the line; Calculus hands its rows after
//   it) and treat each side of an "=" alone and answer the text form of a polynomial:
//   per term the coefficient, the letters alphabetically with exponents "\u0005n\u0006", then
//   bracketed factors, no "×", a fractional coefficient as "÷d" at the end ("3x\u00052\u0006y÷2").
//   MultiExpand: multiplied out, like terms merged, terms in order of first appearance
//   ("(x+1)\u00052\u0006" -> "x\u00052\u0006+2x+1"). MultiMerge: like terms merged, a bracketed
//   sum in a product stays a factor ("2(x+1)+3(x+1)" -> "5(x+1)"). MultiFraction: the common
//   factor (rational content, common letters and bracket factors) pulled out in front
//   ("6x\u00052\u0006+4x" -> "2x(3x+2)"). MultiReduce: multiplied out, terms ordered by degree,
//   then alphabetically; a quotient cancelled by the greatest common divisor, integer
//   coefficients ("(x\u00052\u0006-1)÷(x+1)" -> "x-1", "1÷x+1÷y" -> "(x+y)÷(xy)").
//   MultiMove: "a=b" -> "a-b=0", the terms of b moved with changed sign, nothing merged.
#include "core.h"
#include <algorithm>
#include <climits>
#include <cmath>
#include <functional>
#include <set>
#include <vector>

namespace core {
struct Err { std::string msg; };
[[noreturn]] static void fail(const std::string& msg) { throw Err{msg}; }
static const char *SYNTAX = "语法错误", *DIVZERO = "除数为零", *DOMAIN = "超出定义域或数值范围",
    *RANGE = "数值超出范围", *NOTPOLY = "不是多项式", *NOROOT = "方程无实数根",
    *NOSOLUTION = "方程无解", *INFINITE = "方程有无数个解", *NOTLINEAR = "不是线性方程组",
    *NOTEQ = "不是等式", *NOUNKNOWN = "没有未知数", *NOFACTOR = "没有公因式",
    *ASSIGN = "等号左边应是一个字母", *NODEF = "上行没有“字母=…”式", *NOVAR = "本行没有要代换的字母";

static std::string utf8(char16_t c) {
    std::string s;
    if (c < 0x80) s += (char) c;
    else if (c < 0x800) s += (char) (0xC0 | c >> 6), s += (char) (0x80 | (c & 0x3F));
    else s += (char) (0xE0 | c >> 12), s += (char) (0x80 | (c >> 6 & 0x3F)), s += (char) (0x80 | (c & 0x3F));
    return s;
}
// The text before the first "\n": the line that Calculus hands on with its rows after it.
static std::u16string first(const std::u16string& t) { return t.substr(0, t.find('\n')); }
static bool isLetter(char16_t c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= 0x391 && c <= 0x3C9 && c != 0x3A2);
}
static bool isConstant(char16_t c) { return c == 'e' || c == u'π'; }
static bool isNum(char16_t c) { return (c >= '0' && c <= '9') || c == '.'; }
static std::u16string clean(const std::u16string& t) {
    std::u16string s;
    for (char16_t c : t) if (c != ' ' && c != '\r') s += c;
    while (!s.empty() && s.back() == '\n') s.pop_back();
    return s;
}

// ---- exact rationals --------------------------------------------------------------------
struct Rat { long long n = 0, d = 1; };
static __int128 gcd(__int128 a, __int128 b) {
    if (a < 0) a = -a;
    if (b < 0) b = -b;
    while (b) { __int128 t = a % b; a = b; b = t; }
    return a;
}
static Rat R(__int128 n, __int128 d = 1) {
    if (d == 0) fail(DIVZERO);
    if (d < 0) n = -n, d = -d;
    __int128 g = gcd(n, d);
    n /= g, d /= g;
    if (n > LLONG_MAX || n < -LLONG_MAX || d > LLONG_MAX) fail(RANGE);
    return {(long long) n, (long long) d};
}
static Rat operator+(Rat a, Rat b) { return R((__int128) a.n * b.d + (__int128) b.n * a.d, (__int128) a.d * b.d); }
static Rat operator*(Rat a, Rat b) { return R((__int128) a.n * b.n, (__int128) a.d * b.d); }
static Rat operator/(Rat a, Rat b) { return R((__int128) a.n * b.d, (__int128) a.d * b.n); }
static Rat operator-(Rat a) { return {-a.n, a.d}; }

// ---- parser -----------------------------------------------------------------------------
struct Node {
    char16_t op;          // 'n' number, 'v' letter, 'f' function, '!', 'm' negation, + - * / ^,
                          // u'√' root (a index or null, b radicand), u'㏒' log (a base or null, b)
    double v = 0;         // a number's value
    Rat r;                // and its exact value, when exact
    bool exact = true;
    char16_t c = 0;       // the letter, the function's index
    NodePtr a, b;
};
static NodePtr N(char16_t op, NodePtr a = nullptr, NodePtr b = nullptr) {
    auto n = std::make_shared<Node>();
    n->op = op, n->a = a, n->b = b;
    return n;
}
static const std::u16string FNAME[] = {u"arcsin", u"arccos", u"arctan", u"sin", u"cos", u"tan", u"abs", u"ln", u"lg"};
static int fnAt(const std::u16string& s, size_t i) {
    for (int f = 0; f < 9; f++) if (s.compare(i, FNAME[f].size(), FNAME[f]) == 0) return f;
    return -1;
}
static double unit(char16_t c) {
    return c == u'°' ? M_PI / 180 : c == '\'' || c == u'′' ? M_PI / 10800 : c == '"' || c == u'″' ? M_PI / 648000 : 0;
}

struct Parser {
    std::u16string s;
    size_t i = 0;
    char16_t peek() { return i < s.size() ? s[i] : 0; }
    bool eat(char16_t c) { return peek() == c && (++i, true); }
    void expect(char16_t c) { if (!eat(c)) fail(SYNTAX); }
    bool starts() { char16_t c = peek(); return isNum(c) || isLetter(c) || c == '(' || c == u'√' || c == u'㏒'; }

    NodePtr sum() {
        auto n = prod();
        for (char16_t c; (c = peek()) == '+' || c == '-';) {
            i++;
            n = N(c, n, prod());
        }
        return n;
    }
    NodePtr prod() {
        auto n = unary();
        for (char16_t c; (c = peek()) == u'×' || c == u'÷' || c == '*' || c == '/';) {
            i++;
            n = N(c == u'×' || c == '*' ? '*' : '/', n, unary());
        }
        return n;
    }
    NodePtr unary() {
        if (eat('-')) return N('m', unary());
        return eat('+') ? unary() : imp(false);
    }
    // An implicit product; as a function's argument it stops before the next function.
    NodePtr imp(bool arg) {
        auto n = post();
        while (starts() && !(arg && (fnAt(s, i) >= 0 || peek() == u'㏒'))) n = N('*', n, post());
        return n;
    }
    NodePtr post() {
        auto n = prim();
        for (;;)
            if (eat('!')) n = N('!', n);
            else if (eat(u'\u0005')) n = N('^', n, sum()), expect(u'\u0006');
            else return n;
    }
    NodePtr arg() {
        if (!eat('(')) return imp(true);
        auto n = sum();
        expect(')');
        return n;
    }
    NodePtr prim() {
        char16_t c = peek();
        if (isNum(c)) return number();
        if (eat('(')) {
            auto n = sum();
            expect(')');
            return n;
        }
        if (eat(u'√') || eat(u'㏒')) {
            auto base = peek() == '\t' ? nullptr : sum();
            expect('\t');
            if (c == u'㏒') return N(c, base, arg());
            auto n = N(c, base, sum());
            expect('\t');
            return n;
        }
        int f = fnAt(s, i);
        if (f >= 0) {
            i += FNAME[f].size();
            NodePtr e = eat(u'\u0005') ? sum() : nullptr;
            if (e) expect(u'\u0006');
            auto n = N('f', arg());
            n->c = f;
            return e ? N('^', n, e) : n;
        }
        if (!isLetter(c)) fail(SYNTAX);
        auto n = N('v');
        n->c = s[i++];
        return n;
    }
    // Digits with one optional point, exact when short; degrees, minutes, seconds add up.
    double digits(Rat* exact) {
        std::string t;
        for (; isNum(peek()); i++) t += (char) s[i];
        size_t dot = t.find('.');
        if (t == "." || (dot != std::string::npos && t.find('.', dot + 1) != std::string::npos)) fail(SYNTAX);
        if (exact) {
            std::string d = t;
            if (dot != std::string::npos) d.erase(dot, 1);
            __int128 den = 1;
            for (size_t k = dot == std::string::npos ? 0 : t.size() - dot - 1; k; k--) den *= 10;
            *exact = d.size() <= 18 ? R(std::stoll(d), den) : Rat{0, 0};
        }
        return std::strtod(t.c_str(), nullptr);
    }
    NodePtr number() {
        auto n = N('n');
        n->v = digits(&n->r);
        n->exact = n->r.d != 0;
        if (double u = unit(peek())) {
            n->v *= u, n->exact = false;
            for (i++; isNum(peek());) {
                size_t back = i;
                double v = digits(nullptr);
                if (!(u = unit(peek()))) { i = back; break; }
                n->v += v * u, i++;
            }
        }
        return n;
    }
};
static NodePtr parse(const std::u16string& text) {
    Parser p{clean(text)};
    if (p.s.empty()) fail(SYNTAX);
    auto n = p.sum();
    if (p.i != p.s.size()) fail(SYNTAX);
    return n;
}
static void letters(const Node* n, std::set<char16_t>& out) {
    if (!n) return;
    if (n->op == 'v' && !isConstant(n->c)) out.insert(n->c);
    letters(n->a.get(), out), letters(n->b.get(), out);
}

// ---- evaluation -------------------------------------------------------------------------
static std::map<char16_t, double> stored;
static int places = 4;

static double known(char16_t c) {
    if (c == u'π') return M_PI;
    if (c == 'e') return M_E;
    auto it = stored.find(c);
    if (it == stored.end()) fail("未赋值的变量 " + utf8(c));
    return it->second;
}
static double ev(const Node* n, const std::map<char16_t, double>& vars) {
    if (n->op == 'n') return n->v;
    if (n->op == 'v') {
        auto it = vars.find(n->c);
        return it != vars.end() && !isConstant(n->c) ? it->second : known(n->c);
    }
    double a = n->a ? ev(n->a.get(), vars) : 0, b = n->b ? ev(n->b.get(), vars) : 0, r = 0;
    switch (n->op) {
    case '+': r = a + b; break;
    case '-': r = a - b; break;
    case '*': r = a * b; break;
    case '/': if (b == 0) fail(DIVZERO); r = a / b; break;
    case '^': r = std::pow(a, b); break;
    case 'm': r = -a; break;
    case '!': r = std::tgamma(a + 1); break;
    case u'√': {
        double k = n->a ? a : 2;
        if (k == 0) fail(DIVZERO);
        r = b < 0 && std::fmod(k, 2) == 1 ? -std::pow(-b, 1 / k) : std::pow(b, 1 / k);
        break;
    }
    case u'㏒': {
        double base = std::log(n->a ? a : 10);
        if (base == 0) fail(DIVZERO);
        r = std::log(b) / base;
        break;
    }
    case 'f': {
        static double (*const fs[])(double) = {std::asin, std::acos, std::atan, std::sin, std::cos, std::tan, std::fabs, std::log, std::log10};
        if (n->c == 5 && std::fabs(std::cos(a)) < 1e-12) fail(DOMAIN);   // tan at 90°, 270°…
        r = fs[n->c](a);
        break;
    }
    }
    if (!std::isfinite(r)) fail(DOMAIN);
    return r;
}
// The decimal value (15 significant digits) rounded half away from zero to the places, as
// school arithmetic does: 0.125 -> 0.13, 2.675 -> 2.68, -0.125 -> -0.13 at 2 places.
static std::u16string fmt(double v) {
    char b[400];
    int mag = v == 0 ? 0 : (int) std::floor(std::log10(std::fabs(v)));
    snprintf(b, sizeof b, "%.*f", std::max(places + 1, 14 - mag), std::fabs(v));
    std::string s = b;
    size_t dot = s.find('.');
    bool up = s[dot + places + 1] >= '5';
    s.resize(dot + places + 1);
    for (size_t i = s.size(); up && i--;)
        if (s[i] == '9') s[i] = '0';
        else if (s[i] != '.') s[i]++, up = false;
    s.insert(0, std::string(v < 0, '-') + std::string(up, '1'));
    while (s.back() == '0') s.pop_back();
    if (s.back() == '.') s.pop_back();
    if (s == "-0") s = "0";
    return {s.begin(), s.end()};
}

// ---- integrals --------------------------------------------------------------------------
using Fun = std::function<double(double)>;
static double simpson(const Fun& f, double a, double b, double fa, double fm, double fb, double whole, int depth) {
    double m = (a + b) / 2, flm = f((a + m) / 2), frm = f((m + b) / 2);
    double l = (m - a) / 6 * (fa + 4 * flm + fm), r = (b - m) / 6 * (fm + 4 * frm + fb);
    if (depth == 0 || std::fabs(l + r - whole) <= 1e-10 * (1 + std::fabs(whole))) return l + r + (l + r - whole) / 15;
    return simpson(f, a, m, fa, flm, fm, l, depth - 1) + simpson(f, m, b, fm, frm, fb, r, depth - 1);
}
static double integrate(const Fun& f, double a, double b) {
    double s = 0, h = (b - a) / 16;
    for (int i = 0; i < 16; i++) {
        double x = a + i * h, fx = f(x), fm = f(x + h / 2), fy = f(x + h);
        s += simpson(f, x, x + h, fx, fm, fy, h / 6 * (fx + 4 * fm + fy), 14);
    }
    return s;
}
static void integral(const std::u16string& text, NodePtr& f, char16_t& x, double& a, double& b) {
    auto t = clean(text);
    size_t r = t.rfind(u";["), c = t.find(',', r);
    if (t.empty() || t[0] != u'∫' || r == std::u16string::npos || t.back() != ']' || c == std::u16string::npos) fail(SYNTAX);
    a = ev(parse(t.substr(r + 2, c - r - 2)).get(), {});
    b = ev(parse(t.substr(c + 1, t.size() - c - 2)).get(), {});
    auto body = t.substr(1, r - 1);
    if (body.size() > 2 && isLetter(body[0]) && body[1] == '=') body.erase(0, 2);
    x = 0;
    if (body.size() > 2 && body[body.size() - 2] == 'd' && isLetter(body.back())) x = body.back(), body.resize(body.size() - 2);
    f = parse(body);
    if (!x) {
        std::set<char16_t> ls;
        letters(f.get(), ls);
        x = 'x';
        if (!ls.count('x'))
            for (char16_t l : ls) if (!stored.count(l)) { x = l; break; }
    }
}
// kind 0: the integral; 'L', 'S', 'V': length, area, volume of the curve y=f over the range.
static double measure(char16_t kind, const std::u16string& text) {
    NodePtr f;
    char16_t x;
    double a, b;
    integral(text, f, x, a, b);
    if (a == b) return 0;
    std::map<char16_t, double> vars{{x, 0}};
    Fun F = [&](double u) { vars[x] = u; return ev(f.get(), vars); };
    Fun g = F;
    switch (kind) {
    case 'L': {   // a polyline of 2¹⁶ chords: exact enough, and steady at vertical tangents
        double len = 0, y = F(a);
        for (int i = 1; i <= 1 << 16; i++) {
            double u = a + (b - a) * i / (1 << 16), v = F(u);
            len += std::hypot((b - a) / (1 << 16), v - y), y = v;
        }
        return len;
    }
    case 'S': g = [&](double u) { return std::fabs(F(u)); }; break;
    case 'V': g = [&](double u) { double y = F(u); return M_PI * y * y; };
    }
    double v = integrate(g, a, b);
    if (!std::isfinite(v)) fail(DOMAIN);
    return v;
}

static std::u16string comput(const std::u16string& text) {
    auto t = clean(text);
    if (!t.empty() && t.back() == '=') t.pop_back();
    if (t.size() > 2 && t[1] == '=' && t[2] == u'∫' && (t[0] == 'L' || t[0] == 'S' || t[0] == 'V'))
        return u"=" + fmt(measure(t[0], t.substr(2)));
    if (!t.empty() && t[0] == u'∫') return u"=" + fmt(measure(0, t));
    size_t e = t.find('=');
    if (e == std::u16string::npos) return u"=" + fmt(ev(parse(t).get(), {}));
    if (e != 1 || !isLetter(t[0]) || isConstant(t[0])) fail(ASSIGN);
    double v = ev(parse(t.substr(2)).get(), {});
    stored[t[0]] = v;
    return u"=" + fmt(v);
}

// ---- polynomials with rational coefficients ----------------------------------------------
// A monomial maps a letter, or a bracketed factor kept whole such as "(x+1)", to its exponent.
using Mono = std::map<std::u16string, int>;
struct Term { Rat c; Mono m; };
using Poly = std::vector<Term>;
struct Frac { Poly p, q; };
enum Mode { EXPAND, GROUP, RATIONAL };   // GROUP keeps a sum in a product whole; RATIONAL allows ÷

static void add(Poly& p, const Term& t) {
    if (!t.c.n) return;
    for (auto it = p.begin(); it != p.end(); ++it)
        if (it->m == t.m) {
            it->c = it->c + t.c;
            if (!it->c.n) p.erase(it);
            return;
        }
    p.push_back(t);
}
static Poly operator+(Poly a, const Poly& b) { for (auto& t : b) add(a, t); return a; }
static Poly operator*(const Poly& a, const Poly& b) {
    Poly r;
    for (auto& s : a)
        for (auto& t : b) {
            Term u{s.c * t.c, s.m};
            for (auto& [k, e] : t.m) u.m[k] += e;
            add(r, u);
        }
    return r;
}
static Poly neg(Poly a) { for (auto& t : a) t.c = -t.c; return a; }
static Poly C(Rat c) { return c.n ? Poly{{c, {}}} : Poly{}; }
static bool isConst(const Poly& p) { return p.empty() || (p.size() == 1 && p[0].m.empty()); }
static Rat cval(const Poly& p) { return p.empty() ? Rat{} : p[0].c; }
static Poly letter(const std::u16string& v) { return {Term{R(1), {{v, 1}}}}; }
static Poly power(Poly b, long long e) {
    Poly r = C(R(1));
    for (;;) {
        if (e & 1) r = r * b;
        if (!(e >>= 1)) return r;
        b = b * b;
    }
}
static std::u16string num(long long v) { auto s = std::to_string(v); return {s.begin(), s.end()}; }
static std::u16string print(const Poly& p) {
    if (p.empty()) return u"0";
    std::u16string s;
    for (auto& t : p) {
        long long a = t.c.n < 0 ? -t.c.n : t.c.n;
        s += t.c.n < 0 ? u"-" : &t == &p[0] ? u"" : u"+";
        if (a != 1 || t.m.empty()) s += num(a);
        for (int bracket = 0; bracket < 2; bracket++)
            for (auto& [k, e] : t.m)
                if ((k[0] == '(') == bracket) s += e == 1 ? k : k + u"\u0005" + num(e) + u"\u0006";
        if (t.c.d != 1) s += u"÷" + num(t.c.d);
    }
    return s;
}
static Poly group(const Poly& p) { return p.size() < 2 ? p : Poly{{R(1), {{u"(" + print(p) + u")", 1}}}}; }

static Frac conv(const Node* n, Mode mode) {
    auto sub = [&](const NodePtr& x) { return conv(x.get(), mode); };
    switch (n->op) {
    case 'n': if (!n->exact) fail(NOTPOLY); return {C(n->r), C(R(1))};
    case 'v': return {letter(std::u16string(1, n->c)), C(R(1))};
    case 'm': { auto f = sub(n->a); f.p = neg(f.p); return f; }
    case '+': case '-': {
        auto x = sub(n->a), y = sub(n->b);
        if (n->op == '-') y.p = neg(y.p);
        return {x.p * y.q + y.p * x.q, x.q * y.q};
    }
    case '*': {
        auto x = sub(n->a), y = sub(n->b);
        if (mode == GROUP) x.p = group(x.p), y.p = group(y.p);
        return {x.p * y.p, x.q * y.q};
    }
    case '/': {
        auto x = sub(n->a), y = sub(n->b);
        if (y.p.empty()) fail(DIVZERO);
        if (mode == RATIONAL) return {x.p * y.q, x.q * y.p};
        if (!isConst(y.p)) fail(NOTPOLY);
        if (mode == GROUP) x.p = group(x.p);
        return {x.p * C(R(1) / cval(y.p)), x.q};
    }
    case '^': {
        auto e = sub(n->b);
        if (!isConst(e.p) || !isConst(e.q)) fail(NOTPOLY);
        Rat k = cval(e.p) / cval(e.q);
        if (k.d != 1 || (k.n < 0 && mode != RATIONAL)) fail(NOTPOLY);
        if (k.n > 1000 || k.n < -1000) fail(RANGE);
        auto x = sub(n->a);
        if (mode == GROUP) x.p = group(x.p);
        if (k.n < 0) {
            std::swap(x.p, x.q);
            if (x.q.empty()) fail(DIVZERO);
        }
        return {power(x.p, std::abs(k.n)), power(x.q, std::abs(k.n))};
    }
    }
    fail(NOTPOLY);
}

// Lexical order of monomials (earlier letter and higher exponent first), and by degree first.
static bool lexBefore(const Mono& a, const Mono& b) {
    auto i = a.begin(), j = b.begin();
    for (; i != a.end() && j != b.end(); ++i, ++j)
        if (i->first != j->first) return i->first < j->first;
        else if (i->second != j->second) return i->second > j->second;
    return j == b.end() && i != a.end();
}
static int degree(const Mono& m) { int d = 0; for (auto& [k, e] : m) d += e; return d; }
static void order(Poly& p) {
    std::stable_sort(p.begin(), p.end(), [](const Term& a, const Term& b) {
        return degree(a.m) != degree(b.m) ? degree(a.m) > degree(b.m) : lexBefore(a.m, b.m);
    });
}
// The positive rational content: gcd of the numerators over lcm of the denominators.
static Rat content(const Poly& p) {
    __int128 n = 0, d = 1;
    for (auto& t : p) n = gcd(n, t.c.n), d = d / gcd(d, t.c.d) * t.c.d;
    return R(n, d);
}

// Greatest common divisor of polynomials in several letters (primitive remainder sequences).
using Letter = std::u16string;
static int deg(const Poly& p, const Letter& v) {
    int d = 0;
    for (auto& t : p) if (auto it = t.m.find(v); it != t.m.end()) d = std::max(d, it->second);
    return d;
}
static Poly coef(const Poly& p, const Letter& v, int k) {
    Poly r;
    for (auto& t : p) {
        auto it = t.m.find(v);
        if ((it == t.m.end() ? 0 : it->second) != k) continue;
        Term u = t;
        u.m.erase(v);
        add(r, u);
    }
    return r;
}
static Term lead(const Poly& p) {
    return *std::min_element(p.begin(), p.end(), [](const Term& a, const Term& b) { return lexBefore(a.m, b.m); });
}
static Poly divide(Poly a, const Poly& b) {   // b divides a exactly
    Term lb = lead(b);
    Poly q;
    while (!a.empty()) {
        Term la = lead(a), t{la.c / lb.c, la.m};
        for (auto& [k, e] : lb.m) if (!(t.m[k] -= e)) t.m.erase(k);
        add(q, t);
        a = a + neg(Poly{t} * b);
    }
    return q;
}
static Poly monic(const Poly& p) { return p.empty() ? p : p * C(R(1) / lead(p).c); }
static Poly gcd(const Poly& a, const Poly& b);
static Poly content(const Poly& p, const Letter& v) {
    Poly g;
    for (int k = deg(p, v); k >= 0; k--) g = gcd(g, coef(p, v, k));
    return g;
}
static Poly prem(Poly a, const Poly& b, const Letter& v) {
    int db = deg(b, v);
    Poly lb = coef(b, v, db);
    for (int da; !a.empty() && (da = deg(a, v)) >= db;)
        a = a * lb + neg(coef(a, v, da) * power(letter(v), da - db) * b);
    return a;
}
static Poly gcd(const Poly& a, const Poly& b) {
    if (a.empty() || b.empty()) return monic(a.empty() ? b : a);
    Letter v;
    for (auto* p : {&a, &b}) for (auto& t : *p) if (v.empty() && !t.m.empty()) v = t.m.begin()->first;
    if (v.empty()) return C(R(1));
    Poly ca = content(a, v), cb = content(b, v), x = divide(a, ca), y = divide(b, cb);
    if (deg(x, v) < deg(y, v)) std::swap(x, y);
    while (!y.empty() && deg(y, v) > 0) {
        Poly r = prem(x, y, v);
        x = y;
        y = r.empty() ? r : divide(r, content(r, v));
    }
    return monic(gcd(ca, cb) * (y.empty() ? x : C(R(1))));
}

// ---- the rewrites -----------------------------------------------------------------------
static std::u16string expand(const Node* n) { return print(conv(n, EXPAND).p); }
static std::u16string merge(const Node* n) { return print(conv(n, GROUP).p); }
static std::u16string factor(const Node* n) {
    Poly p = conv(n, GROUP).p;
    if (p.size() < 2) fail(NOFACTOR);
    Term f{content(p), p[0].m};
    if (p[0].c.n < 0) f.c = -f.c;
    for (auto& t : p)
        for (auto it = f.m.begin(); it != f.m.end();)
            if (auto j = t.m.find(it->first); j == t.m.end()) it = f.m.erase(it);
            else it->second = std::min(it->second, j->second), ++it;
    if (f.m.empty() && f.c.n == 1 && f.c.d == 1) fail(NOFACTOR);
    Poly rest;
    for (auto& t : p) {
        Term u{t.c / f.c, t.m};
        for (auto& [k, e] : f.m) if (!(u.m[k] -= e)) u.m.erase(k);
        auto k = u.m.begin();   // a lone bracket factor opens: "x((x+1)+1)" becomes "x(x+2)"
        bool lone = u.m.size() == 1 && k->first[0] == '(' && k->second == 1 && u.c.n == 1 && u.c.d == 1;
        rest = rest + (lone ? conv(parse(k->first).get(), GROUP).p : Poly{u});
    }
    f.m[u"(" + print(rest) + u")"]++;
    return print({f});
}
static std::u16string reduce(const Node* n) {
    Frac f = conv(n, RATIONAL);
    Poly g = gcd(f.p, f.q), p = divide(f.p, g), q = divide(f.q, g), all = p;
    all.insert(all.end(), q.begin(), q.end());
    order(p), order(q);
    Poly k = C(R(q[0].c.n < 0 ? -1 : 1) / content(all));
    p = p * k, q = q * k;
    if (isConst(q) && q[0].c.n == 1 && q[0].c.d == 1) return print(p);
    auto factors = [](const Poly& x) { return x.size() > 1 || x[0].m.size() + (x[0].c.n != 1) > 1; };
    auto s = p.size() > 1 ? u"(" + print(p) + u")" : print(p);
    return s + u"÷" + (factors(q) ? u"(" + print(q) + u")" : print(q));
}
static void terms(const NodePtr& n, bool minus, Poly& out) {
    if (n->op == '+' || n->op == '-') terms(n->a, minus, out), terms(n->b, minus != (n->op == '-'), out);
    else if (n->op == 'm') terms(n->a, !minus, out);
    else for (auto t : conv(n.get(), GROUP).p) out.push_back(minus ? Term{-t.c, t.m} : t);
}
static std::u16string shift(const std::u16string& text) {
    auto t = clean(first(text));
    size_t e = t.find('=');
    if (e == std::u16string::npos || t.find('=', e + 1) != std::u16string::npos) fail(NOTEQ);
    Poly p;
    terms(parse(t.substr(0, e)), false, p);
    terms(parse(t.substr(e + 1)), true, p);
    return print(p) + u"=0";
}
// Rewrites each side of the "=" signs alone.
static std::u16string sides(const std::u16string& text, std::u16string (*f)(const Node*)) {
    auto t = clean(first(text));
    std::u16string out;
    for (size_t st = 0;;) {
        size_t e = t.find('=', st);
        out += f(parse(t.substr(st, e - st)).get());
        if (e == std::u16string::npos) return out;
        out += u"=", st = e + 1;
    }
}

// ---- equations and substitution ----------------------------------------------------------
// A term's value with the stored letters and constants; the unknowns' exponents go to e.
static double value(const Term& t, const std::vector<char16_t>& xs, std::vector<int>& e) {
    e.assign(xs.size(), 0);
    double c = (double) t.c.n / t.c.d;
    for (auto& [l, k] : t.m) {
        auto j = std::find(xs.begin(), xs.end(), l[0]);
        if (j != xs.end()) e[j - xs.begin()] = k;
        else c *= std::pow(known(l[0]), k);
    }
    return c;
}
static std::vector<double> coeffs(const Poly& p, char16_t x) {   // a[k]: coefficient of x^k
    std::vector<double> a;
    std::vector<int> e;
    for (auto& t : p) {
        double c = value(t, {x}, e);
        if (a.size() <= (size_t) e[0]) a.resize(e[0] + 1);
        a[e[0]] += c;
    }
    while (!a.empty() && a.back() == 0) a.pop_back();
    return a;
}
static double horner(const std::vector<double>& a, double x) {
    double s = 0;
    for (size_t i = a.size(); i--;) s = s * x + a[i];
    return s;
}
// Real roots ascending: the critical points (roots of the derivative) split the line into
// monotone pieces, each holding at most one root; a critical point may itself be a root.
static std::vector<double> roots(const std::vector<double>& a) {
    size_t n = a.size() - 1;
    if (n == 1) return {-a[0] / a[1]};
    std::vector<double> d(n), r;
    for (size_t i = 1; i <= n; i++) d[i - 1] = i * a[i];
    double B = 1;
    for (size_t i = 0; i < n; i++) B = std::max(B, 1 + std::fabs(a[i] / a[n]));
    auto pts = roots(d);
    pts.insert(pts.begin(), -B), pts.push_back(B);
    auto zero = [&](double x) {
        double s = 0, p = 1;
        for (double c : a) s += std::fabs(c) * p, p *= std::fabs(x);
        return std::fabs(horner(a, x)) <= 1e-9 * s;
    };
    for (size_t i = 0; i + 1 < pts.size(); i++) {
        double l = pts[i], h = pts[i + 1];
        bool zl = i > 0 && zero(l), zh = i + 2 < pts.size() && zero(h);
        if (zl) r.push_back(l);
        if (zl || zh || (horner(a, l) > 0) == (horner(a, h) > 0)) continue;
        bool sl = horner(a, l) > 0;
        for (int k = 0; k < 200; k++) {
            double m = (l + h) / 2;
            ((horner(a, m) > 0) == sl ? l : h) = m;
        }
        r.push_back((l + h) / 2);
    }
    return r;
}
static std::u16string equation(const std::u16string& eqs, const std::u16string& unknowns) {
    auto t = clean(eqs);
    if (!t.empty() && t[0] == '{') t.erase(0, 1);
    std::vector<Frac> fs;
    std::set<char16_t> ls;
    for (size_t st = 0;;) {
        size_t e = t.find(u'\f', st);
        auto piece = t.substr(st, e - st);
        if (!piece.empty()) {
            size_t q = piece.find('=');
            if (q == std::u16string::npos || piece.find('=', q + 1) != std::u16string::npos) fail(NOTEQ);
            auto d = N('-', parse(piece.substr(0, q)), parse(piece.substr(q + 1)));
            letters(d.get(), ls);
            fs.push_back(conv(d.get(), RATIONAL));
        }
        if (e == std::u16string::npos) break;
        st = e + 1;
    }
    if (fs.empty()) fail(NOTEQ);
    std::vector<char16_t> xs;
    for (char16_t c : unknowns) if (isLetter(c)) xs.push_back(c);
    if (xs.empty()) for (char16_t c : ls) if (!stored.count(c)) xs.push_back(c);
    if (xs.empty()) xs.assign(ls.begin(), ls.end());
    if (xs.empty()) fail(NOUNKNOWN);
    std::u16string out, x(1, xs[0]);
    if (fs.size() == 1 && xs.size() == 1) {
        auto a = coeffs(fs[0].p, xs[0]), q = coeffs(fs[0].q, xs[0]);
        if (a.size() < 2) fail(a.empty() ? INFINITE : NOSOLUTION);
        std::u16string last;
        for (double r : roots(a)) {   // a root of the denominator is none; equal ones once
            auto s = x + u"=" + fmt(r);
            if (std::fabs(horner(q, r)) > 1e-12 && s != last) out += (out.empty() ? u"" : u",") + (last = s);
        }
        if (out.empty()) fail(NOROOT);
        return out;
    }
    // A linear system: rows [coefficients… | right side], Gauss-Jordan with partial pivoting.
    size_t n = fs.size(), m = xs.size(), row = 0;
    std::vector<std::vector<double>> A(n, std::vector<double>(m + 1));
    std::vector<int> e, piv(m, -1);
    for (size_t i = 0; i < n; i++) {
        double q = 0;
        for (auto& t : fs[i].q) {
            q += value(t, xs, e);
            if (std::count(e.begin(), e.end(), 0) != (long) m) fail(NOTLINEAR);
        }
        if (q == 0) fail(DIVZERO);
        for (auto& t : fs[i].p) {
            double c = value(t, xs, e) / q;
            int d = 0, j = 0;
            for (size_t k = 0; k < m; k++) if (e[k]) d += e[k], j = k;
            if (d > 1) fail(NOTLINEAR);
            if (d) A[i][j] += c;
            else A[i][m] -= c;
        }
    }
    for (size_t col = 0; col < m && row < n; col++) {
        size_t p = row;
        for (size_t i = row; i < n; i++) if (std::fabs(A[i][col]) > std::fabs(A[p][col])) p = i;
        if (std::fabs(A[p][col]) < 1e-12) continue;
        std::swap(A[p], A[row]);
        for (size_t i = 0; i < n; i++) {
            double r = A[i][col] / A[row][col];
            for (size_t k = col; i != row && k <= m; k++) A[i][k] -= r * A[row][k];
        }
        piv[col] = row++;
    }
    for (size_t i = row; i < n; i++) if (std::fabs(A[i][m]) > 1e-9) fail(NOSOLUTION);
    if (row < m) fail(INFINITE);
    for (size_t k = 0; k < m; k++)
        out += (k ? u"," : u"") + std::u16string(1, xs[k]) + u"=" + fmt(A[piv[k]][m] / A[piv[k]][k]);
    return out;
}
static std::u16string substitution(const std::u16string& prev, const std::u16string& cur) {
    auto p = clean(prev);
    if (!p.empty() && p[0] == '{') p.erase(0, 1);
    std::map<char16_t, std::u16string> val;
    for (size_t st = 0; st <= p.size();) {
        // Equations, rows, and the values of an answer row "x=3,y=2" each stand alone.
        size_t e = std::min({p.find(u'\f', st), p.find(u'\n', st), p.find(',', st)});
        auto piece = p.substr(st, e - st);
        if (piece.size() > 2 && piece[1] == '=' && isLetter(piece[0]) && !isConstant(piece[0])) {
            auto v = piece.substr(2, piece.find('=', 2) - 2);
            parse(v);
            bool atom = (v.size() == 1 && isLetter(v[0])) || std::all_of(v.begin(), v.end(), isNum);
            val[piece[0]] = atom ? v : u"(" + v + u")";
        }
        if (e == std::u16string::npos) break;
        st = e + 1;
    }
    if (val.empty()) fail(NODEF);
    auto c = clean(first(cur));
    std::u16string out;
    bool hit = false;
    for (size_t i = 0; i < c.size();) {
        int f = fnAt(c, i);
        auto it = val.find(c[i]);
        if (f >= 0) out += FNAME[f], i += FNAME[f].size();
        else if (it == val.end()) out += c[i++];
        else {
            auto& v = it->second;   // "3y" with y=2 is "3×2"
            if (!out.empty() && isNum(out.back()) && isNum(v[0])) out += u"×";
            out += v, i++, hit = true;
            if (i < c.size() && isNum(c[i]) && isNum(v.back())) out += u"×";
        }
    }
    if (!hit) fail(NOVAR);
    return out;
}

// ---- shared with geometry.cpp -----------------------------------------------------------
static std::string error;
static bool failed = false;
void SetError(const std::string& utf8) { error = utf8; failed = true; }
void ClearError() { failed = false; }

NodePtr Parse(const std::u16string& text) {
    try {
        return parse(text);
    } catch (const Err& e) {
        SetError(e.msg);
        return nullptr;
    }
}
double Eval(const NodePtr& node, const std::map<char16_t, double>& vars) {
    try {
        if (!node) fail(SYNTAX);
        return ev(node.get(), vars);
    } catch (const Err& e) {
        SetError(e.msg);
        return NAN;
    }
}
bool ParseIntegral(const std::u16string& text, NodePtr& f, char16_t& var, double& a, double& b) {
    try {
        integral(text, f, var, a, b);
        return true;
    } catch (const Err& e) {
        SetError(e.msg);
        return false;
    }
}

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

// Every entry clears the error; a failure answers "" and keeps the reason for GetErrorMsg.
template <class F> static jstring run(JNIEnv* env, F f) {
    ClearError();
    std::u16string out;
    try {
        out = f();
    } catch (const Err& e) {
        SetError(e.msg);
    } catch (const std::exception&) {
        SetError(RANGE);
    }
    return ToJava(env, out);
}
static void forget() {
    ClearError();
    stored.clear();
    ClearMesh();
}
}

using namespace core;
#define FN(name) JNICALL Java_com_melralor_honors_huahua_##name

extern "C" {
JNIEXPORT jstring FN(InitCore)(JNIEnv* env, jclass) {
    stored.clear();
    places = 4;
    return run(env, [] { return std::u16string(); });
}
JNIEXPORT void FN(ExitCore)(JNIEnv*, jclass) { forget(); }
JNIEXPORT void FN(ClearMem)(JNIEnv*, jclass) { forget(); }
JNIEXPORT void FN(SetDecim)(JNIEnv*, jclass, jint i) {
    ClearError();
    places = std::clamp((int) i, 0, 15);
}
JNIEXPORT jstring FN(Comput)(JNIEnv* env, jclass, jstring e) {
    return run(env, [&] { return comput(FromJava(env, e)); });
}
JNIEXPORT jstring FN(EquationComput)(JNIEnv* env, jclass, jstring eqs, jstring unknowns) {
    return run(env, [&] { return equation(FromJava(env, eqs), FromJava(env, unknowns)); });
}
JNIEXPORT jstring FN(Substitution)(JNIEnv* env, jclass, jstring prev, jstring cur) {
    return run(env, [&] { return substitution(FromJava(env, prev), FromJava(env, cur)); });
}
JNIEXPORT jstring FN(MultiExpand)(JNIEnv* env, jclass, jstring p) {
    return run(env, [&] { return sides(FromJava(env, p), expand); });
}
JNIEXPORT jstring FN(MultiMerge)(JNIEnv* env, jclass, jstring p) {
    return run(env, [&] { return sides(FromJava(env, p), merge); });
}
JNIEXPORT jstring FN(MultiFraction)(JNIEnv* env, jclass, jstring p) {
    return run(env, [&] { return sides(FromJava(env, p), factor); });
}
JNIEXPORT jstring FN(MultiReduce)(JNIEnv* env, jclass, jstring p) {
    return run(env, [&] { return sides(FromJava(env, p), reduce); });
}
JNIEXPORT jstring FN(MultiMove)(JNIEnv* env, jclass, jstring p) {
    return run(env, [&] { return shift(FromJava(env, p)); });
}
JNIEXPORT jstring FN(GetErrorMsg)(JNIEnv* env, jclass) {
    return failed ? env->NewStringUTF(error.c_str()) : nullptr;
}
}
