/*
 * Holds a custom permission name as a string constant.
 */
package com.quavora.student;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String student="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.jxt.student";
    }
}
