/*
 * A private constructor and holder class give one lazily created instance.
 */
package com.mivorio.dev137436.app343892;

public final class Singleton {
	private Singleton() { }
	
	static final class InstanceHolder {
		public static final Singleton INSTANCE = new Singleton();
	}
}
