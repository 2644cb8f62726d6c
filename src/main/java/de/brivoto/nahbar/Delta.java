/*
 * Rebuilds a new file from an old file and a binary patch stream, and hashes whole files with
 * SHA-256. apply reads a fixed header and checks it against the expected hashes and a size cap. It
 * then runs opcodes that either copy ranges of the old file or inflate literal data from the
 * patch, sending each chunk to the output and into a running digest. Limit keeps each inflate
 * inside its own block, so the patch stays aligned on the next opcode.
 */
package de.brivoto.nahbar;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

final class Delta {

  private Delta() {}

  /**
   * Returns false on a bad header, an unknown opcode, an out-of-range copy, a size mismatch or a
   * digest mismatch. A truncated patch or an I/O error propagates as an exception instead.
   */
  static boolean apply(
      InputStream patchInput,
      File oldFile,
      File newFile,
      String expectedBase,
      String expectedHash)
      throws Exception {

    MessageDigest digest = MessageDigest.getInstance("SHA-256");

    try (DataInputStream patch =
            new DataInputStream(new BufferedInputStream(patchInput, 64 * 1024));
        RandomAccessFile old = new RandomAccessFile(oldFile, "r");
        FileOutputStream output = new FileOutputStream(newFile)) {

      byte[] magic = new byte[4];
      byte[] base = new byte[32];
      byte[] target = new byte[32];
      patch.readFully(magic);
      patch.readFully(base);
      patch.readFully(target);
      long newSize = patch.readLong();

      if (!"RDP1".equals(new String(magic, StandardCharsets.US_ASCII))) return false;
      // The comparison ignores case because hex always emits lowercase, while the expected strings
      // may not.
      if (!hex(base).equalsIgnoreCase(expectedBase)) return false;
      if (!hex(target).equalsIgnoreCase(expectedHash)) return false;
      // The target size must be positive and at most 200,000,000 bytes.
      if (newSize <= 0 || newSize > 200_000_000L) return false;

      long written = 0;
      byte[] buffer = new byte[64 * 1024];

      while (true) {
        int code = patch.readUnsignedByte();
        if (code == 0) break;

        if (code == 1) {
          long from = patch.readLong();
          // Reading the count as unsigned 32 bits turns an int of -1 into 4294967295, so the count
          // is never negative.
          long count = patch.readInt() & 0xffffffffL;
          if (from < 0 || from + count > old.length()) return false;
          // Advancing written before copying rejects an oversized block before any of its bytes
          // reach the output.
          written += count;
          if (written > newSize) return false;
          old.seek(from);
          while (count > 0) {
            int n = (int) Math.min(buffer.length, count);
            old.readFully(buffer, 0, n);
            output.write(buffer, 0, n);
            digest.update(buffer, 0, n);
            count -= n;
          }
        } else if (code == 2) {
          long packedSize = patch.readInt() & 0xffffffffL;
          long rawSize = patch.readInt() & 0xffffffffL;
          if (packedSize > newSize + 1000000L) return false;
          written += rawSize;
          if (written > newSize) return false;

          // Limit stops the inflater at packedSize bytes, so it cannot consume the next opcode.
          // Closing the inflater closes only Limit, whose inherited close does nothing, so the
          // patch stream stays open.
          Limit limit = new Limit(patch, packedSize);
          long unpacked = 0;
          try (InflaterInputStream inflate = new InflaterInputStream(limit)) {
            while (true) {
              int n = inflate.read(buffer);
              if (n <= 0) break;
              unpacked += n;
              if (unpacked > rawSize) return false;
              output.write(buffer, 0, n);
              digest.update(buffer, 0, n);
            }
          }
          // Discards compressed bytes the inflater left unread, which leaves the patch positioned
          // exactly at the next opcode.
          while (limit.read(buffer, 0, buffer.length) > 0) {
            /* skip unread compressed bytes */
          }
          if (unpacked != rawSize) return false;
        } else {
          return false;
        }
      }

      if (written != newSize) return false;
    }

    // The digest has seen every output byte in write order, so it equals the SHA-256 of the new
    // file.
    return hex(digest.digest()).equalsIgnoreCase(expectedHash);
  }

  static byte[] sha(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = input.read(buffer)) > 0) {
        digest.update(buffer, 0, count);
      }
    }
    return digest.digest();
  }

  /**
   * Each byte becomes two lowercase hex digits; for example 0xAB (-85) gives (-85 >> 4) & 0xf = 10
   * → 'a' and -85 & 0xf = 11 → 'b'.
   */
  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      text.append(Character.forDigit((value >> 4) & 0xf, 16));
      text.append(Character.forDigit(value & 0xf, 16));
    }
    return text.toString();
  }

  /** At most limit bytes, rest discardable. */
  private static final class Limit extends InputStream {
    private final InputStream in;
    /**
     * Bytes this block may still supply; at zero, reads report end of stream.
     */
    private long left;

    Limit(InputStream in, long limit) {
      this.in = in;
      this.left = limit;
    }

    @Override
    public int read() throws IOException {
      if (left <= 0) return -1;
      int value = in.read();
      // Running out of real input before the limit means the block is shorter than declared, which
      // is an error rather than a normal end.
      if (value < 0) throw new IOException("Patch zu kurz");
      left--;
      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (left <= 0) return -1;
      int count = in.read(buffer, offset, (int) Math.min(length, left));
      if (count < 0) throw new IOException("Patch zu kurz");
      left -= count;
      return count;
    }
  }
}
