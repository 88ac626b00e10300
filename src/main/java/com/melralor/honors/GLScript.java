package com.melralor.honors;

/**
 * The board's shader program. Placeholder: "VertexManage and GLScript" fills it.
 */
class GLScript {
	GLScript() {
	}

	int Init() { return 0; /* VertexManage and GLScript */ }
}
