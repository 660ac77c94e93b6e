/*
 * Writes a bitmap as a JPEG at quality 90 into the app's last-trip image folder. It then records
 * the file's path under a key through DbImageDAO. Nothing is written or recorded unless
 * CheckPermissions reports that external storage is writable. The two-argument overload names the
 * file after the current time in milliseconds.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.images.DbImage;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class ImageHelper
{

	public static void addMessageImageToCache(Context context, Bitmap image, String key, String imageFileName)
    {
        if (CheckPermissions.canWriteExternalStorage(context))
        {
	        File mediaFolder = new File(Const.APP_LOCAL_STORAGE_FOLDER + Const.LAST_TRIP_LOCAL_STORAGE_IMAGE_FOLDER);
	        // mkdirs also creates any missing parent folders of the image folder.
	        if (!mediaFolder.exists())
	        {
	        	mediaFolder.mkdirs();
	        }
	        
	        File file = new File(mediaFolder, imageFileName);
	        OutputStream fOut = null;
	        try
	        {
	            // Opening the stream replaces any existing file that has the same name.
	            fOut = new FileOutputStream(file);
	            image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	            fOut.flush();
	            fOut.close();
	        }
	        catch (FileNotFoundException e)
	        {
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        
	        DbImage dbImage = new DbImage();
	        dbImage.setKey(key);
	        // The stored path joins the folder's absolute path with the same file name used for
	        // the write above.
	        dbImage.setPath(mediaFolder.getAbsolutePath() + File.separator + imageFileName);
	        DbImageDAO.insertOrUpdate(dbImage);
        }
    }

	public static void addMessageImageToCache(Context context, Bitmap image, String key)
	{
		Date                  now              = new Date();
	    // For example, a time of 1500000000000 ms gives the file "1500000000000.jpg"; two calls in
	    // the same millisecond produce the same name.
	    String id               = Long.valueOf(now.getTime()).toString(); 
	    String attachedFileName = id + ".jpg";
	    addMessageImageToCache(context, image, key, attachedFileName);
	    
	}
	
	
}
