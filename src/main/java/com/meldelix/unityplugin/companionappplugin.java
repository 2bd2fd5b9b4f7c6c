/*
 * Gives callers access to files in the private file directory of the package named in
 * sharedPackageName, by opening a context for that package and checking, deleting, reading or
 * writing files there. Each public method first calls GetSharedContext and returns "" (or, for
 * writes, does nothing) when that context is null. Results come back as strings, so a failure
 * shows up only in the log.
 */
package com.meldelix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class companionappplugin {
    private final static String TAG = "COMPANIONAPP_PLUGIN_TAG";
	/**
	 * Package whose context every method opens; each call builds a fresh context from this name.
	 */
	private static String sharedPackageName = "com.meldelix.gotm";

	public static String DoesSharedFileExist(Application applicationObject, String fileName){
        Context sharedContext = GetSharedContext(applicationObject.getApplicationContext());
        if (sharedContext == null)
            return "";

        String returnVal = "";
        try
        {
			// String.valueOf gives "true" or "false", so "" means the context was null or an
			// exception was thrown.
			returnVal = String.valueOf(sharedContext.getFileStreamPath(fileName).exists());
	        Log.e(TAG, "DoesSharedFileExist - " + returnVal);
		} catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to check for shared file", e);
        }
        return returnVal;
	}

	public static String RemoveSharedFile(Application applicationObject, String fileName){
        Context sharedContext = GetSharedContext(applicationObject.getApplicationContext());
        if (sharedContext == null)
            return "";

        String returnVal = "";
        try
        {
            // deleteFile gives "false" when no file by that name was removed, which is distinct
            // from the "" returned on a null context or exception.
            returnVal = String.valueOf(sharedContext.deleteFile(fileName));
            Log.e(TAG, "RemoveSharedFile - returnVal = " + returnVal);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to remove shared file", e);
        }
        return returnVal;
    }

    public static String ReadFileFromSharedContext(Application applicationObject, String path){
        Context sharedContext = GetSharedContext(applicationObject.getApplicationContext());
        if (sharedContext == null)
            return "";

        String returnVal = "";
        try
        {
            FileInputStream fis = sharedContext.openFileInput(path);

            // Reads 1024 bytes at a time until the end, so an empty file gives "".
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1)
                contents.write(buffer, 0, bytesRead);
            fis.close();

            // The collected bytes are decoded as UTF-8 only after the whole file is read.
            returnVal = new String(contents.toByteArray(), "UTF-8");
            Log.e(TAG, "ReadFileFromSharedContext - returnVal = " + returnVal);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to read shared file", e);

        }
        return returnVal;
    }

    public static void WriteFileToSharedContext(Application applicationObject, String path, String data){
        Context sharedContext = GetSharedContext(applicationObject.getApplicationContext());
        if (sharedContext == null)
            return;

        try
        {
            // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
            FileOutputStream fos = sharedContext.openFileOutput(path, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();

            Log.e(TAG, "WriteFileToSharedContext file written");
        } catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to write to shared file", e);

        }
	}

    protected static Context GetSharedContext(Context context) {
        Context sharedContext = null;
        try
        {
            // Any exception, such as the package not being installed, is caught here and leaves
            // sharedContext null, which each caller checks before use.
            sharedContext = context.createPackageContext(sharedPackageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to fetch shared context!", e);
        }

        return sharedContext;
    }
}
