/*
 * Provides methods a WebView's JavaScript can call, each taking one JSON string. Two of them
 * render an SVG file to a PNG with AndroidSVG. The first sizes the bitmap from the SVG document
 * and writes output.png into a directory. The second uses a caller-given width and height and
 * writes to a full file path. The other three only print their argument. Rendering errors are
 * caught and printed, but the JSON is read before the try, so a malformed argument or a missing
 * key throws out of the method.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.JavascriptInterface
import com.caverock.androidsvg.SVG
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * 供网页调用的svg转png及结果输出接口
 */
class XcmJSInterface {
        /**
         * Expects {"svgJsonPath": ..., "pngDir": ...}.
         */
        @JavascriptInterface
        fun svgJsonToPng(data: String) {
            val jsonObject = JSONObject(data)
            val svgFilePath = jsonObject.getString("svgJsonPath")
            val pngFilePath = jsonObject.getString("pngDir")
            try {
                val svgFile = FileInputStream(File(svgFilePath))
                // 创建SVG对象
                val svg = SVG.getFromInputStream(svgFile)
                // 获取SVG的宽度和高度
                val width = svg.documentWidth;
                val height = svg.documentHeight;
                // 创建位图并在其上渲染SVG
                val bitmap = Bitmap.createBitmap(
                    width.toInt(),
                    height.toInt(),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                svg.renderToCanvas(canvas)
                // 保存PNG文件
                val fos = FileOutputStream("${pngFilePath}/output.png")
                // PNG is lossless, so the quality value 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Expects the keys svgFilename, imgW, imgH and pngFilename. Width and height arrive as
         * strings and go through toInt, so "300" works but "300.5" throws inside the try and no
         * file is written.
         */
        @JavascriptInterface
        fun svgToImage(data: String) {
            val jsonObject = JSONObject(data)
            val svgFilePath = jsonObject.getString("svgFilename")
            val imgW = jsonObject.getString("imgW")
            val imgH = jsonObject.getString("imgH")
            val pngFilePath = jsonObject.getString("pngFilename")

            try {
                val svgFile = FileInputStream(File(svgFilePath))
                // 创建SVG对象
                val svg = SVG.getFromInputStream(svgFile)
                // 创建位图并在其上渲染SVG
                val bitmap = Bitmap.createBitmap(
                    imgW.toInt(),
                    imgH.toInt(),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                svg.renderToCanvas(canvas)
                // 保存PNG文件
                val fos = FileOutputStream(pngFilePath)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun genGCode(data: String) {
            // Output goes to standard output only; nothing is returned to the page.
            print("xcm-genGCode: $data")
        }

        @JavascriptInterface
        fun genSurfaceSync(data: String) {
            print("xcm-genSurfaceSync: $data")
        }

        @JavascriptInterface
        fun estimatedTime(data: String) {
            print("xcm-estimatedTime: $data")
        }
    }
