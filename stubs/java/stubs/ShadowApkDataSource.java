/*
 * Stand-in for Android's memory-mapped APK reader (android.util.apk.MemoryMappedFileDataSource), which on the JVM fails
 * (it builds a java.nio.DirectByteBuffer, not accessible there), so Robolectric can't check an archive's v2/v3 signature.
 * It reads the same byte range with a FileChannel; the framework's own verifier does the rest. Tests enable it through
 * @Config(shadows = ShadowApkDataSource.class); it needs --add-opens=java.base/java.io=ALL-UNNAMED (surefire's argLine).
 */
package stubs;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
  @RealObject Object real;
  @Implementation protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
    FileDescriptor fd = ReflectionHelpers.getField(real, "mFd"); long at = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    FileChannel channel = new FileInputStream(fd).getChannel(); ByteBuffer buffer = ByteBuffer.allocate(size);
    while (buffer.hasRemaining()) if (channel.read(buffer, at + buffer.position()) < 0) throw new EOFException();
    buffer.flip(); ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
  }
}
