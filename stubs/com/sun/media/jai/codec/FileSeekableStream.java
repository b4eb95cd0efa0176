// Stand-in for JAI's com.sun.media.jai.codec.FileSeekableStream (JAI is served nowhere): a stream
// over a file for JAI.create("stream", ...), which closes it once the image is read.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends FileInputStream
{
  public FileSeekableStream(File file) throws IOException
  {
    super(file);
  }
}
