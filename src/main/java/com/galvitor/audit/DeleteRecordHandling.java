package com.galvitor.audit;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

class DeleteRecordHandling
{
  private ConcurrentHashMap<String, String> deleteMap = new ConcurrentHashMap<String, String>();

  // when a deleted/unlinked dir structure is discovered, but it doesn't resolve
  // to a path currently known, put it into unresolvedMap, and then this structure is
  // searched for when a resolved fid is created in the delete map AND for all it's children
  //
  private class UnresolvedEntry
  {
    String cFid;
    String name;
    UnresolvedEntry( String cFid, String name) { this.cFid=cFid; this.name=name;}
  }
  private ConcurrentHashMap<String, LinkedList<UnresolvedEntry>> unresolvedMap = new ConcurrentHashMap<String, LinkedList<UnresolvedEntry>>();
  private ConcurrentFIFOHashMap<String, String> fidMap;
  private MapRFileSystem fs;
  
  class ResolvedFid
  {
    String fid;
    String path;
    ResolvedFid(String fid, String path){ this.fid=fid; this.path=path;}
  }
  
  private static final Logger LOG = Logger.getLogger(DeleteRecordHandling.class);
 
  /**
   * Writes the message to both the log and standard output.
   */
  void LogErrorAndContinue(String msg)
  {
    LOG.error(msg);
    System.out.println(msg);
  }
  
  /**
   * The shared fid map also receives parents that the file system resolves here.
   */
  DeleteRecordHandling(ConcurrentFIFOHashMap fidPathMap, MapRFileSystem fs)
  { 
    fidMap = fidPathMap;
    this.fs = fs;
  }
  
  // resolves the path of the deleted cFid from its parent, and then the paths of any
  // earlier delete records that were waiting on cFid (or on their descendants)
  //
  public void ProcessDeleteRecord(String pFid, String cFid, String name, String ipathStr) throws Exception
  {
    String expPFid = null;
    // Looks up the parent in the shared fid cache first, then in paths from earlier deletes, then
    // in the file system.
    if((expPFid = fidMap.get(pFid)) != null)
    {
      // found in the main cache
    }
    else if((expPFid = deleteMap.get(pFid)) != null)
    {
      // found in the delete cache
    }
    else 
    {
      try
      {
        if((expPFid = fs.getMountPathFid(pFid)) != null)
          fidMap.put(pFid, expPFid); 
      }
      catch(IOException ex)
      {
        // we are skipping this record
        LogErrorAndContinue("getMountPath failed for invalid fid = " + pFid + " in log file = " + ipathStr); 
        // When the lookup fails, the record is dropped rather than queued as unresolved.
        return;
      }
    }
   
    // A null mount path without an exception sends the record to the unresolved queue below.
    if(expPFid != null)
    {
      String expCFid;
      // we have a path for the pFid now
      //
      if((expPFid.charAt(expPFid.length() - 1)) != '/')
        expCFid = expPFid + "/" + name;
      else
        expCFid = expPFid + name;

      // this delete record had a known parent; walk the resolved fids breadth first
      // and resolve any unresolved entries that were waiting on them
      deleteMap.put(cFid, expCFid);
      LinkedList<ResolvedFid> resolvedFids = new LinkedList<ResolvedFid>();
      resolvedFids.add(new ResolvedFid(cFid, expCFid));
      // Breadth first: resolving A gives paths to the entries waiting on A, then to the entries
      // waiting on those, and so on.
      while(resolvedFids.size() != 0)
      {
        ResolvedFid tmpFid = resolvedFids.removeFirst();
        String fslash = "";
        if((tmpFid.path.charAt(tmpFid.path.length() - 1)) != '/')
           fslash = "/";
        // LinkedList is not thread-safe, so every read of and add to a waiting list happens under
        // this lock. The list leaves the map under it too, so an entry added later gets a new list.
        synchronized(this)
        {
          LinkedList<UnresolvedEntry> list = unresolvedMap.remove(tmpFid.fid);
          if(list == null)
            continue;
          Iterator<UnresolvedEntry> itr = list.iterator();
          while(itr.hasNext())
          {
            UnresolvedEntry uentry = itr.next();
            expCFid = tmpFid.path + fslash + uentry.name;
            // The direct delete above overwrites an existing path, but waiting entries keep a path
            // that is already recorded.
            deleteMap.putIfAbsent(uentry.cFid, expCFid);
            // this entry is resolved and may have children that are unresolved - we will add them to the list to check here as
            //   well
            resolvedFids.add(new ResolvedFid(uentry.cFid, expCFid));
          }
        }
      }
    } // if we have a pFid path for this record
    else
    {
      // parent path is unknown: keep the entry until its parent gets resolved, but do NOT log it
      synchronized(this)
      {
        LinkedList<UnresolvedEntry> list = unresolvedMap.get(pFid);
        if(list == null)
        {
          list = new LinkedList<UnresolvedEntry>();
          LinkedList<UnresolvedEntry> tmp = unresolvedMap.putIfAbsent(pFid, list);
          if(tmp != null)
            list= tmp;
        }
        // The entry waits until a later delete record resolves pFid.
        list.add(new UnresolvedEntry(cFid, name));
      }
    }
  }

  public String get(String fid)
  {
    return deleteMap.get(fid);
  }
}
