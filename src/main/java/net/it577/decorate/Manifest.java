/*
 * Holds custom permission name strings as constants in a nested permission class, for reference
 * from code.
 */
package net.it577.decorate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.easemob.chatuidemo.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE="net.it577.decorate.permission.JPUSH_MESSAGE";
    }
}
