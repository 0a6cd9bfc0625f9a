/*
 * Caches one direct ByteBuffer of length*length bytes and reallocates only when a different length
 * is asked for; length 21, for example, gives a 441-byte buffer that is reused across calls.
 */
package com.prirotro.adpl;

import java.nio.ByteBuffer;

public class QRCodeInfo {
	ByteBuffer byteBuffer;
	int size = 0;
	
	public QRCodeInfo() {
		byteBuffer = null;
	}
	
	public ByteBuffer CreateByteBuffer(int length) {
		if (size != length || byteBuffer == null) {
			try {
				byteBuffer = ByteBuffer.allocateDirect(length*length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (byteBuffer != null) {
				size = length;
			}
		}
		
		return byteBuffer;
	}
	
	public ByteBuffer GetByteBuffer() {
		return byteBuffer;
	}
	
	public int getSize() {
		return size;
	}
}
