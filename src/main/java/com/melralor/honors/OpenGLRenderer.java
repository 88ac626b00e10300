/*
 * Draws an interactive geometry scene with OpenGL ES 3.0 on a GLSurfaceView, and can save the
 * finished frame as a JPEG. onSurfaceCreated compiles the shader through GLScript, looks up its
 * uniform and attribute locations, builds the shared quad buffers and the three point-marker
 * textures, and gives ManageV references to the matrices and viewport. onSurfaceChanged sets the
 * viewport and perspective frustum. Each onDrawFrame then applies ManageV's pan and rotation and
 * draws ManageV.draw, ManageV.Meshs and ManageV.Axes in that order. mContext, ManageV and myHand
 * must be assigned before the surface is created, because these callbacks use them without checks.
 */
package com.melralor.honors;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps GL handles and scratch buffers between the GL-thread callbacks. Its drawing state (mesh
 * contents, pan, rotation, zoom, screen size) is read from and written to ManageV.
 */
class OpenGLRenderer implements GLSurfaceView.Renderer	  //负责初始化着色器，加载位图，并绘制场景
{
    /**
     * Used to decode the marker bitmaps, to send the media-scanner broadcast and to reach the
     * content resolver.
     */
    public Context mContext;
	public boolean Lock_2D = false;
	/**
	 * Square of four vertices in the y = 0 plane, spanning ±2.5 in x and z, filled by CreateBuffer
	 * and drawn by DrawHorizon.
	 */
	private FloatBuffer plane;
	/**
	 * Four UV pairs shared by every textured quad: axis planes, point markers and name labels.
	 */
	private FloatBuffer textureUV;   //纹理UV
	/**
	 * Scratch buffer of 12 floats (four xyz corners), refilled and cleared for each marker or
	 * label quad.
	 */
	private FloatBuffer textureWord; //文字坐标
	private int redpoint;
	private int blue,blackpoint;
	/**
	 * Gets message 100 on every frame, and message -1 with the saved file path after a snapshot.
	 */
	Handler myHand;
    private int mMVPMatrixHandle;
    private int MMatrixHandle;
    private int mOpenLight;
	/**
	 * attribColor holds the location of the a_color uniform, not an attribute. uniformWord sets
	 * is_word: 0 for flat-coloured geometry, 1 for textured quads.
	 */
	private int attribPosition,attribColor,attribNormal,attribTexCoord,uniformWord;
	/**
	 * Four xyz vertices at z = -15. Each CreateBack call allocates a fresh one, and
	 * onSurfaceChanged fills it to the aspect ratio.
	 */
	private FloatBuffer background_buffer = null;
	/**
	 * Set to true to save the next finished frame. Snap clears it.
	 */
	public boolean capture = false;
	/**
	 * Last zoom the axes were built for. onDrawFrame compares it with ManageV.Zoom.
	 */
	private float Zoom;

	/**
	 * The viewport and both matrices are handed to ManageV by reference in onSurfaceCreated, so
	 * ManageV always sees the values written here.
	 */
	private int[] viewport = new int[4];
	private float[] mVMatrix = new float[16];//相看回的变换矩阵	
	private float[] mProjMatrix = new float[16];//透视投影变换矩阵	
	/**
	 * Projection times view, uploaded as uMVPMatrix. camera and light are uploaded once per
	 * surface creation.
	 */
	private static float[] viewMatrix=new float[16];
	private static float[] camera={0,0,10f};
	private static float[] light={10f,10f,20f};
	
	public VertexManage ManageV;
	/**
	 * Non-null only after an earlier surface creation. onSurfaceCreated uses that to detect a
	 * recreated GL context.
	 */
	private GLScript compileScript = null;
	public String title;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		CreateBuffer();
		GLES30.glClearColor(1f, 1f, 1f, 1f);//设置清空屏幕用的颜色
		GLES30.glClearDepthf(1f);
	    GLES30.glEnable(GLES30.GL_DEPTH_TEST);//启用深度测试
	    GLES30.glEnable(GLES30.GL_BLEND);
	    GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);//启用混合
	    // On a recreated surface, the textures from the old context are gone. So the axes are
	    // cleared, and every vertex's textureId is set back to -1, which makes DrawMesh rebuild
	    // each name label on its next frame.
	    if(compileScript != null)
	    {
	    	ManageV.Axes.Clear();
		    for(Vertex v : ManageV.draw.Vertexs)		    	
				v.textureId = -1;
	    }
		compileScript = new GLScript();
		int GLshow = compileScript.Init();

	    mMVPMatrixHandle = GLES30.glGetUniformLocation(GLshow, "uMVPMatrix");
	    MMatrixHandle = GLES30.glGetUniformLocation(GLshow, "uMMatrix");
	    int mCamera = GLES30.glGetUniformLocation(GLshow, "uCamera");
	    int LightLocationHandle = GLES30.glGetUniformLocation(GLshow, "uLightLocation");
	    mOpenLight = GLES30.glGetUniformLocation(GLshow, "uOpenLight");
	    attribPosition = GLES30.glGetAttribLocation(GLshow, "aPosition");
	    attribTexCoord = GLES30.glGetAttribLocation(GLshow, "aTexCoor");
	    attribNormal = GLES30.glGetAttribLocation(GLshow, "aNormal");
	    attribColor = GLES30.glGetUniformLocation(GLshow, "a_color");
	    uniformWord = GLES30.glGetUniformLocation(GLshow, "is_word");
	    int mTextureShader = GLES30.glGetUniformLocation(GLshow, "sTexture");

	    GLES30.glUseProgram(GLshow);
	    GLES30.glUniform1ui(mTextureShader, 0);
	    // Only the position attribute stays enabled. The texture coordinate array is enabled and
	    // disabled around each textured section, and the normal array around the lit faces, so
	    // other draws never read a stale UV or normal pointer.
	    GLES30.glEnableVertexAttribArray(attribPosition);  //允许使用顶点坐标

	    GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
	    GLES30.glEnable(GLES30.GL_TEXTURE_2D);
	    GLES30.glUniform3fv(LightLocationHandle, 1, light, 0);
        GLES30.glUniform1i(mOpenLight, 0);
        GLES30.glUniform3fv(mCamera, 1, camera, 0);

	    // Zoom is copied after BuildAxes so the first frame does not rebuild the axes again
	    // through UpdateAxes.
	    ManageV.BuildAxes();
	    Zoom = ManageV.Zoom;
	    ManageV.mProjMatrix = mProjMatrix;
	    ManageV.mVMatrix = mVMatrix;
	    ManageV.viewport = viewport;

	    // One texture per marker state: red for a focused point, blue for a focused locked point,
	    // black otherwise.
	    redpoint = CreateBack(R.mipmap.red);
	    blue = CreateBack(R.mipmap.blue);
		blackpoint = CreateBack(R.mipmap.black);
	}

	/**
	 * Decodes a drawable resource and uploads it to a new texture, with nearest minifying, linear
	 * magnifying and clamped edges. It returns the texture id. The bitmap is recycled after
	 * texImage2D, because the upload has already copied its pixels to GL.
	 */
	private int CreateBack(int picid)
	{
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), picid);
		int[] id = new int[1];
		GLES30.glGenTextures(1, id, 0);
		//绑定绑定纹理ID
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0]);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
		GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);	    
		//加载位图然后关闭
		GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp,0);	    
		bmp.recycle();
		// 4 vertices × 3 floats × 4 bytes = 48 bytes. The buffer allocated by the last CreateBack
		// call is the one onSurfaceChanged later fills.
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 4 * 3);
		vbb.order(ByteOrder.nativeOrder());
		background_buffer = vbb.asFloatBuffer();
		return id[0];
	}	 
	//捕获当前屏幕为一个位图
	private boolean Snap()
	{
		// Cleared first, so a failed save is not retried on every following frame.
		capture = false;
		// Size comes from ManageV.ScreenX/ScreenY, set in onSurfaceChanged, so the whole surface
		// is read.
		int w = (int) ManageV.ScreenX, h = (int) ManageV.ScreenY;
		int size = w * h;
	    IntBuffer ib = IntBuffer.allocate(size);
	    ib.position(0);
	    // Reads the current back buffer as RGBA bytes into ints. The pixels and the row width are
	    // then passed to huahua.ToArgb before the Bitmap is built.
	    GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ib);
		int[] pixel = new int[size];
	    ib.get(pixel);
	    huahua.ToArgb(pixel, w);
	    Bitmap bmp = Bitmap.createBitmap(pixel, w, h, Bitmap.Config.ARGB_8888);
	    Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);   
	    Paint paint = new Paint();
	    Canvas canvas = new Canvas(newb);		    
	    // JPEG has no alpha, so the capture is drawn over black to fix the colour behind
	    // translucent pixels.
	    canvas.drawColor(Color.BLACK);
	    canvas.drawBitmap(bmp, 0, 0, paint);

	    boolean ret = false;
		try
		{
			String name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			// A null title throws here. The catch turns that, and any write failure, into a false
			// return.
			if (title.isEmpty())
				name += "snap_" + String.valueOf(System.currentTimeMillis()).substring(4, 10) + ".jpg";
			else
				name += title + ".jpg";
			File file = new File(name);
			try (FileOutputStream out = new FileOutputStream(file)) {
				newb.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
			// 插入图库
			Uri uri = Uri.fromFile(file);
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			// The -1 message carries the saved path to the handler's thread. Any exception skips
			// the message and the method returns false.
			myHand.obtainMessage(-1, "文件保存到:" + file.getPath()).sendToTarget();
			ret = true;
		} catch (Exception e)
		{
			ret = false;
		}
		return ret;		
	}

	/**
	 * 保存到相册
	 */
	public void saveImageToGallery(Bitmap bmp){
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+System.currentTimeMillis()+".jpg";
		// 指定一个新的File对象，其封装的文件路径为计划写入数据的路径
		File appDirFile = new File(filepath);
		try {
			// 创建一个字节流输出流对象，这个字节流是直接和目标文件连接在一块的
			try (FileOutputStream fos = new FileOutputStream(appDirFile)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;//no file to insert
		}
		try {
			MediaStore.Images.Media.insertImage(mContext.getContentResolver(), appDirFile.getAbsolutePath(), filepath, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The viewport is mirrored into the shared array and into ManageV's screen size, which
		// Snap uses.
		GLES30.glViewport(0, 0, width, height);
		viewport[0] = 0; viewport[1] = 0; viewport[2] = width; viewport[3] = height;
		ManageV.ScreenX = width;
		ManageV.ScreenY = height;
		float flat = 1f;
		//计算宽高比  
		if(width < height)
		{
			flat = (float) width/height;
			Matrix.frustumM(mProjMatrix, 0, -flat, flat, -1f, 1f, 10*flat, 40f);
			flat = (5f/2)/flat;
			float[] pick = {-5f/2, flat, -15f, -5f/2, -flat, -15f, 5f/2, -flat, -15f, 5f/2, flat, -15f};
			background_buffer.clear();
		    background_buffer.put(pick);
		    background_buffer.position(0);   
		}
		else
		{
			// Landscape mirror of the branch above: x and y swap roles, so the long axis of the
			// quad lies along x.
			flat = (float) height/width;
			Matrix.frustumM(mProjMatrix, 0, -1f, 1f, -flat, flat, 10*flat, 40f);
			flat = (5f/2)/flat;
			float[] pick = {-flat, 5f/2, -15f, -flat, -5f/2, -15f, flat, -5f/2, -15f, flat, 5f/2, -15f};
			background_buffer.clear();
		    background_buffer.put(pick);
		    background_buffer.position(0);
		}

		// The projection changed, so the MVP uniform is rebuilt at once.
		UpdateView();
	}

	/**
	 * Builds the view from an eye at (0,0,10) looking at the origin with y up. It then pans by
	 * MoveX/MoveY and rotates by RotateX about x and RotateY about y. Rotations are stored in
	 * radians and converted to degrees, so RotateX = π/2 gives 90°. Because rotateM
	 * post-multiplies, the y rotation reaches the model first, then the x rotation, then the pan.
	 */
	private void UpdateView()
	{
			Matrix.setLookAtM(mVMatrix, 0, 0, 0, 10, 0, 0, 0, 0, 1f, 0);
			Matrix.translateM(mVMatrix, 0, ManageV.MoveX, ManageV.MoveY, 0);
			float t = (float)(ManageV.RotateX*180/Math.PI);
			Matrix.rotateM(mVMatrix, 0, t, 1, 0, 0);
			t = (float)(ManageV.RotateY*180/Math.PI);
			Matrix.rotateM(mVMatrix, 0, t, 0, 1, 0);
		 Matrix.multiplyMM(viewMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
		 GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, viewMatrix, 0);//带入完整变换矩阵
		 GLES30.glUniformMatrix4fv(MMatrixHandle, 1, false, mVMatrix, 0);	
	}

	//主要是重置OpenGL的状态，包括矩阵和线宽。
	private void InitView()
	{
		 Matrix.setLookAtM(mVMatrix, 0, 0, 0, 10, 0, 0, 0f, 0, 1f, 0);
		 Matrix.multiplyMM(viewMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
		 GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, viewMatrix, 0);//带入完整变换矩阵
		 GLES30.glUniformMatrix4fv(MMatrixHandle, 1, false, mVMatrix, 0); 
		 // Line width is scaled by screen density, so 1.6 stays visually similar across displays.
		 GLES30.glLineWidth(1.6f*Global.Density);	
	}
	//这是每帧绘制的回调函数
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		// UpdateAxes gets the previous zoom before the field takes the new one.
		if(Zoom != ManageV.Zoom)
        {
			ManageV.UpdateAxes(Zoom);
			Zoom = ManageV.Zoom;
		}
		myHand.sendEmptyMessage(100);
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);//清除深度缓冲与颜色缓冲
	    InitView();
	    UpdateView();//设置模式矩阵	    
	    DrawMesh(); //画布
	    DrawModel();
	    DrawAxes();
	    // Runs after all drawing in onDrawFrame, so the pixels it reads hold the full frame.
	    if(capture) Snap();  //如果捕捉时
	}

	private void DrawHorizon()
	{	    
		float[] color = {0f,0.8f,0.2f,0.3f};
		float[] color1 = {0f,0.2f,0.8f,0.5f};
		// Draws the same square twice. Culling front faces first and back faces second lets each
		// side show its own colour: translucent green from one side, translucent blue from the
		// other.
		GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, this.plane);
	    GLES30.glUniform1i(uniformWord, 0);
		GLES30.glEnable(GLES30.GL_CULL_FACE);
	    
		GLES30.glCullFace(GLES30.GL_FRONT);
		GLES30.glUniform4fv(attribColor, 1, color, 0);
		GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4); 
		GLES30.glCullFace(GLES30.GL_BACK);
		GLES30.glUniform4fv(attribColor, 1, color1, 0);
		GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
		GLES30.glDisable(GLES30.GL_CULL_FACE);
	}
	
	private void DrawAxes()
	{
		// 6 bytes hold three shorts, enough for the largest face (a triangle).
		ByteBuffer ibb = ByteBuffer.allocateDirect(6);
	    ibb.order(ByteOrder.nativeOrder());
	    ShortBuffer indicesBuffer = ibb.asShortBuffer();
	    Mesh current = ManageV.Axes;
	    GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, current.VertexBuffer);
	    GLES30.glUniform1i(uniformWord, 0);//通知是要画图形
		for(int f = 0; f < current.Faces.size(); f++)
	    {
			if (!current.Faces.get(f).IsShow || !current.Faces.get(f).Enable)  continue;
		    switch(current.Faces.get(f).style)
		    {
		    // No colour is set for a point, so it uses the colour left by the previous draw.
		    case 0:  //画点
		    	indicesBuffer.put(current.Faces.get(f).i0);
			    indicesBuffer.position(0);
			    	GLES30.glDrawElements(GLES30.GL_POINTS, 1, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
		    	break;
		    case 1: 	//画线
		    	GLES30.glUniform4fv(attribColor, 1, current.Faces.get(f).color, 0);
		    	indicesBuffer.put(current.Faces.get(f).i0);
			    indicesBuffer.put(current.Faces.get(f).i1);
			    indicesBuffer.position(0);
			    GLES30.glDrawElements(GLES30.GL_LINES, 2, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
		    	break;
			case 4:   //画三角形
		    	GLES30.glUniform4fv(attribColor, 1, current.Faces.get(f).color, 0);
		    	//设索引数组,用来索引顶点数组中的点是那些
			    indicesBuffer.put(current.Faces.get(f).i0);
			    indicesBuffer.put(current.Faces.get(f).i1);
			    indicesBuffer.put(current.Faces.get(f).i2);
			    indicesBuffer.position(0);
			    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
		      	break;
		    }
		    // Resets the position so the next face writes its indices from slot 0 again.
		    indicesBuffer.clear();
	    }		
		//------------------画坐标轴上的图形--------------------------
      	GLES30.glEnableVertexAttribArray(attribTexCoord);
	    GLES30.glUniform1i(uniformWord, 1);
		GLES30.glVertexAttribPointer(attribTexCoord, 2, GLES30.GL_FLOAT, false, 2 * 4, textureUV);
		for(int f = 0; f < current.Planes.size(); f++)
		{
			if(!current.Planes.get(f).IsShow || !current.Planes.get(f).Enable) continue;
			// The first three planes get their corners from GetBuffer with the current rotation.
			// The rest use their stored buffer.
			if(f < 3)
				GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, current.Planes.get(f).GetBuffer(ManageV.RotateX,ManageV.RotateY, 0));
			else
				GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, current.Planes.get(f).GetBuffer());
		    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, current.Planes.get(f).textureId);
			GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
		}
	    GLES30.glDisableVertexAttribArray(attribTexCoord);
	}	

	private void DrawMesh()
	{
		Mesh current = ManageV.draw;
		ByteBuffer ibb = ByteBuffer.allocateDirect(6);
	    ibb.order(ByteOrder.nativeOrder());
	    ShortBuffer indicesBuffer = ibb.asShortBuffer();
	    //设置绘制三角形的点
	    GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, current.GetBuffer());
	    GLES30.glUniform1i(uniformWord, 0);//通知是要画图形	   
	    for(int f = 0; f < current.Faces.size(); f++)
	    {
	    	// Points (style 0) take no draw here. They are drawn below as textured marker quads.
	    	if(!current.Faces.get(f).IsShow || !current.Faces.get(f).Enable)  continue;
	    	GLES30.glUniform4fv(attribColor, 1, current.Faces.get(f).color, 0);
	    	switch (current.Faces.get(f).style)
	    	{
		    case 0:  //画点
		    	
		    	break;
		    case 1: 	//画线
		    	indicesBuffer.put(current.Faces.get(f).i0);
			    indicesBuffer.put(current.Faces.get(f).i1);
			    indicesBuffer.position(0);
			    GLES30.glDrawElements(GLES30.GL_LINES, 2, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
		    	break;
			case 4:   //画三角形
		    	//设索引数组,用来索引顶点数组中的点是那些
			    indicesBuffer.put(current.Faces.get(f).i0);
			    indicesBuffer.put(current.Faces.get(f).i1);
			    indicesBuffer.put(current.Faces.get(f).i2);
			    indicesBuffer.position(0);
			    GLES30.glDrawElements(GLES30.GL_TRIANGLES, 3, GLES30.GL_UNSIGNED_SHORT, indicesBuffer);
		      break;
		    }
		    indicesBuffer.clear();
	    }
	    for(int i=0;i<current.Faces.size();i++)
	    {
	    	// Dashed lines follow the same show/enable flags and take their own colour, as the
	    	// faces above do.
	    	if(current.Faces.get(i).style == 2 && current.Faces.get(i).IsShow && current.Faces.get(i).Enable)
	    	{
	    		GLES30.glUniform4fv(attribColor, 1, current.Faces.get(i).color, 0);
	    		FloatBuffer hatch = current.Faces.get(i).dashed.GetBuffer();
	    		GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, hatch);
	    		// Two floats-per-vertex triples make one segment. A dashed buffer of 12 floats
	    		// gives 4 vertices, which is 2 GL_LINES segments.
	    		GLES30.glDrawArrays(GLES30.GL_LINES, 0, hatch.capacity()/3);
	    	}
	    }


		//------------------画点和名称的纹理--------------------------
      	GLES30.glEnableVertexAttribArray(attribTexCoord);
	    GLES30.glUniform1i(uniformWord, 1);//通知已经到了画图时间
	    for(int i=0;i<current.Faces.size();i++)
	    {
	    	if(current.Faces.get(i).style != 0) continue;
	    	short p = current.Faces.get(i).i0;
	    	// Skips a face whose vertex index is outside the list, or whose vertex is disabled.
	    	if(p >= current.Vertexs.size() || !current.Vertexs.get(p).Enable) continue;
	    	textureWord.put(current.Vertexs.get(p).GetLocal(ManageV.RotateX, ManageV.RotateY, 0));
	    	textureWord.position(0);
	    	GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, textureWord);
	    	GLES30.glVertexAttribPointer(attribTexCoord, 2, GLES30.GL_FLOAT, false, 2 * 4, textureUV);
	  	
	    	// A point with a shape, or one without focus, is drawn black. Otherwise it is blue if
	    	// Locked and red if not.
	    	if(current.Vertexs.get(p).shape != null  || !current.Vertexs.get(p).focus)
	    	{
	    		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blackpoint);
	    	}
	    	else
			{
	    		if(current.Vertexs.get(p).Locked)
	    			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blue);
	    		else
	    			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, redpoint);
			}
	    	GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
	    	textureWord.clear();
	    }
	    for(int i=0;i < current.Vertexs.size();i++)
	    {
	    	if(current.Vertexs.get(i).name == null  ||  !current.Vertexs.get(i).Enable) continue;
	    	// Label textures are built on first use and cached on the vertex. -1 marks a missing
	    	// texture.
	    	if(current.Vertexs.get(i).textureId == -1)
	    		current.Vertexs.get(i).textureId = ManageV.CreateTexture(current.Vertexs.get(i).name, Color.RED);
	    	textureWord.put(current.Vertexs.get(i).GetNamePos(ManageV.RotateX, ManageV.RotateY, 0));
	    	textureWord.position(0);
	    	GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, textureWord);
	    	GLES30.glVertexAttribPointer(attribTexCoord, 2, GLES30.GL_FLOAT, false, 2 * 4, textureUV);
	    	GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, current.Vertexs.get(i).textureId);
	    	GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 4);
	    	textureWord.clear();
	    }
		GLES30.glDisableVertexAttribArray(attribTexCoord);
	}
	
	
	private void DrawModel()
	{
		Mesh mesh;
		float[] kedu = {0.3f, 0.3f, 0.3f, 1f};
		// Each mesh uses VertexBuffer directly. If a buffer or colour is null, the
		// NullPointerException is logged and drawing moves on to the next mesh.
		for(int me=0;me<ManageV.Meshs.size();me++)
		{
			mesh = ManageV.Meshs.get(me);
			try{
				GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 3 * 4, mesh.VertexBuffer);
			    GLES30.glUniform1i(uniformWord, 0);//通知是要画图形
			    if(mesh.isFace)
			    {
			    	// Lighting and the normal array are switched on only for solid meshes and
			    	// switched off again after, so the unlit draws keep a fixed colour.
			    	GLES30.glUniform1ui(mOpenLight, 1);
			    	GLES30.glEnableVertexAttribArray(attribNormal);
			    	GLES30.glEnable(GLES30.GL_CULL_FACE);
					GLES30.glCullFace(GLES30.GL_FRONT);
					GLES30.glUniform4fv(attribColor, 1, kedu, 0);
					// Pass 1 culls front faces and draws back faces in grey. It then sets the mesh
					// colour and back culling, so pass 2 draws front faces in mesh.color.
					for(int i=0;i<2;i++)
					{
					  	GLES30.glVertexAttribPointer(attribNormal, 3, GLES30.GL_FLOAT, false, 3 * 4, mesh.NormalBuffer);
						// FaceBuffer's capacity is used as the index count, so the buffer must
						// hold exactly the mesh's indices.
						GLES30.glDrawElements(GLES30.GL_TRIANGLES, mesh.FaceBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, mesh.FaceBuffer);
				    	GLES30.glUniform4fv(attribColor, 1, mesh.color, 0);
				    	GLES30.glCullFace(GLES30.GL_BACK);
					}
			    	GLES30.glUniform1ui(mOpenLight, 0);
			    	GLES30.glDisableVertexAttribArray(attribNormal);
			    	GLES30.glDisable(GLES30.GL_CULL_FACE);
			    }
			    else
			    {
			    	// A focused wire mesh is drawn three times as thick as the others.
			    	if(mesh.focus)
			    		GLES30.glLineWidth(3f*Global.Density);
					else
						GLES30.glLineWidth(1f*Global.Density);
			    	GLES30.glUniform4fv(attribColor, 1, mesh.color, 0);
			    	GLES30.glDrawElements(GLES30.GL_LINES, mesh.FaceBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, mesh.FaceBuffer);
			    }
			}catch(NullPointerException e)
			{
				Log.e("DrawModel", "error");
			}
	    }
	    // Restores the default width, so the axes drawn next are not left at a mesh's width.
	    GLES30.glLineWidth(1.6f*Global.Density);
	}
	
	private void CreateBuffer()
	{
		// UV corners (0,0), (0,1), (1,1), (1,0), in the same corner order the quad vertex buffers
		// use.
		float[] uv = {0,0,0,1f,1f,1f,1f,0};//设置纹理数组
		ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 4);//8个浮点，一个浮点4个字节
		vbb.order(ByteOrder.nativeOrder());//按照本地顺序
		textureUV = vbb.asFloatBuffer();//转化为Float型缓存
	    textureUV.put(uv);//向缓存中放入纹理坐标数据
	    textureUV.position(0);//设置缓存数组的位置为0	
	    
	    vbb = ByteBuffer.allocateDirect(12 * 4);//为存放顶点坐标的ByteBuffer分配空间
	    vbb.order(ByteOrder.nativeOrder());//按照本地顺序
	    textureWord = vbb.asFloatBuffer();//转化为Float型缓存

	    // A 5 × 5 square centred on the origin in the y = 0 plane.
	    float pick[] = {5f/2f,0,5f/2f,-5f/2f,0,5f/2f,-5f/2f,0,-5f/2f,5f/2f,0,-5f/2f};
	    ByteBuffer xbb = ByteBuffer.allocateDirect(4 * 4 * 3);//4个顶点，一个浮点4个字节
	    xbb.order(ByteOrder.nativeOrder());//按照本地顺序
	    plane = xbb.asFloatBuffer();//转化为Float型缓存
	    plane.put(pick);//向缓存中放入顶点坐标数据
	    plane.position(0);//设置缓存数组的位置为0
	}
}
