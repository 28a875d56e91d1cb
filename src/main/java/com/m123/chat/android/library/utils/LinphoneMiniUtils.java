package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.application.ChatApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinphoneMiniUtils {
	
	/**
	 * Copy a raw resource to the application files if the target does not exist.
	 * 
	 * @param ressourceId raw resource to copy
	 * @param target path whose file name is used as destination
	 * @exception IOException
	 */
	public static void copyIfNotExist(int ressourceId, String target) throws IOException {
		File lFileToCopy = new File(target);
	    // The existence check uses the full target path, but the copy keeps only its file name and
	    // writes into the application files directory.
	    if (!lFileToCopy.exists()) {
	    	copyFromPackage(ressourceId, lFileToCopy.getName());
	    }
	}

	/**
	 * Copy a raw resource to a private application file.
	 * 
	 * @param ressourceId raw resource to copy
	 * @param name Name of the destination file
	 * @exception IOException
	 */
	public static void copyFromPackage(int ressourceId, String name) throws IOException {
		// Mode 0 opens a private file and overwrites any existing content instead of appending.
		FileOutputStream lOutputStream = ChatApplication.getInstance().openFileOutput(name, 0);
		InputStream lInputStream = ChatApplication.getInstance().getResources().openRawResource(ressourceId);
		int readByte;
		byte[] buff = new byte[8048];
		// read returns -1 at the end of the stream, and only the readByte bytes actually read from
		// each chunk are written.
		while ((readByte = lInputStream.read(buff)) != -1) {
			lOutputStream.write(buff, 0, readByte);
		}
		lOutputStream.flush();
		lOutputStream.close();
		lInputStream.close();
	}

}
