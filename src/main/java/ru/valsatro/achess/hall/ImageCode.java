/*
 * Keeps one ImageCode per int code in a static SparseArray, so valueOf returns the same instance
 * for repeated codes. Calling the public constructor directly bypasses that cache.
 */
package ru.valsatro.achess.hall;

import android.util.SparseArray;

public class ImageCode{
	
	private int code;
	
	/**
	 * The capacity is only a size hint, so codes above MAX_IMAGE_CODE are still stored.
	 */
	private static SparseArray<ImageCode> instances = new SparseArray<ImageCode>(IHallImages.MAX_IMAGE_CODE + 1);
	
	public ImageCode(int code){
		this.code = code;
	}
	
	public static ImageCode valueOf(int code){
		ImageCode ic = instances.get(code);
		if( ic == null){
			ic = new ImageCode(code);
			instances.put(code, ic);
		}
		return ic;
	}
	
	public int getCode(){
		return code;
	}
}
