/*
 * Constant holding the app's C2D_MESSAGE permission name string.
 */
package com.galtevex.weyiandroid;

public final class Manifest {

	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.galtevex.weyiandroid.weyidalprovider.permission.C2D_MESSAGE";
	}
}
