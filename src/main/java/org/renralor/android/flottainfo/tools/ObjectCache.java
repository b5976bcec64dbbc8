/*
 * Keeps values in a size-bounded least-recently-used cache, where each value reports its own size
 * and links itself into a doubly linked recency list. put adds at the front and then evicts from
 * the back while totalSize is at or above maxSize. Evicted values move into softMap, and get
 * brings them back into the main cache if the garbage collector has not reclaimed them.
 */
package org.renralor.android.flottainfo.tools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ObjectCache <K,V extends ObjectCache.CachedObject>
{
 
  public static abstract class CachedObject
  {
    /**
     * Copy of the map key, needed when an entry is evicted from the list end and must also be
     * removed from the map.
     */
    protected Object key;
    /**
     * next points toward first (more recent), prev toward last (less recent).
     */
    protected CachedObject next = null;
    protected CachedObject prev = null;    
    
    abstract public int getObjectSize();
  }
  
  private Map<K,V> cache = new HashMap();
 
  protected int totalSize = 0;
  protected int maxSize = 1024*1024;
  
  // first is the most recently used entry, last the least recently used one
  protected CachedObject first = null;
  protected CachedObject last = null;
  
  // entries evicted over the size limit, kept until the GC reclaims them
  protected Map<K,SoftReference<V>> softMap = new HashMap();
 
  public int getMaxSize() 
  {
    return maxSize;
  }
 
  public void setMaxSize(int maxSize) 
  {
    this.maxSize = maxSize;
    checkSizeLimit();
  }
  
  public void clear()
  {
    // softMap is not cleared here, so values evicted earlier can still come back through get.
    cache.clear();    
    totalSize = 0;
    
    first = null;
    last = null;
  }
  
  public void put(K key, V value)
  {
    value.key = key;
    // Removing first subtracts the old value's size and unlinks it, so replacing a key never
    // counts it twice.
    remove(key);
    cache.put(key, value);
    totalSize += value.getObjectSize();
    addToFirst(value);
    checkSizeLimit();       
  }
  
  public void remove(K key)
  {    
    softMap.remove(key);
    if(cache.containsKey(key))
    {
      CachedObject removed = cache.remove(key);
      totalSize -= removed.getObjectSize();
      removeFromList(removed);
    }    
  }
  
  public V get(K key)
  {  
    CachedObject result = cache.get(key);
    if(result != null)
    {
        objectToFirst(result);
    }
    else
    {
        SoftReference<V> softReference = softMap.get(key);
        if(softReference != null)
        {
            CachedObject obj = softReference.get();
            softMap.remove(key);
            if(obj != null)
            {
                put((K)obj.key,(V)obj);
                result = obj;
            }
        }
    }
    
    return (V)result;
  }
 
  public boolean contains(K key)
  {
    return cache.containsKey(key);    
  }
  
  private void checkSizeLimit()
  {
    // Uses >=, so reaching the limit exactly already evicts; with maxSize 1048576, entries of
    // 600000 then 500000 leave only the newer one. A single value at or over the limit is itself
    // evicted right after put.
    while((totalSize >= maxSize)&&(last != null))
    {
      CachedObject obj = last;
      cache.remove(obj.key);
      totalSize -= obj.getObjectSize();
      removeFromList(obj);
      softMap.put((K)obj.key, new SoftReference((V)obj));
    }
  }
  
  private void objectToFirst(CachedObject obj)
  {
    if(obj != first)
    {
      obj.next.prev = obj.prev;
      if (obj == last)
      {
        last = obj.next;
      }
      else
      {
        obj.prev.next = obj.next;
      }
      
      obj.next = null;
      obj.prev = first;
      
      first.next = obj;
      first = obj;
    }
  }
  
  private void removeFromList(CachedObject obj)
  {
    // With one entry left, obj must be that entry, so the list becomes empty.
    if(first == last) 
    {
      last = null;
      first = null;
    }
    else
    {
      if(obj == first)
	  {		
	    obj.prev.next = obj.next;
	    first = obj.prev;		     
	  }
	  else
	  {			
		 if(obj == last)
		 {
		   obj.next.prev = obj.prev;
		   last = obj.next;
	     }
		 else
		 {
		   obj.next.prev = obj.prev;
		   obj.prev.next = obj.next;
		 }
	  }    	  
    }
  }
  
  private void addToFirst(CachedObject obj)
  {
    obj.next = null;
    obj.prev = first;
    if(first == null) last = obj;
    else first.next = obj;
    first = obj;
  }
}
