/*
 * Binds a client photo to its pairing and client: a SHA-256 over the token, surname and name, each
 * preceded by its UTF-8 length so that no two triples share an encoding. jpegComplete tells a
 * finished JPEG from a partial one.
 */
package it.weldara.patentetab;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class RecoveryBinding {
  static byte[] digest(String token, String surname, String name) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); for (String value : new String[]{token, surname, name}) { byte[] bytes = value.getBytes(StandardCharsets.UTF_8); digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array()); digest.update(bytes); } return digest.digest(); }
  static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255)); return out.toString(); }
  /**
   * Checks that the file starts with the JPEG start marker 0xFFD8 and ends with the end marker
   * 0xFFD9. Sizes under 4 bytes or above 15,728,640 bytes (15 MiB) count as incomplete.
   */
  static boolean jpegComplete(File file) throws IOException { if (file == null || !file.isFile() || file.length() < 4 || file.length() > 15_728_640L) return false; try (RandomAccessFile input = new RandomAccessFile(file, "r")) { if (input.readUnsignedShort() != 0xffd8) return false; input.seek(input.length() - 2); return input.readUnsignedShort() == 0xffd9; } }
  private RecoveryBinding() {}
}
