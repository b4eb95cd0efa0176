package de.obvetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class Files
{
    /**
     * Copies the content of source into target, replacing it.
     */
    public static void copyFile(File source, File target) throws IOException
    {
        InputStream in = new FileInputStream(source);
        OutputStream out;
        try
        {
            out = new FileOutputStream(target);
        }
        catch (IOException e)
        {
            Streams.close(in);
            throw e;
        }
        Streams.copyAndClose(in, out);
    }

    /**
     * Deletes a file, or a directory with all its content.
     * 
     * @return true if everything was deleted
     */
    public static boolean fullDelete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                fullDelete(child);
            }
        }
        return file.delete();
    }

    /**
     * Resolves path against dir, unless path is absolute. A null dir means the working directory.
     */
    public static File getAbsoluteFileWithRelativePath(File dir, String path)
    {
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(dir, path)).getAbsoluteFile();
    }

}
