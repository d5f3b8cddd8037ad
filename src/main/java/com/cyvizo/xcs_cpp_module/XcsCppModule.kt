/*
 * Declares Kotlin entry points into the native library xcs_cpp_module through JNI. Most calls take
 * file paths, read an input file and write their output to a given path or directory. Each
 * external function runs on the calling thread and returns only when the native code finishes, so
 * heavy calls should not run on the main thread. Most return Result, but stringFromJNI and
 * generate_correct_image return String.
 */
package com.cyvizo.xcs_cpp_module

class XcsCppModule {
    companion object {
        /**
         * The companion is created when XcsCppModule is first initialised, so the library loads
         * before any external call can run. If the library cannot be found, System.loadLibrary
         * throws UnsatisfiedLinkError at that point.
         */
        init {
            // Load the library
            System.loadLibrary("xcs_cpp_module")
        }
    }
    
    external fun stringFromJNI(): String

    /**
     * These G-code and print-file calls take an input directory and a manifest name, and write to
     * an output directory or file.
     */
    external fun inkJetMbdSync(inputDir: String, outputDir: String, manifestName: String): Result
    external fun inkJetGCodeSync(inputDir: String, outputDir: String, manifestName: String): Result
    external fun genGCodeSync(inputDir: String, outputFile: String, manifestName: String): Result
    external fun genSliceGCodeSync(inputDir: String, outputFile: String): Result
    external fun checkBreakPointCreate(inputDir: String, jsonFileName: String): Result
    external fun gs002AutoFocusSync(urlName: String): Result

    /**
     * The tolerance is passed straight to native code along with the SVG path, and the count comes
     * back inside Result.
     */
    external fun GetOpenPathNumSync(svgFile: String, tolerance: Float): Result
    external fun svgToPngSync(svgFilename: String, resolution: Float, pngFilename: String): Result
    external fun svgsJsonToPngSync(jsonPath: String, resolution: Float, pngDir: String): Result

    /**
     * Each path transform reads srcFile and writes to dstFile, so the two paths can differ and
     * leave the source untouched.
     */
    external fun TranslatePathSync(srcFile: String, x: Float, y: Float, dstFile: String): Result

    external fun ScalePathSync(srcFile: String, sx: Float, sy: Float, dstFile: String): Result

    external fun RotatePathSync(srcFile: String, angle: Float, cx: Float, cy: Float, dstFile: String): Result

    /**
     * Takes the parameters of TranslatePathSync, RotatePathSync and ScalePathSync together in a
     * single native call.
     */
    external fun TransformPathSync(
        srcFile: String,
        x: Float,
        y: Float,
        angle: Float,
        cx: Float,
        cy: Float,
        sx: Float,
        sy: Float,
        dstFile: String
    ): Result

    external fun RotateImageSync(srcImagePath: String, angle: Float, dstImagePath: String): Result


    /**
     * Dilate and erode share one signature, with an integer radius, unlike DilatePathSync, which
     * takes a Float radius.
     */
    external fun DilateImageSync(srcImagePath: String, radius: Int, dstImagePath: String): Result

    external fun ErodeImageSync(srcImagePath: String, radius: Int, dstImagePath: String): Result

    external fun printMatch(srcImagePath: String): Result

    external fun GCodeTimeEstimateSync(gcodePathOC: String, settingType: Int, settingValue: Int, settingFile: String, motionVersion : Int): Result


    /**
     * Unlike the Result-returning correction calls, this one returns a plain String.
     */
    external fun generate_correct_image(src_png: String, calib_json: String, dst_png: String): String

    external fun PreprocessPathSync(svgFile: String, linkEP: Float): Result

    external fun DilatePathSync(srcFile: String, radius: Float, dstFile: String): Result

    external fun GS002CorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String): Result

    /**
     * The P2 global and local pairs each take a measure call, which writes a measurement JSON, and
     * a correct call, which also takes a thickness value.
     */
    external fun P2GlobalMeasureOneSpotSync(srcImagePath: String, measureGlobalJsonPath: String, calibJsonPath: String): Result

    external fun P2GlobalCorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String, thick: Float):Result

    external fun P2LocalMeasureOneSpotSync(srcImagePath: String, measureLocalJsonPath: String, calibJsonPath: String): Result

    external fun P2LocalCorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String, thick: Float): Result

    external fun GS002MeasureOneSpotSync(srcImagePath: String, globalIRData: String, firstValue: Float,
                                         secondValue: Float): Result

    /**
     * divX, divY and tension are passed straight to native code along with the measureJson path.
     */
    external fun GenSurfaceSync(measureJson: String, divX:Float, divY:Float, tension:Float): Result
    external fun GenSurfacePathGCodeSync(surfaceJson: String, svgFilename: String, rectX: Float, rectY: Float,
                                         rectW: Float, rectH: Float, gcodePath: String): Result
    external fun GenSurfaceImageGCodeSync(surfaceJson: String, imageFilename: String, rectX: Float, rectY: Float,
                                          rectW: Float, rectH: Float, linesPerCM: Float, option1: Float,
                                          option2: Float, option3: Float, option4: Float, option5: Float,
                                          gcodePath: String): Result

    /**
     * Like genGCodeSync, but it also takes a tool type and a preview_path.
     */
    external fun M1LiteGenGCodeSync(toolType:Int, inputDir: String, outputFile: String, manifestName: String, preview_path: String) : Result

    external fun GeneratePrnFile(inputPath: String , prnConfigName: String, outputPath: String): Result
}
