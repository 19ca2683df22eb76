package com.galvitor.audit;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

// Create log records have pFid and cFid, only.  translations of fids to paths
// are needed before the resolved access information can be logged for audit
//
class CreateRecordHandling
{
	/**
	 * One node per fid. Parent links form a chain that ends at a fid with no parent, and that
	 * fid's path comes from the file system.
	 */
	class CreateRecord
	{
		CreateRecord(String childfid)
		{
			fid = childfid;
		}
		String fid;
		String name = null;
		String fullPath = null;
		CreateRecord parent = null;
	}
	
	private ConcurrentHashMap<String, CreateRecord> createMap = new ConcurrentHashMap<String, CreateRecord>();
	private static final Logger LOG = Logger.getLogger(CreateRecordHandling.class);
	private MapRFileSystem fs;

	CreateRecordHandling(MapRFileSystem _fs)
	{
		fs = _fs;
	}

	// each create record will have
	//  pFid which links to the parent (will be key in the createMap)
	//  cFid and name will be entry in the create map
	//  with the full path built later
	//  a missing pFid is added to the map now, without a name or parent
	//
	public void ProcessCreateRecord(String pFid, String cFid, String name)
	{
		CreateRecord childcr = createMap.get(cFid);
		if(childcr == null)
		{
			childcr = new CreateRecord(cFid);
			CreateRecord tmpcr = createMap.putIfAbsent(cFid, childcr);
			if(tmpcr != null)
				childcr = tmpcr;
		}
		childcr.name = name;
		createMap.put(cFid, childcr);
		
		// putIfAbsent keeps a parent node that was already installed, so all children of one fid
		// share the same node.
		CreateRecord parentcr = createMap.get(pFid);
		if(parentcr == null)
		{
			parentcr = new CreateRecord(pFid);
			CreateRecord tmp = createMap.putIfAbsent(pFid, parentcr);
			if(tmp != null)
				parentcr = tmp;
		}
		// A later create record for the same cFid replaces both its name and its parent.
		childcr.parent = parentcr;
	}
	
	// attempts to build the full path of every fid in the map that hasn't been resolved yet
	//
	public void ResolveAllFids() throws Exception
	{
		// The map iterator is weakly consistent, so records added during this walk may or may not
		// be resolved in this pass.
		Iterator<Map.Entry<String, CreateRecord>> itr = createMap.entrySet().iterator();
		while(itr.hasNext())
		{
			java.util.Map.Entry<java.lang.String,com.galvitor.audit.CreateRecordHandling.CreateRecord> entry = itr.next();
			String fid = entry.getKey();
			CreateRecord cr = entry.getValue();
			// skip the ones whose full path has already been built
			if(cr.fullPath != null)
				continue;
			
			StringBuilder sb = new StringBuilder(32);
			GetFullPath(sb, cr, fid);
		}
	}
	
	/**
	 * Recurses up the parent chain, so the depth equals the number of ancestors. Only entries with
	 * a parent store fullPath, so a root's mount path is fetched again on every visit.
	 */
	private void GetFullPath(StringBuilder sb, CreateRecord cr, String fid) throws Exception
	{
		if(cr.fullPath != null)
		{
			sb.append(cr.fullPath);
			return;
		}
		String expandedFid;
		if(cr.parent != null)
		{
			GetFullPath(sb, cr.parent, cr.parent.fid);
			// Adds a separator unless the prefix already ends in '/'. For example, "/vol" plus "a"
			// gives "/vol/a", and "/" plus "a" gives "/a".
			if(sb.toString().length() > 0 && sb.toString().charAt(sb.toString().length() - 1) != '/')
				sb.append("/");
			sb.append(cr.name);
			cr.fullPath = sb.toString();
			return;
		}
		else
		{
			// top level fid: ask the file system for its mount path
			try {
			      expandedFid = fs.getMountPathFid(cr.fid);
			 }
			 catch(IOException ex)
			 {
				 LOG.error("getMountPath failed for invalid fid = " + cr.fid);
				 expandedFid = null;
			 }
			 if(expandedFid != null)
				 sb.append(expandedFid);
			 else
			 {
				 // name the unresolved fids according to what fids they are currently
				 if(fid.endsWith("16.2"))
					sb.append("<VolumeRootFid:" + fid + ">");  // volume RootDir
				 else
					sb.append("<UnresolvedFid:" + fid + ">");
			 }
		}
		
	}
	
	/**
	 * Returns null for an unknown fid, for one not yet resolved, and for a root fid, whose
	 * fullPath is never set.
	 */
	public String GetFullPathForFid(String fid)
	{
		CreateRecord cr = createMap.get(fid);
		if(cr == null)
			return null;
		else
			return cr.fullPath;
	}

}
