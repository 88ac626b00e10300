package com.melralor.honors;

import android.opengl.GLES30;
import android.util.Log;

/**
 * The board's shader program (GLES 3.0), with the names OpenGLRenderer looks up: the matrices
 * uMVPMatrix (projection*view) and uMMatrix (view), uCamera and uLightLocation (given where the
 * eye looks from, before the view turns), uOpenLight (lit models), aPosition, aTexCoor and aNormal,
 * the colour a_color, and is_word with sTexture for the textured quads (markers, names, labels).
 * uOpenLight and is_word are bools, which glUniform1i and glUniform1ui may both set.
 */
class GLScript {
	/**
	 * Lighting runs only with uOpenLight; otherwise vLight stays 1.0 and a_color shows as is.
	 * Ambient 0.35 plus diffuse 0.55 plus specular 0.3 can reach 1.2, which the fragment shader
	 * caps. A zero normal falls back to facing +z instead of normalizing a zero vector.
	 */
	private static final String VERTEX = "#version 300 es\n"
			+ "uniform mat4 uMVPMatrix;\n"
			+ "uniform mat4 uMMatrix;\n"
			+ "uniform vec3 uCamera;\n"
			+ "uniform vec3 uLightLocation;\n"
			+ "uniform bool uOpenLight;\n"
			+ "in vec3 aPosition;\n"
			+ "in vec2 aTexCoor;\n"
			+ "in vec3 aNormal;\n"
			+ "out vec2 vTexCoor;\n"
			+ "out float vLight;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n"
			+ "  gl_PointSize = 4.0;\n"
			+ "  vTexCoor = aTexCoor;\n"
			+ "  vLight = 1.0;\n"
			+ "  if (uOpenLight) {\n"
			// In the view's space the eye is at the origin, so the light sits at its offset from the camera.
			+ "    vec3 p = (uMMatrix * vec4(aPosition, 1.0)).xyz;\n"
			+ "    vec3 n = dot(aNormal, aNormal) > 1e-12 ? normalize(mat3(uMMatrix) * aNormal) : vec3(0.0, 0.0, 1.0);\n"
			+ "    vec3 l = normalize(uLightLocation - uCamera - p);\n"
			+ "    vec3 h = normalize(l + normalize(-p));\n"
			+ "    vLight = 0.35 + 0.55 * max(dot(n, l), 0.0) + 0.3 * pow(max(dot(n, h), 0.0), 32.0);\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * Without is_word the lit colour is capped at 1.0 per channel, while alpha is kept.
	 */
	private static final String FRAGMENT = "#version 300 es\n"
			+ "precision mediump float;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "uniform bool is_word;\n"
			+ "uniform vec4 a_color;\n"
			+ "in vec2 vTexCoor;\n"
			+ "in float vLight;\n"
			+ "out vec4 fragColor;\n"
			+ "void main() {\n"
			+ "  if (is_word) {\n"
			+ "    fragColor = texture(sTexture, vTexCoor);\n"
			// Clear texels would still hide what lies behind them in the depth buffer.
			+ "    if (fragColor.a < 0.05) discard;\n"
			+ "  } else\n"
			+ "    fragColor = vec4(min(a_color.rgb * vLight, 1.0), a_color.a);\n"
			+ "}\n";

	GLScript() {
	}

	/** Compiles and links the program on the GL thread; answers its id, 0 on failure. */
	int Init() {
		int vs = compile(GLES30.GL_VERTEX_SHADER, VERTEX);
		int fs = compile(GLES30.GL_FRAGMENT_SHADER, FRAGMENT);
		// A failed shader compile returns 0 before any program is created.
		if (vs == 0 || fs == 0) return 0;
		int program = GLES30.glCreateProgram();
		GLES30.glAttachShader(program, vs);
		GLES30.glAttachShader(program, fs);
		GLES30.glLinkProgram(program);
		int[] ok = new int[1];
		GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, ok, 0);
		// A program that fails to link is deleted, so 0 is the only failure value callers see.
		if (ok[0] != GLES30.GL_TRUE) {
			Log.e("GLScript", "link: " + GLES30.glGetProgramInfoLog(program));
			GLES30.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	/**
	 * Answers the shader id, or 0 after logging the compile log and deleting the shader.
	 */
	private int compile(int type, String source) {
		int shader = GLES30.glCreateShader(type);
		GLES30.glShaderSource(shader, source);
		GLES30.glCompileShader(shader);
		int[] ok = new int[1];
		GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, ok, 0);
		if (ok[0] != GLES30.GL_TRUE) {
			Log.e("GLScript", "compile: " + GLES30.glGetShaderInfoLog(shader));
			GLES30.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
