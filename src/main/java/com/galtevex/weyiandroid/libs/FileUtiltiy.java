/*
 * Static helpers that resolve a content Uri to a file system path, read a text file into a string,
 * move a file by renaming it, and delete a file by path. Path lookup chooses one of two MediaStore
 * queries based on the platform version.
 */
package com.galtevex.weyiandroid.libs;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtiltiy {
	//****************************************
    // Begin functions for determining paths to files
    //****************************************

	public static String getRealPathFromURI(Context context, Uri contentUri) {   
		// KitKat and later go through the document id, while earlier versions query the Uri
		// itself; no matching row gives null on the older path and an empty string on the newer
		// one.
		String filePathToReturn = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // SDK 19 and up
			filePathToReturn = getPathForV19AndUp(context, contentUri);
		}
		else {
			filePathToReturn = getPathForPreV19(context, contentUri);
		}

		return filePathToReturn;

	}

	private static String getPathForPreV19(Context context, Uri contentUri) {
		String filePathToReturn = null;

		// Asks the provider behind the Uri for its DATA column and takes the value from the first
		// row as the path.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj,  null, null, null);
		if(cursor.moveToFirst()){
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    filePathToReturn  = cursor.getString(column_index);
		}
		cursor.close();

		return filePathToReturn ;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getPathForV19AndUp(Context context, Uri contentUri) {
		String filePathToReturn = "";
		// A document id such as image:42 splits into image and 42, and 42 is then matched against
		// the _ID column.
		String wholeID = DocumentsContract.getDocumentId(contentUri);

		// Split at colon, use second item in the array
		String id = wholeID.split(":")[1];

		String[] column = { MediaStore.Images.Media.DATA };     

		// where id is equal to             
		String sel = MediaStore.Images.Media._ID + "=?";

		// Only external-storage images are searched, whatever provider the Uri came from.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        column, sel, new String[]{ id }, null);

		int columnIndex = cursor.getColumnIndex(column[0]);

		if (cursor.moveToFirst()) {
		    filePathToReturn  = cursor.getString(columnIndex);
		}
		cursor.close();    
		return filePathToReturn ;
	}

	//****************************************
    // End functions for determining paths to files
    //****************************************

	public static String readFileToString(File file, int maxNumberOfLinesToRead){
		// With -1 the whole file is read; otherwise at most that many lines are read. Each line,
		// the last one included, gets the platform line separator appended. With 0 the loop never
		// runs and the result is empty, and any other negative value, such as -2, is never reached
		// by i counting up from 0, so the whole file is read.
		String resultString;
		BufferedReader  buff = null;
		try{
			buff = new BufferedReader(new FileReader(file));
			StringBuffer fileBufferForString = new StringBuffer("");
			String line = "";
			int i = 0;
			if(maxNumberOfLinesToRead == -1){
				while((line = buff.readLine()) != null){
					fileBufferForString.append(line);
					fileBufferForString.append(System.getProperty("line.separator"));
				}
			}else{
				while(i != maxNumberOfLinesToRead){
					line = buff.readLine();
					if(line != null){
						fileBufferForString.append(line);
						fileBufferForString.append(System.getProperty("line.separator"));
						i++;
						
					}else{
						break;
					}
				}
			}

			resultString = fileBufferForString.toString();
		}catch(Exception e){
			// Failures do not throw; the error text becomes the return value, so callers get a
			// string either way.
			resultString = "Unable to retrieve data from file: "+ file + "\nERROR: "+ e; 
		}finally{
			if(buff != null){
				try{
					buff.close();
				}catch(IOException e){
				}
			}
		}
		return resultString;
	}

	public static File copyFileWithReturn(File orgFile, File destinationDirectory) throws IOException{
		// Moves rather than copies: renameTo takes orgFile to the destinationDirectory path, which
		// is the full target file path, not a folder to place the file in.
		orgFile.renameTo(destinationDirectory);
		// Returns the destination argument itself, whatever renameTo reported.
		return destinationDirectory;
	}
	
	public static void copyFile(File orgFile, File destinationDirectory) throws IOException{
		orgFile.renameTo(destinationDirectory);
	}
	
	public static boolean deleteFile(String fullPath) {
		File fileToDelete = new File(fullPath);

		// True only when the file existed and was removed.
		return fileToDelete.delete();		
	}
}
