/*
 * Picks an EGL configuration for GLSurfaceView: OpenGL ES 2 rendering, 8-bit RGB color, a 16-bit
 * depth buffer and 4x multisampling, or null when none matches.
 */
package com.melralor.honors;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class MyConfigChooser implements GLSurfaceView.EGLConfigChooser {
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Key-value pairs ended by EGL_NONE; each pair is a requirement, so a display without
        // multisampling matches nothing.
        int[] attributes ={
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,   // OpenGL ES 2 bit
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,   // color buffer type: RGB buffer
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_NONE
        };
        EGLConfig[] config = new EGLConfig[1];
        int[] num = new int[1];
        // Asks for at most one config; num receives how many were returned.
        egl.eglChooseConfig(display, attributes, config, 1, num);
        if (num[0] == 0)
        {
            return(null);
        }
        return (config[0]);
    }
}
