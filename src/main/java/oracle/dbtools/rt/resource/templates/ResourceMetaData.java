/*
 * A persistent record of when a resource was created and last modified, plus a version counter
 * raised on each modification; instances compare by version alone.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Persistent;

@Persistent
public class ResourceMetaData implements Comparable<ResourceMetaData> {

    /**
     * Calling modified here makes a new instance start at version 1: created 100 gives modified
     * 100 and version 1.
     */
    public ResourceMetaData(long created) { 
        
        this.created = created; 
        modified(created);

    }

    @Override
    public int compareTo(ResourceMetaData o) { 
        
        if (this.version > o.version)
            return 1;
        else if (this.version < o.version)
            return -1;
        else
            return 0;
        
    }

    public long created() { return this.created; }
    
    public long modified() { return this.modified; }
    
    /**
     * Each call raises the version by one, even when the time given equals the current modified
     * time.
     */
    public void modified(long when) { 
        
        this.modified = when; 
        this.version++;
        
    }
    
    @Override
    public String toString() {
    
        StringBuilder builder = new StringBuilder();
        builder.append("ResourceMetaData [created=");
        builder.append(created);
        builder.append(", modified=");
        builder.append(modified);
        builder.append(", version=");
        builder.append(version);
        builder.append("]");

        return builder.toString();
    
    }
    
    public long version() { return this.version; }
    
    /**
     * No-argument constructor for the persistence library; it leaves every field at 0.
     */
    private ResourceMetaData() { }

    private long created;
        
    private long modified;
    
    private long version = 0L;
    
}
