/*
 * Caches a list of T on disk by Java-serializing an OnDiskImage that also holds a sort key, a
 * creation stamp and a checksum of the list. getListFromFile reads the file back and keeps it only
 * while it is under a minute old and its stored checksum matches one recomputed with the
 * configured algorithm. Otherwise it starts a fresh image and returns null. updateListToFile
 * rewrites the file when the list size or the sort key changes. getListFromFile must be called
 * before the other public methods, because it is what sets onDiskObject.
 */
package com.galvitor.cli.common;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

import org.apache.log4j.Logger;

public class OndiskFileAccessor<T>
{
    final String cksumAlgo;
    /**
     * Age limit for a persisted list, measured from createStamp: with createStamp 1000 and now
     * 62000, the difference of 61000 exceeds 60000, so the list is rejected.
     */
    final long LIST_EXPIRY_MILLIS = 60000L; /* 1minute */
    final String filename;
    /**
     * The in-memory image that all methods share; it is null until getListFromFile assigns it, and
     * it is replaced by an empty image when the file can't be used.
     */
    OnDiskImage<T> onDiskObject;
    static final Logger LOG = Logger.getLogger(OndiskFileAccessor.class);

    public OndiskFileAccessor(String file, String algo)
    {
        filename = file;
        cksumAlgo = algo;
    }

    String getChecksumAlgorithm()
    {
        return cksumAlgo;
    }

    private void serializeListToFile()
    {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try
        {
            // Truncates and rewrites the whole file each time; failures are only logged, so
            // callers are not told whether the write happened.
            fileOut = new FileOutputStream(filename);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(this.onDiskObject);
            LOG.debug("Serialized list (size:" + this.onDiskObject.list.size() + ") to file " + filename);
        }
        catch (IOException i)
        {
            LOG.error("IO Exception. Filename: " + filename, i);
        }
        finally
        {
            try
            {
                if (out != null) out.close();
                if (fileOut != null) fileOut.close();
            }
            catch (IOException i)
            {
                LOG.error("IO Exception. Filename: " + filename, i);
            }
        }
    }

    /**
     * Every read, format or class error is logged and turned into a null return, which
     * getListFromFile treats like an unusable list.
     */
    @SuppressWarnings("unchecked")
    private OnDiskImage<T> deserializeListFromFile()
    {
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        OnDiskImage<T> odObj = null;
        try
        {
            fileIn = new FileInputStream(filename);
            in = new ObjectInputStream(fileIn);
            odObj = (OnDiskImage<T>) in.readObject();
            LOG.debug("List (size:" + odObj.list.size() + ") read from " + filename);
        }
        catch (EOFException e)
        {
            LOG.error("End of file " + filename, e);
        }
        catch (StreamCorruptedException e)
        {
            LOG.error("Stream is corrupted " + filename, e);
        }
        catch (InvalidClassException i)
        {
            LOG.error("Cant be casted to given class", i);
        }
        catch (ClassNotFoundException i)
        {
            LOG.error("OnDiskImage class not found", i);
        }
        catch (FileNotFoundException f)
        {
            LOG.error("File not found " + filename, f);
        }
        catch (IOException i)
        {
            LOG.error("IO exception " + filename, i);
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                if (fileIn != null) fileIn.close();
            }
            catch (IOException i)
            {
                LOG.error("IO exception closing file " + filename, i);
            }
        }
        return odObj;
    }

    public String getSortkey()
    {
        return this.onDiskObject.sortKey;
    }

    public List<T> getList(String key) {
        return this.onDiskObject.list;
    }

    public void updateListToFile(List<T> list, String sortkey)
    {
        // Writes only when nothing is stored yet, the size differs, or a non-null sortkey differs
        // ignoring case. A same-size list with key "NAME" replacing one with key "name" is not
        // written, and a null sortkey never forces a write.
        if (this.onDiskObject.list == null
                || this.onDiskObject.list.size() != list.size()
                || (sortkey != null && !sortkey.equalsIgnoreCase(this.onDiskObject.sortKey)))
        {
            this.onDiskObject.list = list;
            this.onDiskObject.sortKey = sortkey;
            // The stamp is set only on the first write, so the one-minute expiry runs from then
            // and later rewrites don't extend it.
            if (this.onDiskObject.createStamp == 0) {
                this.onDiskObject.createStamp = System.currentTimeMillis();
                LOG.info("updateListToFile: updating create time:" + this.onDiskObject.createStamp);
            }
            // The checksum is taken over the new list with the same algorithm that isListUsable
            // uses later, so a reader configured with another algorithm rejects the file.
            this.onDiskObject.checksum = this.onDiskObject.getListCheckSum(this.cksumAlgo);
            serializeListToFile();
        }
    }

    public List<T> getListFromFile()
    {
        this.onDiskObject = deserializeListFromFile();
        // isListUsable is reached only with a non-null image, since it reads createStamp and
        // checksum from it.
        if (this.onDiskObject == null || !isListUsable()) {
            this.onDiskObject = new OnDiskImage<T>();
            return null;
        }
        return this.onDiskObject.list;
    }

    public boolean isListUsable()
    {
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        long now = System.currentTimeMillis();

        // 1. Check expiry
        LOG.debug("File timestamp: " + this.onDiskObject.createStamp + ", now:" + now);
        if (now - this.onDiskObject.createStamp > LIST_EXPIRY_MILLIS) {
            LOG.error("File timestamp: " + this.onDiskObject.createStamp + ", now:" + now + ", persisted list expired.");
            return false;
        }
        // 2. Verify checksum
        String checksum = this.onDiskObject.getListCheckSum(this.cksumAlgo);
        LOG.debug("File checksum: " + this.onDiskObject.checksum + ", list checksum:" + checksum);
        // The stored checksum was computed at write time, so a differing recomputed value means
        // the deserialized list no longer matches what was written.
        if (!checksum.equals(this.onDiskObject.checksum)) {
            LOG.error("Checksum mismatch, stream is corrupted. File checksum: " + this.onDiskObject.checksum + ", list checksum:" + checksum);
            return false;
        }
        return true;
    }
}
