package org.ixsavo.roadhog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest in the update/final style; the work is done by java.security.MessageDigest.
 */
class MD5
{
   private MessageDigest digest;

   public MD5()
   {
      try
      {
         digest = MessageDigest.getInstance("MD5");
      }
      catch(NoSuchAlgorithmException e)
      {
         // Every Java platform must provide MD5.
         throw new Error(e.getMessage());
      }
   }

   /** Adds the bytes to the digest. */
   public void update(byte[] data)
   {
      digest.update(data);
   }

   /** Writes the 16 digest bytes into result and resets the digest. */
   public void md5final(byte[] result)
   {
      System.arraycopy(digest.digest(), 0, result, 0, 16);
   }
}
