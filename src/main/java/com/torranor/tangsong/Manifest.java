package com.torranor.tangsong;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.torranor.tangsong.permission.JPUSH_MESSAGE";
    }
}
