/*
 * Encrypts a complete JPEG into an AES-GCM archive and decrypts it back. Both directions stream
 * through one size-capped transfer helper, write a temp file in the output's directory, sync it,
 * then atomically replace the output. The same aad bytes must be passed to open that seal used.
 * Any failure deletes the temp file and rethrows.
 */
package it.weldara.patentetab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class RecoveryCipher {
  /**
   * Plaintext cap; archive overhead is 32 bytes (4 magic, 12 IV, 16 tag), so open accepts sizes 32
   * to MAX+32.
   */
  private static final long MAX=15L*1024*1024;
  private static final int MAGIC=0x50535231;
  // Archive layout: 4-byte MAGIC, 12-byte GCM IV, then ciphertext with 16-byte tag.
  static void seal(File input,File output,SecretKey key,byte[] aad)throws Exception{
    if(!RecoveryBinding.jpegComplete(input))throw new IOException("Foto incompleta o non valida");
    Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider generates a fresh one, read back with getIV.
    c.init(Cipher.ENCRYPT_MODE,key);c.updateAAD(aad);
    // Creating the temp file beside the output keeps both on one filesystem, which ATOMIC_MOVE
    // needs.
    File tmp=File.createTempFile("seal-",".tmp",output.getParentFile());
    try{
      try(FileInputStream in=new FileInputStream(input);FileOutputStream fileOut=new FileOutputStream(tmp);DataOutputStream out=new DataOutputStream(fileOut)){
        byte[]iv=c.getIV();if(iv.length!=12)throw new GeneralSecurityException("IV non valido");
        out.writeInt(MAGIC);out.write(iv);
        transfer(in,out,c,MAX);
        out.flush();fileOut.getFD().sync();
      }
      Files.move(tmp.toPath(),output.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
    }catch(Throwable error){tmp.delete();throw error;}
  }
  static void open(File input,File output,SecretKey key,byte[] aad)throws Exception{
    if(!input.isFile()||input.length()<32||input.length()>MAX+32)throw new IOException("Archivio non valido");
    File tmp=File.createTempFile("open-",".tmp",output.getParentFile());
    try{
      try(DataInputStream in=new DataInputStream(new FileInputStream(input));FileOutputStream out=new FileOutputStream(tmp)){
        if(in.readInt()!=MAGIC)throw new IOException("Formato archivio non valido");
        byte[]iv=new byte[12];in.readFully(iv);
        Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,iv));c.updateAAD(aad);
        // The limit is MAX+16 because the stream here is ciphertext plus the 16-byte tag.
        transfer(in,out,c,MAX+16);
        out.getFD().sync();
      }
      // The recovered file is checked again before it replaces the output.
      if(!RecoveryBinding.jpegComplete(tmp))throw new IOException("Foto recuperata non valida");
      Files.move(tmp.toPath(),output.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
    }catch(Throwable error){tmp.delete();throw error;}
  }
  private static void transfer(InputStream in,OutputStream out,Cipher c,long max)throws Exception{
    byte[]b=new byte[32768];long total=0;int n;
    while((n=in.read(b))!=-1){
      // Comparing total against max-n avoids overflowing total. A zero-length read is rejected
      // too.
      if(n==0||total>max-n)throw new IOException("Limite archivio superato");
      total+=n;byte[]x=c.update(b,0,n);if(x!=null)out.write(x);
    }
    byte[]x=c.doFinal();if(x!=null)out.write(x);
  }
  private RecoveryCipher(){}
}
