/*
 * Plain holder pairing a position string with the bitmap drawn there.
 */
package com.cyvizo.wasm;

import android.graphics.Bitmap;

public class SecondCalibData {

    /**
     * 被绘制的位置
     */
    public String point;
    /**
     * 要绘制的图片
     */
    public Bitmap bitmap;
}
