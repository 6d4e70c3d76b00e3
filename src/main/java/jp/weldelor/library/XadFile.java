/*
 * Keeps files in the application's private files directory, either as numbered DATA files held
 * open through shared streams or as named files read and written whole. The context and write mode
 * are static, so the latest constructor or setWriteMode call sets them for every instance and for
 * the static helpers. The static readFile(dir, fname) and writeFile(context, dir, ...) resolve
 * paths through that stored context, so a XadFile must be constructed before they are used. Paths
 * come from getDefaultDirectory, which ends in "/", so names are appended directly.
 */
package jp.weldelor.library;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class XadFile {

	/**
	 * These are shared by every instance, so at most one numbered output and one numbered input
	 * stream are open at a time.
	 */
	static Context m_Context = null;
	static FileOutputStream m_Fos = null;
	static FileInputStream m_Fis = null;
	static DataOutputStream m_Output = null;
	static DataInputStream m_Input = null;
	
	static DataInputStream m_ExInput = null;
	static DataOutputStream m_ExOutput = null;
	
	static final String STRAGE_NAME = "DATA";
	static final String STRAGE_EXT = ".dat";

	static int m_nWriteMode;

	protected XadFile() {
	}
	/**
	 * Overwrites the shared context and resets the shared mode to MODE_PRIVATE for all instances.
	 */
	public XadFile(Context context) {
		m_Context = context;
		m_nWriteMode = Context.MODE_PRIVATE;
	}

	public XadFile(Context context, int nWriteMode) {
		this(context);
		m_nWriteMode = nWriteMode;
	}


	public static File getDataDirectory() {
		return Environment.getDataDirectory();
	}

	public void InitStorage(int storageID) {
	}
	
	public void InitStorage(int[] list) {
	}
	
	/**
	 * Returns the already open stream if there is one, whatever id is passed, so closeOutputStream
	 * must run before a different id can be opened. For id 3 the file is DATA3.dat.
	 */
	public DataOutputStream openOutputStream(int id) {
		if (m_Output != null) return m_Output;
		
		try {
			m_Fos = m_Context.openFileOutput(STRAGE_NAME + id + STRAGE_EXT, m_nWriteMode);
			m_Output = new DataOutputStream(m_Fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			closeOutputStream();
			return null;
		}
		return m_Output;
	}
	public DataOutputStream openOutputStream(int id, int size) {
		return openOutputStream(id);
	}

	public DataInputStream openInputStream(int id) {
		if (m_Input != null) return m_Input;
		
		try {
			m_Fis = m_Context.openFileInput(STRAGE_NAME + id + STRAGE_EXT);
			m_Input = new DataInputStream(m_Fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			closeInputStream();
			return null;
		}
		return m_Input;
	}
	public DataInputStream openInputStream(int id, int size) {
		return openInputStream(id);
	}

	/**
	 * Both fields are cleared even if close throws, which lets the next openOutputStream open a
	 * fresh file.
	 */
	public void closeOutputStream() {
		try {
			if (m_Fos != null) m_Fos.close();
		} catch (Exception e) {
		}

		try {
			if (m_Output != null) m_Output.close();
		} catch (Exception e) {
		}
		m_Output = null;
		m_Fos = null;
	}
	
	public void closeInputStream() {
		try {
			if (m_Fis != null) m_Fis.close();
		} catch (Exception e) {
		}		

		try {
			if (m_Input != null) m_Input.close();
		} catch (Exception e) {
		}
		m_Input = null;
		m_Fis = null;
	}

	public  boolean writeFile(String str, byte[] buf) {
		return writeFile(m_Context, str, buf, 0, buf.length);
	}
	/**
	 * Opens with the shared write mode, so a MODE_APPEND set earlier appends rather than replaces.
	 * Returns false on any failure, after closing whatever was opened.
	 */
	public static boolean writeFile(Context context, String str, byte[] buf, int offset, int length) {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		boolean ret = true;
		try {
			fos = context.openFileOutput(str, m_nWriteMode);
			dos = new DataOutputStream(fos); 
			dos.write(buf, offset, length);
		} catch (Exception e) {
			System.out.println("writeFile:" + e);
			ret = false;
		}		
		if (dos != null) {
			try { dos.close(); }catch (Exception e) {}
		}
		if (fos != null) {
			try { fos.close(); }catch (Exception e) {}
		}
		
		return ret;
	}

	public byte[] readFile(String fname) {
		return readFile(m_Context, fname);
	}
	/**
	 * Reads in 256-byte chunks until read returns no bytes. Returns null if the file is missing or
	 * a read fails.
	 */
	public static byte[] readFile(Context context, String fname) {
		byte[] data = null;
		FileInputStream fis = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = context.openFileInput(fname);
			dis = new DataInputStream(fis);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			while (true) {
				int size = dis.read(buf);
				if (size <= 0) break;
				baos.write(buf, 0, size);
			}
			data = baos.toByteArray();
		} catch (Exception e) {
			System.out.println("readFile:" + e);
		}
		if (dis != null) {
			try { dis.close(); } catch (Exception e) { }
		}
		if (fis != null) {
			try { fis.close(); }catch (Exception e) {}
		}
		if (baos != null) {
			try { baos.close(); } catch (Exception e){}
		}

		return data;
	}

	public boolean createDirectory(String fname) {
		return createDirectory(m_Context, fname);
	}
	/**
	 * mkdir makes only the last level under the files directory and returns false if the directory
	 * already exists.
	 */
	public static boolean createDirectory(Context context, String fname) {
		String dir = getDefaultDirectory(context);
		dir += fname;
		return new File(dir).mkdir();
	}

	public boolean writeFile(String dir, String fname, byte[] buf) {
		return writeFile(m_Context, dir, fname, buf, 0, buf.length);
	}
	/**
	 * Builds filesDir/dir/fname from the stored static context. The dir folder must already exist,
	 * since FileOutputStream does not create it.
	 */
	public static boolean writeFile(Context context, String dir, String fname, byte[] buf, int offset, int length) {
		String file = getDefaultDirectory(m_Context);
		file += dir + "/" + fname;		

		OutputStream os = null;
		File f = new File(file);
		try {
			os = new FileOutputStream(f);
			os.write(buf, offset, length);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (os != null) os.close(); } catch (Exception e2) { }
			return false;
		}
		try {
			os.close();
		} catch (Exception e) {
		}
		return true;
	}
	
	public byte[] readFile(Context context, String dir, String fname) {
		return readFile(dir, fname);
	}
	/**
	 * Any failure, including a missing file, is swallowed and gives null.
	 */
	public static byte[] readFile(String dir, String fname) {
		byte[] data = null;
		String file = getDefaultDirectory(m_Context);
		file += dir + "/" + fname;

		File f = new File(file);
		InputStream is = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		try {
			is = new FileInputStream(f);
			dis = new DataInputStream(is);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			while (true) {
				int size = dis.read(buf);
				if (size <= 0) break;
				baos.write(buf, 0, size);
			}
			data = baos.toByteArray();			
		}catch (Exception e) {
		}

		if (baos != null) {
			try { baos.close(); } catch (Exception e2) { }
		}
		if (dis != null) {
			try { dis.close(); } catch (Exception e) { }
		}
		if (is != null) {
			try { is.close(); }catch (Exception e) {}
		}
		return data;
	}
	

	public boolean isExists(String str) {
		return isExists(m_Context, str);
	}
	public static boolean isExists(Context context, String str) {
		String file = getDefaultDirectory(context);
		file += str;
		return new File(file).exists();
	}
	
	public long getFileSize(String name) {
		return getFileSize(m_Context, name);
	}
	/**
	 * First asks openFileInput for the available bytes. If that throws, it falls back to
	 * File.length on the same name, which is 0 for a missing file, so a missing name gives 0
	 * rather than an error.
	 */
	public static long getFileSize(Context context, String name) {
		long size = 0;
		
		InputStream is = null;
		try {
			is = context.openFileInput(name);
			size = is.available();
			is.close();
			return size;
		} catch (Exception e) {
		}
		
		try {
			if(is != null)
				is.close();
		} catch (Exception e) {
		}

		try {
			String file = getDefaultDirectory(context);
			file += name;		
			File f = new File(file);
			size = f.length();
		}catch(Exception e) {
			size = 0;
		}
		return size;
	}

	public  void deleteFile(String path) {
		deleteFile(m_Context, path);
	}
	public static  void deleteFile(Context context, String fname) {
		try {
			context.deleteFile(fname);
		}catch (Exception e) {
			System.out.println("deleteFile ERROR:" + e + ":filename=" + fname);
		}
	}
	/**
	 * path and fname are concatenated without a separator, so path must end in "/".
	 */
	public static void deleteFile(String path, String fname) {
		try {
			File f = new File(path + fname);
			f.delete();
		}catch(Exception e) {
			System.out.println("deleteFile ERROR:" + e + ":filename=" + path + fname);
		}
	}

	
	public String[] getFileList(String str) {
		return getFileList(m_Context, str);
	}	
	/**
	 * Returns only entry names, and an empty array when the path is not a directory or cannot be
	 * listed.
	 */
	public static String[] getFileList(Context context, String str) {
		String path = getDefaultDirectory(context);
		path += str;
		File[] inFile = new File(path).listFiles();
		if (inFile == null) inFile = new File[0];
		String[] strTemp = new String[inFile.length];
		for (int i = 0; i < inFile.length; ++i)
			strTemp[i] = new String(inFile[i].getName());
		return strTemp;
	}
	
	protected String getDefaultDirectory() {
		return getDefaultDirectory(m_Context);
	}
	/**
	 * The trailing "/" lets callers append a name directly, so "save" becomes filesDir/save.
	 */
	protected static String getDefaultDirectory(Context context) {
		String ret = null;
		ret = context.getFilesDir().getPath() + "/";
		return ret;
	}

	public void setWriteMode(int mode) {
		m_nWriteMode = mode;
	}
	
	public int getWriteMode() {
		return m_nWriteMode;
	}
	
}
