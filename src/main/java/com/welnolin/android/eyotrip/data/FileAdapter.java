/*
 * Static file helpers built around a "welnolin" folder on external storage. They build and create
 * paths, test, rename, delete and copy files, copy a range of lines, and count lines. They also
 * read GPS track logs of $GPRMC sentences into map points for two map libraries. Path getters
 * return strings that end in a separator, or an empty string or null when no storage is mounted.
 * Most failures come back as false, 0 or null rather than as exceptions.
 */
package com.welnolin.android.eyotrip.data;

import android.os.Environment;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileAdapter {
	/**
	 * Returns an empty string without mounted storage; otherwise the storage root plus "welnolin"
	 * and a trailing separator, created with a single-level mkdir.
	 */
	public final static String getBasePath() {
		String path = "";
		if(hasSdcard()){
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path += File.separator + "welnolin";
			createPath(path);
			path += File.separator;
		}
		return path;
	}
	
	/**
	 * Returns null when there is no base path; otherwise ".upload" under it, created with mkdirs.
	 */
	public final static String getUploadPath() {
		String path = getBasePath();
		if(!TextUtils.isEmpty(path)){
			path += ".upload";
			path += File.separator;
			makeDir(path);
		} else {
			path = null;
		}
		return path;
	}
	public final static String getCachePath() {
		String path = getBasePath();
		if(!TextUtils.isEmpty(path)){
			path += ".cache";
			path += File.separator;
			makeDir(path);
		} else {
			path = null;
		}
		return path;
	}
	/**
	 * Creates each level in turn; for example, id 42 gives the base path plus "42/.portrait/", or
	 * an empty string without storage.
	 */
	public final static String getPortraitPath(long id){
		String path = "";
		String base_path = FileAdapter.getBasePath();
		if(!TextUtils.isEmpty(base_path)){
			path = base_path+id;
			FileAdapter.createPath(path);
			path += File.separator;
			path += ".portrait";
			FileAdapter.createPath(path);
			path += File.separator;
		}
		return path;
	}
	public static boolean hasSdcard(){
		// Only a fully mounted state counts, so a read-only mount returns false.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 判断目录/文件是否存在
	 */
	public static boolean hasFile(String path){
		File file = new File(path);
		return file.exists();
	}
	
	
	/**
	 * 重命名目录/文件
	 */
	public static boolean renameFile(String oldpath, String newpath){
		File file = new File(oldpath);
		boolean ret = false;
		if(file.exists()){
			ret = file.renameTo(new File(newpath));
		}
		return ret;
	}
	
	/**
	 * 创建目录
	 */
	public static boolean createPath(String filepath){
		// Uses mkdir, so the parent must already exist; an existing path returns true.
		File file = new File(filepath);
		boolean ret = true;
		if(!file.exists()){
			ret = file.mkdir();
		}
		return ret;
	}
	
	public static boolean deleteFile(String fn) {
		// Returns false for null, a missing file or a failed delete.
		if(fn != null){
			File f = new File(fn);
			if(f.exists()){
				return f.delete();
			}
		}
		return false;
	}
	
	public static void deleteFolder(File dir) {
		if(dir != null){
			if(dir.isDirectory()) {
				File[] files = dir.listFiles();
			    // Children are removed first, depth first, because a directory must be empty
			    // before it can be deleted.
			    for(File f : files){
			    	deleteFolder(f);
			    }
	    		dir.delete();
			} else {
				dir.delete();
			}
		}
	}
	public static void deleteFolder(String folderPath) {
		if(folderPath != null){
			File file = new File(folderPath);
	    	deleteFolder(file);
		}
	}
	
	public static boolean copyFile(String from, String to, Boolean rewrite) {
		File f1 = new File(from);
	    File f2 = new File(to);
	    return copyFile(f1,f2,rewrite);
	}
	
	public static boolean copyFile(File from, File to, Boolean rewrite) {
		boolean ret = false; 
	    // A missing, non-regular or unreadable source returns false before the target is touched.
	    if( !from.exists() ){
	    	return false;
	    }
	    if( !from.isFile() ){
	    	return false;
	    }
	    if( !from.canRead() ) {
	    	return false;
	    }
	    if(!to.getParentFile().exists()) {
	    	to.getParentFile().mkdirs();
	    }
	    // With rewrite true, an existing target is deleted before it is written.
	    if(to.exists() && rewrite) {
	    	to.delete();
	    }
	    FileInputStream fosfrom = null; 
	    FileOutputStream fosto = null; 
	    try {
	    	fosfrom = new FileInputStream(from);
	    	fosto = new FileOutputStream(to);		    	
	        byte bt[] = new byte[1024];
	        int c;
	        // Copies in 1 KB chunks until read reports the end of the stream.
	        while ((c = fosfrom.read(bt)) > 0) {
	            fosto.write(bt, 0, c);
	        } 
	        fosfrom.close();
	        fosto.close();
	        ret = true;
	     }catch(Exception ex){
	    	 // On any error, both streams are closed and the partial target is removed, so the
	    	 // result is false and no half-written file is left.
	    	 try { if(fosfrom != null) fosfrom.close(); if(fosto != null) fosto.close(); } catch(IOException e) {}
	    	 if(to.exists()) {
	 	    	to.delete();
	 	    }
	     } 
	    
	    return ret;
	}
	
	public static long copyFileLines(String from, String to, Boolean rewrite, long start, long length) {
		File f1 = new File(from);
	    File f2 = new File(to);
	    return copyFileLines(f1,f2,rewrite,start,length);
	}
	
	public static long copyFileLines(File from, File to, Boolean rewrite, long start, long length) {
		long lines = 0;
	    if( !from.exists() ){
	    	return lines;
	    }
	    if( !from.isFile() ){
	    	return lines;
	    }
	    if( !from.canRead() ) {
	    	return lines;
	    }
	    if(!to.getParentFile().exists()) {
	    	to.getParentFile().mkdirs();
	    }
	    if(to.exists() && rewrite) {
	    	to.delete();
	    }
	    FileInputStream fosfrom = null; 
	    FileOutputStream fosto = null; 
	    try {
	    	lines = 0;
	    	fosfrom = new FileInputStream(from);
	    	fosto = new FileOutputStream(to);	
	    	
	    	String tempStr;
	        String nextLine = System.getProperty("line.separator");
	        long cl = 0;
	        BufferedReader br = new BufferedReader(new InputStreamReader(fosfrom));
	        while ((tempStr = br.readLine()) != null) {
            	if(cl >= start && !(length > 0 && length <= cl-start)){
            		// Each written line ends with the system line separator and is encoded with
            		// the default charset.
            		tempStr += nextLine;
            		fosto.write(tempStr.getBytes());
            		lines++;
                }
	        	cl++;
	        }
	        br.close();
	        fosfrom.close();
	        fosto.close();
	     }catch(Exception ex){
	    	 // Any error returns 0 and deletes the target.
	    	 lines = 0;
	    	 try { if(fosfrom != null) fosfrom.close(); if(fosto != null) fosto.close(); } catch(IOException e) {}
	    	 if(to.exists()) {
	 	    	to.delete();
	 	    }
	     } 
	    
	    return lines;
	}
	
	
	public static long getFileLines(String from) {
		return getFileLines(new File(from));
	}
	
	public static long getFileLines(File from) {
		long lines = 0;
	    if( !from.exists() ){
	    	return lines;
	    }
	    if( !from.isFile() ){
	    	return lines;
	    }
	    if( !from.canRead() ) {
	    	return lines;
	    }

	    FileInputStream fosfrom = null; 
	    try {
	    	lines = 0;
	    	fosfrom = new FileInputStream(from);
	        BufferedReader br = new BufferedReader(new InputStreamReader(fosfrom));
	        // A final line with no terminator still counts; an error returns 0.
	        while ((br.readLine()) != null) {
            	lines++;
	        }
	        fosfrom.close();
	     }catch(Exception ex){
	    	 lines = 0;
	    	 try { if(fosfrom != null) fosfrom.close(); } catch(IOException e) {}
	     } 
	    
	    return lines;
	}
	
	
	public static boolean isTrack(String file){
		FileReader fr = null;
		BufferedReader buf = null; 
		boolean ret = false;
		File f = new File(file);
		if(f.exists()){
			try {
				fr = new FileReader(f);
				buf = new BufferedReader(fr);
				String s = buf.readLine();
				while(s != null) { 
					//枚举所有的数据语句 
					if(s.startsWith("$GPRMC")) {
						String[] a = s.split(",");
						if(a.length >= 7) {
							if((a[4].equals("S") || a[4].equals("N")) && (a[6].equals("W") || a[6].equals("E"))) {
								ret = true;
								break;
							}
						}
					} 
					s = buf.readLine();//读下一行 
				}
			} catch (IOException e) {
			} finally {
				try {
					if (buf != null)
						buf.close();
					if (fr != null)
						fr.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads basePath, then tid, then Track<tid>.log; returns null, never an empty list, when the
	 * file is missing or has no valid point.
	 */
	public static ArrayList<GeoPoint> decodeTrack(String basePath, long tid) {
		ArrayList<GeoPoint> ret = null;
		File f = new File(basePath+tid+File.separator+"Track"+tid+".log");
		if(f.exists()){
			FileReader fr = null;
			BufferedReader buf = null; 
			try {
				fr = new FileReader(f);
				buf = new BufferedReader(fr);
				String s = buf.readLine();
				while(s != null) { 
					if(s.startsWith("$GPRMC")) {
						String[] a = s.split(",");
						if(a.length >= 7) {
							if((a[4].equals("S") || a[4].equals("N")) && (a[6].equals("W") || a[6].equals("E"))) {
								// Dividing the ddmm.mmmm field by 100 puts whole degrees before
								// the point and minutes divided by 100 after it; the range check
								// runs before any sign is applied.
								double lat = Double.parseDouble(a[3])/100;
								double lng = Double.parseDouble(a[5])/100;
								if(lat > 0 && lat < 90 && lng > 0 && lng <= 180) {
									if(a[4].equals("S"))
										lat = -lat;
									if(a[6].equals("W"))
										lng = -lng;
									// Converts to decimal microdegrees: a field of 3112.5000 gives
									// 31.125, then 31 + 0.125/60*100 = 31.208333, stored as
									// 31208333.
									int latE6 = (int)(((int)lat+(lat-(int)lat)/60*100)*1E6);
									int lngE6 = (int)(((int)lng+(lng-(int)lng)/60*100)*1E6);
									GeoPoint p = new GeoPoint(latE6,lngE6);
						      		if(ret == null)
						      			ret = new ArrayList<GeoPoint>();
						      	    ret.add(p);
								}
							}
						}
					}
					s = buf.readLine();//读下一行 
				}
			} catch (IOException e) {
			} finally {
				try {
					if (buf != null)
						buf.close();
					if (fr != null)
						fr.close();
				} catch (IOException e) {
				}
			}
			
		}
		return ret;
	}
	
	/**
	 * Same parsing as decodeTrack, but builds com.baidu.mapapi GeoPoint objects.
	 */
	public static ArrayList<com.baidu.mapapi.GeoPoint> decodeTrackBaidu(String basePath, long tid) {
		ArrayList<com.baidu.mapapi.GeoPoint> ret = null;
		File f = new File(basePath+tid+File.separator+"Track"+tid+".log");
		if(f.exists()){
			FileReader fr = null;
			BufferedReader buf = null; 
			try {
				fr = new FileReader(f);
				buf = new BufferedReader(fr);
				String s = buf.readLine();
				while(s != null) { 
					if(s.startsWith("$GPRMC")) {
						String[] a = s.split(",");
						if(a.length >= 7) {
							if((a[4].equals("S") || a[4].equals("N")) && (a[6].equals("W") || a[6].equals("E"))) {
								double lat = Double.parseDouble(a[3])/100;
								double lng = Double.parseDouble(a[5])/100;
								if(lat > 0 && lat < 90 && lng > 0 && lng <= 180) {
									if(a[4].equals("S"))
										lat = -lat;
									if(a[6].equals("W"))
										lng = -lng;
									int latE6 = (int)(((int)lat+(lat-(int)lat)/60*100)*1E6);
									int lngE6 = (int)(((int)lng+(lng-(int)lng)/60*100)*1E6);
									com.baidu.mapapi.GeoPoint p = new com.baidu.mapapi.GeoPoint(latE6,lngE6);
						      		if(ret == null)
						      			ret = new ArrayList<com.baidu.mapapi.GeoPoint>();
						      	    ret.add(p);
								}
							}
						}
					}
					s = buf.readLine();//读下一行 
				}
			} catch (IOException e) {
			} finally {
				try {
					if (buf != null)
						buf.close();
					if (fr != null)
						fr.close();
				} catch (IOException e) {
				}
			}
			
		}
		return ret;
	}
	
	/**
	 * Creates any missing parent folders; a null path does nothing.
	 */
	public static void makeDir(String path){
		if(path != null){
			File f = new File(path);
			if(!f.exists())
				f.mkdirs();
		}
	}
}
