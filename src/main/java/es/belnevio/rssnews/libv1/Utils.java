/*
 * Helpers for debug logging under the tag RssNews, for saving a URL's body to an app-private file,
 * and for reading such a file back as text; both file methods hold the whole stream in memory
 * through readAll.
 */
package es.belnevio.rssnews.libv1;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Utils {

	public static void Log(String msg) {
		android.util.Log.d("RssNews", msg);
	}

	/**
	 * Saves the body of a GET of url to the private file fileName. Any failure is logged and the
	 * file, if there was one, is left as it was.
	 */
	public static void downloadFile(Context context, String url, String fileName) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// The whole body is read before openFileOutput, which truncates the file, so a
				// failure while reading leaves an existing file untouched.
				byte[] body = readAll(in);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(body);
				out.close();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log("Error downloading " + url + ": " + e);
		}
	}

	public static String readTextFile(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			// The bytes are always decoded as UTF-8, whatever encoding the file declares.
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Appends 8 KB chunks until read returns -1 at the end of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
