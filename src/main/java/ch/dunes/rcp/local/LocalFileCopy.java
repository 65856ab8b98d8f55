/*
 * Copies one local file to a destination path on the worker thread that LocalFileProcess drives.
 * initialize checks the source, opens both streams and records the source length as the total
 * size; executeCommand then streams the bytes across and updates progress. endProcess syncs and
 * closes both streams, and deleteOnAbort removes the partial destination when an abort asks for
 * deletion.
 */
package ch.dunes.rcp.local;

import ch.dunes.log.IgnoredException;
import ch.dunes.rcp.RCPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFileCopy extends LocalFileProcess
{
    private String source = null;
    private String destination = null;

    private FileOutputStream fos = null;
    private FileInputStream fis = null;

    /** {@inheritDoc} */
    @Override
    protected void deleteOnAbort()
    {
        // The output stream is closed first so that the delete below acts on a file this process
        // no longer holds open.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                IgnoredException.ignore(e);
            }
        }
        
        boolean ok = new File(destination).delete();
        
        // A failed delete is only printed to standard error and never raised, so the abort still
        // completes.
        if (!ok)
        {
            System.err.println("Cannot delete file (Local Copy) '"+destination+"' on abort !");
        }
    }
    
    /**
     * @param src
     * @param dst
     */
    public LocalFileCopy(final String src, final String dst)
    {
        source = src;
        destination = dst;
    }

    /** {@inheritDoc} */
    @Override
    public void initialize() throws RCPException
    {
        File f = new File(source);

        if (!(f.exists()))
        {
            throw new RCPException("Local", source, 902);
        }

        if (!(f.canRead()))
        {
            throw new RCPException("Local", source, 910);
        }

        try {
            // createNewFile returns false when the destination already exists, and the
            // FileOutputStream opened next then truncates it to zero length before copying.
            new File(destination).createNewFile();
            fos = new FileOutputStream(destination);
            fis = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            throw new RCPException("Local", source, 902);
        } catch (IOException e) {
            throw new RCPException("Local", destination, 901);
        }
        setSize(f.length());
    }

    /** {@inheritDoc} */
    @Override
    public void executeCommand() throws RCPException
    {
        byte[] buffer = new byte[10240];
        int read = 0;

        try {
            // The abort flag is tested after each read, so an abort stops the copy between
            // 10240-byte chunks, and a chunk read just after the abort is never written.
            while (((read = fis.read(buffer)) != -1) && threadContinue)
            {
                fos.write(buffer, 0, read);
                fos.flush();
                increaseCurrent(read);
            }
        } catch (IOException e) {
            throw new RCPException("Local", source, 930);
        }
    }

    @Override
    public void endProcess()
    {
        try {
            // If initialize failed before the streams were opened, fos and fis are null here, and
            // the resulting exceptions are swallowed by these catch blocks.
            fos.flush();
            fos.getFD().sync();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }

        try {
            fos.close();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }

        try {
            fis.close();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }
    }
}
