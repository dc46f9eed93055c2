package com.jallatra.dicedreams;

/* Wrapper class for the AndroidManifest */
public final class Manifest {
	
	public static final class permission {
		/**
		 * Must stay identical to the permission name declared in AndroidManifest.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.jallatra.dicedreams.permission.C2D_MESSAGE";
	}

}
