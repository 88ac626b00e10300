package com.melralor.honors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** native-lib's geometry part: models through Mesh, curves and pixels through huahua. */
@RunWith(RobolectricTestRunner.class)
public class NativeGeometryTest {
    private static final float D = 1e-4f;

    /** CreateModel at view zoom 0.3, where model sizes are the user's numbers. */
    private static Mesh model(int id, boolean face, float... param) {
        Mesh m = new Mesh(1);
        m.ModelID = id;
        m.isFace = face;
        System.arraycopy(param, 0, m.param, 0, param.length);
        m.CreateModel(0.3f);
        return m;
    }

    private static void assertVertex(float[] v, int i, double x, double y, double z) {
        assertEquals(x, v[i * 3], D);
        assertEquals(y, v[i * 3 + 1], D);
        assertEquals(z, v[i * 3 + 2], D);
    }

    /** Every index below the vertex count, for each face CreateModel keeps. */
    private static void assertMesh(int vertexes, int faces, Mesh m) {
        assertEquals(vertexes, m.Vertexs.size());
        assertEquals(faces, m.Faces.size());
        assertEquals(faces * 3, huahua.GetFaces().length);
    }

    @Test
    public void eachModelHasItsVertexesFacesAndEdges() {
        // id, params, vertexes, triangles, edges, a vertex index and its x, y, z
        float[][] table = {
            {0, 4, 2, 0, 0, 4, 2, 4, 0, -1, -1, 0},             // square of side 2
            {1, 1, 0, 90, 0, 66, 64, 66, 65, 0, 1, 0},          // quarter sector: centre, 65 points
            {2, 2, 1, 0, 0, 64, 62, 64, 16, 0, 1, 0},
            {3, 1, 2, 3, 0, 8, 12, 12, 6, 0.5f, 1, 1.5f},
            {4, 1, 0.5f, 0, 0, 513, 1022, 1024, 481, 0.8660254f, 0, 0.5f}, // ring at the cut
            {5, 3, 2, 1, 0, 482, 960, 992, 225, 3, 0, 0},       // equator
            {6, 4, 2, 2, 0, 5, 6, 8, 4, 0, 0, 1},                // square pyramid, apex up
            {7, 2, 1, 2, 0, 64, 124, 96, 32, 1, 0, 1},           // top ring
            {7, 1, 0, 3, 0, 33, 62, 64, 32, 0, 0, 1.5f},         // cone, apex up
            {8, 3, 1, 1, 0, 130, 128, 193, 64, -3, 0, -0.5f},    // half way: a quarter twist
        };
        for (float[] t : table) {
            float[] param = {t[1], t[2], t[3], t[4]};
            for (boolean face : new boolean[] {true, false}) {
                Mesh m = model((int) t[0], face, param);
                assertMesh((int) t[5], (int) (face ? t[6] : t[7]), m);
                assertVertex(huahua.GetVertexs(), (int) t[8], t[9], t[10], t[11]);
            }
        }
    }

    @Test
    public void parametersThatMakeNoModelGiveAnError() {
        // CreateModel passes zeros for a pyramid of two sides and a sphere cut at its diameter.
        assertMesh(0, 0, model(6, true, 2, 1, 1, 1));
        assertNotNull(huahua.GetErrorMsg());
        assertMesh(0, 0, model(4, true, 1, 2));
        assertArrayEquals(new int[] {-1}, huahua.CreateShape(9, new float[4], true));
        model(3, true, 1, 1, 1);
        assertNull(huahua.GetErrorMsg());
        huahua.ClearMem();
        assertEquals(0, huahua.GetVertexs().length);
        assertEquals(0, huahua.GetFaces().length);
    }

    @Test
    public void moveRotateAndZoomChangeTheBufferAsVertexDoes() {
        Mesh m = model(3, true, 2, 2, 2);
        m.Move(1, 2, 3);
        m.Rotate(0.5, 0.25, 0.75);
        m.Zoom(2);
        for (int i = 0; i < 8; i++) {
            Vertex v = m.Vertexs.get(i);
            Vertex w = new Vertex(v.x + 1, v.y + 2, v.z + 3);
            w.RotateVertex(new Vertex(0.5f, 0.25f, 0.75f));
            assertEquals(2 * w.x, m.VertexBuffer.get(i * 3), D);
            assertEquals(2 * w.y, m.VertexBuffer.get(i * 3 + 1), D);
            assertEquals(2 * w.z, m.VertexBuffer.get(i * 3 + 2), D);
        }
    }

    @Test
    public void curvesSurfacesAndSweeps() {
        assertArrayEquals(new int[] {201, 600, 0}, huahua.CreateCurve("y=x\u00052\u0006", null, null, -1, 1));
        assertVertex(huahua.GetVertexs(), 0, -1, 1, 0);
        huahua.CreateCurve("γ=2sinθ", null, null, 0, (float) Math.PI);
        assertVertex(huahua.GetVertexs(), 50, 1, 1, 0);
        huahua.CreateCurve("x=cosθ", "y=sinθ", "z=θ", 0, 2);
        assertVertex(huahua.GetVertexs(), 100, Math.cos(1), Math.sin(1), 1);
        huahua.CreateCurve("y=2x", "z=x×y", null, -1, 1);
        assertVertex(huahua.GetVertexs(), 0, -1, -2, 2);
        assertArrayEquals(new int[] {1681, 9600, 1}, huahua.CreateCurve(null, null, "z=x×y", -1, 1));
        assertVertex(huahua.GetVertexs(), 40, 1, -1, -1);
        // Its own range [0,1]: a point at x=0, then 100 rings of 32, a disk at x=1.
        assertArrayEquals(new int[] {3201, 19194, 1},
                huahua.CreateCurve("∫x\u00052\u0006;[0,1]", null, null, -5, 5));
        assertVertex(huahua.GetVertexs(), 3169, 1, 1, 0);
        assertNull(huahua.GetErrorMsg());
    }

    @Test
    public void undefinedSamplesAreLeftOutAndFailuresGiveTheReason() {
        // √x over [-1,1]: only the 101 samples from 0 on, 100 lines between them.
        assertArrayEquals(new int[] {101, 300, 0}, huahua.CreateCurve("y=√\tx\t", null, null, -1, 1));
        assertNull(huahua.GetErrorMsg());
        for (String bad : new String[] {"y=x+", "q=2", "y=x;[1,2", "y=√\t-1\t"}) {
            assertArrayEquals(bad, new int[] {-1}, huahua.CreateCurve(bad, null, null, -1, 1));
            assertNotNull(bad, huahua.GetErrorMsg());
            assertEquals(0, huahua.GetVertexs().length);
        }
    }

    @Test
    public void toArgbTurnsGlRowsIntoABitmap() {
        // GL's RGBA bytes read as little-endian ints (0xAABBGGRR), bottom row first.
        int[] pixels = {0xFF0000FF, 0x8000FF00, 0x11223344, 0x55667788, 0x01020304, 0xA0B0C0D0};
        huahua.ToArgb(pixels, 2);
        assertArrayEquals(new int[] {0x01040302, 0xA0D0C0B0, 0x11443322, 0x55887766, 0xFFFF0000, 0x8000FF00},
                pixels);
    }
}
