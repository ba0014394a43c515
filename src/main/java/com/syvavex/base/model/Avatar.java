/*
 * Cuts player faces out of two horizontal strips, one per face size, that are decoded once from
 * resources, and downloads the user's uploaded picture over HTTP. initAvatars must run before
 * getAvatar can return anything other than null. The big size reuses the medium strip, scaled to
 * double size.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.sebbia.utils.SharedHTTPClient;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;

/**
 * The built-in player faces, cut from the face strips (one square face after another, ids from 1),
 * and the user's own uploaded picture.
 */
public class Avatar {
    public static final int COUNT = 31;
    private static final String CUSTOM_AVATAR_URL = "http://www.game-site.example/cgi-bin/get_avatar.plx?size=3&uid=";
    private static Bitmap smallFaces;
    private static Bitmap mediumFaces;

    public static synchronized void initAvatars(Context context) {
        if (smallFaces == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without scaling, the decoded strip keeps its pixel size, so its height equals one
            // face's side and the offsets below fall on face borders.
            options.inScaled = false;
            smallFaces = BitmapFactory.decodeResource(context.getResources(), R.drawable.faces_x20, options);
            mediumFaces = BitmapFactory.decodeResource(context.getResources(), R.drawable.faces_x30, options);
        }
    }

    public static synchronized Bitmap getAvatar(Player.AvatarSize size, int id) {
        Bitmap faces = size == Player.AvatarSize.SMALL ? smallFaces : mediumFaces;
        if (faces == null || id < 1 || id > COUNT)
            return null;
        int side = faces.getHeight();
        // Example: for a strip 20 px high, id 3 gives a 20 by 20 face starting at x = 40.
        Bitmap face = Bitmap.createBitmap(faces, (id - 1) * side, 0, side, side);
        if (size == Player.AvatarSize.BIG)
            face = Bitmap.createScaledBitmap(face, side * 2, side * 2, true);
        return face;
    }

    public static void setAvatar(Player.AvatarSize size, ImageView view, int id) {
        view.setImageBitmap(getAvatar(size, id));
    }

    /**
     * The picture the user uploaded, or null.
     */
    public static Bitmap downloadImage() {
        String uid = HTTPClient.getInstance().currentUserInfo.uid;
        if (uid == null)
            return null;
        // Returns only after the download finishes, so it blocks the calling thread.
        return SharedHTTPClient.downloadBitmap(CUSTOM_AVATAR_URL + uid);
    }
}
