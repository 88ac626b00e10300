package com.melralor.honors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The geometry board's model: the user's points and lines (draw), the axes, the models and
 * curves (Meshs), what is selected, and the view the renderer draws them with.
 * World units are what the renderer draws; a user unit is 0.3/Zoom of them, so zooming rescales
 * the world and a point keeps its user coordinates (the readout's X = x*Zoom/0.3).
 */
class VertexManage {
	public Handler myHand;//CoordView的消息队列: 12重绘, 100坐标, 0-2错误
	public Mesh draw = new Mesh(-1), Axes = new Mesh(-1);
	public List<Mesh> Meshs = new ArrayList<>();
	public Vertex CurrentV;
	public Face CurrentF, CurrentF2;
	public Mesh CurrentM;
	public float Zoom = 1f, MoveX, MoveY, RotateX, RotateY, ScreenX, ScreenY;
	public boolean Lock2D = false;//true: 3D, the view may rotate and z shows
	// The renderer replaces these with its own arrays in onSurfaceCreated and fills them in
	// onSurfaceChanged; until then camera() fills them the same way from ScreenX and ScreenY.
	public float[] mProjMatrix = new float[16], mVMatrix = new float[16];
	public int[] viewport = new int[4];

	private final float[] look = new float[16], mvp = new float[16], inv = new float[16];
	private Vertex start, drawing;//a line being drawn: from start to the end that follows the finger
	private Face rubber;
	private Map<String, Integer> labels = new HashMap<>();//axis label textures by their text
	private static final float AXIS = 4f;

	//------------------------------ screen and world ------------------------------

	/** The renderer's camera (OpenGLRenderer.onSurfaceChanged and UpdateView) for the current view. */
	private void camera() {
		// Before the renderer reports a size, the global screen size is used, with at least 1
		// pixel so the ratios below never divide by zero.
		float w = ScreenX > 0 ? ScreenX : Math.max(Global.sWidth, 1);
		float h = ScreenY > 0 ? ScreenY : Math.max(Global.sHeight, 1);
		// The projection is rebuilt only when the size changes. The shorter side spans -1..1 at
		// the near plane 10*short/long. For 720x1280 that is ±0.5625 by ±1, near 5.625, far 40, so
		// at the origin (10 from the eye) the shorter side spans 2 world units.
		if (viewport[2] != (int) w || viewport[3] != (int) h) {
			viewport[0] = 0; viewport[1] = 0; viewport[2] = (int) w; viewport[3] = (int) h;
			if (w < h) Matrix.frustumM(mProjMatrix, 0, -w / h, w / h, -1f, 1f, 10 * w / h, 40f);
			else Matrix.frustumM(mProjMatrix, 0, -1f, 1f, -h / w, h / w, 10 * h / w, 40f);
		}
		Matrix.setLookAtM(look, 0, 0, 0, 10, 0, 0, 0, 0, 1f, 0);
		Matrix.translateM(look, 0, MoveX, MoveY, 0);
		// Angles are kept in radians, and rotateM takes degrees. Points turn about the world
		// origin first, then the pan moves them.
		Matrix.rotateM(look, 0, (float) (RotateX * 180 / Math.PI), 1, 0, 0);
		Matrix.rotateM(look, 0, (float) (RotateY * 180 / Math.PI), 0, 1, 0);
		Matrix.multiplyMM(mvp, 0, mProjMatrix, 0, look, 0);
		// toWorld reads this inverse, so it must be redone whenever mvp is.
		Matrix.invertM(inv, 0, mvp, 0);
	}

	/** Screen x, y (y down, as touches) and the depth of a world point; null behind the eye. */
	private float[] toScreen(float x, float y, float z) {
		float w = mvp[3] * x + mvp[7] * y + mvp[11] * z + mvp[15];
		// A w at or below 0 puts the point at or behind the eye, where dividing by w would flip
		// it.
		if (w <= 0) return null;
		float nx = (mvp[0] * x + mvp[4] * y + mvp[8] * z + mvp[12]) / w;
		float ny = (mvp[1] * x + mvp[5] * y + mvp[9] * z + mvp[13]) / w;
		float nz = (mvp[2] * x + mvp[6] * y + mvp[10] * z + mvp[14]) / w;
		// NDC y points up and touch y down, so y is flipped. The third value is the NDC depth that
		// toWorld takes back.
		return new float[]{viewport[0] + (nx + 1) / 2 * viewport[2], viewport[3] - viewport[1] - (ny + 1) / 2 * viewport[3], nz};
	}

	private Vertex toWorld(float x, float y, float depth) {
		float nx = (x - viewport[0]) / viewport[2] * 2 - 1;
		float ny = (viewport[3] - y - viewport[1]) / viewport[3] * 2 - 1;
		float[] p = new float[4];
		Matrix.multiplyMV(p, 0, inv, 0, new float[]{nx, ny, depth, 1}, 0);
		return new Vertex(p[0] / p[3], p[1] / p[3], p[2] / p[3]);
	}

	/** The world point under a screen point, on the plane through the origin facing the eye. */
	Vertex StoW(float x, float y) {
		camera();
		// The origin's depth gives the plane through the origin parallel to the screen.
		return toWorld(x, y, toScreen(0, 0, 0)[2]);
	}

	private float tolerance() {
		// 4% of the shorter side, for example 28.8 px on a 720 px wide screen.
		return 0.04f * Math.min(viewport[2], viewport[3]);
	}

	/** The enabled point of draw nearest the screen point within reach, skipping a and b. */
	private Vertex nearPoint(float x, float y, Vertex a, Vertex b) {
		camera();
		Vertex best = null;
		double min = tolerance();
		for (Vertex v : draw.Vertexs) {
			if (!v.Enable || v == a || v == b) continue;
			float[] s = toScreen(v.x, v.y, v.z);
			if (s == null) continue;
			double d = Math.hypot(s[0] - x, s[1] - y);
			if (d < min) { min = d; best = v; }
		}
		return best;
	}

	/** Distance in pixels from the screen point to the segment between two world points. */
	private double toSegment(float x, float y, float[] p, float[] q) {
		// An end behind the eye makes the segment unreachable, not a hit.
		if (p == null || q == null) return Double.MAX_VALUE;
		double dx = q[0] - p[0], dy = q[1] - p[1], l = dx * dx + dy * dy;
		// t is clamped to [0,1], so this is the distance to the segment and not to its infinite
		// line. A zero-length segment measures to p.
		double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((x - p[0]) * dx + (y - p[1]) * dy) / l));
		return Math.hypot(p[0] + t * dx - x, p[1] + t * dy - y);
	}

	private float[] screenOf(Vertex v) {
		return toScreen(v.x, v.y, v.z);
	}

	/** The line (style 1 or dashed 2) of draw nearest the screen point within reach. */
	private Face nearLine(float x, float y) {
		camera();
		Face best = null;
		double min = tolerance();
		for (Face f : draw.Faces) {
			if ((f.style != 1 && f.style != 2) || !f.Enable) continue;
			double d = toSegment(x, y, screenOf(draw.Vertexs.get(f.i0)), screenOf(draw.Vertexs.get(f.i1)));
			if (d < min) { min = d; best = f; }
		}
		return best;
	}

	/** The last mesh drawn under the screen point: inside a triangle, or near a segment. */
	private Mesh nearMesh(float x, float y, boolean models) {
		camera();
		double tol = tolerance();
		// Walks from the last mesh so that the one drawn on top wins. With models false, Type 1
		// meshes are skipped.
		for (int k = Meshs.size() - 1; k >= 0; k--) {
			Mesh m = Meshs.get(k);
			FloatBuffer vb = m.VertexBuffer;
			ShortBuffer fb = m.FaceBuffer;
			if (vb == null || fb == null || (!models && m.Type == 1)) continue;
			int n = m.isFace ? 3 : 2;
			for (int i = 0; i + n <= fb.capacity(); i += n) {
				float[] a = point(vb, fb.get(i)), b = point(vb, fb.get(i + 1));
				if (toSegment(x, y, a, b) < tol) return m;
				if (n == 3 && inside(x, y, a, b, point(vb, fb.get(i + 2)))) return m;
			}
		}
		return null;
	}

	private float[] point(FloatBuffer vb, int i) {
		// An index past the buffer gives null, so that edge and triangle simply miss.
		if (i < 0 || i * 3 + 2 >= vb.capacity()) return null;
		return toScreen(vb.get(i * 3), vb.get(i * 3 + 1), vb.get(i * 3 + 2));
	}

	private boolean inside(float x, float y, float[] a, float[] b, float[] c) {
		if (a == null || b == null || c == null) return false;
		float d1 = (x - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (y - b[1]);
		float d2 = (x - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (y - c[1]);
		float d3 = (x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y - a[1]);
		// All three edge tests have the same sign in either winding. A point exactly on an edge
		// counts as inside.
		return (d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0);
	}

	//------------------------------ selection ------------------------------

	private void say(int what) {
		if (myHand != null) myHand.sendEmptyMessage(what);
	}

	private void setV(Vertex v) {
		if (CurrentV != null) CurrentV.focus = false;
		CurrentV = v;
		if (v != null) v.focus = true;
	}

	private void setM(Mesh m) {
		if (CurrentM != null) CurrentM.focus = false;
		CurrentM = m;
		if (m != null) m.focus = true;
	}

	/**
	 * Ends a line left half drawn (a long press, or a tap on the current point that CoordView
	 * answers with draw.Push() and then this): its end goes if it is still there, the start is
	 * current again.
	 */
	void settle() {
		if (drawing == null) return;
		int last = draw.Vertexs.size() - 1;
		// The drawn end is removed only while it is still the last vertex, so a vertex added after
		// it is never taken instead.
		if (last >= 0 && draw.Vertexs.get(last) == drawing) {
			draw.Vertexs.remove(last);
			draw.Faces.remove(rubber);
		}
		setV(start);
		drawing = start = null;
		rubber = null;
	}

	/**
	 * Touch down: 1 on a point (it becomes current), -1 on the current point, which starts a
	 * line from it (the current point is then the line's end, which follows the finger), else 0.
	 */
	int selectPoint(float x, float y) {
		settle();
		CurrentF = CurrentF2 = null;
		Vertex v = nearPoint(x, y, null, null);
		if (v == null) {
			setV(null);
			return 0;
		}
		setM(null);
		if (v != CurrentV) {
			setV(v);
			say(100);
			return 1;
		}
		// Tapping the current point again adds a copy of it and a rubber line to that copy. The
		// copy becomes current, so MoveVertex drags it.
		start = v;
		drawing = new Vertex(v.x, v.y, v.z);
		draw.AddVertex(drawing);
		rubber = draw.Faces.get(draw.AddFace(v.index, drawing.index));
		setV(drawing);
		return -1;
	}

	/** Touch down when a mesh is current: 2 when a mesh is under the finger (it becomes current). */
	int beShape(float x, float y) {
		Mesh m = nearMesh(x, y, true);
		setM(m);
		return m == null ? 0 : 2;
	}

	/**
	 * Long press: 0 on a point where two lines meet (CurrentF and CurrentF2), 1 on a line
	 * (CurrentF), 2 on a curve (CurrentM), -1 on nothing.
	 */
	int Select(float x, float y) {
		settle();
		CurrentF = CurrentF2 = null;
		Vertex v = nearPoint(x, y, null, null);
		// A point with exactly one line falls through to the line test below.
		if (v != null)
			for (Face f : draw.Faces)
				if ((f.style == 1 || f.style == 2) && f.Enable && (f.i0 == v.index || f.i1 == v.index)) {
					if (CurrentF == null) CurrentF = f;
					else {
						CurrentF2 = f;
						setM(null);
						return 0;
					}
				}
		CurrentF = nearLine(x, y);
		if (CurrentF != null) {
			setM(null);
			return 1;
		}
		Mesh m = nearMesh(x, y, false);
		if (m != null) {
			setM(m);
			return 2;
		}
		return -1;
	}

	/** Length of the selected line, in world units. */
	float CurrLeng() {
		if (CurrentF == null) return 0;
		return (float) Mesh.Interval(draw.Vertexs.get(CurrentF.i0), draw.Vertexs.get(CurrentF.i1));
	}

	/** Angle in radians between the two selected lines, at the point they share. */
	double GetAngle() {
		if (CurrentF == null || CurrentF2 == null) return 0;
		Face f = CurrentF, g = CurrentF2;
		// The shared vertex is f.i0 when g holds it, else f.i1. a and c are the far ends.
		int b = (f.i0 == g.i0 || f.i0 == g.i1) ? f.i0 : f.i1;
		int a = f.i0 == b ? f.i1 : f.i0, c = g.i0 == b ? g.i1 : g.i0;
		return Mesh.GetTriangle(draw.Vertexs.get(a), draw.Vertexs.get(b), draw.Vertexs.get(c));
	}

	//------------------------------ points and lines ------------------------------

	/** Names v as Vertex.HaveName does from its index, going on to the next name while one is taken. */
	private void name(Vertex v) {
		int index = v.index;
		// Tries the names of index, index+1, … until no other vertex has one. The index is then
		// restored, since faces refer to the vertex by it.
		for (int i = index; ; i++) {
			v.index = i;
			v.HaveName();
			Vertex o = draw.GetbyNameV(v.name);
			if (o == null || o == v) break;
		}
		v.index = index;
	}

	/** A tap on empty space: a new named point there, current. */
	void AddVertex(float x, float y) {
		AddVertex(StoW(x, y));
	}

	/** Adds a point (named if it has no name yet) with its marker and makes it current. */
	void AddVertex(Vertex v) {
		settle();
		draw.AddVertex(v);
		if (v.name == null) name(v);
		// A one-index face is the point's marker.
		draw.AddFace(v.index);
		setV(v);
		CurrentF = CurrentF2 = null;
		say(100);
	}

	/**
	 * Drags the current point to the screen point, keeping its depth. Answers how far it moved
	 * (Nexus moves its relations by it), or null for the end of a line being drawn, which has none.
	 */
	Vertex MoveVertex(float x, float y) {
		Vertex v = CurrentV;
		if (v == null) return null;
		camera();
		float[] s = screenOf(v);
		if (s == null) return null;
		// The point keeps its screen depth, so it moves in the plane parallel to the screen.
		Vertex p = toWorld(x, y, s[2]);
		Vertex d = new Vertex(p.x - v.x, p.y - v.y, p.z - v.z);
		v.moveTo(p);
		say(100);
		return v == drawing ? null : d;
	}

	private Face lineOf(Vertex a, Vertex b) {
		for (Face f : draw.Faces)
			if ((f.style == 1 || f.style == 2) && ((f.i0 == a.index && f.i1 == b.index) || (f.i0 == b.index && f.i1 == a.index)))
				return f;
		return null;
	}

	/**
	 * Finger up after a drag from the current point: the line ends there, on a point near it if
	 * there is one (the drawn end then goes), else on a new named point.
	 */
	Face jointing(float x, float y) {
		if (drawing == null) return null;
		Vertex end = drawing, from = start;
		Face line = rubber;
		// The fields are cleared first, so MoveVertex treats the end as an ordinary point, and a
		// later settle leaves it alone.
		drawing = start = null;
		rubber = null;
		MoveVertex(x, y);
		// The line's own ends are skipped, so it cannot snap onto itself.
		Vertex near = nearPoint(x, y, end, from);
		if (near == null) {
			name(end);
			draw.AddFace(end.index);
			say(100);
			return line;
		}
		draw.Vertexs.remove(end);
		setV(near);
		say(100);
		Face old = lineOf(from, near);
		// If from and near were already joined, the new line is dropped and the existing one
		// answered, so no pair gets two lines.
		if (old != null) {
			draw.Faces.remove(line);
			return old;
		}
		line.i1 = (short) near.index;
		return line;
	}

	/** A line between two points (Nexus' "+"), or the one already there. */
	Face jointing(Vertex a, Vertex b) {
		Face f = lineOf(a, b);
		if (f == null) f = draw.Faces.get(draw.AddFace(a.index, b.index));
		return f;
	}

	/** A dashed line between two points (Nexus' "-"); a solid one between them turns dashed. */
	Face joinDash(Vertex a, Vertex b) {
		Face f = lineOf(a, b);
		if (f == null) f = draw.Faces.get(draw.AddFace(a.index, b.index));
		if (f.style != 2) {
			f.style = 2;
			// Only a line that is not yet dashed gets a new Dashed, so an existing one is left as
			// it was.
			f.dashed = new Dashed(a, b);
		}
		return f;
	}

	//------------------------------ deleting ------------------------------

	/**
	 * Deletes the current point with its lines and faces. It stays in the list, disabled and
	 * without a name, so the faces' indices keep pointing at the right points.
	 */
	void DelCurrV() {
		settle();
		Vertex v = CurrentV;
		if (v == null) return;
		v.Enable = false;
		v.name = null;
		// Walks backwards so removing a face does not skip the next one.
		for (int i = draw.Faces.size() - 1; i >= 0; i--) {
			Face f = draw.Faces.get(i);
			if (f.i0 == v.index || f.i1 == v.index || f.i2 == v.index) draw.Faces.remove(i);
		}
		setV(null);
		say(100);
	}

	void DelCurrF() {
		draw.Faces.remove(CurrentF);
		CurrentF = CurrentF2 = null;
		say(12);
	}

	void DelCurrM() {
		Meshs.remove(CurrentM);
		setM(null);
		say(12);
	}

	void ClearAll() {
		settle();
		setV(null);
		setM(null);
		CurrentF = CurrentF2 = null;
		draw.Clear();
		draw.Dasheds.clear();
		Meshs.clear();
		say(100);
		say(12);
	}

	//------------------------------ models and curves ------------------------------

	/** The current model (cleared for CreateModel to rebuild), or a new one, current, in Meshs. */
	Mesh CheckCurrent() {
		if (CurrentM != null && CurrentM.Type == 1) {
			CurrentM.Clear();
			return CurrentM;
		}
		Mesh m = new Mesh(1);
		Meshs.add(m);
		setM(m);
		return m;
	}

	/**
	 * Draws up to three equations ("y=…", "x=…", "z=…", "γ=…", θ making them one parametric
	 * curve) or an integral "∫…" as a new mesh (Type 2 for "∫", else 0), current. Each text goes
	 * to fun_x, fun_y or fun_z by its left side ("γ=" and other forms take the first free of
	 * y, x, z; native-lib knows each by its left letter), "∫" to fun_x, where Geometry's L, S and
	 * V look for it. m, when given, is the curve being edited: the new one takes its place.
	 */
	boolean CreateCurve(String x, String y, String z, Mesh m) {
		String[] text = {x, y, z};
		String[] fun = new String[3];
		boolean integral = x != null && !x.isEmpty() && x.charAt(0) == '\u222B';
		// An integral ignores y and z.
		if (integral) fun[0] = x;
		else for (int i = 0; i < 3; i++) {
			String t = text[i];
			if (t == null || t.isEmpty()) continue;
			int e = t.indexOf('=');
			if (e < 0 || e == t.length() - 1) {
				// Message 0 goes with the first text, 1 with the others, and 2 for two texts on
				// one variable.
				error(i == 0 ? 0 : 1, "缺少等式：" + t);
				return false;
			}
			// Only a single x, y or z before "=" picks its own slot. For example "γ=…" goes to
			// fun_y when free, then fun_x, then fun_z.
			int k = e == 1 ? "xyz".indexOf(t.charAt(0)) : -1;
			if (k < 0) k = fun[1] == null ? 1 : fun[0] == null ? 0 : 2;
			if (fun[k] != null) {
				error(2, "同一变量只能有一个方程！");
				return false;
			}
			fun[k] = t;
		}
		// All three empty fails with no message.
		if (fun[0] == null && fun[1] == null && fun[2] == null) return false;
		Mesh c = new Mesh(integral ? 2 : 0);
		c.fun_x = fun[0];
		c.fun_y = fun[1];
		c.fun_z = fun[2];
		String why = build(c);
		if (why != null) {
			boolean limit = why.startsWith("!");
			error(limit ? 2 : 0, limit ? why.substring(1) : why);
			return false;
		}
		// Each channel is below 0.7, fully opaque.
		c.SetColor((float) Math.random() * 0.7f, (float) Math.random() * 0.7f, (float) Math.random() * 0.7f, 1);
		int at = m == null ? -1 : Meshs.indexOf(m);
		// Set in place, so an edited curve keeps its drawing order.
		if (at >= 0) Meshs.set(at, c);
		else Meshs.add(c);
		setM(c);
		say(12);
		return true;
	}

	private void error(int what, String text) {
		if (myHand != null) myHand.obtainMessage(what, text).sendToTarget();
	}

	/**
	 * Builds a curve mesh from its fun_x/y/z through native-lib (the contract is at the top of
	 * geometry.cpp) for the part of the plane in view: the parameter runs over the visible x (y
	 * for "x=…" alone, 0 to 2π with θ or γ) unless a text gives its own ";[a,b]", in user units,
	 * and the vertices come back in user units. Answers null, or why it failed ("!" first for a
	 * limit of this board).
	 */
	private String build(Mesh c) {
		camera();
		String all = (c.fun_x == null ? "" : c.fun_x) + (c.fun_y == null ? "" : c.fun_y) + (c.fun_z == null ? "" : c.fun_z);
		float lo, hi;
		// θ or γ anywhere in the texts gives the parameter 0 to 2π.
		if (all.indexOf('θ') >= 0 || all.indexOf('γ') >= 0) {
			lo = 0;
			hi = (float) (Math.PI * 2);
		} else {
			//twice the half diagonal of the view, about its middle (about the origin when turned)
			float half = (float) Math.hypot(viewport[2], viewport[3]) / Math.min(viewport[2], viewport[3]) * 2;
			boolean alongY = c.fun_x != null && c.fun_y == null && c.fun_z == null && c.Type == 0;
			boolean flat = RotateX == 0 && RotateY == 0;
			// Panning shifts the world, so the middle of the flat view shows -MoveX (or -MoveY).
			float mid = flat ? -(alongY ? MoveY : MoveX) : 0;
			if (!flat) half += Math.abs(MoveX) + Math.abs(MoveY);
			lo = (mid - half) * Zoom / 0.3f;
			hi = (mid + half) * Zoom / 0.3f;
		}
		int[] r = huahua.CreateCurve(c.fun_x, c.fun_y, c.fun_z, lo, hi);
		// r[0] must be positive. r[2] is read below as the kind.
		if (r == null || r.length < 3 || r[0] <= 0) {
			String why = huahua.GetErrorMsg();
			return why != null ? why : "无法绘制此函数！";
		}
		float[] p = huahua.GetVertexs();
		short[] f = huahua.GetFaces();
		int n = p.length / 3;
		if (n == 0) return "无法绘制此函数！";
		// Faces hold short indices, so at most 32767 vertices can be addressed.
		if (n > Short.MAX_VALUE) return "!图形数据超出限制！";
		float s = 0.3f / Zoom;
		// Cleared only after native-lib succeeds, so a failed rebuild leaves the old vertices.
		c.Clear();
		for (int i = 0; i < n; i++) c.AddVertex(p[i * 3] * s, p[i * 3 + 1] * s, p[i * 3 + 2] * s);
		c.isFace = r[2] == 1;//kind 1 triangles, 0 lines (i0, i1, i1)
		for (int i = 0; i + 3 <= f.length; i += 3) {
			// Faces with an index outside the vertices are dropped.
			if (f[i] < 0 || f[i] >= n || f[i + 1] < 0 || f[i + 1] >= n || f[i + 2] < 0 || f[i + 2] >= n) continue;
			if (c.isFace) c.AddFace(f[i], f[i + 1], f[i + 2]);
			else c.AddFace(f[i], f[i + 1]);
		}
		c.ReadyData();
		Vertex r0 = c.rotated, m0 = c.moved;
		// A rebuilt curve gets back the turn and move it already had.
		if (r0.x != 0 || r0.y != 0 || r0.z != 0) huahua.MeshRotate(c.VertexBuffer, r0.x, r0.y, r0.z);
		if (m0.x != 0 || m0.y != 0 || m0.z != 0) huahua.MeshMove(c.VertexBuffer, m0.x, m0.y, m0.z);
		return null;
	}

	/** Rebuilds the curves for the range and scale in view (after a zoom). */
	void UpdateCurve() {
		for (Mesh m : Meshs)
			if (m.Type != 1) build(m);
		say(12);
	}

	//------------------------------ the view ------------------------------

	/** Pans by a finger's move in pixels. */
	void MoveView(float dx, float dy) {
		camera();
		float u = 2f / Math.min(viewport[2], viewport[3]);//world units per pixel at the origin's depth
		MoveX += dx * u;
		// Screen y grows downward, world y upward.
		MoveY -= dy * u;
		say(100);
	}

	/** Turns the view by a finger's move in pixels (half a turn a screen), only in 3D (Lock2D). */
	void RotateView(float dx, float dy) {
		if (!Lock2D) return;
		camera();
		// Dragging across the shorter side turns the view by π.
		float u = (float) Math.PI / Math.min(viewport[2], viewport[3]);
		RotateY += dx * u;
		RotateX += dy * u;
		say(100);
	}

	/**
	 * Pinch: d pixels closer zooms out. The world (points, models, the pan) is rescaled by the
	 * change so that user coordinates stay and the middle of the screen stays put.
	 */
	void ZoomView(float d) {
		camera();
		// A pinch of the shorter side's length changes Zoom by e² (about 7.4). The result is
		// clamped to 0.01..1000.
		float z = Zoom * (float) Math.exp(2 * d / Math.min(viewport[2], viewport[3]));
		z = Math.max(0.01f, Math.min(1000f, z));
		float s = Zoom / z;
		// At a clamp limit s is 1 and nothing changes.
		if (s == 1) return;
		Zoom = z;
		for (Vertex v : draw.Vertexs) v.Zoom(s);
		for (Mesh m : Meshs) {
			if (m.VertexBuffer != null) m.Zoom(s);
			// moved is scaled even for a mesh without a buffer, so it stays in world units.
			m.moved.Zoom(s);
		}
		MoveX *= s;
		MoveY *= s;
		say(100);
	}

	/** The lock button: 3D shows the z axis and lets the view turn; 2D turns it back flat. */
	void ShowZ(boolean show) {
		Lock2D = show;
		if (!show) RotateX = RotateY = 0;
		zAxis();
		say(100);
		say(12);
	}

	/** Everything of the z axis lies off z=0: it shows only in 3D. */
	private void zAxis() {
		synchronized (Axes) {
			for (Face f : Axes.Faces)
				if (Axes.Vertexs.get(f.i0).z != 0) f.IsShow = Lock2D;
			for (Plane p : Axes.Planes)
				if (p.v[0].z != 0) p.IsShow = Lock2D;
		}
	}

	//------------------------------ axes and textures (GL thread) ------------------------------

	/** The axes for a new GL context: x, y and z (z only in 3D) with ticks and labels. */
	void BuildAxes() {
		labels.clear();
		axes();
	}

	/** The renderer saw Zoom change from zoom: new ticks and labels; textures no longer used go. */
	void UpdateAxes(float zoom) {
		// The ticks are rebuilt only when Zoom changed or the axes are empty.
		if (zoom != Zoom || Axes.Faces.isEmpty()) axes();
	}

	/**
	 * Axis lines with arrows, a tick every step (1, 2 or 5 times a power of ten user units, about
	 * 0.3 world units apart) and their numbers. The first three planes are the axis names, which
	 * the renderer turns to face the eye.
	 */
	private void axes() {
		synchronized (Axes) {//ShowZ may be walking them on the UI thread
			Map<String, Integer> old = labels;
			labels = new HashMap<>();
			Axes.Clear();
			float a = 0.025f, h = 0.06f;
			for (int i = 0; i < 3; i++) {
				float[] e = new float[3];
				e[i] = -AXIS;
				int p = Axes.AddVertex(e[0], e[1], e[2]);
				e[i] = AXIS;
				int q = Axes.AddVertex(e[0], e[1], e[2]);
				Axes.Faces.get(Axes.AddFace(q, p)).SetColor(0.3f, 0.3f, 0.3f, 1);
				e[i] = AXIS - 0.08f;
				// The arrowhead points 0.08 back from the tip and spreads along y, or along x for
				// the y axis.
				e[i == 1 ? 0 : 1] = a;
				int b = Axes.AddVertex(e[0], e[1], e[2]);
				e[i == 1 ? 0 : 1] = -a;
				int c = Axes.AddVertex(e[0], e[1], e[2]);
				Axes.Faces.get(Axes.AddFace(q, b, c)).SetColor(0.3f, 0.3f, 0.3f, 1);
			}
			label("x", Color.BLUE, AXIS - 0.1f, -0.04f, 0, h * 1.5f);
			label("y", Color.BLUE, 0.04f, AXIS - 0.02f, 0, h * 1.5f);
			label("z", Color.BLUE, 0.04f, 0.1f, AXIS, h * 1.5f);
			// For example Zoom 3.7 gives step 2 with 0 places, and Zoom 0.04 gives step 0.02 with
			// 2 places. Ticks land between 0.12 and 0.3 world units apart.
			double step = Math.pow(10, Math.floor(Math.log10(Zoom)));
			if (Zoom / step >= 5) step *= 5;
			else if (Zoom / step >= 2) step *= 2;
			float w = (float) (step * 0.3 / Zoom);
			int places = Math.max(0, (int) -Math.floor(Math.log10(step)));
			// Ticks reach 95% of the axis on both sides, and 0 gets none.
			for (int i = (int) (-AXIS * 0.95f / w); i <= AXIS * 0.95f / w; i++) {
				if (i == 0) continue;
				float t = i * w;
				// Locale.US keeps "." as the decimal mark.
				String s = String.format(Locale.US, "%." + places + "f", i * step);
				Axes.Faces.get(Axes.AddFace(Axes.AddVertex(t, 0, 0), Axes.AddVertex(t, a, 0))).SetColor(0.3f, 0.3f, 0.3f, 1);
				Axes.Faces.get(Axes.AddFace(Axes.AddVertex(0, t, 0), Axes.AddVertex(a, t, 0))).SetColor(0.3f, 0.3f, 0.3f, 1);
				Axes.Faces.get(Axes.AddFace(Axes.AddVertex(0, 0, t), Axes.AddVertex(a, 0, t))).SetColor(0.3f, 0.3f, 0.3f, 1);
				float l = h * aspect(s);
				label(s, Color.DKGRAY, t - l / 2, -0.03f, 0, h);
				label(s, Color.DKGRAY, -0.03f - l, t + h / 2, 0, h);
				label(s, Color.DKGRAY, 0.04f, h / 2, t, h);
			}
			Axes.VertexBuffer = Axes.GetBuffer();
			zAxis();
			// Textures of the last build that no label uses now are deleted. BuildAxes empties
			// labels first, so ids from a lost context are never deleted or reused.
			int[] gone = new int[old.size()];
			int n = 0;
			for (Map.Entry<String, Integer> e : old.entrySet())
				if (!labels.containsValue(e.getValue())) gone[n++] = e.getValue();
			if (n > 0) GLES30.glDeleteTextures(n, gone, 0);
		}
	}

	/** A text quad of height h, its top left corner at x, y, z. */
	private void label(String s, int color, float x, float y, float z, float h) {
		Integer id = labels.get(s);
		// Textures are keyed by text only, so a text keeps the colour of its first texture.
		if (id == null) {
			id = CreateTexture(s, color);
			labels.put(s, id);
		}
		float l = h * aspect(s);
		// Corners go top left, bottom left, bottom right, top right.
		Axes.AddPlane(new Plane(id, new Vertex(x, y, z), new Vertex(x, y - h, z), new Vertex(x + l, y - h, z), new Vertex(x + l, y, z)));
	}

	private static Paint pen(int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// aspect and CreateTexture share this pen, so a quad's shape matches its texture.
		p.setTextSize(48);
		p.setColor(color);
		return p;
	}

	/** Width over height of a text, as Vertex sizes a point's name. */
	private static float aspect(String s) {
		Paint p = pen(Color.BLACK);
		Paint.FontMetrics fm = p.getFontMetrics();
		return p.measureText(s) / (fm.bottom - fm.top);
	}

	/** A GL texture holding the text, for a point's name or an axis label (GL thread only). */
	int CreateTexture(String name, int color) {
		Paint p = pen(color);
		Paint.FontMetrics fm = p.getFontMetrics();
		// At least 1x1, since a bitmap cannot be empty.
		int w = Math.max(1, (int) Math.ceil(p.measureText(name))), h = Math.max(1, (int) Math.ceil(fm.bottom - fm.top));
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The baseline sits at -top, so the tallest glyph starts at row 0.
		new Canvas(bmp).drawText(name, 0, -fm.top, p);
		int[] id = new int[1];
		GLES30.glGenTextures(1, id, 0);
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0]);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0);
		// The pixels are in the texture now, so the bitmap can go.
		bmp.recycle();
		return id[0];
	}
}
