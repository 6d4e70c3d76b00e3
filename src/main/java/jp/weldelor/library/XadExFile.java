/*
 * Reads and writes whole files and directories under the root of external storage, working only
 * while that storage reports as mounted. The byte-level write and read go through openOutputStream
 * and openInputStream. Those resolve a name against the external root and return null when storage
 * is absent or opening fails. The close helpers swallow close errors. Each call opens and closes
 * its own stream, so no state is kept between calls.
 */
package jp.weldelor.library;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class XadExFile {

	public static boolean IsExternalStorage() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;						
	}
	public static File getExternalStorageDirectory() {
		if (IsExternalStorage()) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}
	
	/**
	 * The external root and the name are joined with "/". mkdir creates only the last level, so
	 * the parent must exist, and an existing directory gives false.
	 */
	public static boolean createDirectory(String strName) {
		String name = getExternalStorageDirectory() + "/" + strName;		
		File dir = new File(name);
		return dir.mkdir();
	}

	public static boolean write(String strName, byte[] buf) {
		return write(strName, buf, 0, buf.length);
	}
	public static boolean write(String strName, byte[] buf, int offset, int length) {
		DataOutputStream dos = openOutputStream(strName);
		if (dos == null) return false;

		try {
			dos.write(buf, offset, length);
		}catch (Exception e){
			e.printStackTrace();
			closeOutputStream(dos);
			return false;
		}

		closeOutputStream(dos);
		return true;
	}

	/**
	 * Copies the file into memory through a 256-byte buffer until read returns no bytes, so a
	 * 600-byte file takes reads of 256, 256 and 88 bytes. Returns null when storage is absent or a
	 * read fails.
	 */
	public static byte[] read(String strName) {
		DataInputStream dis = openInputStream(strName);
		if (dis == null) return null;

		byte[] data = null;
		byte[] buf = new byte[256];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while (true) {
				int size = dis.read(buf);
				if (size <= 0) break;
				baos.write(buf, 0, size);
			}
			data = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				baos.close();
			} catch (Exception e1) {
			}
			closeInputStream(dis);
			return null;
		}
		try {
			baos.close();
		} catch (Exception e) {
		}
		closeInputStream(dis);

		return data;
		
	}	

	/**
	 * FileOutputStream truncates any existing content. Any failure, including a folder missing
	 * from the path, yields null.
	 */
	public static DataOutputStream openOutputStream(String fname) {
		if (getExternalStorageDirectory() == null) return null;

		File file = null;
		DataOutputStream dos = null;
		try {
			file = new File(getExternalStorageDirectory().getPath(), fname);
			file.createNewFile();
			dos = new DataOutputStream(new FileOutputStream(file));
		} catch (Exception e) {
			return null;
		}
		return dos;
	}

	public static DataInputStream openInputStream(String fname) {
		if (getExternalStorageDirectory() == null) return null;

		File file = null;
		DataInputStream dis = null;
		try {
			file = new File(getExternalStorageDirectory().getPath(), fname);
			// A missing file is created empty here, so reading a name that did not exist gives a
			// zero-length array rather than null.
			file.createNewFile();
			dis = new DataInputStream(new FileInputStream(file));
		} catch (Exception e) {
		}
		return dis;
	}

	public static void closeOutputStream(DataOutputStream dos) {
		if (dos != null) {
			try {
				dos.close();
			} catch (Exception e) {
			}
		}
	}

	public static void closeInputStream(DataInputStream dis) {
		if (dis != null) {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Counts entries in a directory under the external root; context is unused. Returns 0 when
	 * storage is not mounted or the name is no directory.
	 */
	public static int getExFiles(Context context, String name) {
		if (getExternalStorageDirectory() == null) return 0;
		String fullname = getExternalStorageDirectory().getPath() + "/" + name;
		File dir = new File(fullname);
		File[] files = dir.listFiles();
		return files == null ? 0 : files.length;
	}
	
	/**
	 * The size is what available() reports on a freshly opened stream. It stays -1 when storage is
	 * absent or opening fails, because that failure is caught inside the try.
	 */
	public static long getFileSize(String path) {
		if (IsExternalStorage() == false) {
			System.out.println("Not Connect EX Strage");
			return -1;
		}
		DataInputStream dis = null;
		long size = -1;
		try {
			dis = openInputStream(path);
			size = dis.available();
		}catch (Exception e) {
			System.out.println("readFile:" + e);
		}
		closeInputStream(dis);
		
		return size;
	}


}
