package com.talvevia.kia.ao2014;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
