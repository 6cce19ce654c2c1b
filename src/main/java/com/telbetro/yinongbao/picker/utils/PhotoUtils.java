/*
 * Static helpers that start the camera, gallery and crop activities for a result, decode a Uri
 * into a Bitmap, and turn image Uris into file paths. getPath sorts a Uri by document authority or
 * by scheme and hands the query cases to getDataColumn, which reads the DATA column of the first
 * matching row.
 */
package com.telbetro.yinongbao.picker.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * 拍照、打开相册、裁剪和读取图片。
 */
public class PhotoUtils {

    /**
     * 拍照，照片存到 imageUri。
     */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write into a content Uri, such as a FileProvider one,
        // given as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相册选一张图片，结果的 data.getData() 为图片的 Uri。
     */
    public static void openPic(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪 orgUri 的图片，按 aspectX:aspectY 的比例、width × height 的大小存到 desUri。
     */
    public static void cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
                                    int width, int height, int requestCode) {
        // Aspect ratio, output size, format and face-detection options are sent as plain extras,
        // and the result image is requested at desUri through EXTRA_OUTPUT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(orgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 读出 uri 的图片，读不出时为 null。
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context context) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, so null covers both unreadable
            // Uris and content that is not an image.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Errors on close are swallowed so they cannot replace the decoded result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 图片 Uri 对应的文件路径，找不到时为 null。
     */
    public static String getPath(Context context, Uri uri) {
        // Document Uris are handled by provider authority; docId has the form type:rest, so
        // split[0] is the volume or type and split[1] is the rest.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    // For example, docId primary:DCIM/a.jpg becomes the external storage root plus
                    // /DCIM/a.jpg; other volumes fall through to null.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A raw: id already holds the file path after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // A numeric id is looked up in the public downloads table; a non-numeric id
                    // makes Long.valueOf throw, and the original Uri is queried instead.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return getDataColumn(context, uri, null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Queries the images table with split[1] as _ID whatever the type part is, so
                // image:42 looks up row 42.
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content Uris are asked directly for their DATA column.
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Unknown authorities and schemes, and storage volumes that don't match, end here.
        return null;
    }

    /**
     * Returns the DATA column of the first row, or null when there are no rows, the cursor is null
     * or the query throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
