/*
 * Moves a recovered video or audio file, or writes a Bitmap as JPEG, into a folder for its type at
 * the root of external storage, names it by the current time in milliseconds, and asks the media
 * scanner to index it so gallery apps can list it. Each method returns true only when the move or
 * the compression reported success.
 */
package com.belredor.photorecovery.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.VideoData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public static boolean saveVideoToGallery(Context context, VideoData videoData){
        //保存视频
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxxg_video");
        // mkdir creates only this last folder level; if it fails, the failure shows up later as
        // renameTo returning false.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name comes from System.currentTimeMillis(), so saved files sort by save time.
        String fileName = System.currentTimeMillis() + ".mp4";
        File file = new File(appDir, fileName);

        File scan_file = new File(videoData.getPath());

        boolean saved = false;

        try{
             // renameTo moves the file rather than copying it, so on success the source path no
             // longer exists; it returns false instead of throwing when the move fails, for
             // example across file systems.
             saved = scan_file.renameTo(file);
            Uri uri = Uri.fromFile(file);
            // The scan broadcast is sent whether or not the move worked; only the return value
            // tells the caller.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        if (saved) {
            return true;

        }else{
            return false;
        }
    }


    public static boolean saveAudioToGallery(Context context, AudioData audioData){
        //保存音频
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxxg_audio");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".mp3";
        File file = new File(appDir, fileName);


        File scan_file = new File(audioData.getPath());

        boolean saved = false;

        try{

             // Same move-then-scan steps as saveVideoToGallery, with the audio folder and an .mp3
             // name.
             saved = scan_file.renameTo(file);
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        if (saved) {
            return true;

        }else{
            return false;
        }
    }

    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
        //保存图片
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxxg_photo");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);


        boolean saved = false;

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting; compress returns false when the bitmap
            // cannot be encoded, and the method then returns false.
            saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }

        if (saved) {
            return true;

        }else{
            return false;
        }
    }
}
