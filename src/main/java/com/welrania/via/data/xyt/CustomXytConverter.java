/*
 * Converts between arbitrary objects and byte arrays for XytCustomAttribute.
 */
package com.welrania.via.data.xyt;

public interface CustomXytConverter {
    byte[] objectToBytes(Object object);
    Object bytesToObject(byte[] bytes);
}
