/*
 * Checks and requests the external-storage write permission, and copies an image file into the
 * public DCIM folder as a JPEG. requestPhotoPurview answers at once when access is already
 * granted. Otherwise it asks the current activity, and the answer comes back through the listener
 * that the static block registers with ActManager. Both entry points keep their caller's callback
 * in a static field, so each new non-null callback replaces the previous one. addToPhoto decodes
 * the source file, writes it under the same file name, asks the system media index to pick up the
 * new file, and finally reports whether the write succeeded.
 */
package com.caldario.and;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureTool {
    /**
     * Used both when asking for the permission and in the static listener, so only answers
     * carrying this code reach permissionBack.
     */
    private static int permissionRequestCode = 457;
    private static String TAG= "PictureTool";
    /**
     * Below API 23 this returns true without checking.
     */
    public static boolean isPhotoPurview(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // Only the write permission is checked, against whatever activity ActManager currently
        // holds.
        Activity act = ActManager.getActivity();
        int writePermission = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }
    /**
     * A single shared slot that starts as a no-op. Because a null cb keeps the stored callback,
     * overlapping requests all answer to the last non-null callback supplied.
     */
    private  static AndCallBack permissionBack = new AndCallBack() {
        @Override
        public void onCallback(boolean success, String message) {

        }
    };

    public static void requestPhotoPurview(AndCallBack cb){
        if(cb!=null){
            permissionBack = cb;
        }

        // When access is already granted, the callback runs synchronously with true, before this
        // method returns.
        if (isPhotoPurview() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            permissionBack.onCallback(true,"");
        }else{
            // The answer arrives through the listener in the static block, matched by
            // permissionRequestCode.
            ActManager.getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }



    /**
     * Same single-slot rule as permissionBack: a null cb reuses the last stored callback.
     */
    private  static AndCallBack toPhotoBack = new AndCallBack() {
        @Override
        public void onCallback(boolean success, String message) {

        }
    };
    /**
     * bmp is a file path. If decoding fails, photoFile stays null, so no media scan happens and
     * the callback gets false.
     */
    public static void addToPhoto(String bmp, AndCallBack cb) {
        if(cb!=null) {
            toPhotoBack = cb;
        }
        boolean isSuc = false;
        File photoFile = null;
        Bitmap bitmap =  getImageFromFile(ActManager.getActivity(),bmp);
        if(bitmap != null){

            try{
                // The target keeps the source name, so "/sdcard/x/a.png" is written as DCIM/a.png,
                // with JPEG bytes inside.
                String filename = new File(bmp.trim()).getName();
                if(filename==null||filename.length()<=0){
                    // Fallback name is the current time in milliseconds plus ".jpg".
                    filename = System.currentTimeMillis()+".jpg";
                }
                // 生成photoFile  一定要有文件名称
                photoFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath() + "/" + filename);


                // A file of the same name already in DCIM is removed first, so saving the same
                // source twice replaces the earlier copy.
                if (photoFile.exists()) {
                    photoFile.delete();
                }

                try {
                    // A failure here is only printed; the FileOutputStream below still tries to
                    // open the path.
                    photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(photoFile);
                    // isSuc reflects only what compress returns; quality 100 is the maximum JPEG
                    // quality.
                    isSuc = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The scan is requested whenever a target path was built, whether or not compress
        // succeeded.
        if (photoFile != null) { // 通知系统有文件更新
            // From KitKat the single file is scanned; older versions instead broadcast
            // ACTION_MEDIA_MOUNTED for the parent folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(
                        ActManager.getActivity(),
                        new String[] { photoFile.getAbsolutePath() }, null,
                        null);
            } else {
                String relationDir = photoFile.getParent();
                File file = new File(relationDir);
                ActManager.getActivity().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
            }
        }
        // Runs on the calling thread after the write and the scan request, always with an empty
        // message.
        toPhotoBack.onCallback(isSuc,"");
    }


    /**
     * Returns null when the file cannot be opened (the IOException is logged) or when
     * BitmapFactory cannot decode its contents.
     */
    private static Bitmap getImageFromFile(Context mContext,String fileName) {
        Bitmap image = null;
        try {
            FileInputStream input = new FileInputStream(fileName);
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            Log.e(TAG, "getImageFromFile: "+e.toString());
        }
        return image;
    }

    static {
        // Runs once, when the class is first used, so the listener is in place before any
        // permission request from this class.
        ActManager.registerListener(new DefaultActListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if(requestCode == permissionRequestCode){
                    // Any single denial makes the answer false. For example, grantResults
                    // {GRANTED, DENIED} gives one denied entry, so the result is false. An empty
                    // grantResults array leaves the list empty, so the result is true.
                    List<String> deniedPermissions = new ArrayList();
                    for(int i = 0; i < grantResults.length; ++i) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permissions[i]);
                        }
                    }

                    if(!deniedPermissions.isEmpty()){
                        permissionBack.onCallback(false, "");
                    }else{
                        permissionBack.onCallback(true, "");
                    }
                }
            }
        });

    }




}
