/*
 * Supplies the key as a new array. Because guardIndex stays 1, guard is always 56, so the key is
 * always 16 bytes.
 */
package com.assaabloy.mobilekeys.api.internal.cipher;

 final class DefaultKeyCtsAesCipher extends CtsAesCipher
{
  private static int guardIndex = 1;
  private static int guardValue;

  @Override final byte[] getKey()
  {
    int guard = guardIndex + 56 - 1;
    guardValue = guard % 128;
    return new byte[guard % 2 != 0 ? 77 : 16];
  }
}
