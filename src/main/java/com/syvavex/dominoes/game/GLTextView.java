/*
 * Renders a string as a textured quad in OpenGL ES 1.x by laying it out with StaticLayout onto a
 * bitmap sized to the frame. Setters only record state and raise one of two flags, and render
 * rebuilds the GL texture on its next call if either flag is set. setFrame must come before the
 * first visible render with non-empty text, because regenerateTexture reads the frame's size.
 */
package com.syvavex.dominoes.game;

import static com.sebbia.utils.DIPConvertor.dptopx;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTextView {
    private String text;
    private int textureId;
    /**
     * Set when the text or background changes.
     */
    private boolean textureNeedsRedraw;
    /**
     * Set when the frame size changes; render treats both flags the same and clears both after one
     * rebuild.
     */
    private boolean textureNeedsResize;
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    private int backgroundColor;
    private RectF frame;
    private TextPaint paint;
    private boolean visible = true;
    

    public GLTextView() {
        textureCoordinates = ByteBuffer
                .allocateDirect(256)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexCoordinates = ByteBuffer
                .allocateDirect(256)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        
        paint = new TextPaint();
        paint.setTextSize(dptopx(12));
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Align.LEFT);
        paint.setAntiAlias(true);
    }
    
    private static int generateTextureId(GL10 gl) {
        int tex[] = new int[1];
        gl.glGenTextures(1, tex, 0);
        return tex[0];
    }
    
    private void regenerateTexture(GL10 gl) {
        if (textureId != 0) {
            int tex[] = new int[] { textureId };
            gl.glDeleteTextures(1, tex, 0);
        }
        textureId = generateTextureId(gl);
        
        int width = (int) (frame.right - frame.left);
        // Frames use y-up coordinates, so top is greater than bottom.
        int height = (int) (frame.top - frame.bottom);
        
        int texWidth = 32;
        int texHeight = 32;
        while (width > texWidth)
            texWidth *= 2;
        while (height > texHeight)
            texHeight *= 2;
        
        float rx = (float) width / texWidth;
        float ry = (float) height / texHeight;
        
        textureCoordinates.clear();
        textureCoordinates.put(new float[] { 0, ry, rx, ry, 0, 0, rx, 0 });
        Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so a background color of 0 leaves the
        // area behind the text transparent.
        if (backgroundColor != 0)
            canvas.drawColor(backgroundColor);
        // Text wraps at the frame width; lines beyond the frame height land in the part of the
        // texture that rx and ry exclude, or off the bitmap, and are not shown.
        StaticLayout textLayout = new StaticLayout(text, paint, width, Alignment.ALIGN_NORMAL, 1, 0, false);
        
        // StaticLayout draws each line at x = 0, and the paint's own alignment positions glyphs
        // relative to that x, so the canvas is shifted to the middle or right edge to match.
        if (paint.getTextAlign() == Align.CENTER)
            canvas.translate(width/2, 0);
        else if (paint.getTextAlign() == Align.RIGHT)
            canvas.translate(width, 0);
        
        textLayout.draw(canvas);
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        // Sizes are compared after truncating to int, so a move, or a change such as 100.4 to
        // 100.9 wide, only rewrites the vertices and keeps the existing texture.
        if (this.frame == null) {
            textureNeedsResize = true;
        } else {
            // Only drop the texture if the size has really changed
            int width1 = (int) (this.frame.right - this.frame.left);
            int height1 = (int) (this.frame.top - this.frame.bottom);
            int width2 = (int) (frame.right - frame.left);
            int height2 = (int) (frame.top - frame.bottom);
            
            if ((width1 != width2) || (height1 != height2)) {
                textureNeedsResize = true;
            }
        }
        
        this.frame = frame;
        
        vertexCoordinates.clear();
        vertexCoordinates.put(new float[] {
                frame.left,  frame.bottom, 
                frame.right, frame.bottom, 
                frame.left,  frame.top, 
                frame.right, frame.top
        });
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textureNeedsRedraw = true;
    }

    public void render(GL10 gl) {
        // Skipping here leaves pending flags set, so the texture is built on the first render that
        // has text and is visible.
        if (TextUtils.isEmpty(text) || !visible)
            return;
        
        if (textureNeedsRedraw || textureNeedsResize) {
            regenerateTexture(gl);
            textureNeedsRedraw = false;
            textureNeedsResize = false;
        }
        
        textureCoordinates.rewind();
        vertexCoordinates.rewind();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        textureCoordinates.rewind();
        vertexCoordinates.rewind();
    }

    /**
     * The paint is returned directly; changes to it show only after the next rebuild, which
     * setText, setBackgroundColor or a size change triggers.
     */
    public TextPaint getTextPaint() {
        return paint;
    }
    
    /**
     * @return Gets the background color in ARGB format.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    /**
     * @param backgroundColor  Sets the background color in ARGB format. 0 to disable background.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        textureNeedsRedraw = true;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Visibility only gates drawing in render and does not mark the texture for rebuilding.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
