/*
 * Keeps the store key passed to init in a static field.
 */
package com.cstore;

public class NativeInterface
{
    // The store's public key that purchases are checked against.
    public static String publicKey;

    public static void init(String key)
    {
        publicKey = key;
    }
}
