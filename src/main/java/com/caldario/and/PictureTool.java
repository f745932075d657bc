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

/**
 * The static block registers the permission-result listener once, when the class is first loaded.
 */
public class PictureTool {
    private static int competenceRequestCode = 457;
    private static String TAG= "PictureTool";
    /**
     * Below API 23 this returns true without checking.
     */
    public static boolean isPhotoPurview(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        Activity act = ActManager.getActivity();
        int hasWriteContactsPermission = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }
    /**
     * A no-op until a non-null callback is passed in. After that it stays the last one given, so a
     * null cb reuses the previous callback.
     */
    private  static AndCallBack competenceBack = new AndCallBack() {
        @Override
        public void onCallback(boolean success, String message) {

        }
    };

    public static void requestPhotoPurview(AndCallBack cb){
        if(cb!=null){
            competenceBack = cb;
        }

        if (isPhotoPurview() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            competenceBack.onCallback(true,"");
        }else{
            // The answer arrives through the listener in the static block, matched by
            // competenceRequestCode.
            ActManager.getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, competenceRequestCode);
        }
    }



    private  static AndCallBack toPhotoBack = new AndCallBack() {
        @Override
        public void onCallback(boolean success, String message) {

        }
    };
    /**
     * bmp is a filesystem path. The file is copied into DCIM under its own name, replacing any
     * file already there. The callback always runs, with true only when compress reported success.
     */
    public static void addToPhoto(String bmp, AndCallBack cb) {
        if(cb!=null) {
            toPhotoBack = cb;
        }
        boolean isSuc = false;
        File tjPortPic = null;
        Bitmap jbitmap =  getImageFromAssetsFile(ActManager.getActivity(),bmp);
        if(jbitmap != null){

            try{
                // For "/sdcard/a/b.png" the copy is "b.png", but its bytes are always JPEG. An
                // empty name falls back to "<millis>.jpg".
                String filename = new File(bmp.trim()).getName();
                if(filename==null||filename.length()<=0){
                    filename = System.currentTimeMillis()+".jpg";
                }
                // 生成tjPortPic file  一定要有文件名称
                tjPortPic = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath() + "/" + filename);


                if (tjPortPic.exists()) {
                    tjPortPic.delete();
                }

                try {
                    tjPortPic.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tjPortPic);
                    isSuc = jbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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

        // The scan runs whenever the bitmap decoded, even if writing the file then failed.
        if (tjPortPic != null) { // 通知系统有文件更新
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(
                        ActManager.getActivity(),
                        new String[] { tjPortPic.getAbsolutePath() }, null,
                        null);
            } else {
                // Before KitKat the whole parent directory is announced with ACTION_MEDIA_MOUNTED.
                String relationDir = tjPortPic.getParent();
                File file = new File(relationDir);
                ActManager.getActivity().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
            }
        }
        toPhotoBack.onCallback(isSuc,"");
    }


    /**
     * Returns null when the file cannot be opened or does not decode.
     */
    private static Bitmap getImageFromAssetsFile(Context mContext,String fileName) {
        Bitmap image = null;
        try {
            FileInputStream am = new FileInputStream(fileName);
            image = BitmapFactory.decodeStream(am);
            am.close();
        } catch (IOException e) {
            Log.e(TAG, "getImageFromAssetsFile: "+e.toString());
        }
        return image;
    }

    static {
        ActManager.registerListener(new DefaultActListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                if(requestCode == competenceRequestCode){
                    List<String> failRequestCode = new ArrayList();
                    for(int i = 0; i < grantResults.length; ++i) {
                        // Any denied permission makes the result false.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            failRequestCode.add(permissions[i]);
                        }
                    }

                    if(!failRequestCode.isEmpty()){
                        competenceBack.onCallback(false, "");
                    }else{
                        competenceBack.onCallback(true, "");
                    }
                }
            }
        });

    }




}
