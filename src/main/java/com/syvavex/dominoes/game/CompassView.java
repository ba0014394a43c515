/*
 * Draws a small compass badge in OpenGL ES 1.x showing up to four numbers, one beside each side of
 * a compass bitmap, with the most recently changed numbers in bold. The setPips methods store the
 * numbers and mark the texture stale. render then rebuilds the texture on the GL thread before
 * drawing a textured quad whose corners come from setFrame. The bitmap and paints are created once
 * in the constructor and reused on every rebuild.
 */
package com.syvavex.dominoes.game;

import static com.sebbia.utils.DIPConvertor.dptopx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.text.TextPaint;

import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.model.GameState.Dir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CompassView {
    /**
     * Value for a side that has no number; regenerateTexture skips drawing that side's text.
     */
    public static final int UNKNOWN = -1;
    public static final int COMPASS_WIDTH = dptopx(48);
    public static final int COMPASS_HEIGHT = dptopx(48);
    
    private int left = UNKNOWN;
    private boolean leftBold = false;
    private int top = UNKNOWN;
    private boolean topBold = false;
    private int right = UNKNOWN;
    private boolean rightBold = false;
    private int bottom = UNKNOWN;
    private boolean bottomBold = false;
    private int textureId;
    /**
     * Starts true so the first render builds the texture even if setPips was never called.
     */
    private boolean textureNeedsRedraw = true;
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;

    private RectF frame;
    private TextPaint paint;
    private TextPaint boldPaint;
    private Bitmap compassImage;

    public CompassView(Context ctx) {
        // 256 bytes hold 64 floats, but only eight are used: four 2D points for a triangle-strip
        // quad.
        textureCoordinates = ByteBuffer
                .allocateDirect(256)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexCoordinates = ByteBuffer
                .allocateDirect(256)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        
        paint = new TextPaint();
        paint.setTextSize(dptopx(10));
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        // The later setColor call is the one in effect for both paint and boldPaint, since
        // boldPaint copies paint below.
        paint.setColor(0xFFF2DA28);
        
        boldPaint = new TextPaint(paint);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        Resources resources = ctx.getResources();
        compassImage = BitmapFactory.decodeResource(resources, R.drawable.compass);
    }
    
    private static int generateTextureId(GL10 gl) {
        int tex[] = new int[1];
        gl.glGenTextures(1, tex, 0);
        return tex[0];
    }
    
    private void regenerateTexture(GL10 gl) {
        // A textureId of 0 means no texture exists yet; otherwise each rebuild frees the previous
        // GL texture before generating a replacement.
        if (textureId != 0) {
            int tex[] = new int[] { textureId };
            gl.glDeleteTextures(1, tex, 0);
        }
        textureId = generateTextureId(gl);
        
        int padding = dptopx(8);
        // The texture content is a square six paddings wide: one padding of margin on each side
        // around a compass image placed at (padding, padding).
        int width = padding*6;
        int height = padding*6;
        int texWidth = 32;
        int texHeight = 32;
        // Sizes are rounded up to a power of two starting from 32; with padding 16 px, width is 96
        // and texWidth doubles 32, 64, 128.
        while (width > texWidth)
            texWidth *= 2;
        while (height > texHeight)
            texHeight *= 2;
        
        // rx and ry are the used fraction of the texture (96/128 = 0.75 in that example), so
        // sampling stops before the unused area.
        float rx = (float) width / texWidth;
        float ry = (float) height / texHeight;
        
        textureCoordinates.clear();
        // Pairs match the vertex order in setFrame: the quad's bottom edge samples t = ry and its
        // top edge samples t = 0, the bitmap's first row.
        textureCoordinates.put(new float[] { 0, ry, rx, ry, 0, 0, rx, 0 });
        
        Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(compassImage, padding, padding, null);
        
        // Font ascent is negative, so subtracting this value moves the baseline down by half the
        // ascent, centering the digits vertically on height/2.
        int baseline = (int) (paint.getFontMetrics().ascent/2);
        
        if ((left != UNKNOWN)) {
            canvas.drawText(Integer.toString(left), dptopx(1), height/2 - baseline - dptopx(1), leftBold ? boldPaint : paint);
        }
        if ((top != UNKNOWN)) {
            canvas.drawText(Integer.toString(top), width/2 - dptopx(3), dptopx(9), topBold ? boldPaint : paint);
        }
        if ((right != UNKNOWN)) {
            // The right number starts five paddings in, just past the compass image's right edge,
            // while the left number starts 1 dp from the bitmap edge.
            canvas.drawText(Integer.toString(right), padding*5 + dptopx(1), height/2 - baseline - dptopx(1), rightBold ? boldPaint : paint);
        }
        if ((bottom != UNKNOWN)) {
            canvas.drawText(Integer.toString(bottom), width/2 - dptopx(3), height - dptopx(2), bottomBold ? boldPaint : paint);
        }
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels to GL, so the temporary bitmap can be released.
        bitmap.recycle();
    }
    
    
    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
        
        vertexCoordinates.clear();
        vertexCoordinates.put(new float[] {
                frame.left,  frame.bottom, 
                frame.right, frame.bottom, 
                frame.left,  frame.top, 
                frame.right, frame.top
        });
    }

    /**
     * Must run on the GL thread after setFrame; it enables neither vertex nor texture-coordinate
     * arrays, so it relies on the caller having enabled both.
     */
    public void render(GL10 gl) {
        if (textureNeedsRedraw) {
            regenerateTexture(gl);
            textureNeedsRedraw = false;
        }
        
        // put in setFrame and regenerateTexture leaves the position at 8, and the GL pointer calls
        // read from the current position, so it is reset to 0 first.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        textureCoordinates.rewind();
        vertexCoordinates.rewind();
    }
    
    public void setPips(int left, int top, int right, int bottom) {
        // If any side differs, all bold flags are cleared and only the sides that changed are set
        // bold, e.g. from (1,2,3,4) to (1,5,3,4) only top turns bold; an identical call changes
        // nothing and triggers no redraw.
        if ((this.left != left) || (this.top != top) || (this.right != right) || (this.bottom != bottom)) {
            leftBold = false;
            rightBold = false;
            topBold = false;
            bottomBold = false;
        }
        
        if (this.left != left) {
            this.left = left;
            leftBold = true;
            textureNeedsRedraw = true;
        }
        if (this.top != top) {
            this.top = top;
            topBold = true;
            textureNeedsRedraw = true;
        }
        if (this.right != right) {
            this.right = right;
            rightBold = true;
            textureNeedsRedraw = true;
        }
        if (this.bottom != bottom) {
            this.bottom = bottom;
            bottomBold = true;
            textureNeedsRedraw = true;
        }
    }
    
    public void setPips(Dir dir, int pips) {
        leftBold = false;
        rightBold = false;
        topBold = false;
        bottomBold = false;

        // Unlike the four-value setPips, this always clears the other bold flags and forces a
        // redraw, even when pips equals the stored value; a Dir outside the four cases leaves
        // every side plain.
        switch (dir) {
        case LEFT:
            leftBold = true;
            left = pips;
            break;
        case TOP:
            topBold = true;
            top = pips;
            break;
        case RIGHT:
            rightBold = true;
            right = pips;
            break;
        case BOTTOM:
            bottomBold = true;
            bottom = pips;
            break;
        default:
            break;
        }
        textureNeedsRedraw = true;
    }
}
