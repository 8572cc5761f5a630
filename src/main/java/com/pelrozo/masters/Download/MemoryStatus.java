/*
 * Reports the free bytes on the data partition and whether external storage is mounted.
 */
package com.pelrozo.masters.Download;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryStatus {

	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free blocks times block size, for example 1000 × 4096 = 4,096,000 bytes.
		return availableBlocks * blockSize;
	}

	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
