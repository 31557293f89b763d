/*
 * Turns a captured camera frame into an image file and publishes its path on the fragment. invoke
 * ignores its Long argument and first clears fragment.cameraResultPath, so any failure below
 * leaves that path null. The frame is then decoded, rotated and, in post mode, cropped to the
 * square hint. Front-camera frames get an extra rotateBitmap pass. The result is encoded in memory
 * and written to the output file. ShowResultAction later reads cameraResultPath to move on.
 */
package ir.jallavan.rubinonew.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera.CameraInfo

import androidx.exifinterface.media.ExifInterface

import ir.jallavan.rghapp.Utils
import ir.velsavan.iptv.logger.MyLog
import ir.velsavan.iptv.model.RubinoCameraTypeItem.RubinoCameraTypeEnum

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.melriria.messenger.Bitmaps
import org.melriria.messenger.MediaController

internal class PictureSaveAction(
    private val fragment: RubinoCameraFragment,
    private val data: ByteArray?
) : Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        // Cleared first so that ShowResultAction sees null unless this run finishes writing the
        // file.
        fragment.cameraResultPath = null
        val dest = Utils.getCameraImageOutputFilePath()
        MyLog.e("RubinoCameraFragment", "Path $dest")
        val file = File(dest)
        val baos = ByteArrayOutputStream()
        // Decodes the frame and copies it into a mutable ARGB_8888 bitmap that every later
        // transform starts from.
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data?.size ?: 0)
            .copy(Bitmap.Config.ARGB_8888, true)
        var transformedBitmap: Bitmap?

        val matrix = Matrix()
        val rotation = RubinoCameraFragment.getOrientation(data)
        // Rotation comes from getOrientation on the raw bytes, minus the surface view's size-based
        // rotation. A missing surface view subtracts 0. For example, 90 minus 90 gives no
        // rotation, and 270 minus 90 gives 180.
        val basedNativeRotation =
            rotation - (fragment.cameraSurfaceView?.basedOnSizeRotation ?: 0)
        matrix.setRotate(basedNativeRotation.toFloat())
        transformedBitmap = Bitmaps.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
        val clickType = fragment.initTypeCamera
        // Only post captures are cropped and report a crop area; story, reel and takePhoto keep
        // the full rotated frame.
        if (clickType == RubinoCameraTypeEnum.post) {
            val width = transformedBitmap!!.width
            val height = transformedBitmap.height

            var areaLeft = 0

            // Crop to the area marked by the square hint
            if (fragment.hintView != null) {
                // The left edge and the width are fractions of the rotated width, and the crop
                // keeps the full height. For example, width 1000 with areaTop 0.125 and areaHeight
                // 0.75 keeps columns 125 to 875.
                areaLeft =
                    (transformedBitmap.width * fragment.hintView?.areaTop!!).toInt()
                transformedBitmap = Bitmaps.createBitmap(
                    transformedBitmap,
                    areaLeft,
                    0,
                    (transformedBitmap.width * fragment.hintView?.areaHeight!!).toInt(),
                    height
                )
            } else {
                // Without a hint view areaLeft stays 0, so this crop spans the whole bitmap.
                transformedBitmap = Bitmaps.createBitmap(
                    transformedBitmap,
                    areaLeft,
                    0,
                    width - areaLeft,
                    height
                )
            }

            // The bitmap is already cropped, so the area reported to MediaController is its full
            // bounds.
            MediaController.getInstance().setAddPostCropArea(
                0f,
                0f,
                transformedBitmap!!.width.toFloat(),
                transformedBitmap.height.toFloat()

            )
        }
        // Front-camera frames take rotateBitmap with one of two codes depending on isRotated. Any
        // exception here is swallowed and leaves the bitmap as it was.
        if (fragment.cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
            try {
                transformedBitmap = if (fragment.cameraSurfaceView?.isRotated == true) {
                    RubinoCameraFragment.rotateBitmap(transformedBitmap!!, 4)
                } else {
                    RubinoCameraFragment.rotateBitmap(transformedBitmap!!, 2)
                }
            } catch (e: Exception) {
            }
        }
        try {
            val outputBitmap: Bitmap?
            if (clickType == RubinoCameraTypeEnum.takePhoto) {
                outputBitmap = RubinoCameraFragment.rotateBitmap(transformedBitmap!!, 6)
                outputBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
            } else {
                transformedBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                outputBitmap = transformedBitmap
            }

            // Compression has already copied the pixels into baos, so both bitmaps can be recycled
            // before the file is written.
            transformedBitmap?.recycle()
            outputBitmap?.recycle()
            file.createNewFile()
            // use closes the stream even if write throws. An existing file is truncated by
            // FileOutputStream.
            FileOutputStream(file).use { fos ->
                fos.write(baos.toByteArray())

                outputBitmap?.recycle()
                fos.flush()
                fos.close()
            }


            // Set only after the bytes reach disk. An IOException above skips this, so the path
            // stays null.
            fragment.cameraResultPath = file.absolutePath
            MyLog.e("RubinoCameraFragment ", "cameraResultPath ${fragment.cameraResultPath}")

            // Non-takePhoto outputs are JPEG and get an EXIF orientation of ROTATE_90 written into
            // the saved file. The takePhoto PNG is rotated in its pixels instead.
            if (fragment.initTypeCamera != RubinoCameraTypeEnum.takePhoto) {
                val exifInterface = ExifInterface(fragment.cameraResultPath ?: "")
                exifInterface.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_ROTATE_90.toString()
                )
                exifInterface.saveAttributes()
            }
        } catch (e: FileNotFoundException) {
            // This catch must come before IOException, because FileNotFoundException is a subclass
            // of it.
            MyLog.e("RubinoCameraFragment", "File not found: " + e.message)
        } catch (e: IOException) {
            MyLog.e("RubinoCameraFragment", "Error accessing file: " + e.message)
        }
    }
}
