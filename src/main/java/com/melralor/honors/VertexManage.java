package com.melralor.honors;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry board's model. Placeholder: "VertexManage and GLScript" fills it.
 */
class VertexManage {
	public Handler myHand;
	public Mesh draw = new Mesh(-1), Axes = new Mesh(-1);
	public List<Mesh> Meshs = new ArrayList<>();
	public Vertex CurrentV;
	public Face CurrentF, CurrentF2;
	public Mesh CurrentM;
	public float Zoom = 0.3f, MoveX, MoveY, RotateX, RotateY, ScreenX, ScreenY;
	public boolean Lock2D = false;
	public float[] mProjMatrix, mVMatrix;
	public int[] viewport;

	void AddVertex(float x, float y) { /* VertexManage and GLScript */ }
	void AddVertex(Vertex v) { /* VertexManage and GLScript */ }
	void BuildAxes() { /* VertexManage and GLScript */ }
	void UpdateAxes(float zoom) { /* VertexManage and GLScript */ }
	Mesh CheckCurren() { return null; /* VertexManage and GLScript */ }
	void ClearAll() { /* VertexManage and GLScript */ }
	boolean CreateCurve(String x, String y, String z, Mesh m) { return false; /* VertexManage and GLScript */ }
	int CreateTexture(String name, int color) { return -1; /* VertexManage and GLScript */ }
	float CurrLeng() { return 0; /* VertexManage and GLScript */ }
	double GetAngle() { return 0; /* VertexManage and GLScript */ }
	void DelCurrF() { /* VertexManage and GLScript */ }
	void DelCurrM() { /* VertexManage and GLScript */ }
	void DelCurrV() { /* VertexManage and GLScript */ }
	Vertex MoveVertex(float x, float y) { return CurrentV; /* VertexManage and GLScript */ }
	void MoveView(float dx, float dy) { /* VertexManage and GLScript */ }
	void RotateView(float dx, float dy) { /* VertexManage and GLScript */ }
	void ZoomView(float d) { /* VertexManage and GLScript */ }
	int Select(float x, float y) { return -1; /* VertexManage and GLScript */ }
	int selectPoint(float x, float y) { return 0; /* VertexManage and GLScript */ }
	int beShape(float x, float y) { return 0; /* VertexManage and GLScript */ }
	void ShowZ(boolean show) { /* VertexManage and GLScript */ }
	Vertex StoW(float x, float y) { return new Vertex(); /* VertexManage and GLScript */ }
	void UpdateCurve() { /* VertexManage and GLScript */ }
	Face jointing(float x, float y) { return null; /* VertexManage and GLScript */ }
	Face jointing(Vertex a, Vertex b) { return null; /* VertexManage and GLScript */ }
	Face joinDash(Vertex a, Vertex b) { return null; /* VertexManage and GLScript */ }
}
